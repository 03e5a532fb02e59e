/*
 * Binds the parts every gallery cell shares from a BaseGalleryMediaModel row, using the thumbnail
 * and overlay views each subclass passes in.
 */
package app.gallery

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.purestatusapp.model.BaseGalleryMediaModel
import listeners.ItemClickListener

/** What every gallery cell does: its thumbnail, the selected overlay, and the tap. */
open class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindCommon(
        item: BaseGalleryMediaModel,
        onMediaClickListener: ItemClickListener,
        thumbnailView: ImageView,
        overlayView: View
    ) {
        Glide.with(thumbnailView).load(item.mediaPath).centerCrop().into(thumbnailView)
        overlayView.visibility = if (item.selected) View.VISIBLE else View.GONE
        // The position is read at tap time, not bind time, so it stays right after rows move; a
        // cell already removed reports NO_POSITION, -1.
        itemView.setOnClickListener { onMediaClickListener.onItemClick(bindingAdapterPosition) }
    }
}
