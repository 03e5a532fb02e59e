/*
 * Adds what a gallery cell needs in order to show and select one file.
 */
package com.example.purestatusapp.model

/** A gallery row that shows one file: its path, whether it is selected, its orientation. */
interface BaseGalleryMediaModel : BaseGalleryModel {
    val mediaPath: String?
    var selected: Boolean
    var orientation: Int
}
