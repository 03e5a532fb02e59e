/*
 * Shows one status item from a list shared through an activity-scoped AdViewModel, either as an
 * image loaded with Glide or as a video played with ExoPlayer, and offers save, share, repost and
 * delete actions on it. onCreateView copies the list, source flag, position and host listener out
 * of the view model. It then ties loading and releasing the media to the attach and detach events
 * of playerView before wiring the buttons in initViews. Playback state lives in isPlaying and
 * wasPlaying: every action that leaves the screen pauses first, and a dismiss listener or
 * onActivityResult restores it afterwards. Actions that need storage permission request it with
 * their own code and run again from onRequestPermissionsResult.
 */
package app.fragments.status

import app.status.DeleteRequester
import app.status.StatusFolders
import app.status.StorageHelper
import app.model.StatusItem
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.firebase.Firebase
import com.tomergoldst.tooltips.ToolTip
import com.tomergoldst.tooltips.ToolTipsManager
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.crashlytics.setCustomKeys
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.Utils
import java.io.File
import java.io.IOException
import res.ColorRes
import res.DrawableRes
import res.R
import res.StringRes
import res.StyleRes
import ui.binding.DialogDeleteBinding
import ui.binding.FragmentStatusBinding
import app.viewmodel.AdViewModel
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class StatusSaverFragment : Fragment() {

	/**
	 * Registered as a field initializer because result launchers must be registered before the
	 * fragment is created. On RESULT_OK it ends the same way as onDeleteSucceeded and finishes the
	 * host activity; any other result code leaves the delete dialog open. It reads the dialog
	 * field, which onDeleteClicked assigns before onConfirmDelete can pass this launcher on.
	 */
	private val deleteLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
		if (result.resultCode == Activity.RESULT_OK) {
			if (dialog.isShowing) {
				dialog.dismiss()
			}
			StorageHelper.showMessage(mContext as Activity, getString(StringRes.statusDeleted))
			(mContext as Activity).setResult(Activity.RESULT_OK)
			(mContext as Activity).finish()
		}
	}

	/**
	 * Assigned only in onCreateView from the view model; if that read throws, the field stays
	 * uninitialised and any later access throws.
	 */
	lateinit var filesList: ArrayList<StatusItem>
	private var isFromDownload = false
	/**
	 * Index into filesList used by every action. showImage and showVideo reassign it, so the
	 * buttons always act on the item last shown.
	 */
	var position = 0
		private set
	private lateinit var clickListener: ClickListener
	private var viewModel: AdViewModel? = null
	lateinit var mContext: Context
	lateinit var mBinding: FragmentStatusBinding
	/**
	 * Built anew in each playVideo call. togglePlayback dereferences it with !!, so it needs a
	 * video to have been loaded; the pause steps also use !!, but only when isPlaying is true.
	 */
	var player: ExoPlayer? = null
		private set
	/**
	 * isPlaying mirrors the playWhenReady value this class last set; wasPlaying saves it before
	 * the share or repost chooser so that onActivityResult can restore it.
	 */
	private var isPlaying = false
	private var wasPlaying = false
	private lateinit var dialog: Dialog
	/**
	 * Tutorial tips stop once the stored tooltip counter reaches this value.
	 */
	private val tooltipCount = 3
	/**
	 * Set once this instance has scheduled a tip; showTutorial(false) reads it before passing
	 * false to AppPreferences.updateTooltipCounter.
	 */
	private var tipShown = false
	/**
	 * Code for the share and repost choosers; onActivityResult reacts only to this code.
	 */
	private val requestCode = 145
	/**
	 * Keeps the shown tips so they can later be found and dismissed per anchor view.
	 */
	private val tutorialQueue = ToolTipsManager()

	private val crashlytics = Firebase.crashlytics

	private fun hidePreview() {
		mBinding.imagePreview.visibility = View.GONE
	}

	/**
	 * Runs when the chooser returns, whatever its result code. Both branches seek to 0, so a video
	 * that was playing starts again from the beginning, and a paused one waits at the start with
	 * the play icon shown. Nothing happens when no player exists, for example for an image.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == this.requestCode) {
			if (wasPlaying) {
				player?.let {
					it.setPlayWhenReady(true)
					isPlaying = true
					it.seekTo(0)
					mBinding.playIcon.visibility = View.GONE
				}
			} else {
				player?.let {
					it.setPlayWhenReady(false)
					isPlaying = false
					it.seekTo(0)
					mBinding.playIcon.visibility = View.VISIBLE
				}
			}
		}
	}

	/**
	 * Host callback; onSaveClicked calls it after a save while AppPreferences reports the saved
	 * animation as not yet shown.
	 */
	interface ClickListener {
		fun onItemSavedAnimation()
	}


	/**
	 * Each view model value is read with !! inside the inner try. A missing value throws, the
	 * exception is recorded under the key "inside", and the listener and initViews steps are
	 * skipped. The inflated root is returned in every case.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		mBinding = FragmentStatusBinding.inflate(layoutInflater)
		try {
			mContext = requireContext()

			// Using the activity as the ViewModelProvider owner returns the same AdViewModel
			// instance that other fragments of that activity use.
			activity?.let { viewModel = ViewModelProvider(it).get(AdViewModel::class.java) }

			viewModel?.let { model ->
				try {
					// These keys record the state of each shared value before the !! reads below,
					// so a crash report shows which one was missing.
					crashlytics.setCustomKeys {
						key("crashFrom.filesList?.value?", ""+if (model.filesList?.value == null) "null" else "non-null")
						key("crashFrom.size", ""+model.filesList?.value?.size)
						key("crashFrom.isFromDownloadFragment?.value", ""+model.isFromDownloadFragment?.value)
						key("crashFrom.position?.value", ""+model.position?.value)

						key("crashFrom.clickListener?", ""+if (model.clickListener?.value == null) "null" else "non-null")
						}

					filesList = model.filesList?.value!!
					isFromDownload = model.isFromDownloadFragment?.value!!
					// The argument wins whenever arguments exist. Bundle.getInt returns 0 for an
					// absent key, so a bundle without "position" yields 0 rather than the view
					// model value.
					position = arguments?.getInt("position") ?: model.position?.value!!
					clickListener = model.clickListener?.value!!
					// The media loads on every attach and is released on every detach, so a view
					// that is attached again reloads its item and builds a new player.
					mBinding.playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
						override fun onViewAttachedToWindow(v: View) {
							try {
								if (filesList.size > 0) {
									crashlytics.setCustomKeys { key("crashFrom.FilePath", "=${filesList[position].path}") }

									// endsWith is case-sensitive, so only lowercase .jpg, .jpeg
									// and .png count as images; a path ending in ".JPG" goes to
									// showVideo.
									if (filesList[position].path!!.endsWith(".jpg")
										|| filesList[position].path!!.endsWith(".jpeg")
										|| filesList[position].path!!.endsWith(".png")
									) {
										showImage(position)
									} else {
										showVideo(position)
									}
								}
							} catch (exception: Exception) {
								crashlytics.setCustomKeys { key("crashFrom", "onViewAttachedToWindow") }
								crashlytics.recordException(exception)
							}
						}

						// Mirrors the attach check: images just hide the preview, while any other
						// item releases the player.
						override fun onViewDetachedFromWindow(v: View) {
							try {
								if (filesList.size > 0) {
									crashlytics.setCustomKeys { key("crashFrom.FilePathDetached", "=${filesList[position].path}") }
									if (filesList[position].path!!.endsWith(".jpg")
										|| filesList[position].path!!.endsWith(".jpeg")
										|| filesList[position].path!!.endsWith(".png")
									) {
										hidePreview()
									} else {
										releasePlayer()
									}
								}
							} catch (exception: Exception) {
								crashlytics.setCustomKeys { key("crashFrom", "onViewDetachedFromWindow") }
								crashlytics.recordException(exception)
							}
						}
					})

					crashlytics.setCustomKeys { key("crashFrom", "intiViews()") }
					initViews()
				} catch (e: Exception) {
					crashlytics.setCustomKeys { key("crashFrom", "inside") }
					crashlytics.recordException(e)
				}
			}
		} catch (e: Exception) {
			crashlytics.setCustomKeys { key("crashFrom", "outside") }
			crashlytics.recordException(e)
		}
		return mBinding.root
	}

	/**
	 * Button states are set before the tutorial runs; showTutorial(true) skips the counter
	 * decrement that resumeTutorial can trigger.
	 */
	private fun initViews() {
		updateActionButtons()
		showTutorial(true)

		mBinding.playbackToggle.setOnClickListener { togglePlayback() }
		mBinding.repostButton.setOnClickListener { onRepostClicked() }
		mBinding.shareButton.setOnClickListener { onShareClicked() }
		mBinding.saveButton.setOnClickListener { onSaveClicked() }
		mBinding.deleteButton.setOnClickListener { onDeleteClicked() }
	}

	/**
	 * Builds a fresh dialog on each click and stores it in the shared dialog field, which the
	 * cancel, close, dismiss and success paths all use. Playback is paused while the dialog is
	 * open.
	 */
	private fun onDeleteClicked() {
		Globals.logEvent(mContext, "status_saver_delete")

		val file = if (filesList[position].path!!.endsWith(".jpg") ||
			filesList[position].path!!.endsWith(".jpeg") ||
			filesList[position].path!!.endsWith(".png")
		) File(filesList[position].path!!) else File(filesList[position].path!!)

		val dialogBinding = DialogDeleteBinding.inflate(layoutInflater)
		dialog = Dialog(mContext, StyleRes.dialogTheme)
		dialog.setCancelable(true)
		dialog.setContentView(dialogBinding.root)

		dialog.show()

		// This local shadows the field and is captured by the dismiss listener, so closing the
		// dialog by any route resumes only what was playing before.
		val wasPlaying = isPlaying
		if (isPlaying) {
			isPlaying = false
			player!!.setPlayWhenReady(false)
			mBinding.playIcon.visibility = View.VISIBLE
		}

		dialogBinding.dismissButton.setOnClickListener { onDismissClicked() }
		dialogBinding.dialogCard.setOnClickListener(null)
		// Fires for every dismiss route, including the dismiss calls on the success paths just
		// before the activity finishes.
		dialog.setOnDismissListener { onDialogDismissed(wasPlaying, it) }
		dialogBinding.closeButton.setOnClickListener { onCloseClicked() }

		dialogBinding.cancelButton.setOnClickListener { onCancelDelete() }
		dialogBinding.deleteButton.setOnClickListener { onConfirmDelete() }
	}

	private fun onCancelDelete() {
		dialog.dismiss()
	}

	/**
	 * The item's path becomes a File and then a uri via StorageHelper.getFileUri before it is
	 * handed to DeleteRequester. Success is handled both by onDeleteSucceeded, passed as the
	 * callback, and by deleteLauncher, passed with the request; both finish the host activity with
	 * RESULT_OK. Any exception closes the dialog and shows a generic error toast.
	 */
	private fun onConfirmDelete() {
		try {
			val file = File(filesList[position].path!!)
			val uri = StorageHelper.getFileUri(mContext, file)

			DeleteRequester.getInstance()
				.setUp(mContext) { onDeleteSucceeded() }
				.requestDelete(deleteLauncher, uri)
		} catch (e: Exception) {
			dialog.dismiss()
			Toast.makeText(mContext, R.string.generic_error, Toast.LENGTH_SHORT).show()
		}
	}
	/**
	 * mContext is cast to Activity, so the fragment's context must be its host activity.
	 */
	private fun onDeleteSucceeded() {
		dialog.dismiss()
		StorageHelper.showMessage(mContext as Activity, getString(StringRes.statusDeleted))
		(mContext as Activity).setResult(Activity.RESULT_OK)
		(mContext as Activity).finish()
	}


	private fun onDismissClicked() {
		dialog.dismiss()
	}

	/**
	 * Unlike onActivityResult it does not seek, so the video continues from where the dialog
	 * paused it.
	 */
	private fun onDialogDismissed(wasPlaying: Boolean, dialog: DialogInterface) {
		if (wasPlaying) {
			player?.let {
				it.setPlayWhenReady(true)
				isPlaying = true
				mBinding.playIcon.visibility = View.GONE
			}
		}
	}

	private fun onCloseClicked() {
		dialog.dismiss()
	}

	/**
	 * Flips both isPlaying and the player's playWhenReady together and shows the play icon only
	 * while paused.
	 */
	private fun togglePlayback() {
		if (isPlaying) {
			isPlaying = false
			player!!.setPlayWhenReady(false)
			mBinding.playIcon.visibility = View.VISIBLE
		} else {
			isPlaying = true
			player!!.setPlayWhenReady(true)
			mBinding.playIcon.visibility = View.GONE
		}
	}

	/**
	 * Without permission it only requests it with code 1338; onRequestPermissionsResult then
	 * clicks repost again. Playback is paused into the wasPlaying field before the chooser opens.
	 */
	private fun onRepostClicked() {
		Globals.logEvent(mContext, "status_saver_repost")

		if (!Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
			requestPermissions(Utils.getRequiredPermissions(), 1338)
		} else {
			// Pause video playback
			wasPlaying = isPlaying
			if (wasPlaying) {
				isPlaying = false
				player!!.setPlayWhenReady(false)
				mBinding.playIcon.visibility = View.VISIBLE
			}

			// Determine MIME type
			val isImage = filesList[position].path!!.endsWith(".jpg") ||
					filesList[position].path!!.endsWith(".jpeg") ||
					filesList[position].path!!.endsWith(".png")

			val type = if (isImage) "image/*" else "video/*"

			// Unlike share, this intent is restricted to the package returned by
			// StorageHelper.getCurrentPackage and carries no subject.
			val whatsappIntent = Intent().apply {
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				action = Intent.ACTION_SEND
				this.type = type
			}

			// On Android R and later, a path containing StatusFolders.storageAuthority is a uri
			// string, not a file, and FileProvider can only serve files. The item is therefore
			// copied into the saved folder, if not already there, and that copy is shared. As a
			// side effect the item becomes saved and the save icon changes.
			val fileUri: Uri = if (filesList[position].path!!.contains(StatusFolders.storageAuthority) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				val temp = if (filesList[position].path!!.contains(StatusFolders.storageAuthority)) {
					filesList[position].path!!.split("%2F").toTypedArray()
				} else {
					filesList[position].path!!.split("/").toTypedArray()
				}
				// The file name is the last piece of the split: "a%2Fb%2Fclip.mp4" split on the
				// encoded slash gives "clip.mp4". It is appended to getSavedFolderPath with no
				// separator added here.
				val dstPath = StorageHelper.getSavedFolderPath(mContext) + temp[temp.size - 1]
				val actualFile = File(dstPath)

				if (!actualFile.exists()) {
					// Copy the file into the save folder first
					val sourceUri = Uri.parse(filesList[position].path!!)
					StorageHelper.copyFromUri(sourceUri, actualFile, mContext)
					StorageHelper.scanFile(requireActivity(), actualFile)
					mBinding.saveButton.setImageResource(DrawableRes.icSaved)
				}

				// getUriForFile throws IllegalArgumentException unless a provider with the
				// authority packageName + ".provider" is declared and its paths cover the file.
				FileProvider.getUriForFile(
					mContext,
					mContext.packageName + ".provider",
					actualFile
				)
			} else {
				// Share the file from its own path
				val actualFile = File(filesList[position].path!!)
				FileProvider.getUriForFile(
					mContext,
					mContext.packageName + ".provider",
					actualFile
				)
			}

			whatsappIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
			whatsappIntent.setPackage(StorageHelper.getCurrentPackage(mContext))

			// Launched for a result with requestCode so that onActivityResult restores playback
			// when the user comes back.
			startActivityForResult(
				Intent.createChooser(
					whatsappIntent,
					resources.getString(StringRes.appName)
				),
				requestCode
			)
		}
	}


	/**
	 * Same flow as repost, using code 1337, adding a subject line and leaving the target app to
	 * the chooser.
	 */
	private fun onShareClicked() {
		Globals.logEvent(mContext, "status_saver_share")
		if (!Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
			requestPermissions(Utils.getRequiredPermissions(), 1337)
		} else {
			wasPlaying = isPlaying
			if (wasPlaying) {
				isPlaying = false
				player!!.setPlayWhenReady(false)
				mBinding.playIcon.visibility = View.VISIBLE
			}

			val isImage = (
					filesList[position].path!!.endsWith(".jpg") ||
							filesList[position].path!!.endsWith(".jpeg") ||
							filesList[position].path!!.endsWith(".png")
					)

			val shareIntent = Intent(Intent.ACTION_SEND).apply {
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				putExtra(
					Intent.EXTRA_SUBJECT,
					"Sharing by ${mContext.resources.getString(StringRes.appName)}"
				)
				type = if (isImage) "image/*" else "video/*"

			}

			val fileUri: Uri = if (filesList[position].path!!.contains(StatusFolders.storageAuthority) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				val temp = if (filesList[position].path!!.contains(StatusFolders.storageAuthority)) {
					filesList[position].path!!.split("%2F").toTypedArray()
				} else {
					filesList[position].path!!.split("/").toTypedArray()
				}

				val dstPath = StorageHelper.getSavedFolderPath(mContext) + temp[temp.size - 1]
				val file = File(dstPath)

				if (!file.exists()) {
					val uri = Uri.parse(filesList[position].path!!)
					StorageHelper.copyFromUri(uri, file, mContext)
					StorageHelper.scanFile(requireActivity(), file)
					mBinding.saveButton.setImageResource(DrawableRes.icSaved)
				}

				FileProvider.getUriForFile(mContext, mContext.packageName + ".provider", file)
			} else {
				val file = File(filesList[position].path!!)
				FileProvider.getUriForFile(mContext, mContext.packageName + ".provider", file)
			}

			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

			startActivityForResult(Intent.createChooser(shareIntent, resources.getString(StringRes.appName)), requestCode)
		}
	}

	/**
	 * The destination name is derived the same way as in updateActionButtons, so the "already
	 * saved" check and the icon agree. An existing file stops the save with a toast. Uri-string
	 * paths on R and later go through copyFromUri and plain paths through copyFile. Only
	 * IOException is caught here.
	 */
	private fun onSaveClicked() {
		Globals.logEvent(mContext, "status_saver_saved")
		if (!Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
			requestPermissions(Utils.getRequiredPermissions(), 1336)
		} else {
			try {
				val temp = if (filesList[position].path!!.contains(StatusFolders.storageAuthority)) {
					filesList[position].path!!.split("%2F").toTypedArray()
				} else {
					filesList[position].path!!.split("/").toTypedArray()
				}
				val dstPath = StorageHelper.getSavedFolderPath(mContext) + temp[temp.size - 1]
				if (File(dstPath).exists()) {
					Toast.makeText(mContext, resources.getString(StringRes.alreadySaved), Toast.LENGTH_SHORT).show()
					return
				}

				if (filesList[position].path!!.contains(StatusFolders.storageAuthority) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					StorageHelper.copyFromUri(Uri.parse(filesList[position].path!!), File(dstPath), mContext)
				} else {
					StorageHelper.copyFile(File(filesList[position].path!!), File(dstPath))
				}

				mBinding.saveButton.setImageResource(DrawableRes.icSaved)

				// A scan broadcast with a file uri asks the media scanner to index the new copy.
				Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
					data = Uri.fromFile(File(dstPath))
					mContext.sendBroadcast(this)
				}

				Toast.makeText(mContext, resources.getString(StringRes.statusSaved), Toast.LENGTH_SHORT).show()
				(mContext as Activity).setResult(Activity.RESULT_OK)

				if (!AppPreferences.isSavedAnimShown(mContext)) {
					clickListener.onItemSavedAnimation()
				}
			} catch (e: IOException) {
				e.printStackTrace()
				Toast.makeText(mContext, R.string.generic_error, Toast.LENGTH_SHORT).show()
			}
		}
	}

	/**
	 * Items opened from downloads get only delete; all others get only save. The save icon
	 * reflects whether a file with the same name is already in the saved folder: for a path ending
	 * "/x/abc.jpg", it checks getSavedFolderPath + "abc.jpg".
	 */
	private fun updateActionButtons() {
		if (isFromDownload) {
			mBinding.deleteButton.visibility = View.VISIBLE
			mBinding.saveButton.visibility = View.GONE
			mBinding.saveButton.setImageResource(DrawableRes.icSave)
		} else {
			mBinding.deleteButton.visibility = View.GONE
			mBinding.saveButton.visibility = View.VISIBLE
			val temp = if (filesList[position].path!!.contains(StatusFolders.storageAuthority)) {
				filesList[position].path!!.split("%2F").toTypedArray()
			} else {
				filesList[position].path!!.split("/").toTypedArray()
			}
			val dstPath = StorageHelper.getSavedFolderPath(mContext) + temp[temp.size - 1]
			if (File(dstPath).exists()) {
				mBinding.saveButton.setImageResource(DrawableRes.icSaved)
			} else {
				mBinding.saveButton.setImageResource(DrawableRes.icSave)
			}
		}
	}

	/**
	 * Hides the video layout but leaves any existing player untouched; on detach the attach
	 * listener does the release.
	 */
	private fun showImage(position: Int) {
		this.position = position
		mBinding.imagePreview.visibility = View.VISIBLE
		mBinding.videoLayout.visibility = View.GONE
		Glide.with(requireContext()).load(filesList[this.position].path).into(mBinding.imagePreview)
		updateActionButtons()
	}

	private fun showVideo(position: Int) {
		this.position = position
		mBinding.imagePreview.visibility = View.GONE
		mBinding.videoLayout.visibility = View.VISIBLE
		updateActionButtons()
		playVideo(filesList[this.position].path!!)
	}

	/**
	 * Classifies the other way round from the attach listener: only .3gp and .mp4 are videos here,
	 * so a ".webp" path is shown as an image here but played as a video on attach.
	 */
	fun showItem(position: Int) {
		if (filesList[position].path!!.endsWith(".3gp")
			|| filesList[position].path!!.endsWith(".mp4")
		) {
			showVideo(position)
		} else {
			showImage(position)
		}
	}

	/**
	 * The player field keeps its reference after release; the next playVideo replaces it with a
	 * new instance.
	 */
	fun releasePlayer() {
		player?.let {
			it.release()
			isPlaying = false
			mBinding.playerView.onPause()
		}
	}

	/**
	 * Controls are off, so taps go through playbackToggle. The video starts as soon as it is
	 * prepared, and isPlaying is set to match.
	 */
	private fun playVideo(path: String) {
		try {
			val uri = Uri.parse(path)
			player = ExoPlayer.Builder(mContext).build()

			val mediaItem = MediaItem.fromUri(uri)
			player!!.setMediaItem(mediaItem)

			mBinding.playerView.setPlayer(player)
			mBinding.playerView.setUseController(false)
			player!!.prepare()
			player!!.setPlayWhenReady(true)

			isPlaying = true

			player!!.addListener(object : Player.Listener {
				override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
					when (playbackState) {
						Player.STATE_BUFFERING -> mBinding.progressBar.visibility = View.VISIBLE
						Player.STATE_READY -> {
							mBinding.progressBar.visibility = View.GONE
							mBinding.playIcon.visibility = View.GONE
						}
						// playWhenReady stays true, so seeking back to 0 at the end makes the
						// video loop.
						Player.STATE_ENDED -> player!!.seekTo(0)
					}
				}
			})
		} catch (e: Exception) {
		}
	}

	/**
	 * Only items not from downloads get tips. The stored counter picks the tip: 0 anchors it on
	 * save, 1 on repost, and any other value below tooltipCount on share; 3 or more returns before
	 * any tip is dismissed. After scheduling a tip, it passes true to updateTooltipCounter.
	 */
	private fun showTutorial(shouldShow: Boolean) {
		if (!isFromDownload) {
			if (!shouldShow && tipShown) {
				AppPreferences.updateTooltipCounter(false, mContext)
			}
			if (AppPreferences.getTooltipCounter(mContext) >= tooltipCount) {
				return
			}
			// Clears any tip still shown so that only one is visible at a time.
			tutorialQueue.dismissAll()
			when (AppPreferences.getTooltipCounter(mContext)) {
				0 -> {
					val builder = ToolTip.Builder(mContext, mBinding.saveButton, mBinding.tooltipContainer, resources.getString(StringRes.tooltipSave), ToolTip.POSITION_ABOVE)
					builder.setAlign(ToolTip.ALIGN_CENTER)
					builder.setBackgroundColor(resources.getColor(ColorRes.tooltipBackground))
					builder.setGravity(ToolTip.GRAVITY_CENTER)
					// Both delays count from this call, so a tip appears after 500 ms and is
					// dismissed at 4000 ms, about 3.5 s on screen. Looper.myLooper()!! requires
					// the calling thread to have a looper.
					Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
						override fun run() {
							tutorialQueue.show(builder.build())
						}
					}, 500)
					Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
						override fun run() {
							tutorialQueue.findAndDismiss(mBinding.saveButton)
						}
					}, 4000)
				}
				1 -> {
					val builder = ToolTip.Builder(mContext, mBinding.repostButton, mBinding.tooltipContainer, resources.getString(StringRes.tooltipRepost), ToolTip.POSITION_ABOVE)
					builder.setAlign(ToolTip.ALIGN_CENTER)
					builder.setBackgroundColor(resources.getColor(ColorRes.tooltipBackground))
					builder.setGravity(ToolTip.GRAVITY_CENTER)
					Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
						override fun run() {
							tutorialQueue.show(builder.build())
						}
					}, 500)
					Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
						override fun run() {
							tutorialQueue.findAndDismiss(mBinding.repostButton)
						}
					}, 4000)
				}
				else -> {
					val builder = ToolTip.Builder(mContext, mBinding.shareButton, mBinding.tooltipContainer, resources.getString(StringRes.tooltipShare), ToolTip.POSITION_ABOVE)
					builder.setAlign(ToolTip.ALIGN_CENTER)
					builder.setBackgroundColor(resources.getColor(ColorRes.tooltipBackground))
					builder.setGravity(ToolTip.GRAVITY_CENTER)
					Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
						override fun run() {
							tutorialQueue.show(builder.build())
						}
					}, 500)
					Handler(Looper.myLooper()!!).postDelayed(object : Runnable {
						override fun run() {
							tutorialQueue.findAndDismiss(mBinding.shareButton)
						}
					}, 4000)
				}
			}
			tipShown = true
			AppPreferences.updateTooltipCounter(true, mContext)
		}
	}

	/**
	 * Public entry for the host; passing false lets the counter be adjusted first when this
	 * instance already showed a tip.
	 */
	fun resumeTutorial() {
		showTutorial(false)
	}

	/**
	 * Each code re-clicks its own button once permission is held, checking the live permission
	 * state rather than grantResults. A denial does nothing.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == 1336 && Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
			mBinding.saveButton.performClick()
		}
		if (requestCode == 1337 && Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
			mBinding.shareButton.performClick()
		}
		if (requestCode == 1338 && Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
			mBinding.repostButton.performClick()
		}
	}
}
