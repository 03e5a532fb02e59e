/*
 * Gallery video entry adding duration and size to the media fields; itemType defaults to 602.
 */
package com.example.purestatusapp.model

data class GalleryVideoModel(
    override val mediaPath: String?,
    override var selected: Boolean,
    override var orientation: Int,
    val videoDuration: Long,
    val videoSize: String?,
    override val itemType: Int = 602
) : BaseGalleryModel, BaseGalleryMediaModel
