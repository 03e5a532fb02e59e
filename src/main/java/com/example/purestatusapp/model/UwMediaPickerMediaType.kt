/*
 * Marks a picked file as an image or a video.
 */
package com.example.purestatusapp.model

enum class UwMediaPickerMediaType {
    IMAGE,
    VIDEO
}
