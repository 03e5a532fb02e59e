/*
 * Each invocation returns a brand-new empty list of base gallery media models.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.BaseGalleryMediaModel

object GalleryMediaListFactory : Function0<ArrayList<BaseGalleryMediaModel>> {
    override fun invoke(): ArrayList<BaseGalleryMediaModel> {
        return ArrayList<BaseGalleryMediaModel>()
    }
}
