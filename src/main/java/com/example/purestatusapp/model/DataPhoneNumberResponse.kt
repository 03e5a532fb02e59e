/*
 * Gson model holding one nullable phone number from "phone_number".
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class DataPhoneNumberResponse(

	@field:SerializedName("phone_number")
	val phoneNumber: String? = null
)
