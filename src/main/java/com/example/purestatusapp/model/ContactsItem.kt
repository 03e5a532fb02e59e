/*
 * Gson model pairing a contact's input value with its wa_id.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class ContactsItem(

	@field:SerializedName("input")
	val input: String? = null,

	@field:SerializedName("wa_id")
	val waId: String? = null
)
