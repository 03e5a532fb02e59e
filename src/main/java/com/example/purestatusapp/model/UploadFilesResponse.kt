package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

/**
 * The messaging API's answer to a media upload: the new media's id.
 */
data class UploadFilesResponse(

	@field:SerializedName("id")
	val id: String? = null
)
