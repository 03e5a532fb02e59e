/*
 * Gives every gallery row an itemType code that tells which kind of cell it needs.
 */
package com.example.purestatusapp.model

/** A row of the gallery: 600 bucket, 601 image, 602 video, 603 date. */
interface BaseGalleryModel {
    val itemType: Int
}
