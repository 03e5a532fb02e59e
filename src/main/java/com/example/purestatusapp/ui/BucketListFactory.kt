/*
 * Every call builds a fresh, empty ArrayList of gallery media buckets, so no two callers share a
 * list.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.GalleryMediaBucketModel

object BucketListFactory : Function0<ArrayList<GalleryMediaBucketModel>> {
    override fun invoke(): ArrayList<GalleryMediaBucketModel> {
        return ArrayList<GalleryMediaBucketModel>()
    }
}
