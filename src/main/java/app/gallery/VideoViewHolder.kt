/*
 * Binds a gallery video item's thumbnail and overlay through bindCommon and shows its duration as
 * text, using the hours format only when the duration reaches one hour.
 */
package app.gallery

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import listeners.ItemClickListener
import com.example.purestatusapp.model.GalleryVideoModel
import java.util.concurrent.TimeUnit
import res.StringRes
import res.ViewIds

class VideoViewHolder(itemView: View) : GalleryViewHolder(itemView) {

    private val thumbnailView: ImageView = itemView.findViewById<ImageView>(ViewIds.videoThumbnail)!!
    private val overlayView: ImageView = itemView.findViewById<ImageView>(ViewIds.videoOverlay)!!
    private val durationText: TextView = itemView.findViewById<TextView>(ViewIds.videoDuration)!!

    fun bind(item: GalleryVideoModel, onMediaClickListener: ItemClickListener) {
        bindCommon(item, onMediaClickListener, thumbnailView, overlayView)

        val durationMs = item.videoDuration
        // Seconds and minutes are taken modulo 60 so each keeps only its own part; for example,
        // 3,725,000 ms gives 1 h, 2 min, 5 s.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60
        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60
        // Hours are not wrapped, so durations over a day show as 24 or more hours.
        val hours = TimeUnit.MILLISECONDS.toHours(durationMs)
        durationText.text = if (hours > 0) {
            itemView.context.getString(StringRes.durationHoursFormat, hours, minutes, seconds)
        } else {
            itemView.context.getString(StringRes.durationMinutesFormat, minutes, seconds)
        }
    }
}
