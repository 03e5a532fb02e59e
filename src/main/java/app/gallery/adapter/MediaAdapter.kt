/*
 * Shows status media in a RecyclerView, picking an image or video cell by file extension, loading
 * thumbnails with Glide and marking items already copied to the saved folder. Selection is kept in
 * two stores, a path list and a position map, that the click handlers update together. While
 * anything is selected, taps toggle items instead of opening them. The host hears about opens,
 * selection counts and save taps through ItemClickListener.
 */
package app.gallery.adapter

import android.content.Context
import android.os.SystemClock
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.StatusItem
import app.status.StatusFolders
import app.status.StorageHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.example.purestatusapp.utility.Globals
import res.R
import ui.binding.ItemImageBinding
import ui.binding.ItemVideoBinding
import java.io.File

/**
 * Every item needs a non-null path, because getItemViewType and onBindViewHolder force-unwrap it.
 * hideActions hides the save button and its background on every cell.
 */
class MediaAdapter(
    private val context: Context,
    private val items: List<StatusItem>,
    private val hideActions: Boolean,
    private val listener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * onItemClick fires for a tap while nothing is selected, onSelectionChanged fires with the new
     * count after each toggle or selection start, and onSaveClick fires from a cell's save button.
     */
    interface ItemClickListener {
        fun onItemClick(position: Int, path: String)
        fun onSelectionChanged(count: Int)
        fun onSaveClick(path: String, position: Int)
    }

    /**
     * getSelectedPaths returns this same list object, not a copy, so callers see later changes.
     */
    private val selectedPaths = ArrayList<String>()
    /**
     * The tap handlers read this map to choose the toggle direction, while binding reads
     * selectedPaths to draw the overlay.
     */
    private val selectedPositions = SparseBooleanArray(items.size)

    /**
     * One timestamp shared by every cell, so the one-second guard covers the whole list rather
     * than each item.
     */
    private var lastClickTime = 0L // Track last click time

    private val requestOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .placeholder(R.mipmap.ic_placeholder)

    companion object{

        private var viewTypeImage = 0
        private var viewTypeVideo = 1
    }

    override fun getItemCount(): Int = items.size

    /**
     * The suffix match is case-sensitive: ".jpg", ".jpeg", ".png" and ".gif" give image, ".mp4"
     * and ".3gp" give video, and anything else, such as "clip.MP4", falls back to image.
     */
    override fun getItemViewType(position: Int): Int {

        val path = items[position].path!!
        return if (path.endsWith(".jpg") || path.endsWith(".jpeg")
            || path.endsWith(".png") || path.endsWith(".gif")) {
            viewTypeImage
        } else {
            if (path.endsWith(".mp4") || path.endsWith(".3gp")) {
                viewTypeVideo
            } else {
                viewTypeImage
            }
        }
    }

    /**
     * Empties both stores together and rebinds every cell so overlays disappear, without calling
     * onSelectionChanged.
     */
    fun clearSelection() {

        selectedPaths.clear()
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    fun getSelectedPaths(): ArrayList<String> = selectedPaths

    /**
     * Each bind installs fresh handlers that capture this position and path. The two branches
     * differ only in binding type, play icon and thumbnail load.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewType = getItemViewType(position)
        val filePath = items[position].path!!
        // Take the file name from the last path segment
        val split: Array<String> = if (filePath.contains(StatusFolders.storageAuthority)) {
            // Paths holding the storage authority encode slashes as "%2F", so
            // "...%2FStatuses%2Fabc.jpg" ends in "abc.jpg".
            filePath.split("%2F").toTypedArray()
        } else {
            filePath.split("/").toTypedArray()
        }
        // This is where a saved copy would be. The folder string is joined directly, so it must
        // end with its own separator.
        val path = StorageHelper.getSavedFolderPath(context) + split[split.size - 1]

        if (viewType == viewTypeImage) {

            val binding = (holder as ImageViewHolder).binding
            binding.playIcon.visibility = View.GONE

            Glide.with(context)
                .load(filePath)
                .into(binding.thumbnail)

            holder.itemView.tag = filePath

            // Recycled cells keep the previous item's overlay, so visibility is set both ways on
            // every bind.
            if (selectedPaths.contains(filePath)) {
                binding.selectedOverlay.visibility = View.VISIBLE
            } else {
                binding.selectedOverlay.visibility = View.GONE
            }

            if (hideActions) {

                binding.saveButton.visibility = View.GONE
                binding.saveBackground.visibility = View.GONE
            } else {

                binding.saveButton.visibility = View.VISIBLE
                binding.saveBackground.visibility = View.VISIBLE

                if (File(path).exists()) {
                    binding.saveButton.setImageResource(R.drawable.ic_saved)
                } else {
                    binding.saveButton.setImageResource(R.drawable.ic_download)
                }
            }

            // With no selection, a tap opens the item unless it comes under 1000 ms after the last
            // accepted tap. For example, taps at 5000 and 5600 ms open only once. With a
            // selection, the tap toggles this item and its overlay, then reports the count.
            holder.itemView.setOnClickListener { view ->

                if (selectedPaths.isEmpty()) {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return@setOnClickListener
                    lastClickTime = SystemClock.elapsedRealtime()
                    listener.onItemClick(position, filePath)
                } else {
                    if (selectedPositions[position, false]) {
                        selectedPaths.remove(filePath)
                        binding.selectedOverlay.visibility = View.GONE
                        selectedPositions.delete(position)
                    } else {
                        binding.selectedOverlay.visibility = View.VISIBLE
                        selectedPaths.add(filePath)
                        selectedPositions.put(position, true)
                    }
                    listener.onSelectionChanged(selectedPaths.size)
                }
            }

            // A long press only starts selection mode. Once something is selected it returns
            // false, so the release is then handled as an ordinary tap, which toggles the item.
            holder.itemView.setOnLongClickListener { view ->

                if (selectedPaths.isEmpty()) {
                    binding.selectedOverlay.visibility = View.VISIBLE
                    selectedPaths.add(filePath)
                    selectedPositions.put(position, true)
                    listener.onSelectionChanged(selectedPaths.size)
                    true
                } else false
            }

            // Records the named event through Globals, then leaves the save itself to the host.
            binding.saveButton.setOnClickListener { view ->

                Globals.logEvent(context, "status_saver_saved_outside")
                listener.onSaveClick(filePath, position)
            }

        } else {

            val binding = (holder as VideoViewHolder).binding
            binding.playIcon.visibility = View.VISIBLE

            // asBitmap makes Glide decode a still frame of the video.
            Glide.with(context)
                .asBitmap()
                .load(filePath)
                .into(binding.thumbnail)

            holder.itemView.tag = filePath

            if (selectedPaths.contains(filePath)) {
                binding.selectedOverlay.visibility = View.VISIBLE
            } else {
                binding.selectedOverlay.visibility = View.GONE
            }

            if (hideActions) {

                binding.saveButton.visibility = View.GONE
                binding.saveBackground.visibility = View.GONE
            } else {

                binding.saveButton.visibility = View.VISIBLE
                binding.saveBackground.visibility = View.VISIBLE

                if (File(path).exists()) {
                    binding.saveButton.setImageResource(R.drawable.ic_saved)
                } else {
                    binding.saveButton.setImageResource(R.drawable.ic_download)
                }
            }

            holder.itemView.setOnClickListener { view ->

                if (selectedPaths.isEmpty()) {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return@setOnClickListener
                    lastClickTime = SystemClock.elapsedRealtime()
                    listener.onItemClick(position, filePath)
                } else {

                    if (selectedPositions[position, false]) {
                        selectedPaths.remove(filePath)
                        binding.selectedOverlay.visibility = View.GONE
                        selectedPositions.delete(position)
                    } else {
                        binding.selectedOverlay.visibility = View.VISIBLE
                        selectedPaths.add(filePath)
                        selectedPositions.put(position, true)
                    }
                    listener.onSelectionChanged(selectedPaths.size)
                }
            }

            holder.itemView.setOnLongClickListener { view ->

                if (selectedPaths.isEmpty()) {

                    binding.selectedOverlay.visibility = View.VISIBLE
                    selectedPaths.add(filePath)
                    selectedPositions.put(position, true)
                    listener.onSelectionChanged(selectedPaths.size)
                    true
                } else false
            }

            // Add save button click listener
            binding.saveButton.setOnClickListener { view ->

                Globals.logEvent(context, "status_saver_saved_outside")
                listener.onSaveClick(filePath, position)
            }
        }
    }

    /**
     * Only the video code gets the video layout, and any other code inflates the image layout. The
     * attachToRoot argument is false because RecyclerView attaches cells itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == viewTypeVideo) {
            VideoViewHolder(ItemVideoBinding.inflate(LayoutInflater.from(context), parent, false))
        } else {
            ImageViewHolder(ItemImageBinding.inflate(LayoutInflater.from(context), parent, false))
        }
    }

    /**
     * These holders expose the binding, so onBindViewHolder reaches the views after casting by
     * view type.
     */
    class ImageViewHolder(val binding: ItemImageBinding) : RecyclerView.ViewHolder(binding.root)
    class VideoViewHolder(val binding: ItemVideoBinding) : RecyclerView.ViewHolder(binding.root)
}
