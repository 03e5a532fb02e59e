/*
 * Gson model holding one optional code string from JSON "code".
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class Data(

	@field:SerializedName("code")
	val code: String? = null
)
