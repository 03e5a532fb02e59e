/*
 * Gson response for media creation: status, message and an id-bearing data object.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class CreateMediaResponse(

	@field:SerializedName("data")
	val data: DataCreateMediaResponse? = null,

	@field:SerializedName("message")
	val message: String? = null,

	@field:SerializedName("status")
	val status: Boolean? = null
)
