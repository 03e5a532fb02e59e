package app.gallery.adapter

import android.os.Bundle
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
    private val isFromDownload: Boolean,
    private val clickListener: StatusSaverFragment.ClickListener

) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = filesList.size

    /**
     * The list, the saved-tab flag and the listener go through the shared view model; each page
     * keeps its own position in its arguments, so pages built ahead or restored show their own item.
     */
    override fun createFragment(position: Int): Fragment {

        viewModel.filesList.value = filesList
        viewModel.isFromDownloadFragment.value = isFromDownload
        viewModel.position.value = position
        viewModel.clickListener.value = clickListener

        return StatusSaverFragment().apply { arguments = Bundle().apply { putInt("position", position) } }
    }
}
