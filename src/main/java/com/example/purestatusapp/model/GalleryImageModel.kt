/*
 * Gallery image entry; only itemType has a default, 601, others must be given.
 */
package com.example.purestatusapp.model

data class GalleryImageModel(
    override val mediaPath: String?,
    override var selected: Boolean,
    override var orientation: Int,
    override val itemType: Int = 601
) : BaseGalleryModel, BaseGalleryMediaModel
