/*
 * Builds the list of MediaStore folders (buckets) shown in the gallery, each with a cover file
 * path and an item count, and puts a combined "Recents" entry in front. getImageBuckets and
 * getVideoBuckets query the bucket id, display name and file path columns, then pass the cursor to
 * collectBuckets. collectBuckets walks the rows, keeps one entry per bucket id and calls
 * countItems with a per-bucket selection for each new bucket. countItems runs its own query and
 * adds a one-second minimum duration filter only for the external video URI. A thread interrupt
 * during the walk discards every bucket found so far.
 */
package app.gallery2

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.example.purestatusapp.model.GalleryMediaBucketModel
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.TimeUnit

class MediaBucketRepository(private val context: Context) {

    private fun imageBucketSelection(bucketId: String) = "bucket_id=$bucketId"

    private fun videoBucketSelection(bucketId: String) = "bucket_id=$bucketId"

    // Videos shorter than one second are not counted.
    private val selection = "duration >= ?"
    /**
     * Bound to the "?" in selection: converting 1 second to milliseconds gives the string "1000",
     * so the filter reads duration >= 1000.
     */
    private val selectionArgs = arrayOf(
        TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS).toString()
    )

    /**
     * Takes ownership of cursor and always closes it, including on the interrupt path, so callers
     * must not reuse it.
     */
    @SuppressLint("Range")
    private fun collectBuckets(
        cursor: Cursor?,
        uri: Uri,
        bucketSelection: (String) -> String,
    ): ArrayList<GalleryMediaBucketModel> {

        val buckets = ArrayList<GalleryMediaBucketModel>()
        val bucketIds = HashSet<String>()

        cursor?.apply {
            // Rows are read from last to first, and the first row met for each bucket id supplies
            // that bucket's name and cover path.
            if (moveToLast()) {
                do {
                    // Thread.interrupted clears the flag, and an empty list is returned rather
                    // than the buckets collected so far.
                    if (Thread.interrupted()) {
                        close()
                        return arrayListOf()
                    }

                    val bucketId = getString(getColumnIndex("bucket_id"))
                    if (bucketIds.contains(bucketId)) continue

                    // The id is recorded before the file check, so if the first row met for a
                    // bucket points at a missing file, later rows of that bucket are skipped by
                    // the check above and the bucket never appears.
                    bucketIds.add(bucketId)
                    val coverImagePath = getString(getColumnIndex("_data"))

                    val coverImageExists = File(coverImagePath).exists()
                    if (!coverImageExists) continue

                    val bucketName = getString(getColumnIndex("bucket_display_name"))
                    // Buckets whose count comes back as 0 are left out; for videos this includes a
                    // folder whose clips are all under one second, or any bucket whose count query
                    // failed.
                    val bucketImageCount = countItems(uri, bucketSelection(bucketId))
                    if (bucketImageCount != 0) {
                        buckets.add(
                            GalleryMediaBucketModel(
                                bucketId,
                                bucketName,
                                coverImagePath,
                                bucketImageCount,
                            )
                        )
                    }
                } while (moveToPrevious())
            }
        }

        cursor?.close()

        // Recents is added only when at least one real bucket exists, and it borrows the cover of
        // the first bucket collected.
        if (buckets.isNotEmpty()) {
            // An empty selection counts the whole collection: all images, or all videos of at
            // least one second.
            val recentsCount = countItems(uri, "")
            if (recentsCount > 0) {
                buckets.add(
                    0,
                    GalleryMediaBucketModel(
                        "recents",
                        "Recents",
                        buckets[0].coverImagePath,
                        recentsCount,
                    )
                )
            }
        }

        return buckets
    }

    /**
     * Returns the row count of a separate query and falls back to 0 on a null cursor or any
     * exception, so a failed count looks like an empty bucket.
     */
    private fun countItems(uri: Uri, selection: String): Int {
        try {
            val finalSelection = when {
                // For example "bucket_id=42" becomes "bucket_id=42 AND duration >= ?", and an
                // empty selection becomes just the duration filter.
                selection.isEmpty() -> this.selection
                else -> "$selection AND ${this.selection}"
            }
            // Only the external video URI gets the duration filter and its argument; any other URI
            // is queried with the raw selection, or none when it is empty.
            val countCursor = when (uri) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI -> context.contentResolver.query(
                    uri,
                    null,
                    finalSelection,
                    selectionArgs,
                    MediaStore.MediaColumns.DATE_ADDED
                )
                else -> context.contentResolver.query(
                    uri,
                    null,
                    selection.ifEmpty { null },
                    null,
                    MediaStore.MediaColumns.DATE_ADDED,
                )
            }

            if (countCursor != null && countCursor.count >= 0) {
                val count = countCursor.count
                countCursor.close()
                return count
            }

            countCursor?.close()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return 0
    }

    /**
     * Lists image buckets; each one's count is taken with a bucket_id selection that has the id
     * written directly into the string.
     */
    fun getImageBuckets(): ArrayList<GalleryMediaBucketModel> {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
        )
        val cursor = context.contentResolver.query(
            uri,
            projection,
            null,
            null,
            null,
        )

        return collectBuckets(cursor, uri) { bucketId ->
            imageBucketSelection(bucketId)
        }
    }

    /**
     * Same as getImageBuckets, but counts are taken against the video URI, so clips under one
     * second are excluded from every count.
     */
    fun getVideoBuckets(): ArrayList<GalleryMediaBucketModel> {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
        )
        val cursor = context.contentResolver.query(
            uri,
            projection,
            null,
            null,
            null,
        )

        return collectBuckets(cursor, uri) { bucketId ->
            videoBucketSelection(bucketId)
        }
    }
}
