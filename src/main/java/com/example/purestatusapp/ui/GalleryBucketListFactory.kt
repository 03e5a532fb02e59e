/*
 * Produces a new empty mutable list of gallery media buckets on each call, never a shared
 * instance.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.GalleryMediaBucketModel

object GalleryBucketListFactory : Function0<ArrayList<GalleryMediaBucketModel>> {
    override fun invoke(): ArrayList<GalleryMediaBucketModel> {
        return ArrayList<GalleryMediaBucketModel>()
    }
}
