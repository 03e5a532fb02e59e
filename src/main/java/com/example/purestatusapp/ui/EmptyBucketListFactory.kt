/*
 * Zero-argument function object that returns a new, empty, mutable list of bucket models on every
 * call.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.GalleryMediaBucketModel

internal object EmptyBucketListFactory : Function0<ArrayList<GalleryMediaBucketModel>> {
    override fun invoke(): ArrayList<GalleryMediaBucketModel> = arrayListOf()
}
