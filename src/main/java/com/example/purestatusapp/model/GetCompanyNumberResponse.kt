/*
 * Gson response wrapping DataGetCompanyNumberResponse with status, message, title and desc; every
 * field is nullable and defaults to null.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class GetCompanyNumberResponse(

	@field:SerializedName("data")
	val data: DataGetCompanyNumberResponse? = null,

	@field:SerializedName("message")
	val message: String? = null,

	@field:SerializedName("status")
	val status: Boolean? = null,

	@field:SerializedName("title")
	val title: String? = null,

	@field:SerializedName("desc")
	val desc: String? = null
)
