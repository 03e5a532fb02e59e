/*
 * Presents a full-screen dialog that lists device audio tracks of at least three seconds and lets
 * the user audition one and pick a time window, then reports the track and window to a listener. A
 * MediaStore query fills a list shared with the adapter, and tapping a row prepares a new
 * MediaPlayer. Its prepared callback derives a window matching the video length, centred in the
 * audio, and configures the range bar. A 100 ms handler loop keeps playback inside that window and
 * moves the position marker. Confirming sets a flag before dismissing, so the dismiss handler
 * reports a cancel only when nothing was confirmed.
 */
package app.music

import com.example.purestatusapp.utility.RangeCustomSeekBar
import res.R
import ui.binding.FilterPanelLayoutBinding
import android.Manifest
import android.content.ContentUris
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Locale
import java.util.concurrent.TimeUnit

class SelectMusicDialog : DialogFragment() {
    /**
     * Length of the target video in seconds; every use multiplies it by 1000, and it should be set
     * before the dialog is shown, because the window is derived when a player finishes preparing.
     */
    var videoDuration: Double = 0.0

    /**
     * confirmSelection calls onMusicSelected at most once, just before dismissing; onDismiss calls
     * onMusicSelectionCanceled for any other way of closing.
     */
    interface SelectionListener {
        fun onMusicSelected(audioUri: Uri, startTimeMs: Double, endTimeMs: Double)
        fun onMusicSelectionCanceled()
    }
    private var binding: FilterPanelLayoutBinding? = null
    var listener: SelectionListener? = null
    /**
     * The same list instance is handed to the adapter, so loadTracks refills it in place and then
     * notifies the adapter rather than creating a new list.
     */
    private val tracks = mutableListOf<AudioTrack>()
    private lateinit var adapter: AudioListAdapter

    private var selectedUri: Uri? = null
    private var selectedTrack: AudioTrack? = null

    // MediaPlayer variables
    private var mediaPlayer: MediaPlayer? = null

    // Selection times in milliseconds
    private var selectionStartMs = 0.0
    /**
     * Both bounds are positions within the audio, in milliseconds, and they are what
     * confirmSelection reports; the prepared callback sets them first and range-bar drags may
     * change them later.
     */
    private var selectionEndMs = 0.0

    // Playback state
    private var isPlaying = false
    /**
     * True while a thumb of the range bar is being dragged; the progress loop and onRangeChanged
     * stop seeking during a drag so the player does not jump on every move.
     */
    private var isTracking = false

    // Whether the selection was confirmed
    private var selectionConfirmed = false
    // Handler and Runnable for progress updates
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so startProgressUpdates can cancel a previous loop before posting a new one, which
     * avoids two loops running at once.
     */
    private var progressRunnable: Runnable? = null

    /**
     * Valid only between onCreateView and onDestroyView; any call outside that span throws.
     */
    private fun getBinding() = binding!!

    /**
     * loadTracks always stores an empty path, so the uri is the field that identifies the track.
     */
    data class AudioTrack(
        val uri: Uri,
        val title: String,
        val artist: String,
        val duration: Long,
        val path: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Applies the full-screen style before the dialog is created, which is why it is set in
         * onCreate rather than in the view callbacks.
         */
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FilterPanelLayoutBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clean up MediaPlayer
        mediaPlayer?.release()
        mediaPlayer = null
        stopProgressUpdates()
        // Clears every callback still on the shared main-thread handler, not only the progress
        // loop.
        handler.removeCallbacksAndMessages(null)
        // Cleared last because stopProgressUpdates above still writes to the range bar through the
        // binding.
        binding = null
    }

    // Handles dialog closing
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Notify listener only if selection was not confirmed
        if (!selectionConfirmed) {
            // confirmSelection sets selectionConfirmed before it calls dismiss, so this branch
            // runs only for the back button, outside taps and the close button.
            listener?.onMusicSelectionCanceled()
        }

