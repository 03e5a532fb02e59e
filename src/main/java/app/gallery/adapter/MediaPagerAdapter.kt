package app.gallery.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.fragments.status.StatusSaverFragment
import app.model.StatusItem
import app.viewmodel.AdViewModel

class MediaPagerAdapter(
    private val viewModel: AdViewModel,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val filesList: ArrayList<StatusItem>,
    private val selectionMode: Boolean,
    private val clickListener: StatusSaverFragment.ClickListener

) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = filesList.size

    /**
     * Page arguments go through the shared view model rather than fragment arguments. Each page
     * creation overwrites them with this adapter's list and the new position.
     */
    override fun createFragment(position: Int): Fragment {

        viewModel.filesList?.value = filesList
        viewModel.isFromDownloadFragment?.value = selectionMode
        viewModel.position?.value = position
        viewModel.clickListener?.value = clickListener

        return StatusSaverFragment()
    }
}
