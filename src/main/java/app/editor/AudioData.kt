/*
 * Pairs an audio URI and its start and end times with a photo index.
 */
package app.editor

import android.net.Uri

data class AudioData(
    val audioUri: Uri,
    val audioStartTime: Double,
    val audioEndTime: Double,
    val photoIndex: Int
)
