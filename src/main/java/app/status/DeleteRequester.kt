/*
 * Deletes one URI and reports success through the onDeleted callback given to setUp, which must
 * run before requestDelete. File URIs, and content URIs the resolver lets the app delete, go at
 * once. A refused content delete becomes a system prompt launched on the caller's launcher, and
 * that result never reaches onDeleted.
 */
package app.status

import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import java.io.File

/**
 * Deletes a saved file: at once where the app may (its own file), else through the system's
 * delete request, whose result comes back to the launcher's owner.
 */
class DeleteRequester private constructor() {
    private lateinit var context: Context
    private var onDeleted: () -> Unit = {}

    fun setUp(context: Context, onDeleted: () -> Unit): DeleteRequester {
        this.context = context
        this.onDeleted = onDeleted
        return this
    }

    fun requestDelete(launcher: ActivityResultLauncher<IntentSenderRequest>, uri: Uri) {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            // A failed file delete is silent: no callback and no error.
            if (File(uri.path!!).delete()) onDeleted()
            return
        }
        try {
            if (context.contentResolver.delete(uri, null, null) > 0) onDeleted()
        } catch (e: SecurityException) {
            val sender = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    MediaStore.createDeleteRequest(context.contentResolver, listOf(uri)).intentSender
                // From R on, any refusal becomes a delete request; on Q only a recoverable one
                // carries a prompt; anything else is rethrown.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException -> e.userAction.actionIntent.intentSender
                else -> throw e
            }
            launcher.launch(IntentSenderRequest.Builder(sender).build())
        }
    }

    companion object {
        @JvmStatic
        fun getInstance() = DeleteRequester()
    }
}
