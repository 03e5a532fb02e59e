/*
 * A RecyclerView adapter that shows color ints as circular swatches, with at most one item
 * selected. A click stores the new selectedPosition, rebinds the old and new rows, and then
 * reports the position to onItemClick. ColorViewHolder draws the swatch and shows or hides the
 * ring.
 */
package ui.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import res.ViewIds
import viewutil.ViewFinder

class ColorPickerAdapter(
    private val colors: List<Int>,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {

    /**
     * -1 means no color is selected yet, so no row starts with the ring showing.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.item_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val isSelected = position == selectedPosition
        holder.bindColor(colors[position], isSelected)
        // The listener is set again on every bind, so a recycled holder always reports the
        // position it was last bound to.
        holder.itemView.setOnClickListener {
            selectPosition(position)
            onItemClick(position)
        }
    }

    override fun getItemCount(): Int = colors.size

    /**
     * Both rows are notified so the old row loses its ring and the new row gains it. Selecting the
     * current position notifies that row twice.
     */
    fun selectPosition(position: Int) {
        val previousSelected = selectedPosition
        selectedPosition = position
        notifyItemChanged(previousSelected)
        notifyItemChanged(selectedPosition)
    }

    class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val swatch: View = ViewFinder.find(itemView, ViewIds.color_swatch)
        private val selectedRing: View = ViewFinder.find(itemView, ViewIds.selection_ring)

        fun bindColor(color: Int, isSelected: Boolean) {
            // Set the swatch color using GradientDrawable to preserve circle shape
            swatch.background = android.graphics.drawable.GradientDrawable().apply {
                // Each bind builds a new oval drawable, filled with the color and edged with a
                // 3-pixel stroke.
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(color)
                setStroke(3, 0xFFFFFFFF.toInt()) // White border
            }

            // Show the selection ring only for the selected color
            if (isSelected) {
                selectedRing.visibility = View.VISIBLE
                selectedRing.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(Color.TRANSPARENT)
                    setStroke(5, 0xFFFFFFFF.toInt()) // White selection ring
                }
            } else {
                // INVISIBLE, unlike GONE, keeps the ring's space in the layout.
                selectedRing.visibility = View.INVISIBLE
            }
        }
    }
}
