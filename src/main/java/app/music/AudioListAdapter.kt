/*
 * Shows audio tracks as rows of artist, duration and title, and keeps at most one row marked
 * selected. A tap stores the new index, redraws the old and new rows, then passes the tapped track
 * to the caller-supplied callback.
 */
package app.music

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.music.SelectMusicDialog.AudioTrack
import ui.binding.ThreeLabelRowBinding
import java.util.Locale
import java.util.concurrent.TimeUnit

class AudioListAdapter(
    private val audios: List<AudioTrack>,
    private val onItemClick: (AudioTrack) -> Unit
) : RecyclerView.Adapter<AudioListAdapter.AudioViewHolder>() {

    /**
     * Starts with no selection, so no row is marked until the first tap.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    class AudioViewHolder(private val binding: ThreeLabelRowBinding) :
        RecyclerView.ViewHolder(binding.root){

        fun bind(audio: AudioTrack, isSelected: Boolean) {
            binding.labelThree.text = audio.title
            binding.labelOne.text = audio.artist.ifEmpty { "Unknown Artist" }
            binding.labelTwo.text = formatDuration(audio.duration)
            itemView.isSelected = isSelected
        }

        /**
         * Minutes are not capped at an hour: 125000 ms gives 2 and 5, shown as 02:05, while
         * 3700000 ms gives 61:40; zero or negative input gives 00:00.
         */
        private fun formatDuration(durationMs: Long): String {
            if(durationMs <= 0) return "00:00"
            val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60

            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val binding = ThreeLabelRowBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return AudioViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val audio = audios[position]
        holder.bind(audio, position == selectedPosition)
        // The listener captures the position from this bind, so the selection uses the index the
        // view had when it was last bound.
        holder.itemView.setOnClickListener {
            val previousSelected = selectedPosition
            selectedPosition = position

            // Update previously selected item
            notifyItemChanged(previousSelected)
            // Update newly selected item
            notifyItemChanged(selectedPosition)

            onItemClick(audio)
        }

    }

    override fun getItemCount() = audios.size
}
