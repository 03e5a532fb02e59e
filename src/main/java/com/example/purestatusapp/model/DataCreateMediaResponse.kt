/*
 * Gson model for the data part of CreateMediaResponse, holding only an id.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class DataCreateMediaResponse(

	@field:SerializedName("id")
	val id: String? = null
)
