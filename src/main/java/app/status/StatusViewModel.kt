/*
 * Lists a granted folder tree's status files on a background thread and publishes them through
 * three LiveData: the list, a first-load flag and a busy flag. loadStatuses sets both flags on the
 * calling thread. readStatuses then queries the tree's direct children, keeps names with a media
 * extension and sorts them by last-modified time. A failure of any kind ends as an empty list, not
 * an error.
 */
package app.status

import android.content.Context
import android.provider.DocumentsContract
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.model.StatusItem
import kotlin.concurrent.thread

/**
 * Lists the status files (images and videos, newest first) of the current messenger's folder tree,
 * granted through the system folder picker.
 */
class StatusViewModel : ViewModel() {
    private val statusList = MutableLiveData<ArrayList<StatusItem>>()
    private val empty = MutableLiveData(false)
    private val loading = MutableLiveData(false)

    val statusListLiveData: LiveData<ArrayList<StatusItem>> = statusList

    /** True while a first load, into an empty list, runs. */
    val emptyLiveData: LiveData<Boolean> = empty

    /** True while a load runs. */
    val loadingLiveData: LiveData<Boolean> = loading

    /** Reads the folder off the main thread and posts a new list; waList is the list shown now. */
    fun loadStatuses(context: Context, waList: ArrayList<StatusItem>) {
        // The worker holds only the application context, so a slow read doesn't keep a finished
        // screen alive.
        val appContext = context.applicationContext
        // setValue requires the main thread, so loadStatuses must be called from it; the posts
        // below come from the worker.
        empty.value = waList.isEmpty()
        loading.value = true
        thread(name = "StatusViewModel") {
            // Any exception during the read yields an empty list instead.
            statusList.postValue(runCatching { readStatuses(appContext) }.getOrDefault(ArrayList()))
            empty.postValue(false)
            loading.postValue(false)
        }
    }

    private fun readStatuses(context: Context): ArrayList<StatusItem> {
        val tree = StorageHelper.getStatusTreeUri(context) ?: return ArrayList()
        // Only the tree root's direct children are listed; subfolders aren't searched.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        )
        val found = ArrayList<Pair<Long, StatusItem>>()
        context.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(1) ?: continue
                // The extension test ignores case, so IMG.JPG passes and a.txt is skipped.
                if (STATUS_EXTENSIONS.none { name.endsWith(it, ignoreCase = true) }) continue
                val item = StatusItem()
                item.path = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)).toString()
                item.name = name
                found.add(cursor.getLong(2) to item)
            }
        }
        // Newest first by last-modified time; the sort is stable, so entries with equal times keep
        // the query's order.
        found.sortByDescending { it.first }
        return found.mapTo(ArrayList()) { it.second }
    }

    companion object {
        private val STATUS_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".gif", ".mp4", ".3gp")

        /** The one instance the status saver's screen uses; in place before the screen is built. */
        var instance: StatusViewModel? = StatusViewModel()
    }
}