        // Clean up media player
        mediaPlayer?.apply {
            // Inside apply the receiver is the player, so this reads MediaPlayer.isPlaying, the
            // engine state, and not the dialog's own flag.
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null

        // Stop progress updates and clean up handler
        stopProgressUpdates()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupAdapter must run before checkPermissions, because a granted permission calls
        // loadTracks at once and that touches the lateinit adapter. disableConfirm runs last so
        // the confirm control starts disabled whatever loading did.
        setupDialogLayout()
        setupAdapter()
        checkPermissions()
        setupListeners()
        disableConfirm()
    }

    private fun setupDialogLayout() {
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // titleText serves as the confirm control, dimmed and disabled until showTrackInfo enables
        // it; the spinner shows until loading or the permission result hides it.
        getBinding().apply {
            filterPanel.visibility = View.GONE
            labelFive.visibility = View.GONE
            progressBar.visibility=View.VISIBLE
            titleText.isEnabled = false
            titleText.alpha = 0.5f
            labelEight.setTextColor(Color.GRAY)
            labelFour.setTextColor(Color.GRAY)
            labelTwo.setTextColor(0xFF4CAF50.toInt())
        }
    }

    private fun setupAdapter() {
        // A row tap only reaches selectTrack, which pauses any playback and prepares a fresh
        // player for that row.
        adapter = AudioListAdapter(tracks) { track ->
            selectTrack(track)
        }

        getBinding().recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@SelectMusicDialog.adapter
        }
    }

    private fun checkPermissions() {
        // Android 13 and later use READ_MEDIA_AUDIO, older versions READ_EXTERNAL_STORAGE; when
        // the permission is already granted the list loads immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_MEDIA_AUDIO
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                loadTracks()
            } else {
                // Request code 100 is the value onRequestPermissionsResult checks before it loads
                // tracks or shows the denial message.
                requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_AUDIO), 100)
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                loadTracks()
            } else {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 100)
            }
        }
    }

    private fun setupListeners() {
        // The first button closes the dialog, which counts as a cancel, the title confirms and the
        // second button toggles play and pause.
        getBinding().firstButton.setOnClickListener { dismiss() }

        getBinding().titleText.setOnClickListener { confirmSelection() }

        getBinding().secondButton.setOnClickListener { togglePlayback() }

        // Setup range seekbar listener
        getBinding().rangeSeekBar.setOnRangeSeekBarChangeListener(object :
            RangeCustomSeekBar.OnRangeSeekBarChangeListener {
            override fun onRangeChanged(
                seekBar: RangeCustomSeekBar,
                min: Int,
                max: Int,
                fromUser: Boolean
            ) {
                // Drags only matter once a player exists; duration is in milliseconds and the
                // range bar reports whole percentages from 0 to 100.
                if (fromUser && mediaPlayer != null) {
                    val duration = mediaPlayer?.duration ?: 0

                    // Check if audio duration is greater than video duration
                    if (duration > (videoDuration * 1000).toInt()) {
                        // The arithmetic is integer and divides last, so with a 180000 ms track,
                        // min 41 and max 58 give 73800 ms and 104400 ms.
                        selectionStartMs = (min * duration / 100).toDouble()
                        selectionEndMs = (max * duration / 100).toDouble()
                    } else {
                        // Audio not longer than video - use full audio duration
                        selectionStartMs = 0.0
                        // When the audio is no longer than the video, a drag cannot change the
                        // window; it always stays the whole track.
                        selectionEndMs = duration.toDouble()
                    }

                    updateSelectionLabels()

                    // Seek to new start position while playing
                    if (isPlaying && !isTracking) {
                        // During a drag the player is paused, and onStopTrackingTouch does the
                        // seek when the thumb is released.
                        mediaPlayer?.seekTo(selectionStartMs.toInt())
                    }

                    android.util.Log.d("SelectMusicDialog", 
                        "Range: $min%-$max% -> ${selectionStartMs/1000}s-${selectionEndMs/1000}s")
                }
            }

            override fun onStartTrackingTouch(seekBar: RangeCustomSeekBar) {
                // isPlaying stays true while the player is paused here, which is what lets
                // onStopTrackingTouch resume playback afterwards.
                isTracking = true
                // Pause while tracking
                if (isPlaying) {
                    mediaPlayer?.pause()
                }
                android.util.Log.d("SelectMusicDialog", "Start tracking")
            }

            override fun onStopTrackingTouch(seekBar: RangeCustomSeekBar) {
                // Clearing the flag lets the progress loop act again; the seek runs even when
                // paused, so the next play starts at the new window.
                isTracking = false
                // Seek to new position
                mediaPlayer?.seekTo(selectionStartMs.toInt())
                // Resume playback if was playing
                if (isPlaying) {
                    mediaPlayer?.start()
                }
                android.util.Log.d("SelectMusicDialog", "Stop tracking - seeking to ${selectionStartMs/1000}s")
            }
        })
    }


    private fun loadTracks() {
        // Runs synchronously on the calling thread and refills the shared list from MediaStore.
        tracks.clear()

        // Show progress while loading
        getBinding().progressBar.visibility = View.VISIBLE
        getBinding().labelFive.visibility = View.GONE

        try {
            // From Android 10 the external volume URI is requested explicitly; earlier versions
            // use the legacy constant.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }

            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME
            )

            // Only audio of at least 3 seconds
            val selection = "${MediaStore.Audio.Media.DURATION} >= ?"
            // The duration column is in milliseconds, so this excludes clips under three seconds;
            // rows come back sorted by title in ascending order.
            val selectionArgs = arrayOf(3000.toString())

            val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"

            // The use block closes the cursor even if a row throws; a null cursor simply leaves
            // the list empty.
            requireContext().contentResolver.query(
                uri, projection, selection, selectionArgs, sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    var title = cursor.getString(titleColumn)
                    var artist = cursor.getString(artistColumn)
                    val duration = cursor.getLong(durationColumn)
                    val fileName = cursor.getString(nameColumn)

                    // A missing or empty title falls back to the display name and then to
                    // "Unknown"; a missing artist becomes "Unknown Artist" further down.
                    if (title.isNullOrEmpty()) title = fileName ?: "Unknown"
                    if (title == fileName && title.contains(".")) {
                        // A title taken from the file name loses its extension, so "song.v2.mp3"
                        // becomes "song.v2"; a real title such as "Mr. Blue" is kept whole.
                        title = title.substringBeforeLast(".")
                    }

                    // Each row's id is appended to the external audio URI, and that URI is what
                    // the player and the listener later receive.
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id
                    )

                    tracks.add(
                        AudioTrack(
                            contentUri,
                            title,
                            artist ?: "Unknown Artist",
                            duration,
                            ""
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // An exception stops the loop but keeps any rows already added, and the UI update
            // below still runs.
            Log.e("SelectMusicDialog", "Error loading audio: ${e.message}")
        }

        // Hide progress and update UI
        getBinding().progressBar.visibility = View.GONE

        // An empty result shows the message and disables confirm; otherwise the adapter is told
        // the whole list changed.
        if (tracks.isEmpty()) {
            getBinding().labelFive.visibility = View.VISIBLE
            getBinding().labelFive.text = "No audio files found"
            disableConfirm()
        } else {
            getBinding().labelFive.visibility = View.GONE
            adapter.notifyDataSetChanged()
            android.util.Log.d("SelectMusicDialog", "Total audio files: ${tracks.size}")
        }
    }

    private fun selectTrack(track: AudioTrack) {
        // Pausing first also stops the progress loop before preparePlayer releases the old player.
        Log.d("SelectMusicDialog", "Selected: ${track.title} by ${track.artist}")

        // First pause current playback
        if (isPlaying) {
            pausePlayback()
        }

        // selectedUri is what confirmSelection checks and reports; it changes before the new
        // player is ready.
        selectedTrack = track
        selectedUri = track.uri

        // Update UI
        showTrackInfo(track)

        // Prepare new audio
        preparePlayer(track.uri)
    }

    /**
     * Builds a new player for the uri and prepares it asynchronously; the window and range bar are
     * set up only in the prepared callback.
     */
    private fun preparePlayer(uri: Uri) {
        try {
            // Release old player
            mediaPlayer?.release()
            // The old player is released and cleared first, so a late callback cannot drive the
            // new track's controls.
            mediaPlayer = null

            getBinding().filterPanel.visibility = View.GONE

            // Show play button (not playing yet)
            getBinding().secondButton.setImageResource(R.drawable.ic_play)
            // The range panel stays hidden and the play icon shows until preparation finishes and
            // starts playback.
            isPlaying = false

            // Create new MediaPlayer
            mediaPlayer = MediaPlayer().apply {
                // setDataSource can throw for an unreadable uri; the outer catch then shows a
                // toast.
                setDataSource(requireContext(), uri)

                // Runs once the player is ready; it derives the window, configures the range bar,
                // shows the panel and starts playing from the window start.
                setOnPreparedListener { mp ->
                    val audioDuration = mp.duration.toDouble()

                    // Video duration in milliseconds
                    val videoDurationMs = videoDuration * 1000

                    android.util.Log.d("SelectMusicDialog", "=== setupAudioPlayer prepared ===")
                    android.util.Log.d("SelectMusicDialog", "audioDuration: ${audioDuration/1000.0}s")
                    android.util.Log.d("SelectMusicDialog", "videoDuration: ${videoDurationMs/1000.0}s")

                    // For 180000 ms of audio and a 30 s video, the centre is 90000, so the window
                    // is 75000 to 105000 ms; for audio shorter than the video the window is the
                    // full track.
                    if (audioDuration > videoDurationMs) {
                        // Audio is LONGER than video - center the selection
                        val center = audioDuration / 2
                        val halfVideoDuration = videoDurationMs / 2
                        selectionStartMs = (center - halfVideoDuration).coerceAtLeast(0.0)
                        selectionEndMs = selectionStartMs + videoDurationMs

                        // Safety check
                        if (selectionEndMs > audioDuration) {
                            selectionEndMs = audioDuration
                            selectionStartMs = audioDuration - videoDurationMs
                        }
                    } else {
                        // Audio is SHORTER or EQUAL - use FULL audio
                        selectionStartMs = 0.0
                        selectionEndMs = audioDuration
                    }

                    android.util.Log.d("SelectMusicDialog", "Initial selection: ${selectionStartMs/1000}s - ${selectionEndMs/1000}s")

                    // Calculate percentage positions
                    val minPercent = (selectionStartMs / audioDuration * 100).toInt()
                    // Percentages truncate: the example window gives 41 and 58, and the span 30000
                    // / 180000 * 100 gives 16; a zero duration falls back to a span of 100.
                    val maxPercent = (selectionEndMs / audioDuration * 100).toInt()

                    // Set range first, then the values
                    getBinding().rangeSeekBar.setRange(0, 100)

                    // Span based on actual audio duration
                    val spanPercent = if (audioDuration > 0) {
                        (videoDurationMs / audioDuration * 100).toInt()
                    } else {
                        100
                    }

                    // Set maxSpan before the fixed span
                    getBinding().rangeSeekBar.setMaxSpan(spanPercent)
                    // The values go in before the fixed span, which then keeps the window where they put it.
                    getBinding().rangeSeekBar.setMinValue(minPercent)
                    getBinding().rangeSeekBar.setMaxValue(maxPercent)
                    // A long track gets a span fixed at the video's share of the audio; a track no
                    // longer than the video locks the span at the full 0 to 100.
                    if (audioDuration>videoDurationMs)
                    {
                        getBinding().rangeSeekBar.setFixedSpan(spanPercent)
                    }
                    else
                    {
                        getBinding().rangeSeekBar.setFixedSpan(100)

                    }


                    updateSelectionLabels()
                    getBinding().filterPanel.visibility = View.VISIBLE

                    // Auto-play after prepare
                    try {
                        mp.seekTo(selectionStartMs.toInt())
                        mp.start()
                        // The qualifier is needed because inside apply a bare isPlaying would be
                        // the player's own property.
                        this@SelectMusicDialog.isPlaying = true
                        getBinding().secondButton.setImageResource(R.drawable.ic_pause)
                        startProgressUpdates()
                    } catch (e: Exception) {
                        // Auto-play failed, user can click play button
                    }
                }

                // Returning true marks the error as handled, which by MediaPlayer's contract stops
                // it from also calling the completion listener.
                setOnErrorListener { _, _, _ ->
                    context?.let {
                        Toast.makeText(it, getString(R.string.error_playing_audio), Toast.LENGTH_SHORT).show()
                    }
                    true
                }

                // The call returns at once, and the listeners set above fire later on the main
                // thread.
                prepareAsync()
            }

        } catch (e: Exception) {
            // Reached only when creating or configuring the player throws synchronously, such as a
            // bad data source.
            Toast.makeText(requireContext(), getString(R.string.error_playing_audio), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Refreshes every time label from the current window and the video length; it runs after each
     * range change and after preparing.
     */
    private fun updateSelectionLabels() {
        val startTime = formatTime(selectionStartMs.toLong())
        val endTime = formatTime(selectionEndMs.toLong())

        // Video duration in milliseconds (for display)
        val videoDurationMs = (videoDuration * 1000).toLong()

        // Update labels
        getBinding().labelEight.text = startTime
        getBinding().labelFour.text = endTime
        // labelThree below shows the video length rounded to the nearest second: 29600 ms gives
        // (500 + 29600) / 1000 = 30.
        getBinding().labelOne.text = "${formatTime(selectionStartMs.toLong())} / ${formatTime(selectionEndMs.toLong())}"

        // Show video duration instead of selection duration
        getBinding().labelThree.text = ((500 + videoDurationMs) / 1000).toString()

        // Selected duration label shows VIDEO duration
        val audioDuration = mediaPlayer?.duration?.toLong() ?: 0
        // The selected length shown is always the video's; with no player the audio duration reads
        // as 0, so the label says Looped.
        val displayDuration = videoDurationMs

        // Looped marks audio shorter than the video, where the whole track is the window and would
        // repeat to fill the video.
        if (audioDuration < displayDuration) {
            getBinding().labelTwo.text = "Selected: ${formatTime(displayDuration)} (Looped)"
        } else {
            getBinding().labelTwo.text = "Selected: ${formatTime(displayDuration)}"
        }
        getBinding().labelTwo.setTextColor(0xFF4CAF50.toInt())
    }

    /**
     * Shows the chosen track's title and artist and enables the confirm control, which
     * setupDialogLayout and disableConfirm leave dimmed.
     */
    private fun showTrackInfo(track: AudioTrack) {
        getBinding().sectionLayout.visibility = View.VISIBLE
        getBinding().labelSeven.text = track.title
        getBinding().labelSix.text = track.artist.ifEmpty { "Unknown Artist" }
        getBinding().titleText.isEnabled = true
        getBinding().titleText.alpha = 1.0f
    }

    /**
     * Hides the track details and dims the confirm control; called at startup and when the query
     * finds no tracks.
     */
    private fun disableConfirm() {
        getBinding().sectionLayout.visibility = View.GONE
        getBinding().titleText.isEnabled = false
        getBinding().titleText.alpha = 0.5f
    }

    private fun togglePlayback() {
        // Relies on the dialog's isPlaying flag, which stays true during a drag even though the
        // player is paused.
        if (isPlaying) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }

    private fun startPlayback() {
        mediaPlayer?.let { player ->
            try {
                // Play always restarts from the window start rather than resuming from the paused
                // position.
                player.seekTo(selectionStartMs.toInt())

                player.start()

                isPlaying = true

                getBinding().secondButton.setImageResource(
                    R.drawable.ic_pause
                )

                startProgressUpdates()

            } catch (e: Exception) {
                android.util.Log.e(
                    "SelectMusicDialog",
                    "Error playing audio: ${e.message}"
                )
            }
        }
    }

    /**
     * The progress loop stops with the pause, which also clears the playback marker on the range
     * bar.
     */
    private fun pausePlayback() {
        mediaPlayer?.let { player ->
            try {
                // Pause audio
                player.pause()
                isPlaying = false

                // Update play button icon to PLAY
                getBinding().secondButton.setImageResource(
                    R.drawable.ic_play
                )

                // Stop progress updates
                stopProgressUpdates()

            } catch (e: Exception) {
                android.util.Log.e("SelectMusicDialog", "Error pausing audio: ${e.message}")
            }
        }
    }

    private fun startProgressUpdates() {
        // Cancels any earlier loop so only one runs, since each run posts itself again.
        progressRunnable?.let { handler.removeCallbacks(it) }

        progressRunnable = object : Runnable {
            override fun run() {
                mediaPlayer?.let { player ->
                    if (isPlaying && !isTracking) {
                        val currentPosition = player.currentPosition

                        // Loop back to the selection start at the selection end, or once the
                        // player has completed at the track's end, which start() resumes.
                        if (currentPosition >= selectionEndMs || !player.isPlaying) {
                            player.seekTo(selectionStartMs.toInt())
                            player.start()
                        }

                        val duration = player.duration.toDouble()
                        if (duration > 0) {
                            // The marker uses the whole track, not the window: position 90000 of
                            // 180000 ms gives 50.
                            val progress = (currentPosition / duration * 100).toInt()
                            getBinding().rangeSeekBar.setCurrentPlaybackPosition(progress)
                        }

                        getBinding().labelOne.text = "${formatTime(currentPosition.toLong())} / ${formatTime(selectionEndMs.toLong())}"
                    }

                    // The loop posts itself again only while a player exists, so clearing
                    // mediaPlayer ends it after the next tick.
                    handler.postDelayed(this, 100)
                }
            }
        }
        // The first run is posted instead of called directly, so it runs on the handler's looper
        // after the current call returns.
        handler.post(progressRunnable!!)
    }

    private fun stopProgressUpdates() {
        // The runnable is kept after removal, so later calls still clear the marker once a loop
        // has ever started.
        progressRunnable?.let {
            handler.removeCallbacks(it)
            getBinding().rangeSeekBar.setCurrentPlaybackPosition(null)
        }
    }

    private fun formatTime(ms: Long): String {
        // Zero or negative times show as 00:00; minutes are not capped, so 75000 ms gives 01:15
        // and 3700000 ms gives 61:40.
        if (ms <= 0) return "00:00"
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(ms),
            TimeUnit.MILLISECONDS.toSeconds(ms) % 60
        )
    }

    private fun canConfirm(): Boolean {
        return true // Always allows confirmation
    }

    /**
     * Stops and releases the player, marks the dialog confirmed, hands the uri and window in
     * milliseconds to the listener, and closes the dialog.
     */
    private fun confirmSelection() {
        if (selectedUri == null) {
            Toast.makeText(requireContext(), getString(R.string.no_music_selected), Toast.LENGTH_SHORT).show()
            return
        }

        if (!canConfirm()) {
            Toast.makeText(requireContext(), getString(R.string.video_can_not_be_processed,"${videoDuration}s"), Toast.LENGTH_LONG).show()
            return
        }

        // Stop playback and release player
        if (isPlaying) {
            // Pause playback
            pausePlayback()
        }

        // The engine's own state is checked too, because a paused player can still need releasing
        // after the flag was cleared.
        mediaPlayer?.let { player ->
            if (player.isPlaying) player.stop()
            player.release()
        }
        mediaPlayer = null
        stopProgressUpdates()

        // Clean up handler
        handler.removeCallbacksAndMessages(null)
        // Flag as confirmed
        selectionConfirmed = true

        // Send data back to caller
        listener?.onMusicSelected(
            audioUri = selectedUri!!,
            startTimeMs = selectionStartMs,
            endTimeMs = selectionEndMs
        )

        // Dismissing comes after the flag and the callback, so onDismiss sees the selection as
        // confirmed and does not report a cancel.
        dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the result for request code 100 is handled; an empty result, as when the request is
        // interrupted, counts as denied and shows the message in the list area.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadTracks()
            } else {
                Toast.makeText(requireContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT)
                    .show()
                getBinding().progressBar.visibility = View.GONE
                getBinding().labelFive.visibility = View.VISIBLE
                getBinding().labelFive.text=getString(R.string.permission_denied)

            }
        }
    }
}
