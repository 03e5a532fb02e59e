/*
 * Reacts to a tap on a gallery item, and what it does depends on the activity's current gallery
 * mode. In image mode the tap toggles selection: the item's entry is added to or removed from the
 * activity's selected-media list, its selected flag changes, its row is redrawn, and the selection
 * bar is shown or hidden. In video mode the tap opens the editor, fetches remote details or shows
 * an upgrade dialog, chosen by feature flags and usage counters read from AppPreferences. Any
 * exception is logged and swallowed.
 */
package com.example.purestatusapp.ui

import android.util.Log
import android.view.View
import android.widget.Toast
import com.example.purestatusapp.model.GalleryImageModel
import com.example.purestatusapp.model.UwMediaPickerMediaModel
import com.example.purestatusapp.model.UwMediaPickerMediaType
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import listeners.ItemClickListener
import res.StringRes

class GalleryItemClickListener(private val activity: MainActivity) : ItemClickListener {

    override fun onItemClick(position: Int) {
        try {
            if (activity.getMode() == Utils.GalleryType.ImageGallery) {
                // Items without a media path are ignored, and the method returns without touching
                // the selection or the UI.
                if (activity.getImageItems().get(position).mediaPath != null && position != -1) {
                    if (activity.getImageItems().get(position).selected) {
                        // Deselecting removes every selected entry whose path equals this item's
                        // path, so several entries with the same path all go at once.
                        activity.getSelectedMedia().removeAll(
                            SelectedMediaMatcher(
                                activity,
                                position
                            )
                        )
                        activity.getImageItems().get(position).selected = false
                    } else {
                        // At most 8 items can be selected at once
                        if (activity.getSelectedMedia().size == 8) {
                            // At the limit a short toast is shown, and the method returns before
                            // the item is changed or redrawn.
                            Toast.makeText(
                                activity,
                                activity.resources.getString(StringRes.maxSelectionReached),
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        val mediaPath = activity.getImageItems().get(position).mediaPath
                        // The path is read again into a local so that the null check makes it
                        // usable as a non-null value for the new entry.
                        if (mediaPath != null) {
                            // GalleryImageModel items are recorded as IMAGE, and any other item
                            // type is recorded as VIDEO.
                            val mediaType =
                                if (activity.getImageItems().get(position) is GalleryImageModel) {
                                    UwMediaPickerMediaType.IMAGE
                                } else {
                                    UwMediaPickerMediaType.VIDEO
                                }
                            // The entry stores path, type and orientation, but removal later
                            // matches on the path alone.
                            activity.getSelectedMedia().add(
                                UwMediaPickerMediaModel(
                                    mediaPath,
                                    mediaType,
                                    activity.getImageItems().get(position).orientation
                                )
                            )
                            activity.getImageItems().get(position).selected = true
                        }
                    }
                    // Only the tapped row is redrawn so that its selected state shows. If the
                    // adapter is null, nothing is redrawn.
                    activity.binding.content.mediaRecyclerView.adapter?.notifyItemChanged(position)
                    // The selection bar stays visible exactly while at least one medium is
                    // selected. For example, deselecting the only selected item hides it.
                    if (activity.getSelectedMedia().isNotEmpty()) {
                        activity.binding.content.selectionLayout.visibility = View.VISIBLE
                    } else {
                        activity.binding.content.selectionLayout.visibility = View.GONE
                    }
                } else {
                    return
                }
            } else if (activity.getMode() == Utils.GalleryType.VideoGallery) {
                // The video branch never changes the selection. Each branch below hands the tap to
                // an activity method and returns.
                if (activity.getVideoItems().get(position).mediaPath != null && position != -1) {
                    // Usage limits are checked only when the feature is neither available nor
                    // enabled. Otherwise the editor opens straight away.
                    if (!AppPreferences.isFeatureAvailable(activity) && !AppPreferences.isFeatureEnabled(
                            activity
                        )
                    ) {
                        // Once the optimized count reaches its limit, for example 3 of 3, credits
                        // decide the outcome. If used credits are below the free limit the editor
                        // still opens; otherwise the upgrade dialog is shown.
                        if (AppPreferences.getMediaOptimizedCount(activity) >= AppPreferences.getMediaOptimizedCountLimit(
                                activity
                            )
                        ) {
                            if (AppPreferences.getCreditUsed(activity) < AppPreferences.getLimitFreeCredit(
                                    activity
                                )
                            ) {
                                activity.openEditor(position, true)
                                return
                            } else {
                                activity.showTimeUpgradeDialog()
                                return
                            }
                        } else if (AppPreferences.getLastOptimizedMediaId(activity).isNotEmpty()) {
                            // Under the count limit, a stored last-optimized media id leads to a
                            // remote details fetch instead of the editor.
                            activity.fetchRemoteDetails(position, true)
                            return
                        } else {
                            // Under the count limit with no stored id, the editor opens directly.
                            activity.openEditor(position, true)
                            return
                        }
                    } else {
                        activity.openEditor(position, true)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // A failure such as an out-of-range position is logged with the tapped position and
            // otherwise ignored, so the tap has no effect.
            Log.e("GalleryItemClickListener", "Tap at position $position failed: " + e.message, e)
        }
    }
}
