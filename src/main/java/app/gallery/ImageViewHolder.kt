/*
 * Binds a gallery image item to its thumbnail and overlay views through the shared bindCommon, and
 * adds a long press that passes the item's media path to the optional action listener.
 */
package app.gallery

import android.view.View
import android.widget.ImageView
import listeners.ItemClickListener
import listeners.MediaActionListener
import com.example.purestatusapp.model.GalleryImageModel
import res.ViewIds

class ImageViewHolder(itemView: View) : GalleryViewHolder(itemView) {

    /**
     * The !! throws at construction if the layout lacks either view.
     */
    private val thumbnailView: ImageView = itemView.findViewById<ImageView>(ViewIds.imageThumbnail)!!
    private val overlayView: ImageView = itemView.findViewById<ImageView>(ViewIds.imageOverlay)!!

    fun bind(
        item: GalleryImageModel,
        onMediaClickListener: ItemClickListener,
        mediaActionListener: MediaActionListener?
    ) {
        bindCommon(item, onMediaClickListener, thumbnailView, overlayView)

        itemView.setOnLongClickListener {
            item.mediaPath?.let { mediaActionListener?.onMediaAction(it) }
            // Returning false reports the long press as not consumed.
            false
        }
    }
}
