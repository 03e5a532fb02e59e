package com.example.purestatusapp.ui

import ui.adapters.ColorPickerAdapter
import ui.adapters.TextStyleAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.createBitmap
import androidx.exifinterface.media.ExifInterface
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.google.android.libraries.places.api.net.PlacesClient
import ui.binding.MainScreenBinding
import app.editor.AudioData
import app.editor.Font
import app.editor.TextData
import app.music.SelectMusicDialog
import res.DrawableRes
import res.StringRes
import java.util.Locale
import kotlin.jvm.internal.C_2
import kotlin.jvm.internal.D_2
import kotlin.math.pow

class VideoEditActivity : LocaleAwareCompatActivity(), SelectMusicDialog.SelectionListener {

    companion object

    lateinit var binding: MainScreenBinding
    private var musicUris: List<Uri>    = emptyList()
    private var photoBitmaps: List<Bitmap> = emptyList()
    private var sourceUri: Uri? = null
    private lateinit var videoView: VideoView

    // ── Media players ─────────────────────────────────────────────────────────
    private var audioPlayer: MediaPlayer?  = null
    private var mediaPlayer: MediaPlayer?  = null
    private var musicPlayer: MediaPlayer? = null

    private var audioEnabled            = true
    private var activeLabel:    TextView?     = null
    private var isEditing               = false
    private var labelView: TextView? = null
    private var startTime: Double = 0.00
    private var endTime                   = 0.00
    private var audioPosition             = 0.0
    private var lastPosition                  = 0.0
    private var mode: String =
        ""
    private var deleteIcon:     ImageView?    = null
    val labels = mutableListOf<TextData>()
    private var cutmusicDur: Double = 0.0
    private var exdur: Double = 0.00
    private var audioUri: Uri? = null
    private var fontStyle               = Typeface.BOLD_ITALIC
    private var colors: List<Int>? = null
    private var currentColor            = 0
    private var intentidx: Int = 0
    private var effectNumber = 0
    private var alignment               = 0
    private var savedText = ""

    // ── Audio clip management ─────────────────────────────────────────────────
    private val audioClips = mutableListOf<AudioData>()
    private val compressedUris = mutableListOf<Uri>()
    private var pendingUri: Uri? = null
    private var interstitialAd: R3.a_2? = null
    private val paths          = arrayListOf<String>()
    private val commands       = arrayListOf<String>()
    private val durations      = arrayListOf<Long>()
    private val paths30s       = arrayListOf<String>()
    private val commands30s = arrayListOf<String>()
    private val durations30s   = arrayListOf<Long>()
    private var audioHandler: Handler?        = null
    private var progressRunnable: Runnable?   = null
    private var hideHandler: Handler?         = null
    private var hideRunnable: Runnable?       = null
    private var textStyleAdapter: TextStyleAdapter? = null
    private var colorAdapter: ColorPickerAdapter?   = null
    private var longPressTriggered: Boolean = false
    private var isItalic = false
    private var isUnderline = false
    private var isStrikethrough = false
    private var hasSeekPosition           = false
    private var placesClient: PlacesClient? = null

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
     * Starts with the first entry of fontOptions.
     */
    private var selectedFont           = fontOptions[0]

    // Typefaces already loaded from the assets, keyed by asset path.
    private val typefaceCache = mutableMapOf<String, Typeface>()
    private val colorOptions           = listOf(
        DrawableRes.colorPrimary,
        DrawableRes.colorSecondary,
        DrawableRes.colorTertiary
    )

    private val alignmentIcons = listOf(
        DrawableRes.alignIcon,
        DrawableRes.alignIcon,
        DrawableRes.alignEndIcon
    )
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    private var fadeAnimator: ValueAnimator?  = null
    private var isFontPanelOpen           = false
    private var fontScale               = 1f
    private var flipped: Boolean          = false
    private var textSizeSp              = 24f
    private var dragging: Boolean              = false
    private val labelRemovers = mutableMapOf<TextView, Runnable>()
    private val mainHandler               = Handler(Looper.getMainLooper())
    private var pendingText             = ""
    private var activeLabelView: TextView?     = null
    private var colorPickerDismissed      = false
    private var textPanelOpen             = false
    /**
     * Registered in a property initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleActivityResult(result)
        }

    /**
     * Truncates toward zero, so 10 dp at density 2.625 gives 26 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun onAudioPrepared(audioData: AudioData, player: MediaPlayer) {
        // Seeks before starting so playback begins at the clip offset. seekTo takes whole
        // milliseconds, so any fraction is dropped.
        player.seekTo(audioData.audioStartTime.toInt())
        player.start()
    }

    /** Fades the given button label out and forgets its pending remover. */
    private fun hideButtonLabel(label: TextView) {
        label.animate().alpha(0f).setDuration(400L).withEndAction {
            // GONE after the fade so the hidden label no longer takes layout space.
            label.visibility = View.GONE
        }.start()
        // The remover is dropped at once rather than at the end of the fade, so a new
        // showButtonLabel call can register another one during the animation.
        labelRemovers.remove(label)
    }

