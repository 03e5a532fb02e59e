/*
 * Describes a picked file, with mutable fields for the compressors' progress and results.
 */
package com.example.purestatusapp.model

/**
 * A picked file as the gallery hands it to the compressors (as Gson JSON); the compressors fill in
 * the encoding progress, the FFmpeg session id, the output file name and the id the upload got.
 */
data class UwMediaPickerMediaModel(
    val mediaPath: String?,
    val mediaType: UwMediaPickerMediaType,
    val orientation: Int
) {
    /**
     * Because they sit outside the constructor, these four are left out of equals, hashCode, copy
     * and toString.
     */
    var ffmpegPercentage: Int = 0
    var ffmpegSessionId: Long? = null
    var fileName: String? = null
    var mediaServerId: String? = null
}
