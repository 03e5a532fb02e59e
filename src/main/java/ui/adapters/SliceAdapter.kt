/*
 * Reads the slice list by reference and never copies it, so progress written into a SliceModel
 * appears when that row is next bound. Each bind resets the cell, loads one video frame with
 * Glide, and derives the bar and the done mark from the slice's progress and the compressing flag.
 */
package ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.purestatusapp.model.SliceModel
import ui.binding.MediaItemBinding

/**
 * The compress screen's slice grid: each cell shows the video's frame at the slice start and,
 * while compressing, the slice's encoding progress; a slice at 100 shows its done mark.
 */
class SliceAdapter(
    private val mCtx: Context,
    private val slices: ArrayList<SliceModel>,
    private val imagePath: String?,
    private val owner: RewardedListenerOwner
) : RecyclerView.Adapter<SliceAdapter.SliceViewHolder>() {

    /** The screen that owns the grid and the rewarded ad shown while it compresses. */
    interface RewardedListenerOwner

    /**
     * Read on every bind, but changing it does not redraw rows by itself, so the new value shows
     * only when rows are next bound.
     */
    private var compressing: Boolean = false

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: SliceViewHolder, position: Int) {
        val slice = slices[position]
        // Rows are recycled, so both of these visibilities are reset on every bind.
        holder.binding.contentView.visibility = View.VISIBLE
        holder.binding.hiddenView.visibility = View.GONE
        // frameOf takes microseconds, hence the factor of 1000: a slice starting at 30000 ms asks
        // for the frame at 30,000,000 µs, and a null start asks for time 0.
        Glide.with(mCtx).load(imagePath)
            .apply(RequestOptions.frameOf((slice.startMs ?: 0L) * 1000))
            .into(holder.binding.thumbnailImage)
        holder.binding.progressBar.setProgress(slice.progress, true)
        // INVISIBLE keeps the bar's space in the cell. For example, while compressing, progress 40
        // shows the bar, while progress 100 or a false flag hides it.
        holder.binding.progressBar.visibility =
            if (compressing && slice.progress < 100) View.VISIBLE else View.INVISIBLE
        holder.binding.completedView.visibility = if (slice.progress == 100) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliceViewHolder =
        SliceViewHolder(MediaItemBinding.inflate(LayoutInflater.from(mCtx), parent, false))

    fun setCompressing(compressing: Boolean) {
        this.compressing = compressing
    }

    override fun getItemCount(): Int = slices.size

    class SliceViewHolder(val binding: MediaItemBinding) : RecyclerView.ViewHolder(binding.root)
}
