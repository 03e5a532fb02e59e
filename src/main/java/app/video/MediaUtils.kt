/*
 * Converts dp to pixels via screen density and reads a video's duration from its metadata.
 */
package app.video

import android.content.Context
import android.media.MediaMetadataRetriever

fun dpToPx(context: Context, dp: Float): Float {
    val density = context.resources.displayMetrics.density
    return dp * density
}

fun getVideoDuration(videoPath: String): Long {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(videoPath)
    } catch (e: IllegalArgumentException) {
        retriever.release()
        // A rejected path releases the retriever and gives 0.
        return 0
    }
    val metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    retriever.release()
    // Duration is in milliseconds; missing metadata also gives 0.
    return metadata?.toLong() ?: 0
}
