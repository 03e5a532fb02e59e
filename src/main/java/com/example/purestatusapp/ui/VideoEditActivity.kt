/*
 * Edits one video or a set of photos before export. The user places text labels and location
 * stickers over the media, picks a music clip and trims the video, and the activity turns all of
 * it into FFmpeg command strings, stores them in StatusCache and starts CompressActivity. onCreate
 * builds the palette and Places client and wires the editor views, then branches on the
 * "needToShowPhotos" extra: the photo path runs loadPhotosFromIntent and setUpPhotoEditor, the
 * video path runs loadVideoFromIntent and setupVideoPreview. A non-empty musicUris marks photo
 * mode everywhere. The shared text editor is binding.searchInput plus the style fields, and
 * updateOverlayText copies them into the selected label while activeLabelView is set and isEditing
 * is false. Trim, music and compress first store a mode and may pass through an interstitial ad,
 * after which applyToolFromSelection runs the chosen tool.
 */
package com.example.purestatusapp.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor.AudioData
import app.editor.Font
import app.editor.PhotoAdapter
import app.editor.TextData
import app.editor.VideoEditTouchListener
import app.music.PlaceSearchSheet
import app.music.SelectMusicDialog
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.StatusCache
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.net.PlacesClient
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.reflect.KProperty
import res.ColorRes
import res.DrawableRes
import res.StringRes
import ui.adapters.ColorPickerAdapter
import ui.adapters.TextStyleAdapter
import ui.binding.MainScreenBinding

/**
 * Registered as the music dialog's listener in showMusicDialog, so the dialog's result arrives in
 * onMusicSelected or onMusicSelectionCanceled.
 */
