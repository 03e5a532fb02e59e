/*
 * A RecyclerView adapter that shows a mixed list of gallery models as image or video rows, taking
 * the row type from each model's itemType. onCreateViewHolder inflates a layout for each type.
 * onBindViewHolder casts the holder and the model to the matching pair before binding. Only image
 * rows receive the media action listener.
 */
package ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.gallery.ImageViewHolder
import app.gallery.VideoViewHolder
import com.example.purestatusapp.model.BaseGalleryModel
import com.example.purestatusapp.model.GalleryImageModel
import com.example.purestatusapp.model.GalleryVideoModel
import listeners.ItemClickListener
import listeners.MediaActionListener
import res.LayoutIds

class GalleryAdapter(
    private val itemList: ArrayList<out BaseGalleryModel>,
    private val onRVItemClickListener: ItemClickListener,
    private val mediaActionListener: MediaActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Taken from the first parent seen in onCreateViewHolder and reused for all later inflation.
     */
    private var context: Context? = null

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemList.get(position).itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 601 is image and 602 is video. These codes must match both the models' itemType values
        // and the cases in onCreateViewHolder, or the casts fail.
        when (getItemViewType(position)) {
            // image item
            601 -> {
                val holderImage = holder as ImageViewHolder
                // A model whose class disagrees with its itemType throws ClassCastException here,
                // and a null entry fails at the !! below.
                val galleryImageModel = itemList.get(position) as GalleryImageModel?
                holderImage.bind(galleryImageModel!!, onRVItemClickListener, mediaActionListener)
            }

            // video item
            602 -> {
                val holderVideo = holder as VideoViewHolder
                val galleryVideoModel = itemList.get(position) as GalleryVideoModel?
                holderVideo.bind(galleryVideoModel!!, onRVItemClickListener)
            }

            else -> throw RuntimeException("UW Media Picker: Missing view type exception ViewType: " + getItemViewType(
                position
            ))
        }
    }

    /**
     * Any viewType other than 601 or 602 throws IllegalArgumentException here, while
     * onBindViewHolder throws RuntimeException for the same case.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (context == null) {
            context = parent.getContext()
        }

        // Every branch either assigns holder or throws, so holder is always set by the time it is
        // returned.
        var holder: RecyclerView.ViewHolder?

        when (viewType) {
            // image item
            601 -> {
                val view = LayoutInflater.from(context).inflate(
                    LayoutIds.item_gallery_image,
                    parent, false
                )

                holder = ImageViewHolder(view)
            }

            // video item
            602 -> {
                val view = LayoutInflater.from(context).inflate(
                    LayoutIds.item_gallery_video,
                    parent, false
                )

                holder = VideoViewHolder(view)
            }

            else -> throw IllegalArgumentException("UW Media Picker: Missing view type exception ViewType: " + viewType)
        }
        return holder
    }
}
