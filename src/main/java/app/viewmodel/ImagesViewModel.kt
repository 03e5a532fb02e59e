/*
 * Loads non-GIF images from the device media store, newest first, either across every bucket or
 * for one bucket, and publishes them through LiveData. loadImages stores its arguments, runs
 * queryImages on the IO dispatcher and posts the result. When the first load finishes, it
 * registers a single content observer. That observer calls loadImages again with the stored bucket
 * and selection, so later media changes refresh the list until onCleared unregisters it.
 */
package app.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.purestatusapp.model.BaseGalleryMediaModel
import com.example.purestatusapp.model.GalleryImageModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImagesViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Only the load coroutine writes this, through postValue; callers read it through images.
     */
    private val _images = MutableLiveData<List<BaseGalleryMediaModel>>()
    private var observer: ContentObserver? = null
    /**
     * Bucket and selection from the latest loadImages call. The observer callback reads these, so
     * a media change reloads what the UI last asked for, not what it first asked for.
     */
    private var lastBucketId = ""
    private var lastSelectedPaths: List<String> = emptyList()
    var loading: Boolean = false
    val images: LiveData<List<BaseGalleryMediaModel>>
        get() = _images

    /**
     * Returns image models ordered by DATE_ADDED, newest first. The literal bucket id "recents"
     * leaves the selection null, so every image is returned. Any other value must match bucket_id
     * exactly: for example, "12345" gives selection bucket_id=? with arguments ["12345"]. A null
     * cursor gives an empty list.
     */
    @SuppressLint("Range")
    private suspend fun queryImages(
        bucketId: String,
        selectedMediaPathList: List<String>
    ): List<BaseGalleryMediaModel> {
        val galleryImageModels = mutableListOf<BaseGalleryMediaModel>()

        withContext(Dispatchers.IO) {
            // Initialize the selection criteria
            val selection = if (bucketId == "recents")
                null
            else "bucket_id=?"
            val selectionArgs = if (bucketId == "recents")
                null
            else arrayOf(bucketId)
            val cursor = getApplication<Application>().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.MIME_TYPE
                ),
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )

            // use closes the cursor even if reading a row throws.
            cursor?.use {
                while (cursor.moveToNext()) {
                    val imagePath =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))

                    val orientation =
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION))

                    val mimeType =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))

                    // A row is skipped when its file no longer exists on disk, so stale media
                    // store entries never reach the UI. After that check, GIFs are dropped by MIME
                    // type.
                    if (File(imagePath).exists()) {

                        if (mimeType != "image/gif") {
                            // selected is true only when this exact path string appears in the
                            // caller's list. The list is scanned once for each row.
                            galleryImageModels.add(
                                element = GalleryImageModel(
                                    mediaPath = imagePath,
                                    selected = selectedMediaPathList.contains(imagePath),
                                    orientation = orientation
                                )
                            )
                        }
                    }
                }
            }
        }

        return galleryImageModels
    }

    /**
     * Wraps the callback with notifyForDescendants set to true, so a change to any item under the
     * collection URI fires it. Handler() binds to the calling thread's looper. Here that is the
     * main thread, because loadImages calls this from viewModelScope after withContext has
     * returned.
     */
    private fun registerObserver(
        contentResolver: ContentResolver,
        imageUrl: Uri,
        onChange: (selfChange: Boolean) -> Unit
    ): ContentObserver {
        val handler = Handler()
        val contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                onChange.invoke(selfChange)
            }
        }

        contentResolver.registerContentObserver(imageUrl, true, contentObserver)

        return contentObserver
    }

    fun loadImages(bucketId: String, selectedMediaPathList: List<String>) {
        loading = true
        lastBucketId = bucketId
        lastSelectedPaths = selectedMediaPathList
        // viewModelScope cancels this coroutine when the ViewModel is cleared, so a query that is
        // still running does not post afterwards.
        viewModelScope.launch {
            val images = queryImages(
                bucketId = bucketId,
                selectedMediaPathList = selectedMediaPathList
            )
            // postValue hands the list to the main thread. If several loads post before it is
            // dispatched, observers see only the last list.
            _images.postValue(images)

            // Reload the images whenever the media store changes
            if (observer == null) {
                // The null check and this assignment run on the main thread with no suspension
                // between them, so repeated loads register at most one observer.
                observer = registerObserver(
                    contentResolver = getApplication<Application>().contentResolver,
                    imageUrl = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ) {
                    // The observer is registered once; it reloads the bucket and selection of the
                    // latest call.
                    loadImages(
                        bucketId = lastBucketId,
                        selectedMediaPathList = lastSelectedPaths
                    )
                }
            }
        }
    }

    /**
     * Unregistering here stops the resolver from calling back into a ViewModel that has been
     * cleared.
     */
    override fun onCleared() {
        observer?.let {
            getApplication<Application>()
                .contentResolver
                .unregisterContentObserver(it)
        }
    }
}
