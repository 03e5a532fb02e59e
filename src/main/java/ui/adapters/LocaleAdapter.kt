/*
 * A RecyclerView adapter that lists locales as radio rows, with one row checked at the
 * selectedPosition the caller supplies. A row click moves the selection, refreshes the previously
 * selected row, checks the clicked radio directly and passes the model to LocaleClickListener.
 */
package ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.purestatusapp.model.LocaleModel
import ui.binding.RadioOptionRowBinding

class LocaleAdapter(
    private val mCtx: Context, private val locales: ArrayList<LocaleModel>,
    private var selectedPosition: Int,
    private val clickListener: LocaleClickListener
) :
    RecyclerView.Adapter<LocaleAdapter.LocaleViewHolder>() {
    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: LocaleViewHolder, position: Int) {
        val localeModel = locales[position]
        holder.binding.labelText.setText(localeModel.language)
        // The checked state is set on every bind, so a recycled holder never keeps an old check.
        holder.binding.radioButton.setChecked(selectedPosition == position)
        holder.binding.itemLayout.setOnClickListener {
            val previousSelectedPosition = selectedPosition
            selectedPosition = position
            // Only the old row is notified. The new row's radio is checked directly on this
            // holder, and the stored selectedPosition keeps later binds consistent.
            notifyItemChanged(previousSelectedPosition)
            holder.binding.radioButton.setChecked(true)
            clickListener.onItemClick(localeModel)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocaleViewHolder {
        val binding = RadioOptionRowBinding.inflate(
            LayoutInflater.from(mCtx),
            parent, false
        )
        return LocaleViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return locales.size
    }

    class LocaleViewHolder(val binding: RadioOptionRowBinding) :
        RecyclerView.ViewHolder(binding.getRoot())

    interface LocaleClickListener {
        fun onItemClick(model: LocaleModel)
    }
}