    /** Returns the video duration in seconds, or 0 if it can't be read. */
    private fun getVideoDuration(uri: Uri): Double {
        return try {
            // use releases the retriever even when setDataSource or extraction throws.
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(this, uri)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // The duration metadata is a millisecond string, so "90500" becomes 90.5 s. A
                // value that does not parse throws and is caught below as 0.0.
                if (duration != null) duration.toDouble() / 1000 else 0.0
            }
        } catch (e: Exception) {
            Log.e("VideoEditActivity", "Error extracting duration: " + e.message)
            0.0
        }
    }

    private fun onAudioError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.e("VideoEditActivity", "Audio player error: what=$what extra=$extra")
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true
    }

    private fun captureView(view: View): Bitmap {
        // The view must already be laid out, because a zero width or height makes bitmap creation
        // throw.
        val bitmap = createBitmap(view.width, view.height)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun setupClickListeners() {
        binding.backButton.setOnClickListener { onBackClick() }
        binding.effectsButton.setOnClickListener { onEffectsClick() }
        binding.trimButton.setOnClickListener { onTrimClick() }
        binding.soundButton.setOnClickListener { onSoundClick() }
        binding.textButton.setOnClickListener { onTextClick() }
        binding.musicButton.setOnClickListener { onMusicClick() }
        binding.fontButton.setOnClickListener { onFontClick() }
        // Returning true consumes the long press, so no click is delivered after the label is
        // shown.
        binding.soundButton.setOnLongClickListener {
            showButtonLabel(binding.soundBtnLabel)
            true
        }
        binding.trimButton.setOnLongClickListener {
            showButtonLabel(binding.trimBtnLabel)
            true
        }
        binding.musicButton.setOnLongClickListener {
            showButtonLabel(binding.musicBtnLabel)
            true
        }
        binding.textButton.setOnLongClickListener {
            showButtonLabel(binding.textBtnLabel)
            true
        }
        binding.textSizeSlider.setOnSliderChangeListener { value -> updateTextSize(value) }
        binding.textDoneButton.setOnClickListener { onTextDoneClick() }
        binding.textStyleButton.setOnClickListener { onTextStyleClick() }
        binding.colorButton.setOnClickListener { onColorClick() }
        binding.textSizeButton.setOnClickListener { onTextSizeClick() }
        binding.textAlignButton.setOnClickListener { onTextAlignClick() }
        binding.playButton.setOnClickListener { onPlayClick() }
        binding.shareButton.setOnClickListener { onShareClick() }
        binding.saveButton.setOnClickListener { onSaveClick() }
        binding.doneButton.setOnClickListener { onDoneClick() }
        binding.locationButton.setOnClickListener { onLocationClick() }
        binding.timeButton.setOnClickListener { onTimeClick() }
        binding.cancelButton.setOnClickListener { onCancelClick() }
    }

    private fun showErrorAndFinish(message: String) {
        Toast.makeText(this, getString(StringRes.genericError), Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Returns black or white depending on the luminance of [bgColor]. */
    private fun contrastingTextColor(bgColor: Int): Int {
        // A transparent background has no colour to contrast with, so the current text colour is
        // kept instead of black or white.
        if (bgColor == Color.TRANSPARENT) return currentColor
        val r = Color.red(bgColor) / 255.0
        val g = Color.green(bgColor) / 255.0
        val b = Color.blue(bgColor) / 255.0
        // Linearises an sRGB channel as in the WCAG relative-luminance formula. For mid-grey 128,
        // c ≈ 0.502 gives about 0.216, so lum ≈ 0.216 and the text is white. The 0.5 cut-off falls
        // near grey 188.
        fun lin(c: Double) = if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        val lum = 0.2126 * lin(r) + 0.7152 * lin(g) + 0.0722 * lin(b)
        return if (lum > 0.5) Color.BLACK else Color.WHITE
    }

    /** Focus the text field and raise the soft keyboard. */
    private fun showKeyboard() {
        val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard only appears if textInput already holds focus.
        manager.showSoftInput(binding.textInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Reads a number stored under [key] in any numeric or text form; 0 if absent. */
    private fun readDouble(bundle: Bundle?, key: String): Double {
        if (bundle == null) return 0.0
        // A String that does not parse as a number yields 0.0, the same as a missing key; "12.5"
        // gives 12.5.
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
        val container = LinearLayout(this)
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER_VERTICAL
        // These paddings and the margins below are raw pixels, not dp.
        container.setPadding(20, 10, 20, 10)
        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        container.x = textData.xPosition
        container.y = textData.yPosition
        container.tag = textData.id

        val background = GradientDrawable()
        // With no background colour set, the sticker uses black at 128/255 alpha, about 50 %
        // opaque.
        background.setColor(textData.backgroundColor ?: Color.argb(128, 0, 0, 0))
        // 15 dp radius converted to pixels, e.g. 45 px at density 3.
        background.cornerRadius = container.resources.displayMetrics.density * 15f
        container.background = background

        // The icon edge matches the text size in scaled pixels, so 24 sp at a scale of 3 gives a
        // 72 px square.
        val iconSize = (textData.size * resources.displayMetrics.scaledDensity).toInt()
        val pinIcon = ImageView(this)
        pinIcon.setImageResource(DrawableRes.locationPin)
        pinIcon.setColorFilter(textData.color)
        val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
        iconParams.marginEnd = 10
        pinIcon.layoutParams = iconParams

        val locationText = TextView(this)
        // Uppercasing follows the device locale, so results can differ by language.
        locationText.text = textData.text.uppercase(Locale.getDefault())
        locationText.setTextColor(textData.color)
        locationText.typeface = loadTypeface(textData.font.path)
        locationText.textSize = textData.size
        locationText.setPadding(0, 0, 10, 0)
        locationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        container.addView(pinIcon)
        container.addView(locationText)

        // A sticker without a position yet is centred once it has been measured.
        container.post {
            if (textData.xPosition == 0f && textData.yPosition == 0f) {
                container.x = (binding.textContainer.width - container.width) / 2f
                container.y = (binding.textContainer.height - container.height) / 2f
                textData.xPosition = container.x
                textData.yPosition = container.y
            }
        }

        val scaleDetector = ScaleGestureDetector(
            this,
            StickerScaleListener(locationText, this, pinIcon, textData, container)
        )
        // Created once per sticker, so the touch handler sees the same objects on every event of
        // this container and never shares them with other stickers.
        val downX = D_2()
        val downY = D_2()
        val lastTouchX = D_2()
        val lastTouchY = D_2()
        val isDragging = C_2()
        val hasMoved = C_2()
        val isScaling = C_2()
        val wasScaled = C_2()
        container.setOnTouchListener { view, event ->
            handleStickerTouch(
                scaleDetector, downX, downY, lastTouchX, lastTouchY,
                isDragging, isScaling, hasMoved, wasScaled, view, event
            )
        }
        container.setOnClickListener { view ->
            onLocationStickerClick(textData, pinIcon, locationText, container, view)
        }
        // Added only after the listeners and children are in place.
        binding.textContainer.addView(container)
    }

    /**
     * Returns whether the photo must be transposed for its EXIF orientation
     * and which transpose mode to use.
     */
    private fun getPhotoTransposeInfo(uri: Uri): Pair<Boolean, Int> {
        return try {
            // ExifInterface reads the metadata while it is constructed, so the stream can be
            // closed right after. A null stream leaves orientation null, which maps to no
            // transpose.
            val stream = contentResolver.openInputStream(uri)
            val exif = if (stream != null) ExifInterface(stream) else null
            stream?.close()
            val orientation: Int? = exif?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            // Only 90 and 270 degree rotations need a transpose. 180, normal and the mirrored
            // orientations all fall through to (false, 0).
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
        // The fallback Typeface.DEFAULT is cached too, so a path that failed once is not retried
        // for the life of the activity.
        return typefaceCache.getOrPut(path) {
            try {
                Typeface.createFromAsset(assets, path)
            } catch (e: Exception) {
                Log.e("VideoEditActivity", "Font loading error: " + e.message)
                Typeface.DEFAULT
            }
        }
    }
}
