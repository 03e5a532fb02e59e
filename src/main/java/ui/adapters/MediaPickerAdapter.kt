/*
 * A RecyclerView adapter that shows media thumbnails with a progress bar and a completed marker,
 * both driven by each model's ffmpegPercentage. setShowProgress switches visibility of unfinished
 * progress. Because it makes no notify call, it affects only rows bound afterward.
 */
package ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.purestatusapp.model.UwMediaPickerMediaModel
import ui.binding.MediaItemBinding

class MediaPickerAdapter(
    private val mCtx: Context,
    private val mediaItems: ArrayList<UwMediaPickerMediaModel>
) :
    RecyclerView.Adapter<MediaPickerAdapter.MediaViewHolder>() {
    private var showProgress: Boolean = false


    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val mediaModel = mediaItems[position]
        holder.binding.contentView.setVisibility(View.VISIBLE)
        holder.binding.hiddenView.setVisibility(View.GONE)
        Glide.with(mCtx).load(mediaModel.mediaPath).into(holder.binding.thumbnailImage)
        // Passing true animates the bar to the new value; this overload of setProgress needs API
        // 24.
        holder.binding.progressBar.setProgress(mediaModel.ffmpegPercentage, true)
        // For example, with showProgress true, 40 shows the bar and 100 hides it. With
        // showProgress false, the bar stays INVISIBLE, keeping its space, at any value.
        if (showProgress && mediaModel.ffmpegPercentage < 100) {
            holder.binding.progressBar.setVisibility(View.VISIBLE)
        } else {
            holder.binding.progressBar.setVisibility(View.INVISIBLE)
        }
        // Only exactly 100 shows the completed view; any other value, including one above 100,
        // hides it.
        if (mediaModel.ffmpegPercentage == 100) {
            holder.binding.completedView.setVisibility(View.VISIBLE)
        } else {
            holder.binding.completedView.setVisibility(View.GONE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val binding = MediaItemBinding.inflate(
            LayoutInflater.from(mCtx),
            parent, false
        )
        return MediaViewHolder(binding)
    }

    fun setShowProgress(showProgress: Boolean) {
        this.showProgress = showProgress
    }

    override fun getItemCount(): Int {
        return mediaItems.size
    }

    class MediaViewHolder(val binding: MediaItemBinding) : RecyclerView.ViewHolder(binding.getRoot())
}
