/*
 * Gson data object of GetCompanyNumberResponse: company number, its numeric id, token and
 * phone_number_id, all nullable.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class DataGetCompanyNumberResponse(

	@field:SerializedName("company_number")
	val companyNumber: String? = null,

	@field:SerializedName("company_number_id")
	val companyNumberId: Long? = null,

	@field:SerializedName("token")
	val token: String? = null,

	@field:SerializedName("phone_number_id")
	val phoneNumberId: String? = null
)
