/*
 * Returns a new, empty ArrayList of base gallery media models each time it is called.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.BaseGalleryMediaModel

object SelectedMediaListFactory : Function0<ArrayList<BaseGalleryMediaModel>> {
    override fun invoke(): ArrayList<BaseGalleryMediaModel> {
        return ArrayList<BaseGalleryMediaModel>()
    }
}
