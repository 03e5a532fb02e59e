/*
 * Backs the content resolver's "media" authority in tests with an in-memory SQLite database that
 * holds an images table and a video table. install registers a fresh provider through Robolectric
 * and closes the previous one's database. add writes a small file and inserts its row through the
 * application's resolver. That call reaches insert, which picks the table from the URI's second
 * path segment and notifies observers. Queries run straight against the same tables, so the rows
 * added earlier in a test are exactly what the app sees.
 */
package com.example.purestatusapp.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * MediaStore's "media" provider for the tests (Robolectric has none that keeps rows): the images and
 * video tables in an in-memory SQLite database, with the columns the app reads.
 */
class TestMediaStore : ContentProvider() {
    /**
     * Created in onCreate and lives only as long as its provider, so each install starts with no
     * rows.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (table in listOf("images", "video")) {
            db.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER, " +
                    "date_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT, duration INTEGER, " +
                    "mime_type TEXT, orientation INTEGER, _size INTEGER)"
            )
        }
        return true
    }

    /** content://media/external/images/media -> images, .../video/media -> video. */
    private fun table(uri: Uri) = uri.pathSegments[1]

    /**
     * Projection, selection, arguments and sort order pass to SQLite unchanged, with no grouping.
     * A URI whose second segment is neither images nor video names no table created here.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(table(uri), null, values)
        // Notifying the inserted URI lets content observers registered by the app see the new row.
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        private var installed: TestMediaStore? = null

        /** Registers a new, empty store (closing the one of the test before). */
        fun install() {
            // The previous provider's database is closed before the new one replaces it in
            // installed. On the first call there is none, and the null-checked calls skip it.
            installed?.db?.close()
            installed = Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        }

        /** Writes a file under dir and puts its row into MediaStore (video when durationMs != null). */
        fun add(dir: File, name: String, bucketId: Long, bucket: String, dateAdded: Long, durationMs: Long? = null): String {
            // Sixteen zero bytes make the file exist with the same length as the _size value
            // written below.
            val file = File(dir, name).apply { writeBytes(ByteArray(16)) }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
                put(MediaStore.MediaColumns.DATE_MODIFIED, dateAdded)
                put(MediaStore.MediaColumns.BUCKET_ID, bucketId)
                put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket)
                put(MediaStore.MediaColumns.SIZE, 16)
                if (durationMs != null) {
                    put(MediaStore.MediaColumns.DURATION, durationMs)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                } else {
                    // Images take their MIME type from the name: only a .gif ending gives
                    // image/gif, and anything else gives image/jpeg.
                    put(MediaStore.MediaColumns.MIME_TYPE, if (name.endsWith(".gif")) "image/gif" else "image/jpeg")
                    put(MediaStore.MediaColumns.ORIENTATION, 0)
                }
            }
            val uri = if (durationMs != null) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            RuntimeEnvironment.getApplication().contentResolver.insert(uri, values)
            return file.path
        }
    }
}
