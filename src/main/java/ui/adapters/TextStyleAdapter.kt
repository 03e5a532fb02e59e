/*
 * Shows one row per font and tracks a single selected row. A tap moves the selection, redraws the
 * old and new rows, and then reports the tapped position to the caller's callback.
 */
package ui.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.editor.Font
import res.LayoutIds
import res.ViewIds
import viewutil.ViewFinder

/** The editor's font list: each row shows the font's name drawn in that font. */
class TextStyleAdapter(
    private val fonts: List<Font>,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<TextStyleAdapter.FontViewHolder>() {

    /**
     * The editor starts with the first font.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.item_text_style, parent, false)
        return FontViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) {
        holder.bindFont(fonts[position], position == selectedPosition)
        // The listener captures the position at bind time, and the selection is updated before
        // onItemClick runs.
        holder.itemView.setOnClickListener {
            selectPosition(position)
            onItemClick(position)
        }
    }

    override fun getItemCount(): Int = fonts.size

    /**
     * Notifying both rows rebinds them. Moving from 2 to 5 redraws row 2 without its mark and row
     * 5 with it, and selecting the current row notifies that row twice.
     */
    fun selectPosition(position: Int) {
        val previousSelected = selectedPosition
        selectedPosition = position
        notifyItemChanged(previousSelected)
        notifyItemChanged(selectedPosition)
    }

    class FontViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name = ViewFinder.find(itemView, ViewIds.font_name) as TextView
        private val selection: View = ViewFinder.find(itemView, ViewIds.font_selection)

        fun bindFont(font: Font, isSelected: Boolean) {
            name.text = font.fontName
            // The font is read from assets again on each bind. A missing or unreadable asset
            // throws RuntimeException, and the row then falls back to the default typeface.
            name.typeface = try {
                Typeface.createFromAsset(itemView.context.assets, font.fontPath)
            } catch (e: RuntimeException) {
                Typeface.DEFAULT
            }
            // INVISIBLE rather than GONE keeps each row the same size whether or not it is
            // selected.
            selection.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }
}
