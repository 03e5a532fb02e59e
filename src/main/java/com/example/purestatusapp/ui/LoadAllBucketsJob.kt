package com.example.purestatusapp.ui

import com.example.purestatusapp.model.GalleryMediaBucketModel
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the video buckets; the coroutine scope argument is unused.
 */
class LoadAllBucketsJob(private val activity: MainActivity) : suspend (CoroutineScope) -> ArrayList<GalleryMediaBucketModel> {
    override suspend fun invoke(scope: CoroutineScope): ArrayList<GalleryMediaBucketModel> {
        return activity.mediaBucketRepository.getVideoBuckets()
    }
}
