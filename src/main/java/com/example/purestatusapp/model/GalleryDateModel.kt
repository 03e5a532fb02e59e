/*
 * Gallery item whose fields all default, mediaPath to an empty string and itemType to 603.
 */
package com.example.purestatusapp.model

data class GalleryDateModel(
    override val mediaPath: String? = "",
    override var selected: Boolean = false,
    override var orientation: Int = 0,
    override val itemType: Int = 603
) : BaseGalleryModel, BaseGalleryMediaModel
