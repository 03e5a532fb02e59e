package com.example.purestatusapp.utility

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

object VideoUtils {

    /** The video's [width, height] in pixels as stored, or null when it can't be read. */
    @JvmStatic
    fun getVideoResolution(context: Context, uri: Uri): IntArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            if (width == null || height == null) null else intArrayOf(width, height)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}
