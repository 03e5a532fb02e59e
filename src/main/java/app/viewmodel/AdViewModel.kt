/*
 * Four independent LiveData hold the viewer's state, so pages read what the activity set without
 * either side holding the other.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.fragments.status.StatusSaverFragment
import app.model.StatusItem

/**
 * The viewer's state shared by ViewpagerActivity and its pages: the list, the page's position,
 * whether it was opened from the saved tab, and the activity's click listener.
 */
class AdViewModel : ViewModel() {
    /**
     * Each starts with no value; observers hear nothing until one is set.
     */
    val filesList: MutableLiveData<ArrayList<StatusItem>> = MutableLiveData()
    val isFromDownloadFragment: MutableLiveData<Boolean> = MutableLiveData()
    val position: MutableLiveData<Int> = MutableLiveData()
    val clickListener: MutableLiveData<StatusSaverFragment.ClickListener> = MutableLiveData()
}
