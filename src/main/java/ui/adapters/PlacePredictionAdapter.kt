/*
 * A RecyclerView adapter that lists Places autocomplete predictions. Each card shows primary and
 * secondary text, and a click callback hands back the chosen prediction.
 */
package ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import ui.binding.PlaceItemBinding

class PlacePredictionAdapter(
    private val mCtx: Context,
    private val predictions: List<AutocompletePrediction>,
    private val clickListener: PredictionClickListener
) :
    RecyclerView.Adapter<PlacePredictionAdapter.PredictionViewHolder>() {
    override fun onBindViewHolder(holder: PredictionViewHolder, position: Int) {
        val prediction = predictions[position]
        // Passing null as the CharacterStyle returns the text without match highlighting.
        holder.binding.primaryText.setText(prediction.getPrimaryText(null))
        holder.binding.secondaryText.setText(prediction.getSecondaryText(null))
        // The listener captures the prediction object rather than the position, so a click reports
        // the item this holder was last bound to.
        holder.binding.cardContainer.setOnClickListener { clickListener.onPredictionClick(prediction) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PredictionViewHolder {
        val binding = PlaceItemBinding.inflate(
            LayoutInflater.from(mCtx),
            parent, false
        )
        return PredictionViewHolder(binding)
    }

    override fun getItemCount(): Int {
        // The list is read directly, so changes to it appear only after the caller notifies the
        // adapter.
        return predictions.size
    }

    class PredictionViewHolder(val binding: PlaceItemBinding) :
        RecyclerView.ViewHolder(binding.getRoot())

    interface PredictionClickListener {
        fun onPredictionClick(prediction: AutocompletePrediction)
    }
}
