/*
 * query(), openFile() and getType() all resolve a document id to a file under storage through
 * file(), so register() must set storage before anything is asked. A children URI lists the
 * folder's entries as ids one level deeper, and any other URI gets the single row of its own id.
 * treeUri() builds the URIs that tests hand to the app as picker results.
 */
package com.example.purestatusapp.wowStory.savestatus

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import java.io.File

/**
 * Stands for the device's external storage documents provider in tests: answers the documents
 * contract's URIs (a document, a folder's children) for the files under [storage], with document
 * ids "primary:<path>", under the provider's real authority. (A DocumentsProvider subclass can't be
 * used: Robolectric queries providers through the pre-O query form, which DocumentsProvider refuses.)
 */
class StatusTreeProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        // For id primary:Statuses the children are primary:Statuses/a.jpg and so on; a missing
        // folder or a plain file lists as null, so its cursor is empty.
        return if (uri.lastPathSegment == "children") rows(projection, file(id).list().orEmpty().map { "$id/$it" })
        else rows(projection, listOf(id))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Null when the extension has no known type.
     */
    override fun getType(uri: Uri): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(DocumentsContract.getDocumentId(uri)).extension)

    /**
     * Writes are ignored: insert returns no URI, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    private fun rows(projection: Array<out String>?, ids: List<String>): Cursor {
        // Without a projection, five standard document columns are returned.
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE)
        val cursor = MatrixCursor(columns)
        for (id in ids) {
            val file = file(id)
            // Cells follow the order of the columns asked for, and a column this provider does not
            // know gets null.
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> id
                    Document.COLUMN_DISPLAY_NAME -> file.name
                    // Folders report the directory MIME type; a file whose extension maps to no
                    // type gets null.
                    Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR
                        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                    Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                    Document.COLUMN_SIZE -> file.length()
                    else -> null
                }
            }.toTypedArray())
        }
        return cursor
    }

    /**
     * Everything after the first colon is the path, so primary:Statuses/a.jpg becomes
     * storage/Statuses/a.jpg.
     */
    private fun file(documentId: String) = File(storage, documentId.substringAfter(':'))

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        // Set by register(); reading it before then throws.
        lateinit var storage: File

        /** Registers the provider over [folder] and returns it. */
        fun register(folder: File): File {
            // Set before the provider is created, since every lookup resolves against it.
            storage = folder
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                grantUriPermissions = true
            }
            // Creates the provider under the external storage documents authority, so resolver
            // calls on those URIs reach it.
            Robolectric.buildContentProvider(StatusTreeProvider::class.java).create(info)
            return folder
        }

        /** The tree URI the system folder picker returns for the folder at [path]. */
        fun treeUri(path: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$path")
    }
}
