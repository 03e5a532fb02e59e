/*
 * A predicate that is true for a selected entry whose path equals that of the image item at the
 * stored index. The item is looked up from the activity on every call.
 */
package com.example.purestatusapp.ui

import com.example.purestatusapp.model.UwMediaPickerMediaModel

class SelectedMediaMatcher(private val activity: MainActivity, private val index: Int) : Function1<UwMediaPickerMediaModel, Boolean> {
    override fun invoke(model: UwMediaPickerMediaModel): Boolean {
        return model.mediaPath == activity.getImageItems().get(index).mediaPath
    }
}
