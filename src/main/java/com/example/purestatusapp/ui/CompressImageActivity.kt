/*
 * Turns a list of picked photos, passed in as JSON, into 5-second H.264 clips with FFmpegKit, one
 * at a time, and watermarks them for users without the paid feature. It then uploads each clip
 * through the graph API and registers the batch as one media item on the account server. The
 * company number is fetched while encoding runs, and both finish on the main thread. Whichever of
 * the two ends second starts the upload, because goToWAProcess needs both isCompressed and
 * companyNumber set. After the upload the user sends the media id to that number through WhatsApp.
 * On return, the free daily limit is checked, which leads to either the upgrade dialog or the
 * rating dialog. Free users also get banner, rewarded and interstitial ads, and every exit passes
 * through an interstitial gate built on ExitCallback.
 */
package com.example.purestatusapp.ui

import ui.adapters.MediaPickerAdapter
import ui.binding.ActivityCompressImageBinding
import ui.binding.DialogTimeToUpgradeBinding
import ui.binding.FrameRowsLayoutBinding
import app.locale.LocaleHelper
import res.R
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.model.CreateMediaResponse
import com.example.purestatusapp.model.GetCompanyNumberResponse
import com.example.purestatusapp.model.LimitAvailableResponse
import com.example.purestatusapp.model.UploadFilesResponse
import com.example.purestatusapp.model.UwMediaPickerMediaModel
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.retrofit.RetrofitInterfaces
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.RatingDialog
import com.example.purestatusapp.utility.Utils
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import java.io.File
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompressImageActivity : LocaleAwareCompatActivity() {

    /**
     * Polling period of limitCheckTask, so interstitial eligibility is checked twice a second.
     */
    private val TIMER_PERIOD_MS = 500L

    private lateinit var binding: ActivityCompressImageBinding

    /**
     * Parsed from the "data" extra. Each item also carries per-run state written here:
     * ffmpegSessionId and fileName when its encode starts, ffmpegPercentage during the encode, and
     * mediaServerId after its upload.
     */
    private var mediaItems: ArrayList<UwMediaPickerMediaModel> = ArrayList()
    private var mediaAdapter: MediaPickerAdapter? = null
    /**
     * 0 before the first tip is shown, then 1 to 3, matching the "n/3" label on screen.
     */
    private var stepIndex: Int = 0
    /**
     * Cleared at every compressMediaAt step and set only on the main thread once the last encode
     * is done. fetchCompanyNumber reads it to decide whether it must start the upload itself.
     */
    var isCompressed = false
    /**
     * Written in onResume/onPause and read from the timer thread, so no interstitial is loaded
     * while the screen is in the background.
     */
    private var paused = false
    /**
     * Created only for free users in setupAdsAndTimer.
     */
    private var adTimer: Timer? = null

    // ── Ads ───────────────────────────────────────────────────────────────────
    internal var interstitialAd: InterstitialAd? = null
    /**
     * Blocks overlapping loads in loadInterstitial. InterstitialLoadCallback clears it whether the
     * load succeeds or fails.
     */
    internal var interstitialLoading = false
    /**
     * Set by loadRewardedAd and set back to null after the ad fails to show or is dismissed.
     */
    private var rewardedAd: RewardedAd? = null

    // ── WA / Upload ───────────────────────────────────────────────────────────
    private var uploadApi: RetrofitInterfaces? = null
    /**
     * The upload service (uploadApi) receives the clip files. This service handles the company
     * number, media creation and limit checks.
     */
    private var accountApi: RetrofitInterfaces? = null
    /**
     * Package of the last WhatsApp that was launched. Once it is set, later sends go straight to
     * it and skip the install count and the chooser.
     */
    private var whatsAppPackage: String? = null
    /**
     * Null until fetchCompanyNumber succeeds in this run. goToWAProcess will not upload while it
     * is null, and it is the phone number in the share link.
     */
    var companyNumber: String? = null
    var companyNumberId: Long? = null
    /**
     * Sent as a Bearer token with each upload.
     */
    var waToken: String? = null
    /**
     * Parsed as a Long for each upload call. A null or non-numeric value makes uploadFile return
     * null.
     */
    var phoneNumberId: String? = null
    /**
     * The id returned by createMedia. It is placed inside the shared message text.
     */
    var createMediaId: String? = null
    var completedUploads = 0
    /**
     * Worked out once in setupMediaGrid and sent to createMedia as 1 or 0.
     */
    private var showFirstTimeOffer = false
    /**
     * Registered only when the media list is non-empty. The unregister in onDestroy swallows the
     * exception thrown when it was never registered.
     */
    var brPurchased: BroadcastReceiver? = null

    private val crashlytics: FirebaseCrashlytics? = Firebase.crashlytics

    /**
     * Returning from WhatsApp runs the limit and rating logic. The result's code and data are not
     * read.
     */
    private val whatsAppLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onWhatsAppResult(it) }

    /**
     * Closes this screen whenever the activity started through it returns, whatever the result.
     */
    private val finishLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        finish()
    }

    /**
     * Runs on the Timer's own thread every 500 ms. It asks for an interstitial only for free users
     * whose last ad is older than getAdDuration (compared in milliseconds) and only while the
     * screen is resumed. Example: last ad 30000 ms ago with a duration of 60000 loads nothing.
     * Repeated polls do not stack requests, because loadInterstitial does nothing while a load is
     * running or an ad is held.
     */
    private val limitCheckTask = object : TimerTask() {
        override fun run() {
            val interval = System.currentTimeMillis() - AppPreferences.getLastDateForAds(this@CompressImageActivity)
            if (!AppPreferences.isFeatureAvailable(this@CompressImageActivity) && !AppPreferences.isFeatureEnabled(this@CompressImageActivity) && interval > AppPreferences.getAdDuration(this@CompressImageActivity) && !paused) {
                loadInterstitial()
            }
        }
    }

    /**
     * The grid must be set up before the click listeners, since Start reads mediaItems and
     * mediaAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompressImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupMediaGrid()
        bindClickListeners()
    }

    override fun onResume() { super.onResume(); paused = false }
    override fun onPause() { super.onPause(); paused = true }

    override fun onDestroy() {
        super.onDestroy()
        // Stops limitCheckTask, which would otherwise keep calling into this destroyed activity.
        adTimer?.cancel()
        // Encodes still running would go on touching this screen's views through their callbacks.
        FFmpegKit.cancel()
        // The statistics callback is process-wide in FFmpegKitConfig, so clearing it stops it from
        // holding and updating this activity.
        FFmpegKitConfig.enableStatisticsCallback(null)
        try { unregisterReceiver(brPurchased) } catch (_: Exception) {}
    }


    /**
     * Parses the input, builds the grid and the ads, and hooks FFmpeg progress and purchase
     * broadcasts. It must run before any compression starts.
     */
    private fun setupMediaGrid() {
        // The first-time offer applies to a free user who has reached the optimized-media limit
        // but has used less free credit than allowed. Example: count 5, limit 5, credit used 0 of
        // 1 gives true.
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this) && AppPreferences.getMediaOptimizedCount(this) >= AppPreferences.getMediaOptimizedCountLimit(this) && AppPreferences.getCreditUsed(this) < AppPreferences.getLimitFreeCredit(this)) {
            showFirstTimeOffer = true
        }

        val type = object : TypeToken<ArrayList<UwMediaPickerMediaModel>>() {}.type
        // The "data" extra must hold a JSON array of UwMediaPickerMediaModel. Its order sets the
        // order of encoding, uploading and the ids sent to createMedia.
        mediaItems = Gson().fromJson(intent.getStringExtra("data"), type)
        uploadApi = RetrofitClient.createGraphApiService()
        accountApi = RetrofitClient.createApiService(this)

        // With an empty list the screen gets no grid, no ads timer, no progress callback and no
        // purchase receiver.
        if (mediaItems.isNotEmpty()) {
            updateUpgradeUi()
            // Only the first item is previewed, with a 20 px corner radius and a 2 px margin.
            Glide.with(this).load(mediaItems[0].mediaPath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(20, 2)))
                .into(binding.imgPreview)

            val count = mediaItems.size
            val set = ConstraintSet()
            // Grid width and column count follow the item count. One item gives 33% width and 1
            // column, two give 66% and 2 columns, three to six give full width and 3 columns, and
            // seven or more give 4 columns. Example: 8 photos make two rows of 4.
            when (count) {
                1 -> {
                    set.clone(binding.clContent)
                    set.constrainPercentWidth(binding.rvMedia.id, 0.33f)
                    set.applyTo(binding.clContent)
                    binding.rvMedia.layoutManager = GridLayoutManager(this, 1)
                }
                2 -> {
                    set.clone(binding.clContent)
                    set.constrainPercentWidth(binding.rvMedia.id, 0.66f)
                    set.applyTo(binding.clContent)
                    binding.rvMedia.layoutManager = GridLayoutManager(this, 2)
                }
                else -> {
                    set.clone(binding.clContent)
                    set.constrainPercentWidth(binding.rvMedia.id, 1.0f)
                    set.applyTo(binding.clContent)
                    binding.rvMedia.layoutManager = GridLayoutManager(this, if (mediaItems.size > 6) 4 else 3)
                }
            }

            mediaAdapter = MediaPickerAdapter(this, mediaItems)
            binding.rvMedia.adapter = mediaAdapter
            // Moves stepIndex from 0 to 1 and shows the first tip as "1/3".
            advanceStepLabel()

            // Statistics arrive on FFmpegKit's thread and are moved to the main thread because
            // updateItemProgress changes the adapter.
            FFmpegKitConfig.enableStatisticsCallback { statistics ->
                runOnUiThread { updateItemProgress(statistics, this) }
            }

            setupAdsAndTimer()

            // A purchase made elsewhere switches this screen to the paid layout and drops the
            // banner without a restart.
            brPurchased = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    updateUpgradeUi()
                    hideAdLoader()
                }
            }
            try { registerReceiver(brPurchased, IntentFilter(Globals.purchaseBroadcastAction)) }
            catch (_: Exception) {}
        }
    }

    private fun bindClickListeners() {
        // The back button and the system back key both pass through the interstitial gate. Here
        // the confirmed action is finish().
        binding.btnBack.setOnClickListener { showInterstitialThen(FinishOnExitListener(this)) }

        binding.btnStart.setOnClickListener {
            // The network is checked only at start. Later failures are handled in each request
            // callback.
            if (!Utils.isNetworkAvailable(this)) Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            else startCompression()
        }

        // Free users go to the purchase screen. For paid users this button acts like Start.
        binding.btnUpgrade.setOnClickListener {
            if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
                startActivity(Intent(this, PurchaseActivity::class.java))
            } else {
                binding.btnStart.performClick()
            }
        }

        // Cancel stops every FFmpeg session and closes the screen once the interstitial gate lets
        // it through.
        binding.btnCancel.setOnClickListener { showInterstitialThen(CancelAndFinishListener(this)) }

        binding.btnNextTip.setOnClickListener {
            // The slide-in animation replays on each tap before the text changes.
            AnimationUtils.loadAnimation(this, R.anim.slide_in).also { binding.layoutTips.startAnimation(it) }
            advanceStepLabel()
        }

        binding.btnPrevTip.setOnClickListener {
            AnimationUtils.loadAnimation(this, R.anim.slide_in).also { binding.layoutTips.startAnimation(it) }
            reverseStepLabel()
        }

        binding.btnSendWhatsApp.setOnClickListener { shareToWhatsApp(companyNumber, createMediaId) }
    }

    /**
     * Steps backward 1 → 3 → 2 → 1. From 0, the initial value, it goes to 2. R.array.steps_photo
     * needs at least three entries.
     */
    private fun reverseStepLabel() {
        val steps = resources.getStringArray(R.array.steps_photo)
        when (stepIndex) {
            1 -> { stepIndex = 3; binding.txtTipCount.text = "3/3"; binding.txtTip.text = steps[2] }
            2 -> { stepIndex = 1; binding.txtTipCount.text = "1/3"; binding.txtTip.text = steps[0] }
            else -> { stepIndex = 2; binding.txtTipCount.text = "2/3"; binding.txtTip.text = steps[1] }
        }
    }

    /**
     * Steps forward 1 → 2 → 3 → 1. Both 0, the start value, and 3 fall to the else branch, which
     * shows the first tip.
     */
    private fun advanceStepLabel() {
        val steps = resources.getStringArray(R.array.steps_photo)
        when (stepIndex) {
            2 -> { stepIndex = 3; binding.txtTipCount.text = "3/3"; binding.txtTip.text = steps[2] }
            1 -> { stepIndex = 2; binding.txtTipCount.text = "2/3"; binding.txtTip.text = steps[1] }
            else -> { stepIndex = 1; binding.txtTipCount.text = "1/3"; binding.txtTip.text = steps[0] }
        }
    }


    /**
     * Swaps the start controls for Cancel and turns on per-item progress. It then starts the
     * company-number request and the encode chain side by side and shows a rewarded ad over the
     * progress with callbacks that do nothing.
     */
    private fun startCompression() {
        binding.btnStart.visibility = View.GONE
        binding.btnUpgrade.visibility = View.GONE
        binding.btnCancel.visibility = View.VISIBLE
        binding.txtRemaining.visibility = View.GONE
        mediaAdapter?.setShowProgress(true)
        mediaAdapter?.notifyDataSetChanged()
        // Clearing both values makes goToWAProcess wait for this run's fetch instead of a number
        // left from an earlier run.
        companyNumber = null
        companyNumberId = null
        fetchCompanyNumber()
        // Returns as soon as the first async session is queued. Later items are started from each
        // session's completion callback.
        compressMediaAt(0)
        showRewardedAd(object : RewardCallback { override fun onEarned() {}; override fun onFailed() {} })
    }

    /**
     * Encodes mediaItems[index] and, on success, recurses to index + 1 on FFmpeg's callback
     * thread, so only one encode runs at a time. The call with index equal to the size ends the
     * chain.
     */
    private fun compressMediaAt(index: Int) {
        // Cleared on every step so that a company-number reply arriving mid-chain does not start
        // the upload.
        isCompressed = false
        if (index >= mediaItems.size) {
            // The last encode ends on FFmpeg's thread. The rest runs on the main thread, where the
            // company-number response arrives too, so only one of the two starts the upload.
            runOnUiThread {
                isCompressed = true
                mediaAdapter?.setShowProgress(false)
                if (!Utils.isNetworkAvailable(this)) {
                    Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    goToWAProcess()
                }
            }
            return
        }
        // The watermark name is appended straight to Globals.getAppDir, so that path must end in a
        // separator.
        val watermark = File(Globals.getAppDir(this) + getString(R.string.watermark_file_name))
        // A millisecond timestamp names each clip. It is kept in fileName so that
        // uploadFilesSequentially can find the file in the data dir.
        val fileName = "clear_status_${System.currentTimeMillis()}.mp4"
        val finalVideo = File(Globals.getDataDir(this), fileName)

        // Free users get a watermark. scale2ref sizes it to 30% of the photo width with its own
        // aspect ratio and places it 30 px from the bottom-right corner. The result is scaled to
        // 1080 px wide with an even height, and -loop 1 with -t 5 makes a 5-second clip. Example:
        // a 3000x4000 photo gets a 900 px logo and comes out 1080x1440, from trunc(1080/0.75/2)*2.
        val command = if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            when (mediaItems[index].orientation) {
                // Orientations 90 and 270 share one command that converts the photo to yuv420p
                // before scale2ref. Any other value uses the plain [1][0] form.
                90 -> "-loop 1 -i '${mediaItems[index].mediaPath}' -i '${watermark.path}' -filter_complex 'format=yuv420p[scaled];[1:v][scaled]scale2ref=w=iw*0.3:h=ow/mdar[logo][Video];[Video][logo]overlay=W-w-30:H-h-30,scale=1080:trunc(ow/a/2)*2' -c:v libx264 -t 5 -pix_fmt yuv420p -y ${finalVideo.path}"
                270 -> "-loop 1 -i '${mediaItems[index].mediaPath}' -i '${watermark.path}' -filter_complex 'format=yuv420p[scaled];[1:v][scaled]scale2ref=w=iw*0.3:h=ow/mdar[logo][Video];[Video][logo]overlay=W-w-30:H-h-30,scale=1080:trunc(ow/a/2)*2' -c:v libx264 -t 5 -pix_fmt yuv420p -y ${finalVideo.path}"
                else -> "-loop 1 -i '${mediaItems[index].mediaPath}' -i '${watermark.path}' -filter_complex '[1][0]scale2ref=w=iw*0.3:h=ow/mdar[logo][Video];[Video][logo]overlay=W-w-30:H-h-30,scale=1080:trunc(ow/a/2)*2' -c:v libx264 -t 5 -pix_fmt yuv420p -y ${finalVideo.path}"
            }
        } else {
            // Paid users get no watermark input, only the same 1080-wide, even-height scaling and
            // 5-second length.
            when (mediaItems[index].orientation) {
                90 -> "-loop 1 -i '${mediaItems[index].mediaPath}' -filter_complex 'format=yuv420p,scale=1080:trunc(ow/a/2)*2' -c:v libx264 -t 5 -pix_fmt yuv420p -y ${finalVideo.path}"
                270 -> "-loop 1 -i '${mediaItems[index].mediaPath}' -filter_complex 'format=yuv420p,scale=1080:trunc(ow/a/2)*2' -c:v libx264 -t 5 -pix_fmt yuv420p -y ${finalVideo.path}"
                else -> "-loop 1 -i '${mediaItems[index].mediaPath}' -filter_complex '[0]scale=1080:trunc(ow/a/2)*2' -c:v libx264 -t 5 -pix_fmt yuv420p -y ${finalVideo.path}"
            }
        }

        // Runs on FFmpeg's callback thread. Success marks the row 100% on the main thread and
        // starts the next item right away. A cancelled session, from Cancel or onDestroy, does
        // nothing. The per-session log and statistics callbacks are empty, because the global
        // callback from setupMediaGrid reports progress.
        val execId = FFmpegKit.executeAsync(command, { session ->
            if (ReturnCode.isSuccess(session.returnCode)) {
                runOnUiThread {
                    mediaItems[index].ffmpegPercentage = 100
                    mediaAdapter?.notifyItemChanged(index, Unit)
                }
                compressMediaAt(index + 1)
            } else if (!ReturnCode.isCancel(session.returnCode)) runOnUiThread {
                // A photo ffmpeg cannot encode ends the chain; the user is told and the screen closes.
                Toast.makeText(this, resources.getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
                finish()
            }
        }, { }, { })
        // The session id is stored once executeAsync returns. updateItemProgress matches
        // statistics to rows with it, so any statistics arriving before this line find no row.
        mediaItems[index].ffmpegSessionId = execId.sessionId
        mediaItems[index].fileName = fileName
    }

    /**
     * Retrofit delivers both callbacks on the main thread. A network failure closes the screen. A
     * false status returns RESULT_OK to the caller with isWAIssue plus the server's title and
     * message.
     */
    private fun fetchCompanyNumber() {
        accountApi?.getCompanyNumber(resources.getString(R.string.client_id), "android", RetrofitClient.readToken(this))
            ?.enqueue(object : Callback<GetCompanyNumberResponse> {
                override fun onFailure(call: Call<GetCompanyNumberResponse>, t: Throwable) {
                    Toast.makeText(this@CompressImageActivity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    finish()
                }
                override fun onResponse(call: Call<GetCompanyNumberResponse>, response: Response<GetCompanyNumberResponse>) {
                    if (response.body()?.status == true) {
                        companyNumber = response.body()?.data?.companyNumber
                        companyNumberId = response.body()?.data?.companyNumberId
                        waToken = response.body()?.data?.token
                        phoneNumberId = response.body()?.data?.phoneNumberId
                        // If the encode chain is already done, this reply is the second to arrive
                        // and must start the upload itself.
                        if (isCompressed) goToWAProcess()
                    } else {
                        val intent = Intent().apply {
                            putExtra("isWAIssue", true)
                            putExtra("title", response.body()?.title)
                            putExtra("desc", response.body()?.message)
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            })
    }

    /**
     * Called from both the end of the encode chain and the company-number reply. It shows the
     * upload layouts either way but uploads only once companyNumber is known.
     */
    private fun goToWAProcess() {
        runOnUiThread {
            binding.btnCancel.visibility = View.GONE
            binding.layoutStatusProgress.visibility = View.VISIBLE
            binding.layoutUploading.visibility = View.VISIBLE
        }
        if (companyNumber == null) return
        completedUploads = 0
        // The uploads run off the main thread and report progress back through runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            runOnUiThread {
                binding.txtUploadStatus.visibility = View.VISIBLE
                binding.txtUploadStatus.text = "${getString(R.string.progress)} 1/${mediaItems.size}"
            }
            uploadFilesSequentially(0)
        }
    }

    /**
     * Uploads one clip per call, in list order, recursing until the index passes the end, and then
     * calls createMedia. Any failed upload stops the chain there.
     */
    private suspend fun uploadFilesSequentially(index: Int) {
        if (index >= mediaItems.size) {
            runOnUiThread { binding.txtUploadStatus.visibility = View.GONE }
            createMedia()
            return
        }
        // fileName was set by compressMediaAt for every index before the chain ended, so every
        // entry has one at this point.
        val imageFile = File(Globals.getDataDir(this), mediaItems[index].fileName!!)
        // These keys record whether the data dir and the clip exist, and they are attached to
        // later crash reports.
        crashlytics?.setCustomKeys {
            key("uploadFiles_isDirsExists1", "=${File(Globals.getDataDir(this@CompressImageActivity)).exists()}")
            key("uploadFiles_isFileExists1", "=${imageFile.exists()}")
        }
        runOnUiThread {
            binding.txtUploadStatus.text = "${getString(R.string.progress)} ${index + 1}/${mediaItems.size}"
        }
        val uploadResponse = uploadFile(imageFile)
        // A null response means uploadFile threw. A non-2xx response also counts as a failure.
        if (uploadResponse != null && uploadResponse.isSuccessful) {
            mediaItems[index].mediaServerId = uploadResponse.body()?.id
        } else {
            runOnUiThread {
                Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                finish()
            }
            // The screen closes, so no further file goes up and no media is created.
            return
        }
        uploadFilesSequentially(index + 1)
    }

    /**
     * Builds a multipart request whose "file" part is typed by the content resolver through the
     * "$packageName.provider" FileProvider, with a "whatsapp" form field beside it. Any exception
     * is recorded to Crashlytics and null is returned; causes include an unknown file for the
     * provider, a null or non-numeric phoneNumberId, or a failed call.
     */
    private suspend fun uploadFile(file: File): Response<UploadFilesResponse>? {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
            // When the resolver knows no type, the part is sent without a content type.
            val requestBody = RequestBody.create(contentResolver.getType(uri)?.toMediaTypeOrNull(), file)
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
            val productRequest = RequestBody.create(MultipartBody.FORM, "whatsapp")

            return withContext(Dispatchers.IO) {
                Log.e("Api", "call 1====================================================")
                uploadApi!!.uploadMedia(phoneNumberId!!.toLong(), productRequest, filePart, "Bearer $waToken")
            }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
        }
        return null
    }

    private fun createMedia() {
        // Ids are joined in list order inside brackets without quotes. Example: ids a1 and b2 give
        // "[a1,b2]".
        val idsStr = "[" + mediaItems.map { it.mediaServerId }.joinToString(separator = ",") + "]"
        // True for paid users, and sent to the server as 1.
        val watermark = AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)
        // Java's Locale reports Indonesian under the legacy code "in", which is sent as "id".
        // replace changes every "in" in the string.
        val language = LocaleHelper.getLocale(this).language

        accountApi?.createMedia(companyNumberId, idsStr, "v3", if (watermark) 1 else 0, language.replace("in", "id"), if (showFirstTimeOffer) 1 else 0, "android", RetrofitClient.readToken(this))
            ?.enqueue(object : Callback<CreateMediaResponse> {
                override fun onFailure(call: Call<CreateMediaResponse>, t: Throwable) {
                    Toast.makeText(this@CompressImageActivity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    finish()
                }
                override fun onResponse(call: Call<CreateMediaResponse>, response: Response<CreateMediaResponse>) {
                    // On success the id is saved for checkLimitAvailable, and the local optimized
                    // count goes up by one per batch, not per photo. The uploading layout is then
                    // swapped for the uploaded one that holds the send button.
                    if (response.body()?.status == true) {
                        createMediaId = response.body()?.data?.id
                        if (createMediaId != null) AppPreferences.setLastOptimizedMediaId(this@CompressImageActivity, createMediaId!!)
                        AppPreferences.setMediaOptimizedCount(this@CompressImageActivity, AppPreferences.getMediaOptimizedCount(this@CompressImageActivity) + 1)
                        binding.layoutUploading.visibility = View.GONE
                        binding.layoutUploaded.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Turns a statistics event into the progress of its row. The row is found by a linear search
     * for the session id that compressMediaAt stored.
     */
    private fun updateItemProgress(statistics: Statistics, activity: CompressImageActivity) {
        // Each clip is 5 seconds long, so the elapsed time in ms maps to a percentage of 5000
        val percentComplete = statistics.time.toString().toFloat() / 5000 * 100
        var position = -1
        for (i in activity.mediaItems.indices) {
            if (activity.mediaItems[i].ffmpegSessionId != null && activity.mediaItems[i].ffmpegSessionId == statistics.sessionId) {
                position = i; break
            }
        }
        if (position != -1) {
            activity.mediaItems[position].ffmpegPercentage = percentComplete.toInt()
            activity.mediaAdapter?.notifyItemChanged(position, Unit)
        }
    }

    /**
     * Shows the upgrade offer with a live countdown to 23:59:59.999 today, local time. Closing the
     * dialog in any way finishes this screen.
     */
    private fun showUpgradeDialog() {
        val dialogBinding = DialogTimeToUpgradeBinding.inflate(layoutInflater)
        val upgradeDialog = Dialog(this, R.style.CompressDialog)
        upgradeDialog.setContentView(dialogBinding.root)
        upgradeDialog.setCancelable(true)

        // post runs after the first layout pass, so both plan cards have measured heights to
        // equalize.
        dialogBinding.root.post {
            val maxH = maxOf(dialogBinding.layoutFreePlan.height, dialogBinding.layoutProPlan.height)
            dialogBinding.layoutFreePlan.layoutParams.height = maxH
            dialogBinding.layoutProPlan.layoutParams.height = maxH
            dialogBinding.layoutFreePlan.requestLayout()
            dialogBinding.layoutProPlan.requestLayout()
        }

        // If the dialog is not shown, isShowing is false and the countdown loop ends at once.
        if (!isFinishing) upgradeDialog.show()

        val endCal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
        }
        val endMillis = endCal.timeInMillis
        // Runs on the main thread through lifecycleScope and ticks each second while the dialog
        // shows. Example: at 22:30:00, 5399999 ms remain, which gives s = 5399 and the text
        // "01:29:59".
        lifecycleScope.launch {
            while (upgradeDialog.isShowing) {
                val remaining = endMillis - System.currentTimeMillis()
                if (remaining <= 0L) { dialogBinding.timerText.text = "00:00:00"; upgradeDialog.dismiss(); break }
                val s = remaining / 1000
                val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
                dialogBinding.timerText.text = String.format("%02d:%02d:%02d", h, m, sec)
                delay(1000)
            }
        }
        dialogBinding.layoutContent.setOnClickListener(null)
        // Every path out of the dialog finishes this screen, including the pro-plan tap that also
        // opens the purchase screen.
        upgradeDialog.setOnDismissListener { finish() }
        dialogBinding.btnClose.setOnClickListener { upgradeDialog.dismiss() }
        dialogBinding.layoutProPlan.setOnClickListener {
            upgradeDialog.dismiss()
            startActivityForResult(Intent(this, PurchaseActivity::class.java), 1300)
        }
        dialogBinding.btnCancel.setOnClickListener { upgradeDialog.dismiss() }
    }

    private fun updateRemainingLabel() {
        // The remaining count is clamped at 0 and shown in the low colour at 3 or fewer. Example:
        // limit 10 with 8 used shows 2 in limit_low.
        val remaining = maxOf(AppPreferences.getMediaOptimizedCountLimit(this) - AppPreferences.getMediaOptimizedCount(this), 0)
        binding.txtRemaining.setTextColor(if (remaining <= 3) resources.getColor(R.color.limit_low) else resources.getColor(R.color.limit_ok))
        binding.txtRemaining.text = "${resources.getString(R.string.daily_limit)}:$remaining"
    }

    /**
     * Shows the rating dialog at most once. The flag is saved before the dialog shows, so a
     * failure while showing still counts as shown.
     */
    private fun showWelcomeDialog() {
        try {
            if (!isFinishing && !AppPreferences.isRateUs(this)) {
                AppPreferences.setRateUs(this, true)
                RatingDialog(this).show()
            }
        } catch (_: Exception) {}
    }

    /**
     * Switches the plan label, the free-plan layout, the upgrade button and the remaining counter
     * between the free and paid states. It is called at setup and after a purchase broadcast.
     */
    private fun updateUpgradeUi() {
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            binding.txtPlan.text = resources.getString(R.string.ads_free)
            binding.layoutFreePlan.visibility = View.VISIBLE
            binding.btnUpgrade.visibility = View.VISIBLE
            binding.txtRemaining.visibility = View.VISIBLE
            updateRemainingLabel()
        } else {
            binding.txtPlan.text = resources.getString(R.string.premium)
            binding.layoutFreePlan.visibility = View.GONE
            binding.btnUpgrade.visibility = View.GONE
            binding.txtRemaining.visibility = View.GONE
        }
    }

    /**
     * Runs after a purchase. The banner is destroyed only while the ad area is still visible, so
     * repeated broadcasts do nothing.
     */
    private fun hideAdLoader() {
        if (binding.layoutAds.visibility == View.VISIBLE) {
            destroyBannerAd()
            binding.layoutAds.visibility = View.GONE
        }
    }

    private fun setupAdsAndTimer() {
        // Only free users get the banner, a preloaded rewarded ad and the interstitial poller.
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            binding.layoutAds.visibility = View.VISIBLE
            loadBannerAd()
            loadRewardedAd()
            // A TimerTask can be scheduled only once, and this is its only schedule call. The timer
            // is cancelled in onDestroy.
            adTimer = Timer("MainActivity").apply { schedule(limitCheckTask, 0L, TIMER_PERIOD_MS) }
            return
        }
        binding.layoutAds.visibility = View.GONE
    }

    /**
     * The frame's height is at least 50 dp or a standard banner's height, whichever is larger. The
     * ad view shows only once an ad has loaded.
     */
    private fun loadBannerAd() {
        val adSize = AdSize.BANNER.getHeightInPixels(this)
        val extraDp = Utils.dpToPx(50f, this)
        val height = maxOf(adSize, extraDp.toInt())
        binding.adFrame.layoutParams.height = height
        val adRequest = AdRequest.Builder().build()
        binding.adView.loadAd(adRequest)
        binding.adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) { super.onAdFailedToLoad(adError); binding.adView.visibility = View.GONE }
            override fun onAdLoaded() { super.onAdLoaded(); binding.adView.visibility = View.VISIBLE }
        }
    }

    private fun destroyBannerAd() { try { binding.adView.destroy(); binding.adView.visibility = View.GONE } catch (_: Exception) {} }

    /**
     * Called from the timer thread and from checkLimitAvailable. The flag is checked and set on
     * the calling thread, while the SDK load itself is posted to the main thread.
     */
    private fun loadInterstitial() {
        if (!interstitialLoading && interstitialAd == null) {
            interstitialLoading = true
            val adRequest = AdRequest.Builder().build()
            runOnUiThread {
                InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), adRequest, InterstitialLoadCallback(this))
            }
        }
    }

    /**
     * The loaded ad is kept in rewardedAd. A failed load leaves it null, so showRewardedAd reports
     * onFailed.
     */
    private fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(this, resources.getString(R.string.rewarded_ad_unit_id), adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) { rewardedAd = null }
            override fun onAdLoaded(adInstance: RewardedAd) { rewardedAd = adInstance }
        })
    }

    /**
     * Shows the rewarded ad only for free users who have one loaded, and otherwise calls onFailed
     * at once. Showing stamps the last-ad time, which holds back interstitials for getAdDuration,
     * and calls onEarned. Dismissal and show failures both call onFailed. The reward listener does
     * nothing.
     */
    fun showRewardedAd(adsListener: RewardCallback) {
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this) && rewardedAd != null) {
            rewardedAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { rewardedAd = null; adsListener.onFailed() }
                override fun onAdDismissedFullScreenContent() { rewardedAd = null; adsListener.onFailed() }
                override fun onAdShowedFullScreenContent() { AppPreferences.setLastDateForAds(this@CompressImageActivity, System.currentTimeMillis()); adsListener.onEarned() }
                override fun onAdImpression() {}
                override fun onAdClicked() {}
            })
            rewardedAd!!.show(this) {}
        } else {
            adsListener.onFailed()
        }
    }

    // ── Interstitial helper ───────────────────────────────────────────────────

    private fun showInterstitialThen(callback: ExitCallback) {
        // Paid users, or anyone whose last ad is no older than getAdDuration ms, go straight
        // through. With a loaded interstitial, showing it calls onCancelled, so the exit waits,
        // and dismissal or a show failure then calls onConfirmed. Without a loaded ad the exit
        // goes through at once.
        val interval = System.currentTimeMillis() - AppPreferences.getLastDateForAds(this)
        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this) || interval <= AppPreferences.getAdDuration(this)) {
            callback.onConfirmed()
            return
        }
        if (interstitialAd != null) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                // adLoading stays true while the interstitial is on screen and is reset here on
                // dismissal.
                override fun onAdDismissedFullScreenContent() { AppOpenManager.adLoading = false; interstitialAd = null; callback.onConfirmed() }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { interstitialAd = null; callback.onConfirmed() }
                override fun onAdShowedFullScreenContent() { AppOpenManager.adLoading = true; AppPreferences.setLastDateForAds(this@CompressImageActivity, System.currentTimeMillis()); callback.onCancelled() }
            })
            interstitialAd?.show(this)
        } else {
            callback.onConfirmed()
        }
    }

    /**
     * Gives the anonymous ExitCallback in onBackPressed a way to reach the superclass back
     * behaviour, which it cannot call as super itself.
     */
    fun callOnBackPressed() {
        super.onBackPressed()
    }

    override fun onBackPressed() {
        showInterstitialThen(object : ExitCallback {
            override fun onConfirmed() { callOnBackPressed() }
            override fun onCancelled() {}
        })
    }

    // ── WhatsApp sharing ─────────────────────────────────────────────────────

    private fun onWhatsAppResult(result: ActivityResult) {
        // A free user at the limit sees the upgrade dialog. A free user with a stored media id
        // gets the server check. Everyone else sees the rating dialog.
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            if (AppPreferences.getMediaOptimizedCount(this) >= AppPreferences.getMediaOptimizedCountLimit(this)) {
                showUpgradeDialog()
            } else if (AppPreferences.getLastOptimizedMediaId(this).isNotEmpty()) {
                checkLimitAvailable()
            } else {
                showWelcomeDialog()
            }
        } else {
            showWelcomeDialog()
        }
    }

    private fun checkLimitAvailable() {
        // accountApi is set in setupMediaGrid. Any failure here, or a false status, falls back to
        // the rating dialog.
        accountApi!!.checkLimitAvailable(resources.getString(R.string.client_id), AppPreferences.getLastOptimizedMediaId(this), "android", RetrofitClient.readToken(this))
            .enqueue(object : Callback<LimitAvailableResponse> {
                override fun onFailure(call: Call<LimitAvailableResponse>, t: Throwable) { showWelcomeDialog() }
                override fun onResponse(call: Call<LimitAvailableResponse>, response: Response<LimitAvailableResponse>) {
                    if (response.body()?.status == true) {
                        val status = response.body()?.data?.access
                        if (status != null) {
                            // A non-zero access marks a lifetime purchase. Zero or a missing
                            // value clears the mark and preloads an interstitial.
                            if (status != 0) {
                                AppPreferences.setInUserLifeTimePurchased(this@CompressImageActivity, true)
                            } else {
                                AppPreferences.setInUserLifeTimePurchased(this@CompressImageActivity, false)
                                loadInterstitial()
                            }
                        } else {
                            AppPreferences.setInUserLifeTimePurchased(this@CompressImageActivity, false)
                            loadInterstitial()
                        }
                        // Requires data.mediaOptimizedCount whenever status is true; the server
                        // count plus one for this send replaces the local one.
                        AppPreferences.setMediaOptimizedCount(this@CompressImageActivity, response.body()?.data?.mediaOptimizedCount!! + 1)
                        updateRemainingLabel()
                        // Example: a server count of 9 becomes 10, and with a limit of 10 the
                        // upgrade dialog opens.
                        if (AppPreferences.getMediaOptimizedCount(this@CompressImageActivity) >= AppPreferences.getMediaOptimizedCountLimit(this@CompressImageActivity)) {
                            showUpgradeDialog()
                        } else {
                            showWelcomeDialog()
                        }
                    } else {
                        showWelcomeDialog()
                    }
                }
            })
    }

    /**
     * Builds a WhatsApp send link to companyNumber. The text is the app name in asterisks, a blank
     * line, then the media id in angle brackets, all URL-encoded. A remembered package is used if
     * it is still installed; otherwise the install count picks the target. None shows a toast, one
     * is used directly, and more than one opens a chooser.
     */
    private fun shareToWhatsApp(companyNumber: String?, mediaId: String?) {
        val encoded = URLEncoder.encode("*${resources.getString(R.string.app_name)}*\n\n <$mediaId>", "UTF-8")
        val url = "https://api.whatsapp.com/send?phone=$companyNumber&text=$encoded"
        val sendIntent = Intent(Intent.ACTION_VIEW).apply {
            putExtra(Intent.EXTRA_TEXT, "Your message here")
            data = Uri.parse(url)
        }
        if (whatsAppPackage != null) {
            // getPackageInfo throws NameNotFoundException when the remembered package is no longer
            // installed.
            try { packageManager.getPackageInfo(whatsAppPackage!!, PackageManager.GET_ACTIVITIES)
                sendIntent.setPackage(whatsAppPackage); launchWhatsApp(sendIntent)
            } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                Toast.makeText(this, resources.getString(R.string.whatsapp_missing), Toast.LENGTH_SHORT).show()
            }
        } else {
            when (Globals.countWhatsAppInstalls(this)) {
                0 -> Toast.makeText(this, resources.getString(R.string.whatsapp_missing), Toast.LENGTH_SHORT).show()
                1 -> { sendIntent.setPackage(Globals.getWhatsAppPackage(this)); launchWhatsApp(sendIntent) }
                else -> {
                    val b = FrameRowsLayoutBinding.inflate(layoutInflater)
                    val dialog = Dialog(this, R.style.CompressDialog)
                    dialog.setCancelable(true); dialog.setContentView(b.root); dialog.show()
                    b.frameContainer.setOnClickListener(null)
                    // The chooser hides the row of each supported package that is not installed.
                    if (!Globals.isPackageInstalled(this, "com.whatsapp")) b.rowOne.visibility = View.GONE
                    if (!Globals.isPackageInstalled(this, "com.whatsapp.w4b")) b.rowTwo.visibility = View.GONE
                    if (!Globals.isPackageInstalled(this, "com.gbwhatsapp")) b.rowThree.visibility = View.GONE
                    b.relativeContainer.setOnClickListener { dialog.dismiss() }
                    b.iconImage.setOnClickListener { dialog.dismiss() }
                    b.rowOne.setOnClickListener { dialog.dismiss(); sendIntent.setPackage("com.whatsapp"); launchWhatsApp(sendIntent) }
                    b.rowTwo.setOnClickListener { dialog.dismiss(); sendIntent.setPackage("com.whatsapp.w4b"); launchWhatsApp(sendIntent) }
                    b.rowThree.setOnClickListener { dialog.dismiss(); sendIntent.setPackage("com.gbwhatsapp"); launchWhatsApp(sendIntent) }
                }
            }
        }
    }

    /**
     * Stores the package for the next send. It also turns off app-open ads while the user has not
     * yet been asked to rate, then launches through whatsAppLauncher so that returning runs
     * onWhatsAppResult. A launch failure shows the missing-app toast.
     */
    private fun launchWhatsApp(intent: Intent) {
        Globals.logEvent(this, "open_whatsapp_for_image")
        try {
            whatsAppPackage = intent.getPackage()
            if (!AppPreferences.isRateUs(this)) AppOpenManager.appOpenEnabled = false
            whatsAppLauncher.launch(intent)
        } catch (_: Exception) {
            Toast.makeText(this, resources.getString(R.string.whatsapp_missing), Toast.LENGTH_SHORT).show()
        }
    }

    // ── Callback interfaces ───────────────────────────────────────────────────

    interface ExitCallback {
        /**
         * onConfirmed carries out the exit. onCancelled means an interstitial began showing
         * instead, and onConfirmed follows when it is dismissed.
         */
        fun onConfirmed()
        fun onCancelled()
    }

    interface RewardCallback {
        /**
         * onEarned is called when the rewarded ad shows. onFailed is called when it cannot show,
         * is not loaded, or is dismissed.
         */
        fun onEarned()
        fun onFailed()
    }
}
