/*
 * Zero-argument function object that returns a new, empty, mutable list of gallery media models on
 * every call.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.BaseGalleryMediaModel

internal object EmptyMediaListFactory : Function0<ArrayList<BaseGalleryMediaModel>> {
    override fun invoke(): ArrayList<BaseGalleryMediaModel> = arrayListOf()
}
