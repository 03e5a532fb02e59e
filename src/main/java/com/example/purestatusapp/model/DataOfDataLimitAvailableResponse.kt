/*
 * Gson data object with two nullable integers, media_optimized_count and access, absent when
 * missing.
 */
package com.example.purestatusapp.model

import com.google.gson.annotations.SerializedName

data class DataOfDataLimitAvailableResponse(

	@field:SerializedName("media_optimized_count")
	val mediaOptimizedCount: Int? = null,

	@field:SerializedName("access")
	val access: Int? = null
)
