/*
 * Shows a list of bitmaps in a RecyclerView and highlights one selected item. A click calls
 * selectPhoto, which moves the selection and rebinds the old and new rows, and then reports the
 * position to onItemClick. When bind runs, the selected row is drawn fully opaque with a white
 * rounded border, and the others are drawn dimmed on the photoBackground drawable.
 */
package app.editor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import res.DrawableRes
import res.LayoutIds
import res.ViewIds
import viewutil.ViewFinder

class PhotoAdapter(
    private val photos: List<Bitmap>,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    /**
     * Starts at 0, so the first photo shows as selected before any click.
     */
    private var selectedIndex = 0

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView = ViewFinder.find(itemView, ViewIds.photoImage) as ImageView

        fun bind(bitmap: Bitmap, isSelected: Boolean) {
            imageView.setImageBitmap(bitmap)
            imageView.alpha = if (isSelected) 1.0f else 0.55f

            if (isSelected) {
                val border = GradientDrawable().apply {
                    setStroke(3, Color.WHITE)
                    cornerRadius = 6f
                }
                imageView.background = border
            } else {
                imageView.setBackgroundResource(DrawableRes.photoBackground)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.itemPhoto, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.bind(photos[position], position == selectedIndex)

        // The listener captures the position from bind time, so that is the index passed to
        // selectPhoto and onItemClick.
        holder.itemView.setOnClickListener {
            selectPhoto(position)
            onItemClick(position)
        }
    }

    override fun getItemCount(): Int = photos.size

    fun selectPhoto(position: Int) {
        val previousIndex = selectedIndex
        selectedIndex = position

        // Both rows are refreshed so the old one loses its border and the new one gains it; if the
        // index is unchanged, the same row is refreshed twice.
        notifyItemChanged(previousIndex)
        notifyItemChanged(selectedIndex)
    }
}
