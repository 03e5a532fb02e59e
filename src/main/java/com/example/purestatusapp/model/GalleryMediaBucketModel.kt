/*
 * Gallery bucket with id, name, cover path and count; itemType defaults to 600.
 */
package com.example.purestatusapp.model

data class GalleryMediaBucketModel(
    val id: String?,
    val name: String?,
    val coverImagePath: String?,
    val mediaCount: Int?,
    override val itemType: Int = 600
) : BaseGalleryModel
