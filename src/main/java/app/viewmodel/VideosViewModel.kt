/*
 * Loads videos from the device media store, newest first, either for every bucket or for one
 * bucket, and publishes them as gallery models through LiveData. loadVideos stores the bucket,
 * runs queryImages on the IO dispatcher and posts the list. After the first load, it registers one
 * content observer on the video collection. That observer calls loadVideos again for the stored
 * bucket, and onCleared unregisters it.
 */
package app.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.IntentSender
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.purestatusapp.model.BaseGalleryMediaModel
import com.example.purestatusapp.model.GalleryVideoModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideosViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Despite its name, this holds the video list, which is posted by loadVideos.
     */
    private val _images = MutableLiveData<List<BaseGalleryMediaModel>>()
    private val intentSender = MutableLiveData<IntentSender>()

    private var observer: ContentObserver? = null
    /**
     * Bucket from the latest loadVideos call. The observer callback reloads this bucket.
     */
    private var lastBucketId = ""
    var loading: Boolean = false
    val images: LiveData<List<BaseGalleryMediaModel>>
        get() = _images

    /**
     * Queries the video collection ordered by DATE_ADDED, newest first. "recents" sends no
     * selection, so every video is returned. Any other id must match bucket_id exactly, for
     * example bucket_id=? with ["12345"]. A null cursor gives an empty list.
     */
    @SuppressLint("Range")
    private suspend fun queryImages(
        bucketId: String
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
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                ),
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_ADDED + " DESC"
            )

            // use closes the cursor even if reading a row throws.
            cursor?.use {
                while (cursor.moveToNext()) {
                    val videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))

                    // Rows whose file is missing are skipped before their duration and size are
                    // read.
                    if (File(videoPath).exists()) {
                        val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                        // Size is read as a string and passed on unchanged.
                        val size = cursor.getString(
                            cursor.getColumnIndex(
                                MediaStore.Video.Media.SIZE
                            )
                        )
                        // Only videos with a positive duration are kept. For example, an entry
                        // with a duration of 0 is dropped.
                        if (duration > 0) {
                            // Every model gets the fixed values false and 0 as its second and
                            // third arguments. No selection list is consulted.
                            galleryImageModels.add(
                                element = GalleryVideoModel(
                                    videoPath,
                                    false,
                                    0,
                                    duration,
                                    size,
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
     * Registers with notifyForDescendants set to true, so a change under the video collection URI
     * fires the callback. Handler() uses the looper of the main thread that calls it from
     * loadVideos.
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

    fun loadVideos(bucketId: String) {
        loading = true
        lastBucketId = bucketId
        // Cancelled along with viewModelScope when the ViewModel is cleared.
        viewModelScope.launch {
            val images = queryImages(
                bucketId = bucketId
            )
            // postValue delivers on the main thread. Only the last of several quick posts may
            // reach observers.
            _images.postValue(images)

            // Reload the videos whenever the media store changes
            if (observer == null) {
                // Because the null check and assignment have no suspension point between them,
                // repeated loads register only one observer.
                observer = registerObserver(
                    contentResolver = getApplication<Application>().contentResolver,
                    imageUrl = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                ) {
                    // Reloads the bucket of the latest call.
                    loadVideos(bucketId = lastBucketId)
                }
            }
        }
    }

    /**
     * Removes the observer so the resolver stops reloading into a ViewModel that has been cleared.
     */
    override fun onCleared() {
        observer?.let {
            getApplication<Application>()
                .contentResolver
                .unregisterContentObserver(it)
        }
    }
}
