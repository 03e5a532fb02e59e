package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

/**
 * The server's limit check: status false for a media id it does not know.
 */
data class LimitAvailableResponse(

	@field:SerializedName("data")
	val data: DataOfDataLimitAvailableResponse? = null,

	@field:SerializedName("message")
	val message: String? = null,

	@field:SerializedName("status")
	val status: Boolean? = null
)
