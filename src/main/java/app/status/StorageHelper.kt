/*
 * Answers where statuses come from and where saved copies go. A messenger name stored in
 * AppPreferences maps to its package through an ordered map, falling back to whatsAppName's
 * package. The granted folder tree is the URI string AppPreferences keeps; with none stored,
 * getStatusTreeUri gives null. Copies land in a folder under the public Pictures directory and are
 * written so that a failed copy leaves no file; scanFile then makes them visible to galleries.
 */
package app.status

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.widget.Toast
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * The messengers' packages, the granted status folder tree and the folder that saved copies go to.
 */
object StorageHelper {
    private const val SAVED_FOLDER = "PureStatus"

    /**
     * Insertion order matters: selectDefaultWhatsApp picks the first installed package in this
     * order.
     */
    private val packages = linkedMapOf(
        StatusFolders.whatsAppName to "com.whatsapp",
        StatusFolders.businessAppName to "com.whatsapp.w4b",
        StatusFolders.gbAppName to "com.gbwhatsapp"
    )

    fun isAppInstalled(context: Context, packageName: String): Boolean = Globals.isPackageInstalled(context, packageName)

    /** The package of the messenger chosen in the switcher. */
    fun getCurrentPackage(context: Context): String =
        packages[AppPreferences.getCurrentWhatsApp(context)] ?: packages.getValue(StatusFolders.whatsAppName)

    /** Chooses the first installed messenger, or WhatsApp when none is. */
    fun selectDefaultWhatsApp(context: Context) {
        val name = packages.entries.firstOrNull { isAppInstalled(context, it.value) }?.key
        AppPreferences.setCurrentWhatsApp(context, name ?: StatusFolders.whatsAppName)
    }

    fun openWhatsApp(activity: Activity) {
        // When there is no launch intent, as when the package isn't installed, nothing happens.
        activity.packageManager.getLaunchIntentForPackage(getCurrentPackage(activity))?.let { activity.startActivity(it) }
    }

    /** The status folder tree granted for the current messenger, or null. */
    fun getStatusTreeUri(context: Context): Uri? =
        AppPreferences.getWaUri(context).takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }

    /** True while the app holds the read grant on the current messenger's status folder tree. */
    fun hasStatusFolderAccess(context: Context): Boolean {
        val tree = getStatusTreeUri(context) ?: return false
        // The stored URI alone isn't enough: a grant released or revoked since then leaves the URI
        // stored but makes this false.
        return context.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission }
    }

    /**
     * The encoded folder after "<volume>%3A" in the picker's starting document: the folder granted
     * last for this messenger, or "" (the volume's root).
     */
    fun getVolumeId(context: Context): String {
        val tree = getStatusTreeUri(context) ?: return ""
        // For a tree document id such as primary:Folder/Sub this gives Folder%2FSub; an id without
        // a colon is encoded whole.
        return Uri.encode(DocumentsContract.getTreeDocumentId(tree).substringAfter(':'))
    }

    /** The folder of the saved copies, created if missing; ends with a separator. */
    fun getSavedFolderPath(context: Context): String {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVED_FOLDER)
        folder.mkdirs()
        // The trailing separator lets callers append a file name directly, as in
        // .../PureStatus/a.jpg.
        return folder.absolutePath + File.separator
    }

    fun copyFromUri(source: Uri, destination: File, context: Context) {
        // A null stream becomes an IOException, so both copy methods fail the same way.
        val input = context.contentResolver.openInputStream(source) ?: throw IOException("Cannot read $source")
        input.use { stream -> write(stream, destination) }
    }

    fun copyFile(source: File, destination: File) {
        source.inputStream().use { stream -> write(stream, destination) }
    }

    /** A copy that fails partway leaves no partial file, which would later count as saved. */
    private fun write(stream: InputStream, destination: File) {
        try {
            // An existing destination is overwritten from its start, not appended to.
            FileOutputStream(destination).use { stream.copyTo(it) }
        } catch (e: IOException) {
            destination.delete()
            // The error is rethrown after cleanup, so the caller still learns the copy failed.
            throw e
        }
    }

    /** Adds the file to the media store, so galleries show it. */
    fun scanFile(context: Context, file: File) {
        // The scan runs asynchronously with no callback; with no MIME types given, the type is
        // inferred from the file extension.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }

    /** Shows the granted status folder in the system's files app. */
    fun openFolder(context: Context) {
        val tree = getStatusTreeUri(context) ?: return
        val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        // The read-grant flag lets the receiving app open the folder with this app's access.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // With no app able to show folders, nothing happens and no message appears.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /** The media store's URI of the file, or its file URI when the media store doesn't hold it. */
    fun getFileUri(context: Context, file: File): Uri {
        val files = MediaStore.Files.getContentUri("external")
        // Matches the absolute path against the DATA column and takes the first row's id.
        context.contentResolver.query(
            files, arrayOf(MediaStore.MediaColumns._ID), MediaStore.MediaColumns.DATA + "=?",
            arrayOf(file.absolutePath), null
        )?.use { if (it.moveToFirst()) return ContentUris.withAppendedId(files, it.getLong(0)) }
        return Uri.fromFile(file)
    }

    fun showMessage(activity: Activity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