class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    /**
     * Inflated in onCreate before any other setup runs. Every view used below is reached through
     * it, so no method may run before onCreate has set it.
     */
    lateinit var binding: MainScreenBinding
    /**
     * Holds the photo URIs parsed from the "photoUris" extra and stays empty for a video. Every
     * photo-versus-video branch in this class tests musicUris.isNotEmpty().
     */
    private var musicUris: List<Uri>    = emptyList()
    /**
     * Photos decoded from musicUris by loadPhotoBitmaps. currentPhotoIndex, the photo strip and
     * captureCompositePhotoWithText all index into this list.
     */
    private var photoBitmaps: List<Bitmap> = emptyList()
    /**
     * The video from the "path" extra, null in photo mode. The trimmer and the FFmpeg commands
     * receive its path, not the URI itself.
     */
    private var sourceUri: Uri? = null
    /**
     * Created by setupVideoPreview. It stays null in photo mode, so every ?. call on it does
     * nothing there.
     */
    private var videoView: VideoView? = null

    // ── Media players ─────────────────────────────────────────────────────────
    private var audioPlayer: MediaPlayer?  = null
    /**
     * The VideoView's own player, taken in onVideoPrepared. It is kept for volume changes and for
     * frame-accurate seeks on API 26 and later. audioPlayer above plays the music and is released
     * and replaced on each new clip.
     */
    private var mediaPlayer: MediaPlayer?  = null
    private var musicPlayer: MediaPlayer? = null

    /**
     * Sound switch. With music chosen the video stays muted and this flag sets the music volume;
     * without music it sets the video volume.
     */
    private var audioEnabled            = true
    /**
     * The label currently under a finger. It is set on ACTION_DOWN in setupLabelTouch and cleared
     * on release, so VideoGestureListener and LabelScaleListener only move or scale a label during
     * a touch on it.
     */
    private var activeLabel:    TextView?     = null
    /**
     * True while the editor creates a new label, false while it edits an existing one. Live edits
     * reach activeLabelView only when this is false.
     */
    private var isEditing               = false
    /**
     * enterEditMode parks activeLabelView here while the colour picker covers the editor, and the
     * picker's release listener puts it back.
     */
    private var labelView: TextView? = null
    private var startTime: Double = 0.00
    /**
     * Trim end in seconds. It starts at the full video length; durationSeconds2 is the trim start.
     */
    private var endTime                   = 0.00
    /**
     * Start of the chosen music clip in milliseconds, as passed to onMusicSelected. Players seek
     * to it directly, and startCompression divides it by 1000 for FFmpeg.
     */
    private var audioPosition             = 0.0
    /**
     * End of the chosen music clip in milliseconds. Together with audioPosition it gives the clip
     * length used to loop music across video pieces.
     */
    private var lastPosition                  = 0.0
    /**
     * Names the tool ("trim", "music" or "compress") that applyToolFromSelection opens once the ad
     * step is over. An empty string opens nothing.
     */
    private var mode: String =
        ""
    /**
     * Trash target inside overlayFrame. Anything that clears overlayFrame must call
     * setUpDeleteIcon again, because removeAllViews takes the icon with it.
     */
    private var deleteIcon:     ImageView?    = null
    /**
     * Data for every text label and location sticker across all photos. A view's tag holds its
     * TextData id, which is how touch, scale and edit code find the entry; photoIndex is -1 for a
     * video.
     */
    val labels = mutableListOf<TextData>()
    private var cutmusicDur: Double = 0.0
    private var exdur: Double = 0.00
    /**
     * The chosen music. When set, the video's own sound is muted and compression mixes in this
     * music.
     */
    private var audioUri: Uri? = null
    private var fontStyle               = Typeface.BOLD_ITALIC
    /**
     * Palette of 27 colours from resources, filled by initColorsAndPlaces. Index 0 is the default
     * text colour and index 1 is the fixed background of alignIndex 1, so openTextEditor,
     * applyColorStyle and setupAdapters need it filled first.
     */
    private lateinit var colors: List<Int>
    /**
     * Colour chosen in the editor, from the palette or the eyedropper. Labels store it as their
     * fontColor.
     */
    private var currentColor            = 0
    private var intentidx: Int = 0
    private var effectNumber = 0
    /**
     * Editor text saved by enterEditMode while the colour picker is up, and put back into the
     * editor when the picker is released.
     */
    private var savedText = ""

    // ── Audio clip management ─────────────────────────────────────────────────
    private val audioClips = mutableListOf<AudioData>()
    /**
     * PNG snapshots of photos saved by saveBitmapToCache. In video mode the single snapshot goes
     * to pendingUri instead.
     */
    private val compressedUris = mutableListOf<Uri>()
    private var pendingUri: Uri? = null
    /**
     * Loaded interstitial, or null when none is ready. maybeShowAd runs the tool straight away
     * when this is null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * paths, commands30s and durations are parallel lists: entry i of each describes one output, a
     * 30-second piece or one photo. startCompression fills them, resetForCompress clears them
     * first, and openCompressor passes them to StatusCache.
     */
    private val paths          = arrayListOf<String>()
    private val commands       = arrayListOf<String>()
    private val durations      = arrayListOf<Long>()
    private val paths30s       = arrayListOf<String>()
    private val commands30s = arrayListOf<String>()
    private val durations30s   = arrayListOf<Long>()
    /**
     * audioHandler and progressRunnable run the music loop of startAudioLoop; clearing them stops
     * the poll.
     */
    private var audioHandler: Handler?        = null
    private var progressRunnable: Runnable?   = null
    /**
     * hideHandler and hideRunnable run the video loop of startPlaybackLoop, which jumps back to
     * the trim start.
     */
    private var hideHandler: Handler?         = null
    private var hideRunnable: Runnable?       = null
    /**
     * Both adapters are created in setupAdapters. selectFont calls textStyleAdapter, so a font
     * must not be chosen before then.
     */
    private lateinit var textStyleAdapter: TextStyleAdapter
    private lateinit var colorAdapter: ColorPickerAdapter
    private var longPressTriggered: Boolean = false
    /**
     * Style flags of the editor. isStrikethrough is stored in TextData.hasOutline, and addLabel or
     * updateOverlayText copy all of them into a label.
     */
    private var isItalic = false
    private var isUnderline = false
    private var isStrikethrough = false
    /**
     * Set when a trim result reloads the video. While it is true, onResume does not start
     * playback; onVideoPrepared clears it once it has seeked to the new start.
     */
    private var hasSeekPosition           = false
    /**
     * Created after Places.initialize in initColorsAndPlaces.
     */
    private var placesClient: PlacesClient? = null

    /**
     * Fonts offered in the editor. Position i in TextStyleAdapter selects fontOptions[i], and
     * entry 0 is the default for new labels and location stickers.
     */
    private val fontOptions = listOf(
        Font("SFProDisplay-Bold",          "fonts/san_francisco.ttf"),
        Font("AvenyTWEB",                  "fonts/avenyt.ttf"),
        Font("AbigailScriptDemo-Regular",  "fonts/abigail_script_demo_regular.ttf"),
        Font("Modern-Regular",             "fonts/modern.TTF"),
        Font("Roboto-BlackItalic",         "fonts/roboto_blackItalic.ttf"),
        Font("Comicblast-Regular",         "fonts/comicblast_regular.otf"),
        Font("Scotch-TextItalic",          "fonts/influencer.otf"),
        Font("BrutalType-Medium",          "fonts/simple.ttf"),
        Font("CourierNewPS-BoldMT",        "fonts/courier_bold.ttf")
    )

    /**
     * Font of the editor. openTextEditor and selectLabel replace it with a label's font when an
     * existing label is opened.
     */
    private var selectedFont           = fontOptions[0]

    // Typefaces already loaded from the assets, keyed by asset path.
    private val typefaceCache = mutableMapOf<String, Typeface>()
    /**
     * Indexed by alignment: 0 centre, 1 start, 2 end.
     */
    private val alignmentIcons = listOf(DrawableRes.ic_align_center, DrawableRes.ic_align_start, DrawableRes.ic_align_end)
    /**
     * Indexed by alignIndex. The first two entries share one icon, so the button looks the same
     * for both coloured backgrounds.
     */
    private val backgroundIcons = listOf(
        DrawableRes.ic_text_background,
        DrawableRes.ic_text_background,
        DrawableRes.ic_text_no_background
    )
    /**
     * Fed by the photo view and the video touch overlay. Both are lateinit and created in
     * setupEditorViews, which onCreate runs before any content is loaded.
     */
    private lateinit var gestureDetector: GestureDetector
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * The running delete-icon scale animation; animateOverlay cancels it before starting another.
     */
    private var fadeAnimator: ValueAnimator?  = null
    /**
     * True when the font strip (historyList) is shown instead of the colour strip (gridView).
     */
    private var isFontPanelOpen           = false
    private var fontScale               = 1f
    /**
     * Saved value of isEditing while the colour picker is up; it is restored into isEditing on
     * release.
     */
    private var flipped: Boolean          = false
    private var textSizeSp              = 24f
    /**
     * True while the music dialog is open, so onPause and onResume leave the players as
     * pausePlayback left them.
     */
    private var dragging: Boolean              = false
    /**
     * Pending hide task for each hint label, so a new showFadingLabel or scheduleLabelHide can
     * cancel the old task before posting its own.
     */
    private val labelRemovers = mutableMapOf<TextView, Runnable>()
    private val mainHandler               = Handler(Looper.getMainLooper())
    private var pendingText             = ""
    /**
     * Existing label being edited. It is made invisible while the editor shows its text and
     * visible again when the editor closes.
     */
    private var activeLabelView: TextView?     = null
    /**
     * Set true just before the picker reopens the editor, so openTextEditor keeps the colour the
     * picker sampled instead of reloading it. openTextEditor resets it to false.
     */
    private var colorPickerDismissed      = false
    private var textPanelOpen             = false
    private var currentText: String = ""
    private var alignment = 0 // 0=center,1=start,2=end
    private var alignIndex = 0 // 0=current color background,1=second palette color background,2=no background
    /**
     * Full video length in seconds. It comes from the "videoDuration" extra or the file metadata
     * at first, then from the player in onVideoPrepared.
     */
    private var durationSeconds: Double = 0.0
    /**
     * Full video length in seconds; openTrimmer uses it to work out how much is cut from the end.
     */
    private var endSeconds: Double = 0.0
    private var hasPendingTouch = false
    private var isBold = false
    /**
     * Photo shown in photo mode; new labels and music clips are tied to this index.
     */
    private var currentPhotoIndex = 0
    /**
     * labels2, names and durations60s are the 60-second counterparts of commands30s, paths and
     * durations, and are filled the same way.
     */
    private val labels2 = ArrayList<String>()
    private val names = ArrayList<String>()
    private val durations60s = ArrayList<Long>()
    /**
     * Trim start in seconds, 0 until the trimmer returns a result. Playback loops and FFmpeg
     * ranges start here.
     */
    private var durationSeconds2 = 0.0
    private var textStyleEnabled = false
    private var currentStyleIndex = 0
    private var valueAnimator: ValueAnimator? = null
    private var isBusy = false
    private var isDone = false
    private var isDirty = false
    private var videoUri: Uri? = null
    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it is started. The trimmer's result goes to onTrimResult.
     */
    private val intentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onTrimResult(it) }

    /**
     * Rounds down: 50 dp at density 2.75 is 137.5, giving 137 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Used as the completion listener in prepareAudioPlayer. When the clip file ends, playback
     * jumps back to the clip start in milliseconds (e.g. 12000) and continues.
     */
    private fun onAudioPrepared(audioData: AudioData, player: MediaPlayer) {
        player.seekTo(audioData.audioStartTime.toInt())
        player.start()
    }


    /** Returns the video duration in seconds, or 0 if it can't be read. */
    private fun getVideoDuration(uri: Uri): Double {
        return try {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(this, uri)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // The metadata is a millisecond string, so "15320" gives 15.32 seconds; a missing
                // value gives 0.0.
                if (duration != null) duration.toDouble() / 1000 else 0.0
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error extracting duration: " + e.message)
            0.0
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener, which would restart the clip.
     */
    private fun onAudioError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.e("VideoEditActivity", "Audio player error: what=$what extra=$extra")
        return true
    }

    /**
     * The view must already be laid out, because a zero width or height makes Bitmap.createBitmap
     * throw. The bitmap holds only what this view itself draws.
     */
    private fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Binds the toolbar and editor buttons; shareButton is the sound toggle. A long press on a
     * toolbar button shows its hint label for two seconds instead of running the tool.
     */
    private fun setupClickListeners() {
        binding.backButton.setOnClickListener { finish() }
        binding.trimButton.setOnClickListener { onTrimButtonClick(this, it) }
        binding.shareButton.setOnClickListener { onSoundButtonClick(this, it) }
        binding.textButton.setOnClickListener { onTextButtonClick(this, it) }
        binding.musicButton.setOnClickListener { onMusicButtonClick(this, it) }
        binding.fontButton.setOnClickListener { onItalicClick() }
        binding.shareButton.setOnLongClickListener {
            showFadingLabel(binding.emptyText)
            true
        }
        binding.trimButton.setOnLongClickListener {
            showFadingLabel(binding.durationText)
            true
        }
        binding.musicButton.setOnLongClickListener {
            showFadingLabel(binding.subtitleText)
            true
        }
        binding.textButton.setOnLongClickListener {
            showFadingLabel(binding.counterText)
            true
        }
        // The slider reports 0 to 1, and applyTextSize turns that into 12 to 72 sp.
        binding.volumeSlider.setOnSliderChangeListener { value -> applyTextSize(value) }
        binding.doneBtn.setOnClickListener { onDoneClick(this, it) }
        binding.textOrColorBtn.setOnClickListener { onTextStyleClick() }
        binding.repeatButton.setOnClickListener { cycleTextBackground() }
        binding.favoriteButton.setOnClickListener { cycleAlignment() }
        // nextButton starts export. The command lists are rebuilt before the compress screen or
        // the ad is shown.
        binding.nextButton.setOnClickListener { resetForCompress() }
        binding.doneButton.setOnClickListener { onStrikeThroughClick() }
        binding.locationButton.setOnClickListener { showAddTextSheet() }
        binding.underlineButton.setOnClickListener { onUnderlineClick() }
        binding.infoButton.setOnClickListener { onFontPanelClick() }
    }

    /**
     * Shows the generic error string and closes the screen. Used whenever there is no photo or
     * video to edit.
     */
    private fun showErrorAndFinish(message: String) {
        Toast.makeText(this, getString(StringRes.genericError), Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Returns black or white depending on the luminance of [bgColor]. */
    private fun contrastingTextColor(bgColor: Int): Int {
        // TRANSPARENT means no background, so the text keeps the chosen colour instead of a
        // contrast colour.
        if (bgColor == Color.TRANSPARENT) return currentColor
        val r = Color.red(bgColor) / 255.0
        val g = Color.green(bgColor) / 255.0
        val b = Color.blue(bgColor) / 255.0
        // Turns an sRGB channel in 0..1 into linear light: 0.5 becomes ((0.5 + 0.055) /
        // 1.055)^2.4, about 0.214.
        fun lin(c: Double) = if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        // Relative luminance. Pure yellow gives 0.2126 + 0.7152 = 0.93, above 0.5, so black text;
        // pure red gives 0.2126, so white text.
        val lum = 0.2126 * lin(r) + 0.7152 * lin(g) + 0.0722 * lin(b)
        return if (lum > 0.5) Color.BLACK else Color.WHITE
    }

    /** Focus the text field and raise the soft keyboard. */
    private fun showKeyboard() {
        val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT only takes effect when searchInput has focus, which is why callers request
        // focus first.
        manager.showSoftInput(binding.searchInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Reads a number stored under [key] in any numeric or text form; 0 if absent. */
    private fun readDouble(bundle: Bundle?, key: String): Double {
        if (bundle == null) return 0.0
        // Bundle.get returns whatever type was stored: a Long 15000 becomes 15000.0, while a
        // String "abc" or any other type becomes 0.0.
        return when (val value = bundle.get(key)) {
            is Double -> value
            is Long -> value.toDouble()
            is Int -> value.toDouble()
            is Float -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /** Adds a draggable, scalable location sticker (pin icon plus text) to the text container. */
    private fun addLocationSticker(textData: TextData) {
        // The sticker is a horizontal row of pin icon and upper-case text on a rounded background,
        // placed in overlayFrame at the stored position.
        val container = LinearLayout(this)
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER_VERTICAL
        container.setPadding(20, 10, 20, 10)
        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        container.x = textData.xPosition
        container.y = textData.yPosition
        // The tag carries the TextData id, and touch and delete code look the data up by it.
        container.tag = textData.id

        val background = GradientDrawable()
        // A null background falls back to 50% black, the colour that toggleLocationColors treats
        // as the first state.
        background.setColor(textData.backColor ?: Color.argb(128, 0, 0, 0))
        background.cornerRadius = container.resources.displayMetrics.density * 15f
        container.background = background

        // Icon size follows the text size. fontSize is in sp, so 24 sp at scaledDensity 3.0 gives
        // a 72 px square icon.
        val iconSize = (textData.fontSize * resources.displayMetrics.scaledDensity).toInt()
        val pinIcon = ImageView(this)
        pinIcon.setImageResource(DrawableRes.locationPin)
        pinIcon.setColorFilter(textData.fontColor)
        val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
        iconParams.marginEnd = 10
        pinIcon.layoutParams = iconParams

        val locationText = TextView(this)
        // Only the displayed text is upper-cased; TextData.text keeps what the place search
        // returned.
        locationText.text = textData.text.uppercase(Locale.getDefault())
        locationText.setTextColor(textData.fontColor)
        locationText.typeface = loadTypeface(textData.font.fontPath)
        locationText.textSize = textData.fontSize
        locationText.setPadding(0, 0, 10, 0)
        locationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        container.addView(pinIcon)
        container.addView(locationText)

        // A sticker without a position yet is centred once it has been measured.
        container.post {
            // (0, 0) counts as not yet placed, so a sticker stored exactly there is centred again
            // whenever it is recreated. The centred position is written back to the data.
            if (textData.xPosition == 0f && textData.yPosition == 0f) {
                container.x = (binding.overlayFrame.width - container.width) / 2f
                container.y = (binding.overlayFrame.height - container.height) / 2f
                textData.xPosition = container.x
                textData.yPosition = container.y
            }
        }

        // Pinches on the container go to ViewScaleListener, which receives this sticker's text,
        // icon, data and container.
        val scaleDetector = ScaleGestureDetector(
            this,
            ViewScaleListener(locationText, this, pinIcon, textData, container)
        )
        // These holders live as long as the listener, so state recorded on ACTION_DOWN is still
        // there on the next MOVE and UP. handleTouch in the companion takes the same set of
        // holders and reads them through the delegates at the end of the file.
        val initialX = Ref.FloatRef()
        val initialY = Ref.FloatRef()
        val initialTouchX = Ref.FloatRef()
        val initialTouchY = Ref.FloatRef()
        val isDragging = Ref.BooleanRef()
        val deleteTriggered = Ref.BooleanRef()
        val wasOverDeleteArea = Ref.BooleanRef()
        val hasMoved = Ref.BooleanRef()
        container.setOnTouchListener(
            VideoEditTouchListener(
                scaleDetector, initialX, initialY, initialTouchX, initialTouchY,
                isDragging, deleteTriggered, wasOverDeleteArea, hasMoved, this
            )
        )
        // A tap cycles the sticker through its colour states.
        container.setOnClickListener { view ->
            toggleLocationColors(textData, pinIcon, locationText, container)
        }
        // Added to overlayFrame like text labels, so captureLabelsOverlay and
        // captureCompositePhotoWithText include it in the exported picture.
        binding.overlayFrame.addView(container)
    }

    /**
     * Returns whether the photo must be transposed for its EXIF orientation
     * and which transpose mode to use.
     */
    private fun getPhotoTransposeInfo(uri: Uri): Pair<Boolean, Int> {
        return try {
            // A null stream leaves exif and orientation null, which lands in the else branch and
            // gives no transpose.
            val stream = contentResolver.openInputStream(uri)
            val exif = stream?.use { ExifInterface(it) }
            val orientation: Int? = exif?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            // The Int is the FFmpeg transpose value: 1 turns the picture 90° clockwise and 2 turns
            // it 90° counter-clockwise, matching EXIF ROTATE_90 and ROTATE_270.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    Log.d("VideoEditActivity", "Photo orientation: ROTATE_90 \u2192 transpose=1")
                    Pair(true, 1)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    Log.d("VideoEditActivity", "Photo orientation: ROTATE_270 \u2192 transpose=2")
                    Pair(true, 2)
                }
                else -> {
                    // Every other tag, including ROTATE_180 and the mirror tags, leaves the
                    // picture untransposed.
                    Log.d("VideoEditActivity", "Photo orientation: normal/180 \u2192 no transpose")
                    Pair(false, 0)
                }
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "getPhotoTransposeInfo: " + e.message)
            Pair(false, 0)
        }
    }

    private fun loadTypeface(path: String): Typeface {
        // getOrPut also caches the Typeface.DEFAULT fallback, so a path that fails to load is
        // tried only once and then keeps the default face.
        return typefaceCache.getOrPut(path) {
            try {
                Typeface.createFromAsset(assets, path)
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Font loading error: " + e.message)
                Typeface.DEFAULT
            }
        }
    }

    // Cycles the location badge: translucent -> white background, white -> black, anything else -> translucent
    private fun toggleLocationColors(
        textData: TextData,
        pinIcon: ImageView,
        locationText: TextView,
        container: LinearLayout
    ) {
        // A sticker with no stored background counts as translucent black, so the first tap on a
        // new sticker switches it to white.
        val currentBack = textData.backColor ?: Color.argb(128, 0, 0, 0)
        val translucentBlack = Color.argb(128, 0, 0, 0)
        var backColor = Color.BLACK
        var textColor = Color.WHITE
        if (currentBack == translucentBlack) {
            textColor = Color.BLACK
            backColor = Color.WHITE
        } else if (currentBack != Color.WHITE) {
            backColor = translucentBlack
        }
        // Writing the colours back to TextData keeps the new look when the sticker is rebuilt on a
        // photo switch or for a snapshot.
        textData.backColor = backColor
        textData.fontColor = textColor
        pinIcon.setColorFilter(textColor)
        locationText.setTextColor(textColor)
        val drawable = GradientDrawable()
        drawable.setColor(backColor)
        drawable.cornerRadius = resources.displayMetrics.density * 15f
        container.background = drawable
    }

    /**
     * A tap on a label opens it in the editor.
     */
    private fun onLabelClick(textView: TextView, v: View) {
        selectLabel(textView)
    }

    /**
     * Ends every label or sticker gesture. It drops any red overlap state and hides the icon, and
     * animateOverlay then shrinks it to zero.
     */
    private fun resetDeleteIcon() {
        deleteIcon?.apply {
            clearColorFilter()
            scaleX = 1f
            scaleY = 1f
            visibility = View.GONE
        }
        animateOverlay(false)
    }

    private fun onItalicClick() = toggleItalic()
    private fun onUnderlineClick() = toggleUnderline()

    /**
     * Opens the music picker. The dialog is told the span the music has to cover and reports back
     * to this activity.
     */
    private fun showMusicDialog() {
        val dialog = SelectMusicDialog()
        // Photos get a fixed 30.0. A video gets its trimmed span, e.g. 20.0 - 5.0 = 15.0.
        val duration = if (musicUris.isNotEmpty()) 30.0 else endTime - durationSeconds2
        dialog.videoDuration = duration
        dialog.listener = this
        dialog.show(supportFragmentManager, "music_dialog")
    }

    /**
     * Hides the keyboard attached to searchInput's window.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
    }

    private fun openNewTextEditor() {
        // blackView is only visible while the editor is open, so repeated taps on the media while
        // editing do not reset the current text.
        if (binding.blackView.visibility == View.VISIBLE) return

        // A tap on the media always starts a new label, never an edit.
        isEditing = true
        openTextEditor("", currentColor)
    }

    /**
     * Prepares the editor. Its state comes from the label being edited or from new-label defaults,
     * then the editor views are shown, styled, sized and focused. The field values set here are
     * what later edits change and what addLabel or updateOverlayText copy into a label.
     */
    private fun openTextEditor(text: String, color: Int) {
        currentText = text
        // Existing label: its stored font, colour, background and style flags become the editor
        // state.
        if (activeLabelView != null && !isEditing) {
            labels.find { it.id == (activeLabelView?.tag as? Long) }?.let { txtData ->
                selectedFont = txtData.font

                // After a colour pick, the sampled currentColor is kept instead of the label's
                // saved colour.
                if (!colorPickerDismissed) {
                    currentColor = txtData.fontColor
                }

                // This maps the stored background to an index into backgroundIcons: no background
                // gives 2, colors[1] gives 1, any other gives 0. It needs colors, so
                // initColorsAndPlaces must have run first.
                alignIndex = when {
                    txtData.backColor == null -> 2
                    txtData.backColor == colors[1] -> 1
                    else -> 0
                }

                // hasOutline is where TextData keeps the strike-through flag.
                isBold = txtData.isBold
                isItalic = txtData.isItalic
                isUnderline = txtData.isUnderline
                isStrikethrough = txtData.hasOutline
            }
            // The flag protects only one reopening, so it is cleared here.
            colorPickerDismissed = false

            // The editor's size comes from the label's pixel size: 72 px at scaledDensity 3.0
            // gives 24 sp. alignment is not taken from the label and keeps its last value.
            activeLabelView?.let {
                val sizeSp = it.textSize / resources.displayMetrics.scaledDensity
                binding.searchInput.textSize = sizeSp
            }

        } else {
            // New label: colour, font and styles reset to palette colour 0, font 0 and no styles,
            // unless the editor is being reopened after a colour pick.
            if (!colorPickerDismissed) {
                selectedFont = fontOptions[0]
                currentColor = colors[0]
                isBold = false
                isItalic = false
                isUnderline = false
                isStrikethrough = false
            }
            colorPickerDismissed = false

            // New labels start with the colors[1] background, centred text and 24 sp.
            alignIndex = 1
            alignment = 0
            binding.searchInput.textSize = 24f
        }

        binding.editBtnsStackView.visibility = View.GONE
        binding.blackView.visibility = View.VISIBLE
        binding.doneBtn.visibility = View.VISIBLE
        binding.textInputHeader.visibility = View.VISIBLE
        binding.volumeSlider.visibility = View.VISIBLE
        binding.searchInput.visibility = View.VISIBLE
        binding.textFormatContainer.visibility = View.VISIBLE
        binding.optionsBottomBar.visibility = View.VISIBLE

        // Shows whichever strip, fonts or colours, was open last time.
        when {
            isFontPanelOpen -> {
                binding.historyList.visibility = View.VISIBLE
                binding.gridView.visibility = View.GONE
            }
            else -> {
                binding.historyList.visibility = View.GONE
                binding.gridView.visibility = View.VISIBLE
            }
        }

        // setText fires the TextWatcher from initLabelEditor, which refits the field's width.
        binding.searchInput.setText(text)
        binding.searchInput.setTextColor(color)

        // Apply typeface with bold, italic, and font style
        val typeStyle = when {
            isBold && isItalic -> Typeface.BOLD_ITALIC
            isBold -> Typeface.BOLD
            isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        binding.searchInput.setTypeface(loadTypeface(selectedFont.fontPath), typeStyle)
        // Fake bold is also set, so fonts without a bold face still look bold.
        binding.searchInput.paint.isFakeBoldText = isBold
        if (isUnderline) {
            binding.searchInput.paintFlags = binding.searchInput.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            // Flags are cleared as well as set, because the same field is reused for every label.
            binding.searchInput.paintFlags = binding.searchInput.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        if (isStrikethrough) {
            binding.searchInput.paintFlags = binding.searchInput.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            binding.searchInput.paintFlags = binding.searchInput.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        // Slider position for the current size on the 12 to 72 sp scale: 24 sp gives (24 - 12) /
        // 60 = 0.2.
        val density = resources.displayMetrics.scaledDensity
        val currentSp = binding.searchInput.textSize / density
        val minSp = 12f
        val maxSp = 72f
        val sliderProgress = ((currentSp - minSp) / (maxSp - minSp)).coerceIn(0f, 1f)
        binding.volumeSlider.setProgress(sliderProgress)

        // applyColorStyle may replace the text colour set above with a contrast colour when a
        // background is active.
        applyColorStyle()

        // The icons are set to match the restored background and alignment.
        binding.repeatButton.setImageResource(backgroundIcons[alignIndex])
        binding.favoriteButton.setImageResource(alignmentIcons[alignment])

        fitLabelToText()

        binding.searchInput.requestFocus()
        binding.searchInput.setSelection(binding.searchInput.text.length)
        showKeyboard()

        // Keeps the save row's state in line with the location stickers present.
        updateSaveButton()
    }

    /**
     * Hides every editor view, shows the edited label again and returns the text. It does not
     * clear activeLabelView or isEditing; commitTextEdit does that afterwards.
     */
    private fun closeTextEditor(): String {
        activeLabelView?.visibility = View.VISIBLE
        binding.editBtnsStackView.visibility = View.VISIBLE
        binding.blackView.visibility = View.GONE
        binding.doneBtn.visibility = View.GONE
        binding.textInputHeader.visibility = View.GONE
        binding.volumeSlider.visibility = View.GONE
        binding.searchInput.visibility = View.GONE
        binding.textFormatContainer.visibility = View.GONE
        binding.optionsBottomBar.visibility = View.GONE
        binding.historyList.visibility = View.GONE
        hideKeyboard()

        // Read after the views are hidden; the text itself is not cleared.
        return binding.searchInput.text.toString()
    }

    private fun initColorsAndPlaces() {
        // Order matters: index 0 is the default colour and index 1 the fixed background colour of
        // alignIndex 1.
        colors = listOf(
            ContextCompat.getColor(this, ColorRes.color_1),
            ContextCompat.getColor(this, ColorRes.color_2),
            ContextCompat.getColor(this, ColorRes.color_3),
            ContextCompat.getColor(this, ColorRes.color_4),
            ContextCompat.getColor(this, ColorRes.color_5),
            ContextCompat.getColor(this, ColorRes.color_6),
            ContextCompat.getColor(this, ColorRes.color_7),
            ContextCompat.getColor(this, ColorRes.color_8),
            ContextCompat.getColor(this, ColorRes.color_9),
            ContextCompat.getColor(this, ColorRes.color_10),
            ContextCompat.getColor(this, ColorRes.color_11),
            ContextCompat.getColor(this, ColorRes.color_12),
            ContextCompat.getColor(this, ColorRes.color_13),
            ContextCompat.getColor(this, ColorRes.color_14),
            ContextCompat.getColor(this, ColorRes.color_15),
            ContextCompat.getColor(this, ColorRes.color_16),
            ContextCompat.getColor(this, ColorRes.color_17),
            ContextCompat.getColor(this, ColorRes.color_18),
            ContextCompat.getColor(this, ColorRes.color_19),
            ContextCompat.getColor(this, ColorRes.color_20),
            ContextCompat.getColor(this, ColorRes.color_21),
            ContextCompat.getColor(this, ColorRes.color_22),
            ContextCompat.getColor(this, ColorRes.color_23),
            ContextCompat.getColor(this, ColorRes.color_24),
            ContextCompat.getColor(this, ColorRes.color_25),
            ContextCompat.getColor(this, ColorRes.color_26),
            ContextCompat.getColor(this, ColorRes.color_27)
        )

        currentColor = colors[0]
        selectedFont = fontOptions[0]

        // Places must be initialised before createClient; the key comes from a string resource.
        Places.initialize(applicationContext, getString(StringRes.places_api_key))
        placesClient = Places.createClient(this)
    }

    /**
     * Rebuilds a label view from stored TextData on photo switches and before snapshots. It uses
     * the same style rules, sizing to overlayFrame and touch handling as a newly added label.
     */
    private fun addTextLabel(data: TextData) {
        val txtView = TextView(this).apply {
            id = View.generateViewId()
            tag = data.id
            text = data.text

            // With a background, the text colour is chosen for contrast with it; without one, the
            // stored fontColor is used.
            val contrastColor = data.backColor?.let { contrastingTextColor(it) } ?: data.fontColor
            setTextColor(contrastColor)
            textSize = data.fontSize
            val paddingH = (12 * resources.displayMetrics.density).toInt()
            val paddingV = (4 * resources.displayMetrics.density).toInt()
            setPadding(paddingH, paddingV, paddingH, paddingV)
            gravity = android.view.Gravity.CENTER
            isClickable = true
            isFocusable = true
            setSingleLine(false)
            maxLines = Int.MAX_VALUE
            setHorizontallyScrolling(false)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            typeface = loadTypeface(data.font.fontPath)

            // Apply bold, italic, and font style
            val style = when {
                data.isBold && data.isItalic -> Typeface.BOLD_ITALIC
                data.isBold -> Typeface.BOLD
                data.isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            setTypeface(typeface, style)
            paint.isFakeBoldText = data.isBold

            // Apply underline and strikethrough
            if (data.isUnderline) {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            if (data.hasOutline) {
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            // Apply background color if set
            if (data.backColor != null) {
                setBackgroundColor(data.backColor!!)
                // Alpha applies to the whole view, text included, not just the background.
                alpha = 0.8f // Slight transparency
            }

            x = data.xPosition
            y = data.yPosition

            setOnClickListener { onLabelClick(this, it) }
        }

        val container = binding.overlayFrame
        val availableWidth = container.width
        // Width limit is the frame width minus 50 px, but at least 200. A 1080 px frame allows
        // 1030 px; a frame not yet laid out (width 0) allows 200.
        val maxWidth = (availableWidth - 50).coerceAtLeast(200)

        // AT_MOST lets short text stay narrow while long text wraps at the limit; the height is
        // left free to fit all lines.
        txtView.measure(
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val finalWidth = txtView.measuredWidth.coerceAtMost(maxWidth)
        val finalHeight = txtView.measuredHeight

        // Fixed layout params from the measurement, so the label keeps this size when added.
        val params = FrameLayout.LayoutParams(finalWidth, finalHeight)
        txtView.layoutParams = params

        container.addView(txtView)
        // Adds drag, pinch and delete handling; a tap still reaches the click listener above
        // through performClick.
        setupLabelTouch(txtView)
    }

    private fun onFontPanelClick() = toggleFontPanel()
    private fun onStrikeThroughClick() = toggleStrikeThrough()
    private fun onTextStyleClick() = toggleTextStyles()
    private fun handleIncomingIntent() {
        val intent = intent
        if (intent != null) {
            // The "needToShowPhotos" extra decides the mode for the whole screen: photos when
            // true, otherwise a video from "path".
            val isPhotoMode = intent.getBooleanExtra("needToShowPhotos", false)
            if (isPhotoMode) {
                loadPhotosFromIntent(intent)
            } else {
                loadVideoFromIntent(intent)
            }
        } else {
            showErrorAndFinish("No intent data found")
        }
    }
    /**
     * Each call cancels the label's pending hide first, so repeated long presses keep it up for a
     * full durationMs from the latest one. It fades in over 180 ms only when hidden or partly
     * faded.
     */
    private fun showFadingLabel(view: TextView, durationMs: Long = 2000) {
        labelRemovers[view]?.let { mainHandler.removeCallbacks(it) }
        if (view.visibility != View.VISIBLE || view.alpha < 1f) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(180).start()
        }
        val r = Runnable {
            hideLabel(view)
        }
        labelRemovers[view] = r
        mainHandler.postDelayed(r, durationMs)
    }
    /**
     * Ad-free users never load an ad. A loaded ad gets the callbacks from setAdCallback; a failed
     * load leaves interstitialAd null, so maybeShowAd skips the ad.
     */
    private fun loadInterstitialAd() { if(AppPreferences.isAdFree(this)) return; InterstitialAd.load(this,getString(StringRes.adUnitId),AdRequest.Builder().build(),object:
        InterstitialAdLoadCallback(){ override fun onAdLoaded(ad:InterstitialAd){ interstitialAd =ad; setAdCallback(ad) }; override fun onAdFailedToLoad(error:LoadAdError){ interstitialAd =null}})  }
    /**
     * Decodes every photo on the calling thread. content URIs go through the content resolver and
     * file or scheme-less URIs through their path, and a photo that fails to decode is left out.
     * With at least one photo, the video-only buttons are hidden and the photo editor is set up.
     */
    private fun loadPhotoBitmaps() {
        binding.loadingBar.visibility = View.VISIBLE
        val bitmaps = musicUris.mapNotNull { uri ->
            try {
                if (uri.scheme != null && uri.scheme != "file") {
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                } else {
                    uri.path?.let { BitmapFactory.decodeFile(it) }
                }
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error loading photo: ${e.message}")
                null
            }
        }
        photoBitmaps = bitmaps
        if (photoBitmaps.isNotEmpty()) {
            binding.trimBtnView.visibility = View.GONE
            binding.soundBtnView.visibility = View.GONE
            binding.musicBtnView.visibility = View.VISIBLE
            binding.loadingBar.visibility = View.GONE
            setUpPhotoEditor()
        } else {
            showErrorAndFinish("No photos found")
        }
    }
    /**
     * The map entry is removed at once, while the view turns GONE only after the 350 ms fade.
     */
    private fun hideLabel(label: TextView) {
        label.animate().alpha(0f).setDuration(350).withEndAction {
            hideLabelView(label)
        }.start()
        labelRemovers.remove(label)
    }
    private fun hideLabelView(label: TextView) {
        label.visibility = View.GONE
    }
    private fun loadPhotosFromIntent(intent: Intent) {
        val photoPaths = intent.getStringArrayListExtra("photoUris")
        musicUris = photoPaths?.map { path ->
            if (path.startsWith("content://") || path.startsWith("file://")) {
                Uri.parse(path)
            } else {
                Uri.fromFile(File(path))
            }
        } ?: emptyList()
        if (musicUris.isEmpty()) {
            showErrorAndFinish("No photos found")
            return
        }
        loadPhotoBitmaps()
    }
    /**
     * The "videoDuration" extra is in milliseconds, so 15000 gives 15.0 s. A missing or zero value
     * falls back to the file metadata, which getVideoDuration already returns in seconds. The trim
     * range starts as the whole video.
     */
    private fun loadVideoFromIntent(intent: Intent) {
        val path = intent.getStringExtra("path")
        if (path.isNullOrEmpty()) {
            showErrorAndFinish("No video found")
            return
        }
        try {
            sourceUri = Uri.parse(path)
            durationSeconds = readDouble(intent.extras, "videoDuration")
            if (durationSeconds == 0.0) {
                durationSeconds = getVideoDuration(sourceUri!!)
            } else {
                durationSeconds /= 1000.0
            }
            endSeconds = durationSeconds
            durationSeconds2 = 0.0
            endTime = endSeconds
            setupVideoPreview()
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error loading video: ${e.message}")
            showErrorAndFinish("Error loading video")
        }
    }
    /**
     * Sends the trim state in milliseconds. end_crop is the part cut from the end: endSeconds 20
     * and endTime 15 give 5000. Nothing launches when the source URI has no path.
     */
    private fun openTrimmer() {
        val intent = Intent(this, ActVideoTrimmer::class.java)
        sourceUri?.path?.let { path ->
            intent.putExtra("trim_video_uri", path)
            intent.putExtra("lastMinValue", (durationSeconds2 * 1000).toLong())
            intent.putExtra("lastMaxValue", (endTime * 1000).toLong())
            intent.putExtra("start_crop", (durationSeconds2 * 1000).toLong())
            intent.putExtra("end_crop", ((endSeconds - endTime) * 1000).toLong())
            intent.putExtra("interAdId", getString(StringRes.adUnitId))
            intentLauncher.launch(intent)
        }
    }
    // VideoView keeps its MediaPlayer private, so it is reached by reflection.
    private fun setMuted(mute: Boolean) {
        try {
            val field = VideoView::class.java.getDeclaredField("mMediaPlayer")
            field.isAccessible = true
            (field.get(videoView) as? MediaPlayer)?.setVolume(
                if (mute) 0f else if (audioEnabled) 1f else 0f,
                if (mute) 0f else if (audioEnabled) 1f else 0f
            )
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error muting video: ${e.message}")
        }
    }
    /**
     * Showing grows the icon from 0 to 1. Hiding shrinks it from its current scale to 0, so a hide
     * halfway through a show does not jump. An icon with no parent is left alone.
     */
    private fun animateOverlay(show: Boolean) {
        fadeAnimator?.cancel()
        deleteIcon?.let { icon ->
            if (icon.parent == null) return
            val start = if (show) 0f else icon.scaleX
            fadeAnimator = ValueAnimator.ofFloat(start, if (show) 1f else 0f ).apply {
                duration = 200
                addUpdateListener { applyOverlayAnimation(it) }
                start()
            }
        }
    }
    private fun applyOverlayAnimation(animator: ValueAnimator) {
        deleteIcon?.let { icon ->
            if (icon.parent == null) return@let
            // The same value drives scale and alpha, so the icon fades as it shrinks.
            icon.scaleX = animator.animatedValue as Float
            icon.scaleY = animator.animatedValue as Float
            icon.alpha = animator.animatedValue as Float
        }
    }
    /**
     * Hands the command lists built by startCompression to StatusCache and opens the compress
     * screen with the first output path. The duration extra is in milliseconds: a video trimmed
     * from 5.0 to 20.0 s gives 15000.
     */
    private fun openCompressor() {
        StatusCache.setCommands30(commands30s)
        StatusCache.setOutputs30(paths)
        StatusCache.setDurations30(durations)
        StatusCache.setCommands60(labels2)
        StatusCache.setOutputs60(names)
        StatusCache.setDurations60(durations60s)

        // Determine tags from either musicUris or sourceUri
        StatusCache.setSourcePaths(
            ArrayList(
                if (musicUris.isNotEmpty()) {
                    musicUris.map { uri ->
                        uri.path!!  // Convert URI to path string
                    }
                } else {
                    listOf(sourceUri?.path!!)  // Convert single URI to path string
                }
            )
        )

        // sourcePath is the first photo's path in photo mode, or the video's path.
        val compressIntent = Intent(this, CompressActivity::class.java).apply {
            putExtra("path", paths[0])
            putExtra("sourcePath", if (musicUris.isNotEmpty())
                musicUris[0].path
            else
                sourceUri?.path)
            putExtra("isFromPhoto", musicUris.isNotEmpty())
            putExtra("videoDuration", ((if (musicUris.isNotEmpty()) durationSeconds else (endTime - durationSeconds2)) * 1000).toLong())
        }

        startActivity(compressIntent)
    }
    /**
     * Cycles 0, 1, 2 and back to 0. The change is applied to the editor and, when an existing
     * label is being edited, to that label.
     */
    private fun cycleAlignment() {
        alignment = (alignment + 1) % alignmentIcons.size
        binding.favoriteButton.setImageResource(alignmentIcons[alignment])
        applyAlignment()
        if (activeLabelView != null && !isEditing) {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }
    // Polls playback and jumps back to the trim start once the trim end is reached.
    private fun startPlaybackLoop() {
        hideRunnable?.let { hideHandler?.removeCallbacks(it) }
        if (hideHandler == null) {
            hideHandler = Handler(Looper.getMainLooper())
        }
        hideRunnable = object : Runnable {
            // For 300 ms after a seek the checks are skipped, so a position that has not yet
            // caught up does not trigger another seek.
            private var isSeeking = false
            override fun run() {
                videoView?.let { view ->
                    if (view.isPlaying && !isSeeking) {
                        val position = view.currentPosition / 1000.0
                        // endTime > 0 skips the check until a trim end is known. With a range of
                        // 5.0 to 20.0 s, a position of 20.04 s sends playback back to 5.0 s.
                        if (endTime > 0 && position >= endTime) {
                            isSeeking = true
                            val seekTimeMs = (durationSeconds2 * 1000).toLong()
                            // SEEK_CLOSEST needs API 26; older versions seek through the VideoView
                            // instead.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                mediaPlayer?.seekTo(seekTimeMs, MediaPlayer.SEEK_CLOSEST)
                            } else {
                                view.seekTo(seekTimeMs.toInt())
                            }
                            audioPlayer?.let { player ->
                                try {
                                    // Music goes back to its clip start in milliseconds, so it
                                    // restarts together with the video loop.
                                    player.seekTo(audioPosition.toInt())
                                } catch (e: Exception) {
                                    Log.e("VideoEditActivity", "Error restarting audio: ${e.message}")
                                }
                            }
                            hideHandler?.postDelayed( {
                                isSeeking = false
                            }, 300)
                        }
                    }
                    // Polls every 100 ms, or every 300 ms while a seek settles. The poll ends only
                    // when videoView is null or the handler's callbacks are removed.
                    if (!isSeeking) {
                            hideHandler?.postDelayed(this, 100)
                    } else {
                    hideHandler?.postDelayed(this, 300)
                    }
                }
            }
        }
        hideHandler?.post(hideRunnable!!)
    }
    private fun toggleTextStyle() {
        textStyleEnabled = !textStyleEnabled
        applyTextStyle()
    }
    /**
     * Trim positions come back in milliseconds: 5000 and 20000 give a range of 5.0 to 20.0 s. The
     * running loop is stopped and the video reloaded; onVideoPrepared then seeks to the new start
     * and starts a new loop.
     */
    private fun onTrimResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            result.data?.let { data ->
                val lastMin = data.getLongExtra("lastMinValue", 0)
                val lastMax = data.getLongExtra("lastMaxValue", (endSeconds * 1000).toLong())
                durationSeconds2 = lastMin / 1000.0
                endTime = lastMax / 1000.0
                Log.d("VideoEditActivity", "Trim result: start=$durationSeconds2 end=$endTime total=$endSeconds")
                hideRunnable?.let { hideHandler?.removeCallbacks(it) }
                hasSeekPosition = true
                binding.loadingBar.visibility = View.VISIBLE
                videoView?.setVideoURI(sourceUri)
            }
        }
    }
    /**
     * Eyedropper mode. The editor is closed with its state saved and playback is paused. A still
     * of the current frame or photo is shown under a draggable colour picker, and releasing the
     * picker reopens the editor.
     */
    private fun enterEditMode() {
        labelView = activeLabelView
        flipped = isEditing
        savedText = closeTextEditor()
        videoView?.pause()
        binding.editBtnsStackView.visibility = View.GONE
        binding.nextButton.visibility = View.GONE
        binding.textEditBtnsStackView.visibility = View.GONE
        binding.historyList.visibility = View.GONE
        when {
            // A video gets a frame grabbed at the current position; a photo shows the bitmap that
            // is on screen.
            musicUris.isEmpty() && videoView != null -> showVideoThumbnail()
            musicUris.isNotEmpty() -> {
                binding.videoImg.setImageBitmap(
                    photoBitmaps[currentPhotoIndex]
                )
                binding.videoImg.visibility = View.VISIBLE
            }
        }
        binding.colorPickerView.visibility = View.VISIBLE
        binding.colorPickerView.bringToFront()
        // Centred after layout, once the picker has a measured size.
        binding.colorPickerView.post {
            centerColorPicker(this)
        }
        setupColorPicker()
    }

    private fun onTrimButtonClick(activity: VideoEditActivity, view: View) {
        activity.onTrimClicked()
    }

    /**
     * Compares the screen rectangles of the label and the icon, so their different parents do not
     * matter. The overlap result is returned at once, while the red highlight is posted to the
     * main thread. Without an icon, or when either view is detached, the answer is false.
     */
    private fun updateDeleteIconState(label: View): Boolean {
        deleteIcon?.let { icon ->
            try {
                if (!icon.isAttachedToWindow || !label.isAttachedToWindow) return false
                val deleteLocation = IntArray(2)
                icon.getLocationOnScreen(deleteLocation)
                val deleteRect =
                    Rect(
                        deleteLocation[0],
                        deleteLocation[1],
                        deleteLocation[0] + icon.width,
                        deleteLocation[1] + icon.height
                    )
                val labelLocation = IntArray(2)
                label.getLocationOnScreen(labelLocation)
                val labelRect =
                    Rect(
                        labelLocation[0],
                        labelLocation[1],
                        labelLocation[0] + label.width,
                        labelLocation[1] + label.height
                    )
                val overlaps = Rect.intersects(labelRect, deleteRect)

                // apply the delete feedback on the UI thread
                Handler(Looper.getMainLooper()).post {
                    applyDeleteIconState(overlaps, icon, label)
                }

                return overlaps
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error in updateDeleteIconState: ${e.message}")
                return false
            }
        }
        return false
    }

    /**
     * While the label is over the icon, the icon turns red and grows by 30% and a text label dims
     * to half alpha; otherwise both go back to normal.
     */
    private fun applyDeleteIconState(overlapping: Boolean, icon: ImageView, label: View) {
        if (overlapping) {
            icon.setColorFilter(Color.RED)
            icon.scaleX = 1.3f
            icon.scaleY = 1.3f
            if (label is TextView) label.alpha = 0.5f
        } else {
            icon.clearColorFilter()
            icon.scaleX = 1f
            icon.scaleY = 1f
            if (label is TextView) label.alpha = 1f
        }
    }

    /**
     * Places the picker in the middle of the root view.
     */
    private fun centerColorPicker(activity: VideoEditActivity) {
        val viewBinding = activity.binding
        viewBinding.colorPickerView.x = (viewBinding.root.width - viewBinding.colorPickerView.width) / 2f
        viewBinding.colorPickerView.y = (viewBinding.root.height - viewBinding.colorPickerView.height) / 2f
    }

    private fun onSoundButtonClick(activity: VideoEditActivity, view: View) {
        activity.toggleAudio()
    }

    /**
     * The first tap on this button opens the font strip; a tap while it is open switches to
     * eyedropper mode.
     */
    private fun toggleTextStyles() {
        if (!isFontPanelOpen) {
            isFontPanelOpen = true
            binding.gridView.visibility = View.GONE
            binding.historyList.visibility = View.VISIBLE
        } else {
            enterEditMode()
        }
    }

    private fun onTextButtonClick(activity: VideoEditActivity, view: View) {
        activity.addEmptyLabel()
    }

    /**
     * Copies the editor state into the label being edited and its TextData: text, typeface, size,
     * background, text colour and gravity. The label is remeasured; if it grew, it is shifted to
     * keep its centre and then kept inside overlayFrame.
     */
    private fun updateOverlayText(text: String) {
        activeLabelView?.let { tv ->
            val spacingX = tv.x
            val spacingY = tv.y
            tv.text = text
            val style =
                when {
                    isBold && isItalic -> Typeface.BOLD_ITALIC
                    isBold -> Typeface.BOLD
                    isItalic -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
            tv.setTypeface(binding.searchInput.typeface, style)
            tv.paint.isFakeBoldText = isBold
            if (isUnderline) tv.paintFlags = tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            else tv.paintFlags = tv.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            if (isStrikethrough) tv.paintFlags = tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else tv.paintFlags = tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // searchInput.textSize is in pixels, so it is turned back into sp: 72 px at
            // scaledDensity 3.0 is 24 sp.
            val size = binding.searchInput.textSize / resources.displayMetrics.scaledDensity
            tv.textSize = size
            // alignIndex 0 uses the chosen colour as background, 1 uses the fixed colors[1], and 2
            // uses none.
            val bgColor = if (alignIndex == 1) colors[1] else if (alignIndex == 0) currentColor else Color.TRANSPARENT
            if (bgColor != Color.TRANSPARENT) {
                tv.setTextColor(contrastingTextColor(bgColor))
            } else {
                tv.setTextColor(currentColor)
            }
            if (bgColor != Color.TRANSPARENT) {
                val bg = GradientDrawable().apply {
                    setColor(bgColor)
                    cornerRadius = 15f * resources.displayMetrics.density
                }
                tv.background = bg
                tv.alpha = 0.8f
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT)
                tv.alpha = 1f
            }
            tv.gravity =
                when (alignment) {
                    1 -> Gravity.START or Gravity.CENTER_VERTICAL
                    2 -> Gravity.END or Gravity.CENTER_VERTICAL
                    else -> Gravity.CENTER
                }
            val maxWidth = (binding.overlayFrame.width - 50).coerceAtLeast(200)
            tv.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val measuredWidth = tv.measuredWidth.coerceAtMost(maxWidth)
            val measuredHeight = tv.measuredHeight
            val lp = tv.layoutParams as? FrameLayout.LayoutParams
            lp?.width = measuredWidth
            lp?.height = measuredHeight
            tv.layoutParams = lp
            // Growth is split between both sides: going from 200 to 260 px wide moves the label 30
            // px left, so its centre stays put.
            if (measuredWidth > tv.width || measuredHeight > tv.height) {
                tv.x = spacingX - (measuredWidth - tv.width) / 2f
                tv.y = spacingY - (measuredHeight - tv.height) / 2f
            } else {
                tv.x = spacingX
                tv.y = spacingY
            }
            val maxX = (binding.overlayFrame.width - measuredWidth).toFloat()
            val maxY = (binding.overlayFrame.height - measuredHeight).toFloat()
            // The bounds are ordered with min and max, so a label wider than the frame (negative
            // maxX) is held between maxX and 0 instead of failing coerceIn.
            tv.x = tv.x.coerceIn(Math.min(0f, maxX), Math.max(0f, maxX))
            tv.y = tv.y.coerceIn(Math.min(0f, maxY), Math.max(0f, maxY))
            val tag = tv.tag as? Long
            // The stored fontColor is the chosen colour even when a contrast colour is displayed,
            // and a transparent background is stored as null. Both match how addTextLabel rebuilds
            // the view.
            val idx = labels.indexOfFirst { it.id == tag }
            if (idx != -1) {
                labels[idx].text = text
                labels[idx].font = selectedFont
                labels[idx].fontSize = size
                labels[idx].fontColor = currentColor
                labels[idx].backColor = if (bgColor != Color.TRANSPARENT) bgColor else null
                labels[idx].xPosition = tv.x
                labels[idx].yPosition = tv.y
                labels[idx].isBold = isBold
                labels[idx].isItalic = isItalic
                labels[idx].isUnderline = isUnderline
                labels[idx].hasOutline = isStrikethrough
            }
            tv.requestLayout()
        }
    }

    /**
     * Applies a palette colour to the editor, its background style and the preview, and passes it
     * on to the label being edited.
     */
    private fun selectColor(index: Int) {
        currentColor = colors[index]
        binding.searchInput.setTextColor(currentColor)
        applyColorStyle()
        binding.colorPreview.setBackgroundColor(currentColor)
        if (activeLabelView != null && !isEditing) {
            val currentText = binding.searchInput.text.toString()
            updateOverlayText(currentText)
        }
    }

    /**
     * The music button pauses playback and goes to the music dialog or the ad step.
     */
    private fun onMusicButtonClick(activity: VideoEditActivity, view: View) {
        activity.pausePlayback()
    }

    /**
     * Aligns only the editor field; the label receives the alignment through updateOverlayText.
     */
    private fun applyAlignment() {
        binding.searchInput.gravity =
            when (alignment) {
                1 -> Gravity.START or Gravity.CENTER_VERTICAL
                2 -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }
        fitLabelToText()
    }

    /**
     * Ends editing. Empty text adds nothing, and an existing label emptied in the editor keeps its
     * old text. Otherwise an existing label is updated or a new one is added, and the editing
     * state is then cleared.
     */
    private fun commitTextEdit() {
        val text = binding.searchInput.text.toString()
        activeLabelView?.visibility = View.VISIBLE
        if (text.isNotEmpty()) {
            if (activeLabelView != null && !isEditing) {
                updateOverlayText(text)
            } else addLabel(text)
        }
        closeTextEditor()
        activeLabelView = null
        isEditing = false
    }

    private fun onDoneClick(activity: VideoEditActivity, view: View) {
        activity.commitTextEdit()
    }

    /**
     * Styles the editor field by alignIndex: 0 gives the chosen colour as background with contrast
     * text, 1 gives a colors[1] background with contrast text, and 2 gives no background with text
     * in the chosen colour.
     */
    private fun applyColorStyle() {
        val et = binding.searchInput
        when (alignIndex) {
            0 -> {
                et.setTextColor(contrastingTextColor(currentColor))
                et.alpha = 0.8f
                val bg = GradientDrawable().apply {
                    setColor(currentColor)
                    cornerRadius = 15f * et.resources.displayMetrics.density
                }
                et.background = bg
            }

            1 -> {
                et.setTextColor(contrastingTextColor(colors[1]))
                et.alpha = 0.8f
                val bg = GradientDrawable().apply {
                    setColor(this@VideoEditActivity.colors[1])
                    cornerRadius = 15f * et.resources.displayMetrics.density
                }
                et.background = bg
            }

            2 -> {
                et.setBackgroundColor(Color.TRANSPARENT)
                et.setTextColor(currentColor)
                et.alpha = 1f
                et.background = null
            }
        }
        fitLabelToText()
    }

    /**
     * Applies a font by strip position and keeps the current bold and italic choice. It also
     * highlights the font in the strip and passes it on to the label being edited.
     */
    private fun selectFont(index: Int) {
        selectedFont = fontOptions[index]
        fontStyle = index + 3
        val style =
            when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
        binding.searchInput.setTypeface(loadTypeface(selectedFont.fontPath), style)
        binding.searchInput.paint.isFakeBoldText = isBold
        textStyleAdapter.selectPosition(index)
        fitLabelToText()
        if (activeLabelView != null && !isEditing) {
            val currentText = binding.searchInput.text.toString()
            updateOverlayText(currentText)
        }
    }

    /**
     * One listener serves both the picker and the frozen frame. Dragging moves the picker's centre
     * under the finger and samples the bitmap pixel under it. Release hides the picker, restores
     * the saved editor state and reopens the editor with the sampled colour.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupColorPicker() {
        var isColorPicked = false
        val activity = this
        val listener =
            View.OnTouchListener { _, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isColorPicked = false
                        activity.binding.colorPickerView.bringToFront()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val x = motionEvent.rawX
                        val y = motionEvent.rawY
                        // Screen coordinates are turned into the parent's coordinates, so x and y
                        // place the picker's centre on the finger.
                        val parentView = activity.binding.colorPickerView.parent as View
                        val parentLocation = IntArray(2)
                        parentView.getLocationOnScreen(parentLocation)
                        activity.binding.colorPickerView.x =
                            x - parentLocation[0] - activity.binding.colorPickerView.width / 2f
                        activity.binding.colorPickerView.y =
                            y - parentLocation[1] - activity.binding.colorPickerView.height / 2f
                        // Sampling happens only when the still is visible and has a drawable. The
                        // cast expects a BitmapDrawable; any other drawable ends in the catch
                        // block.
                        if (activity.binding.videoImg.visibility == View.VISIBLE &&
                            activity.binding.videoImg.drawable != null
                        ) {
                            try {
                                val bitmap =
                                    (activity.binding.videoImg.drawable as BitmapDrawable).bitmap
                                val imageViewLoc = IntArray(2)
                                activity.binding.videoImg.getLocationOnScreen(imageViewLoc)
                                val pointX = x - imageViewLoc[0]
                                val pointY = y - imageViewLoc[1]
                                // map the touch point from view coordinates into bitmap coordinates
                                val matrix = Matrix()
                                // Inverting imageMatrix maps the touch from view space into bitmap
                                // space, whatever scaling the ImageView applied. A matrix that
                                // cannot be inverted skips sampling.
                                if (activity.binding.videoImg.imageMatrix.invert(matrix)) {
                                    val pts = floatArrayOf(pointX, pointY)
                                    matrix.mapPoints(pts)
                                    val bitmapX = pts[0].toInt()
                                    val bitmapY = pts[1].toInt()
                                    // Touches over parts of the view not covered by the picture
                                    // map outside the bitmap and are ignored.
                                    if (
                                        bitmapX >= 0 &&
                                        bitmapX < bitmap.width &&
                                        bitmapY >= 0 &&
                                        bitmapY < bitmap.height
                                    ) {
                                        val color = bitmap.getPixel(bitmapX, bitmapY)
                                        activity.binding.colorPickerView.setBackgroundColor(color)
                                        currentColor = color
                                        activity.binding.searchInput.setTextColor(color)
                                        activity.binding.colorPreview.setBackgroundColor(color)
                                        isColorPicked = true
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    "VideoEditActivity",
                                    "Error getting pixel color: ${e.message}"
                                )
                            }
                        }
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        activity.binding.colorPickerView.visibility = View.GONE
                        activity.binding.videoImg.visibility = View.GONE

                        // restore the label that was being edited
                        activity.activeLabelView = activity.labelView
                        activity.isEditing = activity.flipped

                        // Open the text editor with the current color
                        activity.colorPickerDismissed = true
                        // With colorPickerDismissed set, openTextEditor keeps the sampled
                        // currentColor instead of the label's or the default colour.
                        activity.openTextEditor(activity.savedText, activity.currentColor)

                        // resume playback
                        activity.videoView?.start()
                    }

                    else -> return@OnTouchListener false
                }
                true
            }
        activity.binding.colorPickerView.setOnTouchListener(listener)
        activity.binding.videoImg.setOnTouchListener(listener)
    }

    /**
     * Maps slider progress to 12..72 sp: 0 gives 12, 0.2 gives 24 and 1 gives 72.
     * TextView.textSize is set in sp.
     */
    private fun applyTextSize(progress: Float) {
        val size = progress * 60f + 12f
        binding.searchInput.textSize = size
        fitLabelToText()
        if (activeLabelView != null && !isEditing) {
            val currentText = binding.searchInput.text.toString()
            updateOverlayText(currentText)
        }
    }

    private fun toggleItalic() {
        isItalic = !isItalic
        applyTextStyle()
    }
    /**
     * Sizes the editor field to its text: the widest line laid out at the width limit, plus
     * padding and 40 px, kept between 100 and the limit. Empty text gives 100 px.
     */
    private fun fitLabelToText() {
        val text = binding.searchInput.text.toString()

        if (text.isEmpty()) {
            val params = binding.searchInput.layoutParams as? ConstraintLayout.LayoutParams
            if (params != null) {
                params.width = 100
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.searchInput.layoutParams = params
            }
            return
        }

        val paint = TextPaint().apply {
            textSize = binding.searchInput.textSize
            typeface = binding.searchInput.typeface
            isAntiAlias = true
            isSubpixelText = true
        }

        val screenWidth = resources.displayMetrics.widthPixels
        // The limit is the screen width minus 200, but never more than 500: a 1080 px screen gives
        // 500, a 600 px screen 400.
        val maxWidth = (screenWidth - 200).coerceAtMost(500)
        val minWidth = 100  // keep minimum width for small text

        // StaticLayout wraps the text at that width, and the widest resulting line sets the
        // field's width.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f)
            .setIncludePad(true)
            .build()

        val lineCount = layout.lineCount
        var widestLine = 0f
        for (i in 0 until lineCount) {
            widestLine = maxOf(widestLine, layout.getLineWidth(i))
        }

        val finalWidth = (widestLine.toInt() + binding.searchInput.paddingLeft + binding.searchInput.paddingRight + 40)
            .coerceIn(minWidth, maxWidth)

        val params = binding.searchInput.layoutParams as? ConstraintLayout.LayoutParams
        if (params != null) {
            params.width = finalWidth
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            binding.searchInput.layoutParams = params
        }
    }
    /**
     * Pinch handler for one text label. Each event multiplies the stored size, and the end of the
     * gesture puts the label back inside its parent.
     */
    inner class TextScaleListener(
        private val label: TextView,
        private val context: VideoEditActivity
    ) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private val minTextSize = 14f
        private val maxTextSize = 48f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The view tag is the TextData id; a label with no entry is not scaled.
            val data = labels.find { it.id == label.tag } ?: return false


            // Multiply only current scale
            val newSize = (data.fontSize * detector.scaleFactor)
                .coerceIn(minTextSize, maxTextSize)

            // The scale factor is applied to the stored size on every event and clamped to 14..48
            // sp: 24 sp with a factor of 1.1 becomes 26.4.
            data.fontSize = newSize
            label.textSize = newSize

            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Re-apply the committed fontSize

            val data = labels.find { it.id == label.tag } ?: return
            label.textSize = data.fontSize


            // Recalculate position to prevent overflow
            label.post {
                // Runs after the resize has been laid out, so width and height are final.
                val parent = label.parent as? ViewGroup ?: return@post
                val centerX = data.xPosition + label.width / 2f
                val centerY = data.yPosition + label.height / 2f

                val newWidth = label.width.toFloat()
                val newHeight = label.height.toFloat()

                // Centre and new size are read at the same moment, so newX works out to the stored
                // x, and this step clamps the stored position into the parent. A 300 px label
                // stored at x 900 in a 1080 px frame moves to 780.
                var newX = centerX - newWidth / 2f
                var newY = centerY - newHeight / 2f

                val maxX = (parent.width - newWidth).coerceAtLeast(0f)
                val maxY = (parent.height - newHeight).coerceAtLeast(0f)
                newX = newX.coerceIn(0f, maxX)
                newY = newY.coerceIn(0f, maxY)

                data.xPosition = newX
                data.yPosition = newY
                label.x = newX
                label.y = newY

                // Reset for next gesture
                label.scaleX = 1f
                label.scaleY = 1f
            }
        }
    }
    /**
     * Opens an existing label in the editor, so edits reach it live. The label is hidden while the
     * editor shows its text, and the editor starts with the label's displayed colour.
     */
    private fun selectLabel(textView: TextView) {
        activeLabelView = textView
        isEditing = false

        val content = textView.text.toString()
        val textColor = textView.currentTextColor
        val data = labels.firstOrNull { it.id == textView.tag }

        if (data != null) {
            selectedFont = data.font
            currentColor = data.fontColor
            // Pixels to sp for the editor: 72 px at scaledDensity 3.0 is 24 sp.
            binding.searchInput.textSize =
                textView.textSize / resources.displayMetrics.scaledDensity
        }
        textView.visibility = View.INVISIBLE
        openTextEditor(content, textColor)
    }

    /** Sets up the sliding panel adapters. */
    private fun setupAdapters() {
        // 1. Initialize Color Adapter
        binding.gridView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Needs colors, so initColorsAndPlaces must have run. A tap on position i calls
        // selectColor(i).
        colorAdapter = ColorPickerAdapter(colors) { position ->
            selectColor(position)
        }
        binding.gridView.adapter = colorAdapter
        // 2. Initialize Text Style Adapter
        binding.historyList.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Position i selects fontOptions[i] through selectFont.
        textStyleAdapter = TextStyleAdapter(fontOptions) { position ->
            selectFont(position)
        }
        binding.historyList.adapter = textStyleAdapter

    }

    /** Applies the selected typeface and style for new text on the input field. */
    private fun applyTextStyle() {
        // 1. Update the TextView Style based on state
        val style = when {
            isBold && isItalic -> Typeface.BOLD_ITALIC
            isBold -> Typeface.BOLD
            isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }

        // Load the typeface and apply style to the main input TextView
        val selectedTypeface = loadTypeface(selectedFont.fontPath)
        binding.searchInput.setTypeface(selectedTypeface, style)

        // Apply Bold style to the paint as well
        binding.searchInput.paint.isFakeBoldText = isBold

        // 3. Update active label if open
        if (activeLabelView != null && !isEditing) {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }


    /**
     * Opens the place search. A chosen place becomes a location sticker showing the place's
     * primary text in font 0 at 24 sp, white on 50% black. It is stored at (0, 0) so
     * addLocationSticker centres it, and photoIndex ties it to the current photo or is -1 for a
     * video.
     */
    private fun showAddTextSheet() {


        val modalBottomSheet =
            PlaceSearchSheet(this, object : PlaceSearchSheet.PlaceSelectionListener {
                override fun onPlaceSelected(place: AutocompletePrediction) {
                    closeTextEditor()
                    val selectedFont = fontOptions[0]

                    val selectedColor =
                        Color.argb(128, 0, 0, 0)  // 50% opacity (128 = half-transparent)

                    val textColor = Color.WHITE

                    val newText = place.getPrimaryText(null).toString()
                    val dummyTextData = TextData(
                        text = newText,
                        font = selectedFont,
                        fontSize = 24f,
                        fontColor = textColor,
                        backColor = selectedColor,
                        xPosition = 0f,
                        yPosition = 0f,
                        isLocation = true,
                        photoIndex = if (musicUris.isNotEmpty()) currentPhotoIndex else -1,
                    )
                    // Stored before the view exists; the view then finds the data by id.
                    labels.add(dummyTextData)

                    addLocationSticker(dummyTextData)
                    // A location sticker disables the save row.
                    updateSaveButton()

                }

                // Closing the sheet without a choice just closes the editor.
                override fun onSelectionDismissed() {
                    closeTextEditor()

                }

            })
        // Show the Bottom Sheet
        modalBottomSheet.show(supportFragmentManager, "ModalBottomSheet")
    }


    // --- Touch Handling and Overlays ---

    /** Sets up touch listeners for scaling, dragging, and deletion on a text label. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupLabelTouch(label: TextView) {
        val context = this

        // Each label gets its own scale detector bound to its own TextScaleListener.
        val labelScaleDetector = ScaleGestureDetector(context, TextScaleListener(label, this))

        // These locals are captured by the listener and live as long as it does, so values set on
        // ACTION_DOWN are still there for MOVE and UP.
        var initialX = 0f
        var initialY = 0f
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isDragging = false
        var deleteTriggered = false
        var wasOverDeleteArea = false
        var hasMoved = false

        // Hides the header while a label is dragged.
        fun hideDeleteHint() {
            binding.headerLayout.visibility = View.INVISIBLE
        }

        label.setOnTouchListener { view, event ->
            labelScaleDetector.onTouchEvent(event)
            // Every event feeds the scale detector first; while a pinch is in progress, drag and
            // tap handling are skipped.
            if (labelScaleDetector.isInProgress) return@setOnTouchListener true
            when (event.actionMasked) {
                // Records where the label and the finger start, resets the gesture flags, marks
                // the label as activeLabel and shows the delete icon.
                MotionEvent.ACTION_DOWN -> {
                    initialX = view.x
                    initialY = view.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isDragging = false
                    deleteTriggered = false
                    wasOverDeleteArea = false
                    hasMoved = false
                    activeLabel = label
                    deleteIcon?.visibility = View.VISIBLE

                    animateOverlay(true)
                    view.bringToFront()
                    view.parent?.requestLayout()
                    view.invalidate()
                }

                MotionEvent.ACTION_MOVE -> {
                    if (deleteTriggered) return@setOnTouchListener true
                    if (view.parent == null) return@setOnTouchListener true

                    val moveX = event.rawX - initialTouchX
                    val moveY = event.rawY - initialTouchY

                    // A 10 px threshold separates a drag from a tap, so a 6 px wobble still counts
                    // as a tap.
                    val hasSignificantMove = kotlin.math.abs(moveX) > 10 || kotlin.math.abs(moveY) > 10
                    if (hasSignificantMove) {
                        // The header fades out only when the drag starts, not on every move.
                        if (!isDragging) {
                            binding.headerLayout.animate()
                                .alpha(0f)
                                .setDuration(150)
                                .withEndAction { hideDeleteHint() }
                                .start()
                        }
                        isDragging = true
                        hasMoved = true
                    }

                    if (isDragging && view.parent != null) {
                        val parentView = view.parent as ViewGroup
                        val maxX = (parentView.width - view.width).toFloat()
                        val maxY = (parentView.height - view.height).toFloat()

                        // Clamped inside the parent; min and max keep the range valid for a label
                        // wider than the parent.
                        val newX = (initialX + moveX).coerceIn(min(0f, maxX), max(0f, maxX))
                        val newY = (initialY + moveY).coerceIn(min(0f, maxY), max(0f, maxY))

                        view.x = newX
                        view.y = newY

                        // Remembers whether the last move ended over the icon, so the drop can use
                        // it.
                        wasOverDeleteArea = updateDeleteIconState(view)
                    }
                }

                // The header is shown again if the drag hid it.
                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        binding.headerLayout.visibility = View.VISIBLE
                        binding.headerLayout.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start()
                    }

                    if (deleteTriggered || view.parent == null) {
                        resetDeleteIcon()
                        activeLabel = null
                        return@setOnTouchListener true
                    }

                    // Since the branch above returned when deleteTriggered was set, this condition
                    // reduces to !hasMoved. A touch that never passed the threshold is a tap and
                    // goes to the click listener, which opens the label for editing.
                    if (deleteTriggered || (!hasMoved && !deleteTriggered)) {
                        view.performClick()
                    } else if (isDragging) {
                        // A drop over the icon, from the last move or a fresh check, deletes the
                        // label; otherwise the new position is written to its TextData.
                        if (wasOverDeleteArea || updateDeleteIconState(view)) {
                            deleteTriggered = true
                            val labelId = view.tag as? Long
                            removeLabel(view, labelId)
                        } else {
                            val labelId = view.tag as? Long
                            val index =
                                labelId?.let { id -> labels.indexOfFirst { it.id == id } }
                                    ?: -1
                            if (index != -1) {
                                labels[index].xPosition = view.x
                                labels[index].yPosition = view.y
                            }
                        }
                    }

                    // Every UP ends with the icon hidden and the flags reset for the next gesture.
                    resetDeleteIcon()
                    activeLabel = null
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                }

                // A cancelled gesture shows the header again and resets the icon and flags.
                MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        binding.headerLayout.visibility = View.VISIBLE
                        binding.headerLayout.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start()
                    }
                    resetDeleteIcon()
                    activeLabel = null
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                }

                // Other actions are not consumed
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
    }


    // --- Utilities and Actions ---

    private fun vibrate() {
        try {
            // One 100 ms pulse. VibrationEffect needs API 26, and older versions use the
            // deprecated call. Errors are only logged.
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            if (vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            100, // duration in ms
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(100)
                }
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Vibration error: ${e.message}")
        }
    }

    private fun appendAtSymbol() {
        val current = binding.searchInput.text.toString()
        binding.searchInput.setText("$current@")
        binding.searchInput.setSelection(binding.searchInput.text.length)
        binding.searchInput.requestFocus()
        showKeyboard()
    }

    /**
     * Pauses music and video, stops the music loop poll and mutes the video before the music
     * choice. dragging is set so onPause and onResume leave the players alone while the dialog is
     * up. Users with the feature go straight to the dialog; others pass the ad step.
     */
    private fun pausePlayback() {
        audioPlayer?.pause()
        progressRunnable?.let { audioHandler?.removeCallbacks(it) }
        videoView?.pause()
        setMuted(true)
        dragging = true
        mode = "music"
        if (AppPreferences.isFeatureAvailable(this)) {
            showMusicDialog()
        } else {
            maybeShowAd()
        }
    }

    /**
     * Clears all six command lists and rebuilds them before anything opens, so the compress screen
     * never gets outputs from an earlier export. Users with either preference go straight to the
     * compress screen; others pass the ad step with mode "compress".
     */
    private fun resetForCompress() {
        commands30s.clear()
        paths.clear()
        durations.clear()
        labels2.clear()
        names.clear()
        durations60s.clear()

        startCompression()
        mode = "compress"
        if(!AppPreferences.isFeatureAvailable(this)&&!AppPreferences.isFeatureEnabled(this)){
            maybeShowAd()
        }else{
            openCompressor()
        }

    }
    /**
     * start and end are in milliseconds. When prepared, the player seeks to start, the video is
     * muted and the loop poll keeps playback inside start..end; if the file ends, it restarts from
     * start. In photo mode the clip is also recorded for the current photo.
     */
    private fun setUpMusicPlayer(uri: Uri, start: Double, end: Double) {
        try {
            val player = MediaPlayer().apply {
                setDataSource(this@VideoEditActivity, uri)
                setOnPreparedListener { mp ->
                    mp.seekTo(start.toInt())
                    setVideoVolume(0f)
                    val vol = if (audioEnabled) 1f else 0f
                    mp.setVolume(vol, vol)
                    mp.start()
                    startAudioLoop(start, end)
                }
                setOnCompletionListener { mp ->
                    mp.seekTo(start.toInt())
                    mp.start()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e("VideoEditActivity", "MediaPlayer error: what=$what extra=$extra")
                    Toast.makeText(
                        this@VideoEditActivity,
                        getString(StringRes.musicPlayerError),
                        Toast.LENGTH_SHORT
                    ).show()
                    true
                }
                prepareAsync()
            }
            audioPlayer = player
            if (musicUris.isNotEmpty()) {
                audioClips.removeAll { it.photoIndex == currentPhotoIndex }
                audioClips.add(AudioData(uri, start, end, currentPhotoIndex))
            }
            // One-shot: the listener removes itself on the first seek completion and starts the
            // video once the seek below finishes.
            mediaPlayer?.apply {
                setOnSeekCompleteListener {
                    setOnSeekCompleteListener(null)
                    videoView?.start()
                }
            }
            // Back to the trim start; seconds become milliseconds, e.g. 2.5 s becomes 2500.
            videoView?.seekTo((durationSeconds2 * 1000).toInt())
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting up music player: ${e.message}")
            Toast.makeText(this, getString(StringRes.musicPlayerError), Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Toggles strike-through on the editor and passes it on to the label being edited.
     */
    private fun toggleStrikeThrough() {
        isStrikethrough = !isStrikethrough
        binding.searchInput.paintFlags = if (isStrikethrough) {
            binding.searchInput.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            binding.searchInput.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        activeLabelView?.takeIf { !isEditing }?.let {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }

    /**
     * Switches photos. The outgoing photo is snapshotted first, while it is still on screen. Then
     * the music moves to the new photo's clip or stops, and overlayFrame is rebuilt with the
     * delete icon and that photo's labels before currentPhotoIndex changes.
     */
    private fun selectEditPhoto(index: Int) {
        saveCurrentPhoto()
        audioPlayer?.pause()
        progressRunnable?.let { audioHandler?.removeCallbacks(it) }
        // Also drops the pending seek-reset tasks of the old loop.
        audioHandler?.removeCallbacksAndMessages(null)
        progressRunnable = null
        audioClips.find { it.photoIndex == index }?.let { clip ->
            audioUri = clip.audioUri
            audioPosition = clip.audioStartTime
            lastPosition = clip.audioEndTime
            prepareAudioPlayer(clip)
        } ?: run {
            audioUri = null
            audioPosition = 0.0
            lastPosition = 0.0
            audioPlayer?.let {
                try {
                    it.stop()
                    it.release()
                } catch (_: Exception) {
                }
            }
            audioPlayer = null
        }
        binding.photoImgView.setImageBitmap(photoBitmaps[index])
        binding.overlayFrame.removeAllViews()
        // removeAllViews above also took the delete icon, so a fresh one is added before the
        // labels.
        setUpDeleteIcon()
        labels.filter { it.photoIndex == index }.forEach {
            if (it.isLocation) addLocationSticker(it) else addTextLabel(it)
        }
        currentPhotoIndex = index
        (binding.listView.adapter as? PhotoAdapter)?.selectPhoto(index)
    }
    /**
     * With music, the video stays muted and the switch sets the music volume; without music it
     * sets the video volume.
     */
    private fun toggleAudio() {
        audioEnabled = !audioEnabled
        binding.shareButton.setImageResource(
            if (audioEnabled) DrawableRes.audioOnIcon
            else DrawableRes.audioOffIcon
        )
        try {
            if (audioUri != null) {
                setVideoVolume(0f)
                audioPlayer?.setVolume(if (audioEnabled) 1f else 0f, if (audioEnabled) 1f else 0f)
            } else {
                setVideoVolume(if (audioEnabled) 1f else 0f)
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error controlling audio: ${e.message}")
        }
    }

    /**
     * Cycles the background choice 0, 1, 2 and back to 0, restyles the editor and updates the
     * label being edited.
     */
    private fun cycleTextBackground() {
        alignIndex = (alignIndex + 1) % backgroundIcons.size
        binding.repeatButton.setImageResource(backgroundIcons[alignIndex])
        applyColorStyle()
        activeLabelView?.takeIf { !isEditing }?.let {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }


    /**
     * Removes any earlier icon found by its "delete_icon" tag and adds a hidden 50 dp icon at
     * scale 0. After layout it is centred horizontally 60 dp above the bottom of overlayFrame and
     * brought to the front. The tag also keeps it out of photo snapshots.
     */
    private fun setUpDeleteIcon() {
        val frame = binding.overlayFrame
        frame.findViewWithTag<ImageView>("delete_icon")?.let { frame.removeView(it) }
        val icon = ImageView(this).apply {
            tag = "delete_icon"
            setImageResource(DrawableRes.deleteIcon)
            setColorFilter(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(dpToPx(50), dpToPx(50))
            scaleX = 0f
            scaleY = 0f
            visibility = View.GONE
            setBackgroundResource(DrawableRes.deleteIconBackground)
        }
        deleteIcon = icon
        frame.addView(icon)
        // Center the current delete icon near the bottom once the container has been laid out
        frame.post {
            deleteIcon?.takeIf { it.parent != null }?.apply {
                x = (frame.width - width) / 2f
                y = frame.height.toFloat() - dpToPx(60)
                bringToFront()
                frame.invalidate()
            }
        }
    }


    /**
     * Switches between the font strip and the colour strip and updates the button icon.
     */
    private fun toggleFontPanel() {
        isFontPanelOpen = !isFontPanelOpen
        if (isFontPanelOpen) {
            binding.infoButton.setImageResource(DrawableRes.fontPanelOpenIcon)
            binding.historyList.visibility = View.VISIBLE
            binding.gridView.visibility = View.GONE
        } else {
            binding.infoButton.setImageResource(DrawableRes.fontPanelClosedIcon)
            binding.historyList.visibility = View.GONE
            binding.gridView.visibility = View.VISIBLE
        }
    }
    /**
     * Shows the first photo and, when there is more than one photo, the strip whose taps call
     * selectEditPhoto.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpPhotoEditor() {
        binding.adContainer.visibility = View.GONE
        binding.photoImgView.visibility = View.VISIBLE
        binding.photoImgView.setImageBitmap(photoBitmaps[0])
        binding.listView.visibility = if (photoBitmaps.size > 1) View.VISIBLE else View.GONE
        if (photoBitmaps.size > 1) {
            binding.listView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            binding.listView.adapter = PhotoAdapter(photoBitmaps) { selectEditPhoto(it) }
        }
        binding.photoImgView.setOnClickListener { openNewTextEditor() }
        // Every touch event goes to both detectors and then to performClick, which runs
        // openNewTextEditor. That method's blackView check stops repeated calls from resetting an
        // editor that is already open.
        binding.photoImgView.setOnTouchListener { v, ev ->
            gestureDetector.onTouchEvent(ev)
            scaleGestureDetector.onTouchEvent(ev)
            v.performClick()
            true
        }
        setUpDeleteIcon()
    }
    /**
     * Starts a new label from the text button. Unlike openNewTextEditor, it does not check whether
     * the editor is already open.
     */
    private fun addEmptyLabel() {
        isEditing = true
        openTextEditor("", currentColor)
    }

    /**
     * Any location sticker disables the save row and dims it to half alpha.
     */
    private fun updateSaveButton() {
        val hasLoc = labels.any { it.isLocation }
        binding.actionRow.isEnabled = !hasLoc
        binding.actionRow.alpha = if (hasLoc) 0.5f else 1f
    }
    /**
     * Pauses both players. Ad-free users open the trimmer now; others pass the ad step with mode
     * "trim".
     */
    private fun onTrimClicked() {
        videoView?.pause()
        audioPlayer?.pause()
        mode = "trim"
        if (AppPreferences.isAdFree(this)) openTrimmer() else maybeShowAd()
    }

    /**
     * Resizes a label to its text, adding its padding and 20 px to the measured size, with the
     * width kept under the overlay limit. It then restores the old position so the change in
     * params does not move the label.
     */
    internal fun sizeLabelView(view: TextView) {
        val containerW = binding.overlayFrame.width
        val maxW = (containerW - 50).coerceAtLeast(200)

        view.measure(
            View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val width = (view.measuredWidth + view.paddingLeft + view.paddingRight + 20)
            .coerceAtMost(maxW)

        val height = view.measuredHeight + view.paddingTop + view.paddingBottom + 20

        val savedX = view.x
        val savedY = view.y

        val lp = view.layoutParams as? FrameLayout.LayoutParams
        lp?.width = width
        lp?.height = height
        view.layoutParams = lp

        view.x = savedX
        view.y = savedY

        view.requestLayout()
    }

    /**
     * Toggles underline on the editor and passes it on to the label being edited.
     */
    private fun toggleUnderline() {
        isUnderline = !isUnderline
        binding.searchInput.paintFlags = if (isUnderline) {
            binding.searchInput.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            binding.searchInput.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        activeLabelView?.takeIf { !isEditing }?.let {
            updateOverlayText(binding.searchInput.text.toString())
        }
    }
    private fun initLabelEditor() {
        binding.searchInput.apply {
            typeface = loadTypeface(selectedFont.fontPath)
            setTextColor(currentColor)
            // Every text change refits the field's width.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    fitLabelToText()
                }
            })
        }

    }


    // ========================== FFmpeg Command Builders ============================

    /** Builds the FFmpeg command for encoding the image into a video, with optional music, watermark and rotation. */
    private fun buildEncodeCommand(
        imagePath: String,
        logoPath: String?,
        musicPath: String?,
        duration: Double,
        audioStart: Double,
        audioEnd: Double,
        videoWidth: Int,
        crf: Int,
        bufSize: Int,
        threads: Int,
        hasAudio: Boolean,
        hasMusic: Boolean,
        noWatermark: Boolean,
        isRotated: Boolean,
        orientation: Int,
        outputPath: String
    ): String {
        // Shared output settings: H.264 at the given CRF, video bitrate capped at 3800k with a
        // bufSize buffer, 29.97 fps, and audio at 44.1 kHz and 128 kbit/s.
        val encodeParams =
            "-c:v libx264 -pix_fmt yuv420p -crf $crf -maxrate 3800k -bufsize ${bufSize}k " +
                    "-r 29.97 -ar 44100 -b:a 128k -threads $threads"

        // Paths are quoted for FFmpeg's command parser.
        val inputImage = quotePath(imagePath)
        // Input order decides stream numbers. The image is input 0, the logo (when given) input 1,
        // and the music comes after them, which is why music branches map 1:a without a logo and
        // 2:a with one.
        val logoInput = if (logoPath != null) " -i ${quotePath(logoPath)}" else ""
        // SAF paths are passed unquoted
        val audioInput = if (musicPath != null) {
            if (musicPath.startsWith("saf:")) " -i $musicPath" else " -i ${quotePath(musicPath)}"
        } else ""
        // -ss and -to go before the music's -i, so they trim the music input itself: 12.5 and 27.5
        // take the part from 12.5 s to 27.5 s.
        val audioStartTime = if (musicPath != null) " -ss $audioStart -to $audioEnd" else ""
        // Transposes the photo, then scales it to videoWidth with an even height that keeps the
        // aspect ratio. A 3000x4000 picture at width 1080 gets height trunc(1080 / 0.75 / 2) * 2 =
        // 1440.
        val rotateFilter = "[0:v]transpose=$orientation,format=yuv420p,scale=$videoWidth:trunc(ow/a/2)*2"

        // Branches on watermark, rotation and music. -loop 1 repeats the still image and -t ends
        // the output at duration; branches with music map the filtered picture and the music's
        // audio stream.
        return when {
            noWatermark && isRotated && hasMusic && hasAudio -> {
                "-loop 1 -i $inputImage$audioStartTime$audioInput -filter_complex \"${rotateFilter}[fv]\" " +
                        "-map \"[fv]\":v -map 1:a $encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            noWatermark && isRotated && !hasMusic -> {
                "-loop 1 -i $inputImage -filter_complex \"$rotateFilter\" -c:v libx264 -t $duration " +
                        "-pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }

            // The logo is scaled to 30% of the video width and placed 30 px from the bottom-right
            // corner, so at width 1080 it is 324 px wide.
            !noWatermark && isRotated && hasMusic && hasAudio -> {
                "-loop 1 -i $inputImage$logoInput$audioStartTime$audioInput -filter_complex \"" +
                        "[0:v]transpose=$orientation,scale=$videoWidth:trunc(ow/a/2)*2,format=yuv420p[scaled];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scaled][logo]overlay=W-w-30:H-h-30[fv]\" -map \"[fv]\":v -map 2:a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            !noWatermark && isRotated && !hasMusic -> {
                "-loop 1 -i $inputImage$logoInput -filter_complex \"" +
                        "[0:v]transpose=$orientation,scale=$videoWidth:trunc(ow/a/2)*2,format=yuv420p[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" -c:v libx264 -t $duration " +
                        "-pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }

            noWatermark && !isRotated && hasMusic && hasAudio -> {
                "-loop 1 -i $inputImage$audioStartTime$audioInput -filter_complex \"[0]scale=$videoWidth" +
                        ":trunc(ow/a/2)*2[fv]\" -map \"[fv]\":v -map 1:a $encodeParams -t $duration " +
                        "-movflags +faststart -f mp4 -y $outputPath"
            }

            noWatermark && !isRotated && !hasMusic -> {
                "-loop 1 -i $inputImage -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2\" -c:v libx264 " +
                        "-t $duration -pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }

            // The non-rotated watermark cases also read the image at 30 fps through -framerate 30.
            !noWatermark && !isRotated && hasMusic && hasAudio -> {
                "-loop 1 -framerate 30 -i $inputImage$logoInput$audioStartTime$audioInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30[fv]\" -map \"[fv]\":v -map 2:a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            else -> {
                "-loop 1 -framerate 30 -i $inputImage$logoInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" -c:v libx264 -t $duration " +
                        "-pix_fmt yuv420p -movflags +faststart -f mp4 -y $outputPath"
            }
        }
    }


    /** Wraps a path in single quotes, keeping any single quote inside it as a literal character. */
    private fun quotePath(path: String): String =
        "'" + path.replace("'", "'\"'\"'") + "'"

    /**
     * Runs the tool stored in mode and then records now as the last ad time. The 30-second
     * cooldown in maybeShowAd therefore counts from any tool launch, whether an ad was shown or
     * not.
     */
    private fun applyToolFromSelection() {
        when (mode) {
            "compress" -> openCompressor()
            "trim" -> openTrimmer()
            "music" -> showMusicDialog()
        }
        AppPreferences.setLastDateForAds(this, Date().time)
    }

    /**
     * Puts the editor in its idle state: buttons rounded and outlined, edit buttons shown, editor
     * hidden and loading bar up. It then sets up the text field, gesture detectors, click
     * listeners and delete icon. onCreate runs this before the content loads, so the detectors
     * exist when the first touch arrives.
     */
    private fun setupEditorViews() {
        // Apply rounded corners to selected views
        setRoundedCorners(binding.textOrColorBtn, 15f)
        setRoundedCorners(binding.photoImgView, 15f)
        setRoundedCorners(binding.colorPickerBtn, 15f)
        setRoundedCorners(binding.colorPickerView, 15f)

        // Set border styles
        setStrokeStyle(binding.textOrColorBtn, 2, Color.WHITE)
        setStrokeStyle(binding.colorPickerView, 2, Color.WHITE)


        // Show the edit buttons
        binding.editBtnsStackView.visibility = View.VISIBLE

        // Hide unnecessary views
        binding.blackView.visibility = View.GONE
        binding.doneBtn.visibility = View.GONE
        binding.searchInput.visibility = View.GONE
        binding.historyList.visibility = View.GONE
        binding.textEditBtnsStackView.visibility = View.GONE
        binding.colorPickerBtn.visibility = View.GONE
        binding.videoImg.visibility = View.GONE
        binding.colorPickerView.visibility = View.GONE

        // Show loading UI
        binding.loadingBar.visibility = View.VISIBLE

        // Hide text formatting and options bar
        binding.textFormatContainer.visibility = View.GONE
        binding.optionsBottomBar.visibility = View.GONE


        // Initialize tools
        initLabelEditor()

        // Initialize gesture detectors
        gestureDetector = GestureDetector(this, VideoGestureListener())
        scaleGestureDetector = ScaleGestureDetector(this, LabelScaleListener())

        setupClickListeners()

        setUpDeleteIcon()


        // Run after layout
        binding.root.post {
            // After the first layout, the four toolbar hint labels are scheduled to hide after 2
            // s.
            retryLoad(this)
        }
    }


    /** Builds the FFmpeg command for trimming a video, with optional overlay image, watermark and music. */
    private fun buildTrimCommand(
        inputPath: String,
        overlayImage: String?,
        overlayLogo: String?,
        musicPath: String?,
        startTime: Double,
        endTime: Double,
        audioStart: Double,
        audioEnd: Double,
        audioOffset: Double,
        videoWidth: Int,
        crf: Int,
        bufSize: Int,
        threads: Int,
        hasAudio: Boolean,
        hasMusic: Boolean,
        hasImage: Boolean,
        noWatermark: Boolean,
        outputPath: String
    ): String {
        // Length of the piece: 30.0 to 60.0 gives 30.0 s, used for -t and for the overlay's enable
        // window.
        val duration = endTime - startTime
        val encodeParams =
            "-c:v libx264 -pix_fmt yuv420p -crf $crf -maxrate 3800k -bufsize ${bufSize}k " +
                    "-r 29.97 -ar 44100 -b:a 128k -threads $threads"

        // -ss and -to before -i cut the input video to start..end.
        val videoStart = "-ss $startTime -to $endTime -i ${quotePath(inputPath)}"
        val logoInput = if (overlayLogo != null) " -i ${quotePath(overlayLogo)}" else ""
        // The labels overlay, when given, is input 1, the logo comes after it and the music is
        // last. That order gives the [1:v], [2:v], [2:a] and [3:a] labels in the filters below.
        val imageInput = if (overlayImage != null) " -i ${quotePath(overlayImage)}" else ""
        // SAF paths are passed unquoted
        val audioInput = if (musicPath != null) {
            if (musicPath.startsWith("saf:")) " -i $musicPath" else " -i ${quotePath(musicPath)}"
        } else ""
        val audioStartTime = if (musicPath != null) " -ss $audioStart -to $audioEnd" else ""

        // Resets timestamps, resamples to 44.1 kHz and loops the music clip without end. It then
        // drops audioOffset seconds from the front, so each piece continues the music where the
        // previous one stopped, and -t cuts the result to the piece length.
        val audioFilter = "asetpts=PTS-STARTPTS,aresample=44100,aloop=loop=-1:size=2e9,atrim=start=$audioOffset,asetpts=PTS-STARTPTS"

        // Branches without hasAudio add -an and drop audio entirely. In image branches the overlay
        // picture is scaled to the video width and shown for the whole piece.
        return when {
            // Overlay image and music, no watermark
            noWatermark && hasImage && hasMusic && hasAudio -> {
                videoStart + imageInput + audioStartTime + audioInput +
                        " -filter_complex \"" +
                        "[0]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[1:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_img];" +
                        "[scalled_video][scalled_img]overlay=enable='between(t,0,$duration)'[final_video];" +
                        "[2:a]${audioFilter}[aud]\" -map \"[final_video]\":v -map \"[aud]\":a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Overlay image, no watermark
            noWatermark && hasImage && !hasMusic && hasAudio -> {
                videoStart + imageInput + " -filter_complex \"" +
                        "[0]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[1:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_img];" +
                        "[scalled_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Overlay image, no watermark, audio stripped
            noWatermark && hasImage && !hasAudio -> {
                videoStart + imageInput + " -filter_complex \"" +
                        "[0]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[1:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_img];" +
                        "[scalled_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Music only, no watermark
            noWatermark && !hasImage && hasMusic && hasAudio -> {
                videoStart + audioStartTime + audioInput +
                        " -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2[final_video];" +
                        "[1:a]${audioFilter}[aud]\" " +
                        "-map \"[final_video]\":v -map \"[aud]\":a $encodeParams -t $duration " +
                        "-movflags +faststart -f mp4 -y $outputPath"
            }

            // Plain trim, no watermark
            noWatermark && !hasImage && !hasMusic && hasAudio -> {
                "$videoStart -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Plain trim, no watermark, audio stripped
            noWatermark && !hasImage && !hasAudio -> {
                "$videoStart -filter_complex \"[0]scale=$videoWidth:trunc(ow/a/2)*2\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark, overlay image and music
            !noWatermark && hasImage && hasMusic && hasAudio -> {
                // The logo is drawn first and the labels image on top of it, so labels cover the
                // logo where they overlap.
                videoStart + imageInput + logoInput + audioStartTime + audioInput +
                        " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[2:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scalled_video][logo]overlay=W-w-30:H-h-30[watermarked_video];" +
                        "[1:v]scale=$videoWidth:-2[scalled_img];" +
                        "[watermarked_video][scalled_img]overlay=enable='between(t,0,$duration)'[final_video];" +
                        "[3:a]${audioFilter}[aud]\" -map \"[final_video]\":v -map \"[aud]\":a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y \"$outputPath\""
            }

            // Watermark and overlay image
            !noWatermark && hasImage && !hasMusic && hasAudio -> {
                videoStart + imageInput + logoInput + " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[2:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scalled_video][logo]overlay=W-w-30:H-h-30[watermarked_video];" +
                        "[1:v]scale=$videoWidth:-2[scalled_img];" +
                        "[watermarked_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark and overlay image, audio stripped
            !noWatermark && hasImage && !hasAudio -> {
                videoStart + imageInput + logoInput + " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[scalled_video];" +
                        "[2:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[scalled_video][logo]overlay=W-w-30:H-h-30[watermarked_video];" +
                        "[1:v]scale=$videoWidth:-2[scalled_img];" +
                        "[watermarked_video][scalled_img]overlay=enable='between(t,0,$duration)'\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark and music
            !noWatermark && !hasImage && hasMusic && hasAudio -> {
                videoStart + logoInput + audioStartTime + audioInput +
                        " -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30[final_video];" +
                        "[2:a]${audioFilter}[aud]\" -map \"[final_video]\":v -map \"[aud]\":a " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark only
            !noWatermark && !hasImage && !hasMusic && hasAudio -> {
                "$videoStart$logoInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" " +
                        "$encodeParams -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }

            // Watermark only, audio stripped
            else -> {
                "$videoStart$logoInput -filter_complex \"" +
                        "[0:v]scale=$videoWidth:trunc(ow/a/2)*2[base_video];" +
                        "[1:v]scale=$videoWidth*0.3:-2[logo];" +
                        "[base_video][logo]overlay=W-w-30:H-h-30\" " +
                        "$encodeParams -an -t $duration -movflags +faststart -f mp4 -y $outputPath"
            }
        }
    }

    /**
     * Builds the FFmpeg commands for export. Photo mode makes one clip per photo, from a snapshot
     * with its labels when it has any, plus its music clip if one was chosen. Video mode cuts the
     * trim range into 30 s and 60 s pieces with the labels overlay, optional music and optional
     * watermark. Results go into the parallel lists cleared by resetForCompress.
     */
    private fun startCompression() {
        // Either preference turns off the watermark: no logo input is passed and the no-watermark
        // branches are chosen.
        val isFeatureReady = AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)
        val logoPath = Globals.getAppDir(this) + getString(StringRes.overlay_file_name)
        val logoFile = File(logoPath)
        val out = Globals.getDataDir(this)
        File(out).mkdirs()
        val cores = Runtime.getRuntime().availableProcessors()
        // At most four encoder threads: eight cores give 4, two cores give 2.
        val threads = cores.coerceAtMost(4)
        // Output profiles; only the first one is used below
        val qualityProfiles = listOf(
            Pair(1080, 22),
            Pair(720, 22),
            Pair(540, 22)
        )
        val outputDir = File(out)
        if (!outputDir.exists()) {
            val created = outputDir.mkdirs()
            Log.d("TAG_COMPRESS", "Output dir did NOT exist. Created: $created, path: ${outputDir.path}")
        } else {
            Log.d("TAG_COMPRESS", "Output dir exists: ${outputDir.exists()}, path: ${outputDir.path}")
        }

        if (musicUris.isNotEmpty()) {
            // Each photo gives one output. The startTime found next is this photo's AudioData, or
            // null when it has no music.
            musicUris.forEachIndexed { index, uri ->
                val startTime = audioClips.find { it.photoIndex == index }
                val hasLabels = labels.any { it.photoIndex == index }
                val hasCustomDuration = startTime != null
                // Clip length goes from milliseconds to seconds, kept in 1..30: a clip from 2000
                // to 12000 ms makes a 10 s video, and a 45 s clip is cut to 30 s. Photos without
                // music last 5 s.
                val endTimeSeconds = if (hasCustomDuration) {
                    ((startTime!!.audioEndTime - startTime.audioStartTime) / 1000.0).coerceIn(1.0, 30.0)
                } else {
                    5.0
                }
                // Timestamp plus index keeps the file names of one export apart.
                val cmd = "photo_video_${System.currentTimeMillis()}_$index.mp4"
                val trgFile = File(out, cmd)
                var finalInput: String? = null

                if (hasLabels) {
                    // The snapshot needs this photo's labels on screen; swap them in if another photo is showing
                    val screenPhotoIdx = currentPhotoIndex
                    if (screenPhotoIdx != index) {
                        binding.overlayFrame.removeAllViews()
                        labels.filter { it.photoIndex == index }.forEach { label ->
                            if (label.isLocation) addLocationSticker(label) else addTextLabel(label)
                        }
                        // Measure and layout are forced here so the swapped-in labels are sized
                        // and placed before the snapshot, without waiting for a frame.
                        binding.overlayFrame.measure(
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.height, View.MeasureSpec.EXACTLY)
                        )
                        binding.overlayFrame.layout(
                            binding.overlayFrame.left, binding.overlayFrame.top,
                            binding.overlayFrame.right, binding.overlayFrame.bottom
                        )
                    }
                    finalInput = captureCompositePhotoWithText(index)?.absolutePath
                    // Put back the labels of the photo that is actually showing
                    if (screenPhotoIdx != index) {
                        binding.overlayFrame.removeAllViews()
                        // removeAllViews took the delete icon, so it is added back before the
                        // labels of the photo on screen.
                        setUpDeleteIcon()
                        labels.filter { it.photoIndex == screenPhotoIdx }.forEach { label ->
                            if (label.isLocation) addLocationSticker(label) else addTextLabel(label)
                        }
                        binding.overlayFrame.measure(
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(binding.overlayFrame.height, View.MeasureSpec.EXACTLY)
                        )
                        binding.overlayFrame.layout(
                            binding.overlayFrame.left, binding.overlayFrame.top,
                            binding.overlayFrame.right, binding.overlayFrame.bottom
                        )
                    }
                }
                // Fall back to the original photo when no snapshot was taken
                val input = finalInput ?: uri.path ?: return@forEachIndexed

                // Rotation is read from the photo's own EXIF data.
                val (needsRot, rotation) = getPhotoTransposeInfo(uri)
                // The music is passed as an FFmpegKit SAF parameter so FFmpeg can read the content
                // URI.
                val safParamForRead = startTime?.audioUri?.let { FFmpegKitConfig.getSafParameterForRead(this, it) }
                // Clip bounds go from milliseconds to seconds for -ss and -to. Photos without
                // music use 0 to 5 s, though no music input is added then.
                val effectiveStart = if (hasCustomDuration) startTime!!.audioStartTime / 1000.0 else 0.0
                val effectiveEnd = if (hasCustomDuration) startTime!!.audioEndTime / 1000.0 else endTimeSeconds
                // Every photo uses the first profile: 1080 px wide, CRF 22 and a 7600k buffer.
                val cmdStr = buildEncodeCommand(
                    input, if (!isFeatureReady) logoFile.path else null, safParamForRead, endTimeSeconds,
                    effectiveStart, effectiveEnd,
                    qualityProfiles[0].first, qualityProfiles[0].second, 7600,
                    threads, audioEnabled,
                    hasCustomDuration, isFeatureReady,
                    needsRot, rotation, trgFile.path
                )
                // Photo outputs go into both the 30 s and the 60 s lists, so both hold the same
                // entries in photo mode.
                commands30s.add(cmdStr)
                paths.add(trgFile.path)
                val durationMs = (endTimeSeconds * 1000).toLong()
                durations.add(durationMs)
                labels2.add(cmdStr)
                names.add(trgFile.path)
                durations60s.add(durationMs)
            }
        } else {
            val inputUri = sourceUri ?: return
            // One overlay picture of all labels serves every piece. hasLabels is false with no
            // labels or a failed capture, and the overlay is then left out of the filter.
            val labelOverlayFile = captureLabelsOverlay()
            val hasLabels = labels.isNotEmpty() && labelOverlayFile != null
            val audioMix = audioUri != null

            // A trim of 5 to 75 s gives 30 s pieces (5,35), (35,65), (65,75) and 60 s pieces
            // (5,65), (65,75).
            val ranges30 = splitRanges(durationSeconds2, endTime, 30.0)
            val ranges60 = splitRanges(durationSeconds2, endTime, 60.0)
            ranges30.forEachIndexed { index, (start, end) ->
                val outFile = "video_${System.currentTimeMillis()}_30s_$index.mp4"
                val trgVideo = File(out, outFile)
                val duration = end - start
                val startSeconds = audioPosition / 1000.0  // Convert ms to seconds
                val endSeconds = lastPosition / 1000.0     // Convert ms to seconds
                // Without music both positions are 0, and the 0.1 floor keeps the modulo below
                // from dividing by zero.
                val musicDurationSeconds = max(0.1, endSeconds - startSeconds)
                // Offset into the looping music: with a 25 s clip, the piece starting 60 s after
                // the trim start begins the music 60 % 25 = 10 s in.
                val modFloat = (start - durationSeconds2) % musicDurationSeconds
                // A source without a file path produces no command for this piece.
                val inputVideo = inputUri.path
                if (inputVideo != null) {
                    val cmd = buildTrimCommand(
                        inputVideo, labelOverlayFile?.path, if (!isFeatureReady) logoFile.path else null,
                        audioUri?.let { FFmpegKitConfig.getSafParameterForRead(this, it) },
                        start, end, startSeconds, endSeconds, modFloat,
                        qualityProfiles[0].first, qualityProfiles[0].second, 7600, threads, audioEnabled, audioMix,
                        hasLabels, isFeatureReady, trgVideo.path
                    )
                    commands30s.add(cmd)
                    paths.add(trgVideo.path)
                    // Durations are stored in milliseconds: a 30 s piece gives 30000 and a 10 s
                    // tail 10000.
                    durations.add((duration * 1000).toLong())
                }
            }
            // Builds the same commands for the 60 s pieces and stores them in the 60 s lists.
            ranges60.forEachIndexed { index, (start, end) ->
                val outFile = "video_${System.currentTimeMillis()}_60s_$index.mp4"
                val trgVideo = File(out, outFile)
                val duration = end - start
                val startSeconds = audioPosition / 1000.0  // Convert ms to seconds
                val endSeconds = lastPosition / 1000.0     // Convert ms to seconds
                val musicDurationSeconds = max(0.1, endSeconds - startSeconds)
                val modFloat = (start - durationSeconds2) % musicDurationSeconds
                val inputVideo = inputUri.path
                if (inputVideo != null) {
                    val cmd = buildTrimCommand(
                        inputVideo, labelOverlayFile?.path, if (!isFeatureReady) logoFile.path else null,
                        audioUri?.let { FFmpegKitConfig.getSafParameterForRead(this, it) },
                        start, end, startSeconds, endSeconds, modFloat,
                        qualityProfiles[0].first, qualityProfiles[0].second, 7600, threads, audioEnabled, audioMix,
                        hasLabels, isFeatureReady, trgVideo.path
                    )
                    labels2.add(cmd)
                    names.add(trgVideo.path)
                    durations60s.add((duration * 1000).toLong())
                }
            }
        }


    }

    /**
     * Schedules the first hiding of the toolbar hint labels.
     */
    private fun retryLoad(activity: VideoEditActivity) {
        activity.scheduleLabelHide()
    }

    /**
     * Cuts start..end into consecutive pieces of at most seconds each, with the last piece taking
     * the remainder. start >= end gives an empty list.
     */
    private fun splitRanges(start: Double, end: Double, seconds: Double): List<Pair<Double, Double>> {
        val ranges = mutableListOf<Pair<Double, Double>>()
        var s = start
        while (s < end) {
            val e = minOf(s + seconds, end)
            ranges.add(Pair(s, e))
            s = e
        }
        return ranges
    }

    /**
     * Saves a lossless PNG in the cache, in a folder for photos or for video. Photo mode adds the
     * file to compressedUris, and video mode keeps only the latest in pendingUri. Because the name
     * is fixed per photo, a new snapshot of the same photo replaces the file. Errors are only
     * logged.
     */
    private fun saveBitmapToCache(bitmap: Bitmap, name: String) {
        try {
            val cachePicDir = File(cacheDir, if (musicUris.isNotEmpty()) "Compress_Picture" else "Compress_Video")
            cachePicDir.mkdirs()
            val file = File(cachePicDir, name)
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            if (musicUris.isNotEmpty()) {
                compressedUris.add(Uri.fromFile(file))
            } else {
                pendingUri = Uri.fromFile(file)
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error saving bitmap: ${e.message}")
        }
    }


    /**
     * Puts a full-size VideoView into adContainer with a transparent view above it. The later
     * child draws on top, so it receives taps (new label) and touches (detectors) over the video.
     * A failure during setup closes the screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupVideoPreview() {
        binding.photoImgView.visibility = View.GONE
        binding.listView.visibility = View.GONE
        sourceUri?.let { uri ->
            try {
                binding.adContainer.removeAllViews()
                videoView = VideoView(this).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setVideoURI(uri)
                    setOnPreparedListener { mp ->
                        onVideoPrepared(this@VideoEditActivity, this, mp)
                    }
                    setOnErrorListener { mp, what, extra ->
                        onVideoError(this@VideoEditActivity, mp, what, extra)
                    }
                }
                binding.adContainer.addView(videoView)

                // Transparent overlay that receives taps and touches over the video
                val touchOverlay = View(this).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setOnClickListener { v -> onSaveButtonClick(this@VideoEditActivity, v) }
                    setOnTouchListener { v, event -> onVideoTouch(this@VideoEditActivity, v, event) }
                }
                binding.adContainer.addView(touchOverlay)
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error setting up video: ${e.message}")
                binding.loadingBar.visibility = View.GONE
                Toast.makeText(this, getString(StringRes.video_load_error), Toast.LENGTH_SHORT).show()
                finish()
            }
        } ?: run {
            binding.loadingBar.visibility = View.GONE
            showErrorAndFinish("No video found")
        }
    }

    /**
     * Renders the photo centre-cropped to photoImgView's size, then draws every visible
     * overlayFrame child except the delete icon at its x and y. The result is saved as a JPEG at
     * quality 95. Any error gives null, and the caller then falls back to the original photo.
     */
    private fun captureCompositePhotoWithText(photoIndex: Int): File? {
        return try {
            val videoView = binding.photoImgView

            val container = binding.overlayFrame
            deleteIcon?.visibility = View.GONE
            val width = videoView.width.coerceAtLeast(1)
            // At least 1 px, so createBitmap never gets a zero size before layout.
            val height = videoView.height.coerceAtLeast(1)
            val composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(composite)

            val photoBitmap = photoBitmaps.getOrNull(photoIndex)
            if (photoBitmap != null && !photoBitmap.isRecycled) {

                val scaleX = width.toFloat() / photoBitmap.width
                val scaleY = height.toFloat() / photoBitmap.height
                // The larger scale fills the view and crops the rest. A 3000x4000 photo in a
                // 1080x1200 view scales by max(0.36, 0.30) = 0.36 to 1080x1440 and is drawn 120 px
                // above the top.
                val scale = Math.max(scaleX, scaleY)
                val scaledWidth = (photoBitmap.width * scale).toInt()
                val scaledHeight = (photoBitmap.height * scale).toInt()
                val scaledPhoto = Bitmap.createScaledBitmap(photoBitmap, scaledWidth, scaledHeight, true)
                val offsetX = (width - scaledWidth) / 2f
                val offsetY = (height - scaledHeight) / 2f
                canvas.drawBitmap(scaledPhoto, offsetX, offsetY, null)

                // createScaledBitmap can return the source itself, which must not be recycled.
                if (scaledPhoto != photoBitmap) scaledPhoto.recycle()
            }


            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                // Hidden children are left out, including a label that is INVISIBLE while being
                // edited.
                if (child?.visibility == View.VISIBLE && child.tag != "delete_icon") {
                    canvas.save()
                    canvas.translate(child.x, child.y)
                    child.draw(canvas)
                    canvas.restore()
                }
            }

            val compositeDir = File(cacheDir, "composite")
            compositeDir.mkdirs()
            val compositeFile = File(compositeDir, "composite_photo${photoIndex}_${System.currentTimeMillis()}.jpg")

            FileOutputStream(compositeFile).use { out ->
                composite.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            composite.recycle()
            Log.d("VideoEditActivity", "captureCompositePhotoWithText[$photoIndex]: ${compositeFile.absolutePath}")
            compositeFile
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "captureCompositePhotoWithText: ${e.message}")
            null
        }
    }

    /**
     * Snapshot of what photoImgView draws for the photo now on screen, saved under that photo's
     * index.
     */
    private fun saveCurrentPhoto() {
        val videoView = binding.photoImgView
        saveBitmapToCache(captureView(videoView), "img_${currentPhotoIndex}.png")
    }

    /**
     * Runs on every load, including the reload after a trim. The player's duration replaces the
     * extra's value, an existing trim end is kept, and the video is muted when music is chosen.
     * Playback starts only after the seek to the trim start completes, and the loop poll starts
     * then.
     */
    private fun onVideoPrepared(activity: VideoEditActivity, videoView: VideoView, mp: MediaPlayer) {
        activity.mediaPlayer = mp
        activity.endSeconds = mp.duration / 1000.0
        activity.durationSeconds = activity.endSeconds
        mp.isLooping = false
        activity.binding.loadingBar.visibility = View.GONE
        // Only an unset trim end takes the full length, so a trim end from onTrimResult survives
        // the reload.
        if (activity.endTime <= 0.0) {
            activity.endTime = activity.durationSeconds
        }

        if (activity.audioUri != null) {
            mp.setVolume(0f, 0f)
        } else {
            val vol = if (activity.audioEnabled) 1f else 0f
            mp.setVolume(vol, vol)
        }

        videoView.setOnCompletionListener { onVideoCompleted(activity, mp, videoView, it) }

        activity.hasSeekPosition = false
        val startMillis = (activity.durationSeconds2 * 1000).toLong()
        // One-shot listener: it removes itself so later seeks, such as the loop's rewinds, do not
        // start another poll.
        mp.setOnSeekCompleteListener { player ->
            player.setOnSeekCompleteListener(null)
            videoView.start()
            activity.startPlaybackLoop()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mp.seekTo(startMillis, MediaPlayer.SEEK_CLOSEST)
        } else {
            mp.seekTo(startMillis.toInt())
        }
    }


    /**
     * Draws overlayFrame at its own size into a PNG in the cache. The delete icon is set GONE
     * first so it is not drawn. Any error gives null.
     */
    private fun captureLabelsOverlay(): File? {
        return try {
            val container = binding.overlayFrame

            deleteIcon?.visibility = View.GONE
            val width = container.width.coerceAtLeast(1)
            val height = container.height.coerceAtLeast(1)

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            container.draw(canvas)

            val dir = File(cacheDir, "overlay")
            dir.mkdirs()
            val file = File(dir, "overlay_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            file
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "captureLabelsOverlay: ${e.message}")
            null
        }
    }

    /**
     * Replaces the background with a rounded GradientDrawable whose radius is in px. The colour of
     * an existing GradientDrawable is kept, a Button gets buttonBackground, and other views get a
     * drawable with no colour set.
     */
    private fun setRoundedCorners(view: View, radius: Float) {
        try {
            val drawable = GradientDrawable()
            drawable.cornerRadius = radius

            val currentBackground = view.background
            if (currentBackground is GradientDrawable) {
                drawable.setColor(currentBackground.color?.defaultColor ?: Color.TRANSPARENT)
            } else if (view is Button) {
                drawable.setColor(ContextCompat.getColor(view.context, ColorRes.buttonBackground))
            }

            view.background = drawable
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting rounded corners: ${e.message}")
        }
    }

    /**
     * When the video reaches its real end, playback restarts at the trim start and the music
     * returns to its clip start.
     */
    private fun onVideoCompleted(activity: VideoEditActivity, mp: MediaPlayer, videoView: VideoView, player: MediaPlayer) {
        val startMillis = (activity.durationSeconds2 * 1000).toLong()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mp.seekTo(startMillis, MediaPlayer.SEEK_CLOSEST)
        } else {
            mp.seekTo(startMillis.toInt())
        }
        videoView.start()

        if (activity.audioPlayer != null) {
            try {
                activity.audioPlayer!!.seekTo(activity.audioPosition.toInt())
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error restarting audio: ${e.message}")
            }
        }
    }

    /**
     * Grabs the frame nearest the current position. The position is in milliseconds and
     * getFrameAtTime takes microseconds, so 4200 ms becomes 4 200 000 µs. OPTION_CLOSEST_SYNC
     * takes the nearest sync frame, which can differ a little from the frame on screen.
     */
    private fun showVideoThumbnail() {
        try {
            val retriever =  MediaMetadataRetriever()
            retriever.setDataSource(this, sourceUri)
            val timeUs =  (videoView?.currentPosition?.toLong() ?: 0L) * 1000
            val bitmap =  retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            retriever.release()
            if (bitmap != null) {
                binding.videoImg.setImageBitmap(bitmap)
                binding.videoImg.visibility = View.VISIBLE
                binding.videoImg.bringToFront()
            } else {
                Toast.makeText(this, getString(StringRes.frameCaptureError), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, getString(StringRes.frameCaptureError), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * startMs and endMs are the loop start and end in milliseconds. Any earlier loop is cancelled first so
     * only one runnable polls the player.
     */
    private fun startAudioLoop(startMs: Double, endMs: Double) {
        progressRunnable?.let { audioHandler?.removeCallbacks(it) }

        // Also drops pending seek-reset tasks from the old loop, so none of them can clear the new
        // loop's flag.
        audioHandler?.removeCallbacksAndMessages(null)

        audioHandler = Handler(Looper.getMainLooper())
        // Shared by the poll and its delayed reset; while it is true, checks are skipped.
        var seekInProgress = false


        progressRunnable = object : Runnable {
            override fun run() {
                // Stops the loop once the audio player is gone
                val player = audioPlayer ?: return
                try {
                    if (player.isPlaying && !seekInProgress) {
                        val pos = player.currentPosition
                        val actualEndTime = endMs.toInt()
                        val actualStartTime = startMs.toInt()

                        // Rewinds when playback passes the end or sits more than 500 ms before the
                        // start. With startMs=10000 and endMs=40000, pos 40050 seeks to 10000, while pos
                        // 9600 is tolerated.
                        if (pos >= actualEndTime || pos < (actualStartTime - 500)) {
                            seekInProgress = true

                            player.seekTo(actualStartTime)

                            audioHandler?.postDelayed({
                                seekInProgress = false
                            }, 300)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VideoEditActivity", "Error in audio loop handler: ${e.message}")
                }

                // Polls every 100 ms, or every 300 ms while a seek settles.
                if (!seekInProgress) {
                    audioHandler?.postDelayed(this, 100)
                } else {
                    audioHandler?.postDelayed(this, 300)
                }
            }
        }

        audioHandler?.post(progressRunnable!!)
    }


    /**
     * Sets the volume of the VideoView's player through mediaPlayer, which is null until the video
     * is prepared.
     */
    private fun setVideoVolume(volume: Float) {
        try {
            mediaPlayer?.setVolume(volume, volume)
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting video volume: ${e.message}")
        }
    }


    /**
     * Hides the loading bar and shows the error. Returning true stops the completion listener from
     * being called.
     */
    private fun onVideoError(activity: VideoEditActivity, mp: MediaPlayer, what: Int, extra: Int): Boolean {
        activity.binding.loadingBar.visibility = View.GONE
        Toast.makeText(activity, activity.getString(StringRes.videoPlaybackError), Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * An ad is shown only when at least 30 s have passed since the last recorded time and an ad is
     * loaded; the ad callbacks then open the tool. Otherwise the tool opens now, so with the last
     * time 10 s ago there is no ad.
     */
    private fun maybeShowAd() {
        val lastAdTime = AppPreferences.getLastDateForAds(this)
        val currentTime = Date().time
        val adCooldownMillis = 30_000L

        if (currentTime - lastAdTime >= adCooldownMillis && interstitialAd != null) {
            interstitialAd?.show(this)
        } else {
            applyToolFromSelection()
        }
    }


    /**
     * Creates a label from the editor state, centres it in overlayFrame and stores its TextData.
     * The id from System.nanoTime is both the view tag and the data id.
     */
    private fun addLabel(text: String) {
        val color = when (alignIndex) {
            0 -> currentColor
            1 -> colors[1]
            else -> Color.TRANSPARENT
        }

        // Pixel size back to sp: 72 px at scaledDensity 3.0 is 24 sp.
        val scaledTextSize = binding.searchInput.textSize / resources.displayMetrics.scaledDensity


        val id = System.nanoTime()
        val tv = TextView(this).apply {
            this.text = text
            tag = id
            setTextColor(contrastingTextColor(color))
            val style = when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            setTypeface(binding.searchInput.typeface, style)
            paint.isFakeBoldText = isBold
            if (isUnderline) paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            if (isStrikethrough) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            textSize = scaledTextSize
            setSingleLine(false)

            maxLines = Int.MAX_VALUE
            setHorizontallyScrolling(false)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isHorizontalFadingEdgeEnabled = false
            isVerticalFadingEdgeEnabled = false

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            if (color != Color.TRANSPARENT) {
                val bgDrawable = GradientDrawable()
                bgDrawable.setColor(color)
                bgDrawable.cornerRadius = 15f * resources.displayMetrics.density
                background = bgDrawable
                alpha = 0.8f
            }

            gravity = when (alignment) {
                1 -> Gravity.START or Gravity.CENTER_VERTICAL
                2 -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }


            isClickable = true
            isFocusable = true

            val paddingPx = (12 * resources.displayMetrics.density).toInt()
            val paddingVPx = (4 * resources.displayMetrics.density).toInt()
            setPadding(paddingPx, paddingVPx, paddingPx, paddingVPx)

            if (color == Color.TRANSPARENT) {
                setTextColor(currentColor)
            }
        }

        val parent = binding.overlayFrame

        val parentWidth = parent.width
        // Leaves a 50 px margin; the width limit is never below 200.
        val maxWindowWidth = 50
        val maxTextWidth = (parentWidth - maxWindowWidth).coerceAtLeast(200)


        tv.measure(
            View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val finalWidth = tv.measuredWidth.coerceAtMost(maxTextWidth)
        val finalHeight = tv.measuredHeight

        val params = FrameLayout.LayoutParams(finalWidth, finalHeight)
        tv.layoutParams = params
        // New labels start in the centre of the overlay.
        tv.x = (parent.width - finalWidth) / 2f
        tv.y = (parent.height - finalHeight) / 2f

        parent.addView(tv)

        setupLabelTouch(tv)
        // Set after setupLabelTouch, so a tap reaches onLabelClick2 through performClick.
        tv.setOnClickListener { onLabelClick2(this, tv, it) }

        // A transparent background is stored as null.
        val actualColorForStorage = if (color != Color.TRANSPARENT) color else null


        // Positional TextData: id, text, font, size in sp, chosen colour, background and position.
        // These are followed by false for not a location, the photo index or -1 for a video, then
        // bold, italic, underline and strike-through.
        labels.add(
            TextData(
                id, text, selectedFont, scaledTextSize, currentColor,
                actualColorForStorage, tv.x, tv.y, false,
                if (musicUris.isNotEmpty()) currentPhotoIndex else -1,
                isBold, isItalic, isUnderline, isStrikethrough
            )
        )
    }

    private fun onLabelClick2(activity: VideoEditActivity, tv: TextView, it: View) {
        activity.selectLabel(tv)
    }

    /**
     * Whether the ad is closed or fails to show, it is dropped, the stored tool runs and a new ad
     * loads.
     */
    private fun setAdCallback(ad: InterstitialAd) {
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                applyToolFromSelection()
                loadInterstitialAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                applyToolFromSelection()
                loadInterstitialAd()
            }
        })
    }

    private fun onSaveButtonClick(activity: VideoEditActivity, view: View) {
        activity.openNewTextEditor()
    }

    /**
     * Adds a border of width px to an existing GradientDrawable background, or replaces the
     * background with a bordered one.
     */
    private fun setStrokeStyle(view: View, width: Int, color: Int) {
        try {
            if (view.background is GradientDrawable) {
                val bg = view.background as GradientDrawable
                bg.setStroke(width, color)
            } else {
                val bg = GradientDrawable()
                bg.setStroke(width, color)
                view.background = bg
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting stroke: ${e.message}")
        }
    }

    /**
     * Consumes every event. The detectors see it, then performClick opens the editor through
     * onSaveButtonClick, and openNewTextEditor's check leaves an open editor as it is.
     */
    private fun onVideoTouch(activity: VideoEditActivity, v: View, event: MotionEvent): Boolean {
        activity.gestureDetector.onTouchEvent(event)
        activity.scaleGestureDetector.onTouchEvent(event)
        v.performClick()
        return true
    }

    /**
     * Deletes a label or sticker. Touch handling stops, the view leaves its parent and its data is
     * removed by id; a null id leaves the data in place. The save row is then refreshed, the phone
     * vibrates, and the icon pulses to 1.5 before shrinking away.
     */
    private fun removeLabel(view: View, id: Long?) {
        try {
            view.cancelLongPress()
            view.setOnTouchListener(null)

            val parent = view.parent as? ViewGroup
            parent?.removeView(view)

            id?.let { labelId ->
                labels.removeAll { it.id == labelId }
            }
            updateSaveButton()

            vibrate()

            deleteIcon?.let { icon ->
                icon.animate()
                    .scaleX(1.5f)
                    .scaleY(1.5f)
                    .setDuration(200)
                    .withEndAction {
                        hideIconAnimated(icon)
                    }
                    .start()
            }
            if (activeLabel == view) {
                activeLabel = null
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error deleting label: ${e.message}", e)
        }
    }


    companion object {
        /**
         * Shrinks the icon to zero over 200 ms.
         */
        private fun hideIconAnimated(icon: ImageView) {
            icon.animate().scaleX(0f).scaleY(0f).setDuration(200).start()
        }

        /**
         * Touch handling of a location label: drags it around its parent, and dropping it on the
         * delete icon removes it. The holders keep one gesture's state between the label's events.
         */
        fun handleTouch(
            locationScaleDetector: ScaleGestureDetector,
            initialXRef: Ref.FloatRef,
            initialYRef: Ref.FloatRef,
            initialTouchXRef: Ref.FloatRef,
            initialTouchYRef: Ref.FloatRef,
            isDraggingRef: Ref.BooleanRef,
            deleteTriggeredRef: Ref.BooleanRef,
            wasOverDeleteAreaRef: Ref.BooleanRef,
            hasMovedRef: Ref.BooleanRef,
            activity: VideoEditActivity,
            view: View,
            motionEvent: MotionEvent
        ): Boolean = with(activity) {
            // The delegates at the end of the file let each holder be read and written like a
            // local, and the writes persist across events.
            var initialX by initialXRef
            var initialY by initialYRef
            var initialTouchX by initialTouchXRef
            var initialTouchY by initialTouchYRef
            var isDragging by isDraggingRef
            var deleteTriggered by deleteTriggeredRef
            var wasOverDeleteArea by wasOverDeleteAreaRef
            var hasMoved by hasMovedRef
            // While a pinch is in progress, dragging and tapping are skipped.
            locationScaleDetector.onTouchEvent(motionEvent)
            if (locationScaleDetector.isInProgress) return true

            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Store initial state
                    initialX = view.x
                    initialY = view.y
                    initialTouchX = motionEvent.rawX
                    initialTouchY = motionEvent.rawY

                    // Reset tracking flags
                    isDragging = false
                    deleteTriggered = false
                    wasOverDeleteArea = false
                    hasMoved = false

                    // This handler clears activeLabel rather than setting it, so the frame's
                    // scroll and pinch listeners do not act on the touched view.
                    activeLabel = null
                    deleteIcon?.visibility = View.VISIBLE
                    animateOverlay(true)

                    view.bringToFront()
                    view.parent?.requestLayout()
                    view.invalidate()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (deleteTriggered || view.parent == null) return true

                    val dx = motionEvent.rawX - initialTouchX
                    val dy = motionEvent.rawY - initialTouchY

                    // Check if movement exceeds threshold
                    val moveThreshold = 10f
                    // Uses the same 10 px threshold as text labels, but unlike them the header
                    // stays visible.
                    if (Math.abs(dx) > moveThreshold || Math.abs(dy) > moveThreshold) {
                        isDragging = true
                        hasMoved = true
                    }

                    // Only move if we're actually dragging
                    if (isDragging && view.parent != null) {
                        val parentView = view.parent as ViewGroup
                        val maxX = parentView.width - view.width.toFloat()
                        val maxY = parentView.height - view.height.toFloat()

                        val newX = (initialX + dx).coerceIn(minOf(0f, maxX), maxOf(0f, maxX))
                        val newY = (initialY + dy).coerceIn(minOf(0f, maxY), maxOf(0f, maxY))

                        view.x = newX
                        view.y = newY

                        // Check if over delete area
                        val currentOverDeleteArea = updateDeleteIconState(view)
                        wasOverDeleteArea = currentOverDeleteArea
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // An already deleted or detached view only resets the icon.
                    if (deleteTriggered || view.parent == null) {
                        resetDeleteIcon()
                        return true
                    }

                    // No movement past the threshold means a tap. performClick runs the view's
                    // click listener, which for a sticker container cycles its colours.
                    if (!deleteTriggered && !hasMoved) {
                        // This was a tap, not a drag
                        view.performClick()
                    } else if (isDragging) {
                        // Handle drag end
                        if (wasOverDeleteArea || updateDeleteIconState(view)) {
                            // A drop over the icon deletes the view; otherwise its new position is
                            // saved in its TextData.
                            deleteTriggered = true
                            val tagId = view.tag as? Long
                            removeLabel(view, tagId)
                        } else {
                            // Save position if label exists in labels list
                            val tagId = view.tag as? Long
                            val index = labels.indexOfFirst { it.id == tagId }
                            if (index != -1) {
                                labels[index].xPosition = view.x
                                labels[index].yPosition = view.y
                            }
                        }
                    }

                    resetDeleteIcon()
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    resetDeleteIcon()
                    isDragging = false
                    wasOverDeleteArea = false
                    hasMoved = false
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Replaces the music player with one for a stored clip. When prepared, it sets the volume from
     * the sound switch, seeks to the clip start in milliseconds, starts, and runs the loop poll
     * over start..end. If the file ends, it rewinds through onAudioPrepared. Errors are only
     * logged.
     */
    private fun prepareAudioPlayer(data: AudioData) {
        try {
            audioPlayer?.let {
                try {
                    it.stop()
                    it.release()
                } catch (e: Exception) {
                    // Ignore
                }
            }
            audioPlayer = null
            val player = MediaPlayer().apply {
                setDataSource(this@VideoEditActivity, data.audioUri)
                setOnPreparedListener { mp ->
                    val vol = if (audioEnabled) 1f else 0f
                    mp.setVolume(vol, vol)
                    mp.seekTo(data.audioStartTime.toInt())
                    mp.start()
                    startAudioLoop(data.audioStartTime, data.audioEndTime)
                }
                setOnCompletionListener { mp ->
                    onAudioPrepared(data, mp)
                }
                setOnErrorListener { mp, what, extra ->
                    onAudioError(mp, what, extra)
                }
                prepareAsync()
            }
            audioPlayer = player
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error setting up audio player: ${e.message}")
        }
    }

    /**
     * Photo mode hides trim and sound, which only apply to a video; music is shown in both modes.
     */
    private fun updateToolbarVisibility() {
        val hasOverride = musicUris.isNotEmpty()
        if (hasOverride) {
            binding.trimBtnView.visibility = View.GONE
            binding.soundBtnView.visibility = View.GONE
            binding.musicBtnView.visibility = View.VISIBLE
        } else {
            binding.trimBtnView.visibility = View.VISIBLE
            binding.soundBtnView.visibility = View.VISIBLE
            binding.musicBtnView.visibility = View.VISIBLE
        }
    }

    /**
     * Schedules all four hint labels to hide after 2 s, replacing any pending hide.
     */
    private fun scheduleLabelHide() {
        val views = listOf(
            binding.durationText,
            binding.emptyText,
            binding.subtitleText,
            binding.counterText
        )
        views.forEach { view ->
            labelRemovers[view]?.let { mainHandler.removeCallbacks(it) }
            val removeTask = Runnable { hideLabel(view) }
            labelRemovers[view] = removeTask
            mainHandler.postDelayed(removeTask, 2000)
        }
    }

    /**
     * Order: palette and Places come first because the adapters and editor need colors, then views
     * and detectors, then content from the intent, and finally the toolbar, strips and ad.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initColorsAndPlaces()
        setupEditorViews()
        handleIncomingIntent()
        updateToolbarVisibility()
        setupAdapters()
        loadInterstitialAd()
    }

    /**
     * Stops video and music and drops the loop polls and pending hint hides, so these callbacks
     * stop with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoView?.let {
            it.stopPlayback()
            it.suspend()
        }
        audioPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error releasing audioPlayer: ${e.message}")
            }
        }
        audioPlayer = null

        videoView = null
        musicPlayer = null
        mediaPlayer = null
        audioHandler?.removeCallbacksAndMessages(null)
        audioHandler = null
        hideHandler?.removeCallbacksAndMessages(null)
        hideHandler = null
        for (runnable in labelRemovers.values) {
            mainHandler.removeCallbacks(runnable)
        }
        labelRemovers.clear()
        fadeAnimator?.cancel()
        fadeAnimator = null
        deleteIcon = null
        activeLabel = null
        activeLabelView = null
    }

    /**
     * Times are in milliseconds. The old poll and player are stopped and released before
     * setUpMusicPlayer builds the new one, and in photo mode the clip is recorded for the current
     * photo.
     */
    override fun onMusicSelected(uri: Uri, startTime: Double, endTime: Double) {
        audioUri = uri
        audioPosition = startTime
        lastPosition = endTime

        progressRunnable?.let { audioHandler?.removeCallbacks(it) }
        audioHandler?.removeCallbacksAndMessages(null)
        audioHandler = null
        progressRunnable = null

        audioPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Error releasing old audio player: ${e.message}")
            }
        }
        audioPlayer = null

        if (musicUris.isNotEmpty()) {
            audioClips.removeAll { it.photoIndex == currentPhotoIndex }
            audioClips.add(AudioData(uri, startTime, endTime, currentPhotoIndex))
        }

        setUpMusicPlayer(uri, startTime, endTime)
        dragging = false
    }

    /**
     * Restores playback after the dialog closes with no choice. Photo mode restores the photo's
     * clip: it builds a new player if none exists, or else resumes the old one at the sound
     * switch's volume. Video mode restarts the video and sets the volumes the same way as
     * toggleAudio does.
     */
    override fun onMusicSelectionCanceled() {
        dragging = false
        mode = ""
        if (musicUris.isNotEmpty()) {
            val existingAudio = audioClips.find { it.photoIndex == currentPhotoIndex }
            if (existingAudio != null && audioPlayer == null) {
                audioUri = existingAudio.audioUri
                prepareAudioPlayer(existingAudio)
                return
            } else if (existingAudio != null) {
                val vol = if (audioEnabled) 1f else 0f
                audioPlayer?.setVolume(vol, vol)
                if (audioEnabled) {
                    try {
                        if (audioPlayer?.isPlaying != true) audioPlayer?.start()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
        } else {
            videoView?.start()
            if (audioUri != null) {
                setVideoVolume(0f)
                audioPlayer?.let { player ->
                    try {
                        val wasPlaying = player.isPlaying
                        if (audioEnabled && !wasPlaying) player.start()
                    } catch (e: Exception) {
                        Log.e("VideoEditActivity", "Error resuming audio on cancel: ${e.message}")
                    }
                }
            } else {
                setVideoVolume(if (audioEnabled) 1f else 0f)
            }
        }
    }

    /**
     * Leaves the players alone while the music dialog is open.
     */
    override fun onPause() {
        super.onPause()
        if (!dragging) {
            videoView?.pause()
            audioPlayer?.pause()
        }
    }

    /**
     * Does not start the video while a trim reload is pending; music resumes only when a clip has
     * been chosen.
     */
    override fun onResume() {
        super.onResume()
        if (!dragging) {
            if (!hasSeekPosition) {
                videoView?.start()
            }
            audioPlayer?.let {
                if (audioUri != null && !it.isPlaying) it.start()
            }
        }
    }

    /**
     * Frame-level gestures: scrolling moves the touched label, and a single tap opens a new label.
     */
    inner class VideoGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            activeLabel?.let {
                // distanceX is the previous position minus the current one, so subtracting it
                // moves the label with the finger.
                it.x -= distanceX
                it.y -= distanceY
            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            openNewTextEditor()
            return true
        }
    }

    /**
     * Frame-level pinch on the touched label. Sizes are relative to the size at the gesture start
     * and kept in 12..72 sp, the label is resized around its starting centre, and its TextData is
     * updated.
     */
    inner class LabelScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var initialTextSize = 24f
        private var initialWidth = 0
        private var initialHeight = 0

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val label = activeLabel ?: return false
            // Pixel size into sp: 72 px at scaledDensity 3.0 is 24 sp.
            initialTextSize = label.textSize / resources.displayMetrics.scaledDensity
            initialWidth = label.width
            initialHeight = label.height
            hasPendingTouch = true
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val label = activeLabel ?: return false
            // The factor applies to the starting size: 24 sp times 1.5 is 36 sp, and 24 times 4 is
            // capped at 72.
            val newTextSp = (initialTextSize * detector.scaleFactor).coerceIn(12f, 72f)
            label.textSize = newTextSp

            val maxWidth = (binding.overlayFrame.width - 50).coerceAtLeast(200)
            label.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            val newWidth = (label.measuredWidth + label.paddingLeft + label.paddingRight + 20)
                .coerceAtMost(maxWidth)
            val newHeight = label.measuredHeight + label.paddingTop + label.paddingBottom + 20

            // The centre comes from the size at the gesture start, so the label grows around where
            // it began.
            val centerX = label.x + initialWidth / 2f
            val centerY = label.y + initialHeight / 2f

            val lp = label.layoutParams as? FrameLayout.LayoutParams
            lp?.width = newWidth
            lp?.height = newHeight
            label.layoutParams = lp

            label.x = centerX - newWidth / 2f
            label.y = centerY - newHeight / 2f

            // Keep the stored text data in sync with the resized label
            val tag = label.tag as? Long
            val idx = tag?.let { id -> labels.indexOfFirst { it.id == id } } ?: -1
            if (idx != -1) {
                labels[idx].fontSize = newTextSp
                labels[idx].xPosition = label.x
                labels[idx].yPosition = label.y
            }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            hasPendingTouch = false
        }
    }
}

/** Lets a captured Ref holder be read and written as a plain local variable. */
private operator fun Ref.FloatRef.getValue(owner: Any?, property: KProperty<*>): Float = element

/**
 * Writes go to the holder's element, so a value set in one touch event is seen in the next.
 */
private operator fun Ref.FloatRef.setValue(owner: Any?, property: KProperty<*>, value: Float) {
    element = value
}

private operator fun Ref.BooleanRef.getValue(owner: Any?, property: KProperty<*>): Boolean = element

/**
 * Boolean counterpart of the FloatRef accessors above.
 */
private operator fun Ref.BooleanRef.setValue(owner: Any?, property: KProperty<*>, value: Boolean) {
    element = value
}
