package com.example.purestatusapp.ui

import com.example.purestatusapp.model.GalleryMediaBucketModel
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the image buckets; the coroutine scope argument is unused.
 */
class LoadImageBucketsJob(private val activity: MainActivity) : suspend (CoroutineScope) -> ArrayList<GalleryMediaBucketModel> {
    override suspend fun invoke(scope: CoroutineScope): ArrayList<GalleryMediaBucketModel> {
        return activity.mediaBucketRepository.getImageBuckets()
    }
}
