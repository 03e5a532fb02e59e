/*
 * Gson request body for sending a video message, with each field written under the snake_case key
 * in its annotation and the media supplied by the nested Video object.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class VideoRequest(
    @SerializedName("messaging_product")
    private val messagingProduct: String,
    @SerializedName("recipient_type")
    private val recipientType: String,
    @SerializedName("to")
    private val to: Long,
    @SerializedName("type")
    private val type: String,
    @SerializedName("video")
    private val video: Video
)
