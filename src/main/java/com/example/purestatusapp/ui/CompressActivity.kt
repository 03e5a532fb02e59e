/*
 * Splits a chosen video into short clips, encodes each clip with FFmpegKit until it is no larger
 * than 16 MB, uploads the clips one at a time and registers them as one media item that the user
 * then shares through WhatsApp. rebuildSlices fills the shared slices list, which the adapter, the
 * encode chain and the uploader all read by index. A slice either comes from ffmpeg commands
 * cached in StatusCache or is cut from the video's length in steps of sliceLength. When an encode
 * finishes, its callback calls compressVideos again for the next slice. The upload starts only
 * after the last encode and fetchLiveStatus have both finished, in either order. For free users
 * the screen adds a watermark and ads, and it uses AppPreferences counters to choose which limit
 * or upgrade dialog appears on return from WhatsApp.
 */
package com.example.purestatusapp.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log as AndroidLog
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.example.purestatusapp.R
import ui.binding.ActivityCompressBinding
import com.example.purestatusapp.databinding.ChoiceDialogBinding
import com.example.purestatusapp.databinding.DialogInfoBinding
import ui.binding.DialogTimeToUpgradeBinding
import com.example.purestatusapp.databinding.DialogVideoLimitBinding
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.model.CreateMediaResponse
import com.example.purestatusapp.model.GetCompanyNumberResponse
import com.example.purestatusapp.model.LimitAvailableResponse
import com.example.purestatusapp.model.SliceModel
import com.example.purestatusapp.model.UploadFilesResponse
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.retrofit.RetrofitInterfaces
import ui.adapters.SliceAdapter
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.RatingDialog
import com.example.purestatusapp.utility.Globals
import app.locale.LocaleHelper
import com.example.purestatusapp.utility.StatusCache
import com.example.purestatusapp.utility.Utils
import com.example.purestatusapp.utility.VideoUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.crashlytics.setCustomKeys
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One screen instance runs one compress, upload and share session over the slices list. Many steps
 * first check whether AppPreferences.isFeatureAvailable or isFeatureEnabled is true. Either flag
 * removes the ads and the watermark, hides the limit label and unlocks 60-second slices.
 */
@Suppress("DEPRECATION")
class CompressActivity : LocaleAwareCompatActivity(), SliceAdapter.RewardedListenerOwner {

    /**
     * Set in loadInterstitial before a load is requested, so the 500 ms timer does not start a
     * second load while one is pending.
     */
    var isAdLoading: Boolean = false
    /**
     * Filled by loadRewardedAd and set back to null once the ad is dismissed or fails to show.
     * showRewardedAd does nothing while it is null.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * The step now on the card: 1 to 3 for photos, 1 to 2 for videos. It starts at 0 so that the
     * first updateStepText call lands on step 1.
     */
    private var stepIndex: Int = 0

    /**
     * Set to true only after the last slice has encoded. Every compressVideos call resets it, so
     * fetchLiveStatus starts the upload only when encoding is already done.
     */
    var isCompressed = false
    private lateinit var binding: ActivityCompressBinding
    private var apiService: RetrofitInterfaces? = null
    private var contextApiService: RetrofitInterfaces? = null
    /**
     * The file named in the "path" extra. The uncached encode path reads its duration and
     * resolution from it and cuts slices from it.
     */
    private var path: String? = ""
    /**
     * Falls back to path when no "sourcePath" extra is given. It is also the source for cached
     * slices that have no per-slice source path.
     */
    private var sourcePath: String? = ""

    /**
     * Duration taken from the intent. rebuildSlices uses it only when MediaPlayer cannot read the
     * file's duration.
     */
    private var videoDuration: Long? = null

    var completedUploads = 0

    // بداية النص القابل للقص (بالملي ثانية)
    private var cropStart: Long = 0
    /**
     * Not an end position. rebuildSlices subtracts it from the total together with cropStart, so
     * it acts as the length cut off the end.
     */
    private var cropEnd: Long = 0

    // Last slider value
    private var sliderMin = 0L
    private var sliderMax = 0L

    /**
     * One model per output clip. Its sessionId routes ffmpeg statistics to the right row, and its
     * fileName and uploadedId carry each clip through upload and createMedia.
     */
    private val slices = arrayListOf<SliceModel>()

    /**
     * Whole ffmpeg command lines from StatusCache, one per slice. When this list is not empty,
     * encoding uses compressCachedSlice instead of building a command.
     */
    private var sliceInputs: ArrayList<String> = arrayListOf()
    /**
     * Output file paths matching sliceInputs by index. compressCachedSlice reads the encoded size
     * and file name from these paths.
     */
    private var sliceOutputs: ArrayList<String> = arrayListOf()
    private val scaleMap = mutableMapOf<Int, Int>()

    var interstitialAd: InterstitialAd? = null
    var crashlytics: FirebaseCrashlytics? = Firebase.crashlytics
    /**
     * companyNumberId, companyNumber, waToken and phoneNumberId are filled only by a successful
     * fetchLiveStatus. startCompressing clears companyNumber so that startWaProcess waits for a
     * fresh answer.
     */
    var companyNumberId: Long? = null
    var companyNumber: String? = null
    var createMediaId: String? = null
    private var adapter: SliceAdapter? = null
    var waToken: String? = null
    var phoneNumberId: String? = null
    var brPurchased: BroadcastReceiver? = null
    /**
     * Kept by onPause and onResume so that the ad timer does not load interstitials while the
     * screen is in the background.
     */
    private var isPaused = false
    private var adTimer: Timer? = null
    /**
     * True when the free count limit is used up but free credits remain and the user has no paid
     * feature. It chooses the credit label and the extra credit counting after each media item.
     */
    private var isTrialMode = false

    /**
     * A photo source hides the duration selector and uses the three-step instruction text instead
     * of the two-step one.
     */
    var isFromPhoto = false

    /**
     * Runs on the Timer's own thread every 500 ms. It only decides whether to preload an
     * interstitial, and loadInterstitial moves the actual load onto the UI thread.
     */
    private val limitTask = object : TimerTask() {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            val lastRequestTime = currentTime - AppPreferences.getLastDateForAds(this@CompressActivity)

            // Example: with an ad duration of 60000 and the last ad 70000 ms ago, a free, resumed
            // screen preloads. At 50000 ms it waits for a later tick.
            if (!AppPreferences.isFeatureAvailable(this@CompressActivity) &&
                lastRequestTime > AppPreferences.getAdDuration(this@CompressActivity)
            ) {
                if (!isPaused && !AppPreferences.isFeatureEnabled(this@CompressActivity)) {
                    loadInterstitial()
                }
            }
        }
    }

    /**
     * Receives the crop screen's result and rebuilds the slices from the new crop values. A
     * cancelled result or one without data changes nothing.
     */
    private var cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            cropStart = result.data?.getLongExtra("start_crop", 0L)!!
            cropEnd = result.data?.getLongExtra("end_crop", 0L)!!
            sliderMin = result.data?.getLongExtra("lastMinValue", 0L)!!
            sliderMax = result.data?.getLongExtra("lastMaxValue", 0L)!!
            rebuildSlices()
        }
    }

    /**
     * Runs when the user comes back from WhatsApp. Premium users, or users with free credit left
     * after the count limit, get the one-time rating dialog. Users with both limits used up get
     * the upgrade dialog.
     */
    private var whatsappLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)) {
            // مشترك فعليًا
            showFirstRunDialog()
            return@registerForActivityResult
        }

        val used = AppPreferences.getMediaOptimizedCount(this)
        val min = AppPreferences.getMediaOptimizedCountLimit(this)
        val videoUsed = AppPreferences.getCreditUsed(this)
        val videoMax = AppPreferences.getLimitFreeCredit(this)

        // Example: limit 5, count 5, credits used 3 of 3 makes the second branch true, so the
        // upgrade dialog opens. With credits at 2 of 3 the first branch shows the rating dialog.
        when {
            // ✅ تجاوز دقيقة القص
            used >= min && videoUsed < videoMax -> {
                showFirstRunDialog()
            }

            // ✅ تجاوز الفيديوهات
            used >= min && videoUsed >= videoMax -> {
                showTimeToUpgradeDialog()
            }

            else -> {
                // Below the count limit, a stored last media id lets the server recount before a
                // dialog is chosen. Without one, only the rating dialog is offered.
                if (AppPreferences.getLastOptimizedMediaId(this).isNotEmpty()) {
                    requestLimitAvailable()
                } else {
                    // لم يصل للحد الأقصى
                    showFirstRunDialog()
                }
            }
        }
    }

    /**
     * Any result from the purchase screen opened by the 60-second info dialog closes this screen.
     */
    private var purchaseLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finish()
    }

    /**
     * The package last used to open WhatsApp. Later shares reuse it directly instead of counting
     * installs or asking again.
     */
    private var whatsappPackage: String? = null

    /**
     * Slice length in milliseconds. The value 29950 is the normal mode and 59950 is the premium
     * mode, and rebuildSlices and firstAttempt tell the two modes apart by comparing with 59950.
     */
    private var sliceLength: Long = 29950L

    /**
     * The order of steps matters: the extras and the cached command lists must be read before
     * initViews, because initViews uses sliceInputs to choose the thumbnail source and the
     * progress total.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        path = intent.getStringExtra("path")
        videoDuration = intent.getLongExtra("videoDuration", 0L)
        sourcePath = intent.getStringExtra("sourcePath") ?: path
        isFromPhoto = intent.getBooleanExtra("isFromPhoto", false)

        // These slices are cleared and rebuilt by the rebuildSlices call inside initViews. What
        // lasts from this block is sliceInputs and sliceOutputs being filled.
        if (StatusCache.hasData()) {
            val sourcePaths = StatusCache.getSourcePaths()
            sliceInputs = StatusCache.getCommands30()
            sliceOutputs = StatusCache.getOutputs30()
            val durationsMs = StatusCache.getDurations30()
            var cursor = 0L
            for (i in sliceInputs.indices) {
                // A slice with no cached duration counts as 30000 ms. Each slice starts where the
                // previous one ended, so durations of 30000 and 12000 give ranges 0–30000 and
                // 30000–42000.
                val duration = durationsMs.getOrElse(i) { 30000L }
                val model = SliceModel()
                model.startMs = cursor
                cursor += duration
                model.endMs = cursor
                // When there are fewer source paths than commands, the remaining slices use the
                // screen's sourcePath.
                model.sourcePath = if (i < sourcePaths.size) sourcePaths[i] else sourcePath
                slices.add(model)
            }
        }

        initViews()
        setupClickListeners()
    }

    /**
     * Sets the trial flag before updateUiForMode and the API services before any request. The
     * slice grid must be attached before rebuildSlices reshapes it. It then sets the progress
     * total, the ads and the purchase receiver.
     */
    private fun initViews() {

        val used = AppPreferences.getMediaOptimizedCount(this)
        val min = AppPreferences.getMediaOptimizedCountLimit(this)

        val videoUsed = AppPreferences.getCreditUsed(this)
        val videoMax = AppPreferences.getLimitFreeCredit(this)

        // وصل حد الدقائق لكن لم يصل حد الفيديوهات
        isTrialMode = used >= min && videoUsed < videoMax && !AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)

        // Two clients: the first carries the file uploads in uploadFile, the second carries the
        // limit, company number and media calls.
        apiService = RetrofitClient.createGraphApiService()
        contextApiService = RetrofitClient.createApiService(this)

        // تحديد نموذج الـ UI حسب نوع المدخل: صورة أو فيديو
        binding.layoutDuration.visibility = if (isFromPhoto) View.GONE else View.VISIBLE

        updateUiForMode()

        // Cached slices show the original source. Otherwise path itself is both the thumbnail and
        // the adapter's image.
        val imageSource = if (sliceInputs.isNotEmpty()) sourcePath else path

        Glide.with(this).load(imageSource)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(20, 2)))
            .into(binding.ivThumbnail)

        binding.rvSlices.layoutManager = GridLayoutManager(this, 3)
        adapter = SliceAdapter(this, slices, imageSource, this)
        binding.rvSlices.adapter = adapter

        // The first call moves stepIndex from 0 to 1, which shows step 1 of the list.
        updateStepText()
        rebuildSlices()
        val totalDuration =
            if (sliceInputs.isNotEmpty()) slices.sumOf { (it.endMs ?: 0L) - (it.startMs ?: 0L) }.toInt().coerceAtLeast(1000)
            else {
                // Used as the progress total when MediaPlayer fails on the file or throws. Any
                // exception is swallowed here.
                var duration = 30000
                try {
                    duration = MediaPlayer.create(this, Uri.fromFile(File(path!!))).run { duration.also { release() } }
                } catch (e: Exception) {
                }
                duration
            }

        // The callback is global to FFmpegKit, so onDestroy removes it. Every statistics event is
        // posted to the UI thread and applied only to the slice whose sessionId matches.
        FFmpegKitConfig.enableStatisticsCallback { statistics: Statistics ->
            this.runOnUiThread {
                // Example: a statistics time of 15000 against a total of 30000 gives 50 percent.
                // The value is divided by the whole total, not by the one slice's length.
                val percentage = statistics.time.toString().toFloat() / totalDuration * 100
                // تحديث حالة العنصر الذي يتم معالجته
                val slice = slices.indexOfFirst { it.sessionId == statistics.sessionId }
                if (slice != -1) {
                    slices[slice].progress = percentage.toInt()
                    adapter?.notifyItemChanged(slice, Unit)
                }
            }
        }

        initAds()

        // When a purchase broadcast arrives, the screen switches to premium UI and drops the
        // banner without being restarted.
        val br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateUiForMode()
                hideBannerIfShown()
            }
        }
        brPurchased = br

        // Registration errors are ignored, and onDestroy likewise ignores errors when
        // unregistering.
        try {
            registerReceiver(br, IntentFilter(Globals.purchaseBroadcastAction))
        } catch (_: Exception) {
        }
    }

    /**
     * Asks the server about the last stored media id and then repeats the local counting that
     * createMedia does, so both places must change together. Whatever the answer, one of the two
     * dialogs is offered at the end, and a failed call falls back to the rating dialog.
     */
    private fun requestLimitAvailable() {
        contextApiService!!.checkLimitAvailable(
            resources.getString(R.string.app_name),
            AppPreferences.getLastOptimizedMediaId(this),
            "android",
            RetrofitClient.readToken(this)
        ).enqueue(object : Callback<LimitAvailableResponse> {
            override fun onResponse(
                call: Call<LimitAvailableResponse>, response: Response<LimitAvailableResponse>
            ) {
                // A null or zero access marks the limit as unavailable and preloads an
                // interstitial. Only a positive count keeps it available.
                if (response.body()?.status == true) {
                    if (response.body()?.data?.access != null) {
                        if (response.body()?.data?.access == 0) {
                            AppPreferences.setInUserLifeTimePurchased(this@CompressActivity, false)
                            loadInterstitial()
                        } else {
                            AppPreferences.setInUserLifeTimePurchased(this@CompressActivity, true)
                        }
                    } else {
                        AppPreferences.setInUserLifeTimePurchased(this@CompressActivity, false)
                        loadInterstitial()
                    }
                    // The server's mediaOptimizedCount replaces the local count, and then one is added for
                    // this send. Example: the server reports 4 and the maximum is 5, so the local
                    // count becomes 5 and the limit rule below applies.
                    AppPreferences.setMediaOptimizedCount(this@CompressActivity, response.body()?.data?.mediaOptimizedCount!!)
                    val newCount = AppPreferences.getMediaOptimizedCount(this@CompressActivity) + 1
                    AppPreferences.setMediaOptimizedCount(this@CompressActivity, newCount)

                    if (newCount >= AppPreferences.getMediaOptimizedCountLimit(this@CompressActivity) &&
                        (!isTrialMode || AppPreferences.getTrialData(this@CompressActivity).isEmpty())
                    ) {
                        AppPreferences.saveTrialData(this@CompressActivity)
                        AppPreferences.markLimitReached(this@CompressActivity)
                        AppPreferences.saveLimitReachedTime(this@CompressActivity)
                        AppPreferences.setCreditUsed(
                            this@CompressActivity, AppPreferences.getLimitFreeCredit(this@CompressActivity)
                        )
                    }

                    // In trial mode every media item also uses one free credit. Example: credits
                    // used 2 and a free credit of 3 gives 3, which marks the limit as reached.
                    if (isTrialMode) {
                        val videoCount = AppPreferences.getCreditUsed(this@CompressActivity) + 1
                        AppPreferences.setCreditUsed(this@CompressActivity, videoCount)

                        if (videoCount >= AppPreferences.getLimitFreeCredit(this@CompressActivity)) {
                            AppPreferences.markLimitReached(this@CompressActivity)
                        }
                    }

                    this@CompressActivity.updateLimitLabel()

                    // The counts are read again after the updates above, so the dialog reflects
                    // this send: credits left gives the rating dialog, none left gives the upgrade
                    // dialog.
                    val used = AppPreferences.getMediaOptimizedCount(this@CompressActivity)
                    val min = AppPreferences.getMediaOptimizedCountLimit(this@CompressActivity)

                    if (used >= min) {
                        val videoUsed = AppPreferences.getCreditUsed(this@CompressActivity)
                        val videoMax = AppPreferences.getLimitFreeCredit(this@CompressActivity)
                        if (videoUsed < videoMax) {
                            // انتهت الدقائق لكن لم تنته الفيديوهات
                            showFirstRunDialog()
                        } else {
                            // انتهى كل شيء
                            showTimeToUpgradeDialog()
                        }
                    } else {
                        showFirstRunDialog()
                    }

                } else {
                    showFirstRunDialog()
                }
            }

            override fun onFailure(call: Call<LimitAvailableResponse>, t: Throwable) {
                showFirstRunDialog()
            }
        })
    }

    /**
     * Premium users get no ad area, timer or ad loads at all. Free users get a banner, one
     * preloaded rewarded ad and the interstitial timer.
     */
    private fun initAds() {
        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)) {
            binding.layoutAds.visibility = View.GONE
            return
        } else {
            binding.layoutAds.visibility = View.VISIBLE
        }

        loadBannerAd()

        loadRewardedAd()

        // Scheduled only for free users, with no initial delay; cancelled in onDestroy.
        adTimer = Timer("MainActivity").apply { schedule(limitTask, 0, 500) }
    }

    /**
     * The banner area is at least 50 dp tall, or the standard banner height when that is larger.
     * The banner stays hidden until a load succeeds.
     */
    private fun loadBannerAd() {
        val bannerHeight = max(AdSize.BANNER.getHeightInPixels(this), Utils.dpToPx(50f, this).toInt())
        binding.layoutBanner.layoutParams.height = bannerHeight
        val adRequest = AdRequest.Builder().build()
        binding.adView.loadAd(adRequest)
        binding.adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                binding.adView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                binding.adView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only one interstitial is loaded or held at a time. The ad is cleared once it is dismissed or
     * fails to show, so the timer can fetch the next one.
     */
    private fun loadInterstitial() {
        if (!isAdLoading && interstitialAd == null) {
            isAdLoading = true
            val adRequest = AdRequest.Builder().build()
            // The load is posted to the UI thread because this method is also called from the
            // Timer thread.
            runOnUiThread {
                InterstitialAd.load(
                    this,
                    getString(R.string.interstitial_ad_unit_id),
                    adRequest,
                    InterstitialAdCallback(this))
            }
        }
    }

    /**
     * Loaded once per screen in initAds. The fields in showRewardedAd set it back to null after
     * use, and the code here does not load it again.
     */
    private fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            resources.getString(R.string.rewarded_ad_unit_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                }
            })
    }

    /**
     * Always ends in b.onAdDone, either at once or when the ad closes or fails to show. Callers
     * put their real action there, such as finishing or going back.
     */
    fun showInterstitial(b: InterstitialAdCallbacks) {

        val currentTime = System.currentTimeMillis()
        val lastRequestTime = currentTime - AppPreferences.getLastDateForAds(this)

        // Example: with an ad duration of 60000 and the last ad 20000 ms ago, no ad is shown and
        // onAdDone runs immediately.
        if (AppPreferences.isFeatureAvailable(this) || lastRequestTime <= AppPreferences.getAdDuration(this) ||
            AppPreferences.isFeatureEnabled(this)
        ) {
            b.onAdDone()
            return
        }

        if (interstitialAd != null) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    AppOpenManager.adLoading = false
                    interstitialAd = null
                    b.onAdDone()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    b.onAdDone()
                }

                override fun onAdShowedFullScreenContent() {
                    // The shared ad flag is raised while this ad covers the screen. Recording the
                    // show time starts the gap that both show methods and the timer respect.
                    AppOpenManager.adLoading = true
                    AppPreferences.setLastDateForAds(this@CompressActivity, System.currentTimeMillis())
                    b.onAdShown()
                }
            }

            interstitialAd?.show(this@CompressActivity)
        } else {
            b.onAdDone()
        }
    }

    /**
     * Follows the same gap and premium rules as showInterstitial. It is only shown if
     * loadRewardedAd has already succeeded, and the reward callback does nothing.
     */
    fun showRewardedAd(b: RewardedAdCallbacks) {
        val currentTime = System.currentTimeMillis()
        val lastRequestTime = currentTime - AppPreferences.getLastDateForAds(this)

        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this) || rewardedAd == null ||
            lastRequestTime <= AppPreferences.getAdDuration(this)
        ) {
            b.onAdDone()
            return
        }

        rewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
            }

            override fun onAdDismissedFullScreenContent() {
                rewardedAd = null
                b.onAdDone()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                rewardedAd = null
                b.onAdDone()
            }

            override fun onAdImpression() {
            }

            override fun onAdShowedFullScreenContent() {
                AppPreferences.setLastDateForAds(this@CompressActivity, System.currentTimeMillis())
                b.onAdShown()
            }
        }

        rewardedAd!!.show(this@CompressActivity) { _ ->
        }
    }

    /**
     * left is the free count minus the used count, never below zero. Example: limit 10 and used 8
     * give left 2, which gets the low color and the label "daily_limit:2". Trial mode instead
     * shows the free credits left, always in the low color.
     */
    private fun updateLimitLabel() {
        val used = AppPreferences.getMediaOptimizedCount(this)
        val min = AppPreferences.getMediaOptimizedCountLimit(this)
        val left = max(min - used, 0)

        if (left > 3 && !isTrialMode) binding.tvLimit.setTextColor(resources.getColor(R.color.limit_ok))
        else binding.tvLimit.setTextColor(resources.getColor(R.color.limit_low))

        if (!isTrialMode) binding.tvLimit.text = resources.getString(R.string.daily_limit) + ":" + left
        else {
            val left2 = max(AppPreferences.getLimitFreeCredit(this) - AppPreferences.getCreditUsed(this), 0)

            binding.tvLimit.text = resources.getString(R.string.video_limit) + " :" + left2
        }
    }

    /**
     * The message holds the bolded share text and the media id in angle brackets. It is sent to
     * the company number through the public send link and opened in a chosen WhatsApp package.
     */
    private fun shareToWhatsapp(companyNumber: String?, createMediaId: String?) {

        val templateText = """*${resources.getString(R.string.share_text)}*

 <$createMediaId>"""

        val phoneNumber = companyNumber
        // URLEncoder uses form encoding, so spaces in the message become '+' in the link.
        val encodedMessage = URLEncoder.encode(templateText, "UTF-8")
        val whatsappUrl = "https://api.whatsapp.com/send?phone=$phoneNumber&text=$encodedMessage"
        val whatsappIntent = Intent(Intent.ACTION_VIEW)
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, "Your message here")
        val finalUri = whatsappUrl.toUri()
        whatsappIntent.data = finalUri
        // A package that was remembered but has since been uninstalled gives the missing-app
        // toast. The code does not fall back to counting installs.
        if (whatsappPackage != null) {

            try {
                packageManager.getPackageInfo(whatsappPackage!!, PackageManager.GET_ACTIVITIES)
                whatsappIntent.`package` = whatsappPackage!!
                launchWhatsapp(whatsappIntent)

            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(this, resources.getString(R.string.whatsapp_missing), Toast.LENGTH_SHORT).show()
            }
        } else {
            // No install shows a toast, one install opens directly, and several installs open a
            // picker.
            when (Globals.countWhatsAppInstalls(this)) {
                0 -> {

                    Toast.makeText(
                        this, resources.getString(R.string.whatsapp_missing), Toast.LENGTH_SHORT
                    ).show()
                }

                1 -> {
                    whatsappIntent.`package` = Globals.getWhatsAppPackage(this)

                    launchWhatsapp(whatsappIntent)
                }

                else -> {
                    val choiceDialogBinding = ChoiceDialogBinding.inflate(
                        layoutInflater
                    )

                    val choiceDialog = Dialog(this, R.style.CompressDialog)
                    choiceDialog.setCancelable(true)
                    choiceDialog.setContentView(choiceDialogBinding.root)

                    choiceDialog.show()

                    choiceDialogBinding.layoutContent.setOnClickListener(null)

                    // The picker hides the buttons for the three known package names that are not
                    // installed.
                    if (!Globals.isPackageInstalled(this, "com.whatsapp")) {
                        choiceDialogBinding.btnWhatsapp.visibility = View.GONE
                    }
                    if (!Globals.isPackageInstalled(this, "com.whatsapp.w4b")) {
                        choiceDialogBinding.btnWhatsappBusiness.visibility = View.GONE
                    }
                    if (!Globals.isPackageInstalled(this, "com.gbwhatsapp")) {
                        choiceDialogBinding.btnGbWhatsapp.visibility = View.GONE
                    }

                    choiceDialogBinding.ivClose.setOnClickListener {

                        choiceDialog.dismiss()
                    }

                    choiceDialogBinding.btnCancel.setOnClickListener {

                        choiceDialog.dismiss()
                    }

                    choiceDialogBinding.btnWhatsapp.setOnClickListener {
                        choiceDialog.dismiss()
                        whatsappIntent.`package` = "com.whatsapp"

                        launchWhatsapp(whatsappIntent)
                    }

                    choiceDialogBinding.btnWhatsappBusiness.setOnClickListener {
                        choiceDialog.dismiss()
                        whatsappIntent.`package` = "com.whatsapp.w4b"

                        launchWhatsapp(whatsappIntent)
                    }
                    choiceDialogBinding.btnGbWhatsapp.setOnClickListener {
                        choiceDialog.dismiss()
                        whatsappIntent.`package` = "com.gbwhatsapp"

                        launchWhatsapp(whatsappIntent)
                    }
                }
            }
        }
    }

    /**
     * Every WhatsApp launch goes through here so that the chosen package is remembered and the
     * return is handled by whatsappLauncher. Launch errors show the same toast as a missing app.
     */
    private fun launchWhatsapp(whatsappIntent: Intent) {
        Globals.logEvent(this, "open_whatsapp_for_video")
        try {
            whatsappPackage = whatsappIntent.`package`
            // App-open ads are turned off while the user has not yet rated, so that coming back
            // does not cover the rating dialog.
            if (!AppPreferences.isRateUs(this)) {
                AppOpenManager.appOpenEnabled = false
            }

            whatsappLauncher.launch(whatsappIntent)

        } catch (ex: Exception) {
            Toast.makeText(this, resources.getString(R.string.whatsapp_missing), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Done may be delayed by an interstitial. The screen finishes only when the ad flow reports
     * done.
     */
    private fun initContinueClick() {
        binding.btnDone.setOnClickListener {
            showInterstitial(object : InterstitialAdCallbacks {
                override fun onAdDone() {
                    finish()
                }

                override fun onAdShown() {
                }
            })
        }
    }

    /**
     * Encoding is not started offline because uploading needs the network afterwards.
     */
    private fun initStartClick() {
        binding.btnStart.setOnClickListener {
            if (Utils.isNetworkAvailable(this)) {
                startCompressing()
            } else {
                Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Premium users never see this button normally. If it is tapped for them anyway, it acts like
     * Start.
     */
    private fun initUpgradeClick() {
        binding.btnUpgrade.setOnClickListener {
            if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
                val purchaseIntent = Intent(this@CompressActivity, PurchaseActivity::class.java)
                startActivity(purchaseIntent)

            } else {
                binding.btnStart.performClick()
            }
        }
    }

    private fun initSkipClick() {
        // Cancel stops the running encodes before the screen closes.
        binding.btnCancel.setOnClickListener { showInterstitial(StopClickListener(this)) }
    }

    /**
     * Tapping the row toggles the checkbox, and each change rebuilds the slices: one slice when
     * unchecked, sliceLength pieces when checked.
     */
    private fun initSplitClick() {

        binding.layoutSplit.setOnClickListener {

            binding.cbSplit.isChecked = !binding.cbSplit.isChecked
        }
        binding.cbSplit.setOnCheckedChangeListener { _: CompoundButton?, _: Boolean ->
            rebuildSlices()
        }
    }

    /**
     * Each tap slides the card in and moves to the next instruction step, wrapping back to step 1.
     */
    private fun initToggleClick() {
        binding.btnNextStep.setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this@CompressActivity, R.anim.slide_in)
            binding.cardStep.startAnimation(animation)
            updateStepText()
        }
    }

    private fun initToggleText() {
        binding.layoutStep.setOnClickListener { binding.btnNextStep.performClick() }
    }

    private fun initSendClick() {
        binding.btnSendWhatsapp.setOnClickListener {

            shareToWhatsapp(companyNumber, createMediaId)
        }
    }

    /**
     * Position 0 is the 30-second mode and position 1 the 60-second mode. Free users who pick 60
     * seconds are put back at position 0 and shown the upgrade info dialog.
     */
    private fun setupClickListeners() {
        initContinueClick()
        initStartClick()
        initUpgradeClick()
        initSkipClick()
        initSplitClick()
        initToggleClick()
        initToggleText()
        initSendClick()

        binding.durationSelector.setOnPositionChangedListener { position: Int ->
            when (position) {
                0 -> {
                    sliceLength = 29950L
                    rebuildSlices()

                }

                1 -> {
                    // Dismissing that info dialog closes the whole screen. Only its upgrade button
                    // avoids this, by clearing the dismiss listener first.
                    if (!AppPreferences.isFeatureAvailable(this)
                        && !AppPreferences.isFeatureEnabled(this)
                    ) {
                        // رجّع المؤشر وأظهر ديالوج
                        binding.durationSelector.setPosition(0, true)
                        showInfoDialog(true)
                    } else {
                        // مدة أطول للمشتركين
                        sliceLength = 59950L
                        rebuildSlices()
                    }
                }
            }
        }
    }

    /**
     * Photos cycle through 1, 2, 3 and then back to 1. Videos alternate between 1 and 2. Any value
     * not matched, including the starting 0, falls back to step 1.
     */
    private fun updateStepText() {
        if (isFromPhoto) {
            val steps = resources.getStringArray(R.array.steps_photo)
            when (stepIndex) {

                2 -> {
                    stepIndex = 3
                    binding.tvStepCount.text = "3/3"
                    binding.tvStepText.text = steps[2]
                }

                1 -> {
                    stepIndex = 2
                    binding.tvStepCount.text = "2/3"
                    binding.tvStepText.text = steps[1]
                }

                else -> {
                    stepIndex = 1
                    binding.tvStepCount.text = "1/3"
                    binding.tvStepText.text = steps[0]
                }
            }
        } else {
            val steps = resources.getStringArray(R.array.steps_video)

            if (stepIndex == 1) {
                stepIndex = 2
                binding.tvStepCount.text = "2/2"
                binding.tvStepText.text = steps[1]
            } else {
                stepIndex = 1
                binding.tvStepCount.text = "1/2"
                binding.tvStepText.text = steps[0]
            }
        }
    }

    /**
     * Back may first show an interstitial. The real back action runs in the ad's done callback.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showInterstitial(object : InterstitialAdCallbacks {
            override fun onAdDone() {
                callOnBackPressed()
            }

            override fun onAdShown() {
            }
        })
    }

    /**
     * Calls the superclass method directly so that back does not pass through the ad override
     * again.
     */
    fun callOnBackPressed() {
        crashlytics?.setCustomKey("finish_back", "callOnBackPressed() " + Utils.getTimeStamp())

        super.onBackPressed()
    }

    /**
     * Replaces the slices list with a new set and resizes the grid to fit. Both the split checkbox
     * and the duration selector call it, so it must not depend on adapter state.
     */
    private fun rebuildSlices() {
        slices.clear()
        val cacheStatus = StatusCache
        if (cacheStatus.hasData()) {
            // The 60-second mode picks the cached 60-second commands, outputs and durations;
            // otherwise the 30-second set is used. sliceInputs and sliceOutputs are replaced so
            // that the encoder follows the mode.
            val useSlicer = (sliceLength.toInt() == 59950)
            sliceInputs = if (useSlicer) cacheStatus.getCommands60() else cacheStatus.getCommands30()
            sliceOutputs = if (useSlicer) cacheStatus.getOutputs60() else cacheStatus.getOutputs30()
            val sourcePaths = cacheStatus.getSourcePaths()
            val durationsMs = if (useSlicer) cacheStatus.getDurations60() else cacheStatus.getDurations30()
            var cursor = 0L
            for (i in sliceInputs.indices) {
                val duration = durationsMs.getOrElse(i) { 30000L }
                val model = SliceModel()
                model.startMs = cursor
                cursor += duration
                model.endMs = cursor
                model.isSixtySeconds = useSlicer
                val sourceParent = if (i < sourcePaths.size) sourcePaths[i] else sourcePath
                model.sourcePath = sourceParent
                slices.add(model)
            }
        } else {

            // The duration read from the file is preferred. The catch reads the videoDuration
            // field, because the local of the same name is declared only further down.
            val totalVideoDuration: Int = try {
                val mediaPlayer = MediaPlayer.create(this, Uri.fromFile(File(path!!)))
                mediaPlayer.duration.also { mediaPlayer.release() }
            } catch (e: Exception) {
                crashlytics?.recordException(e)
                videoDuration!!.toInt()
            }

            // Example: a total of 95000 with cropStart 2000 and cropEnd 3000 leaves 90000 to
            // split, starting at 2000.
            val videoDuration = totalVideoDuration - (cropStart + cropEnd)

            // This local sliceLength hides the field. With split off it equals the whole remaining
            // duration, which yields a single slice.
            val sliceLength = (if (binding.cbSplit.isChecked) sliceLength else videoDuration)
            val quotient = videoDuration / sliceLength
            val remainder = (videoDuration % sliceLength)
            // Example: 95000 split by 29950 gives quotient 3 and remainder 5150, so there are four
            // slices and the last covers 89850–95000.
            val numSlices = if (remainder > 0) quotient + 1 else quotient
            var i = 0L
            while (i < numSlices) {
                // Slices are laid out from the crop start, so slice i begins at i times
                // sliceLength plus cropStart.
                val start = (i * sliceLength) + cropStart

                val end = when {
                    // Only the last slice is shortened to the remainder. Every other slice is
                    // exactly sliceLength long.
                    i == numSlices - 1 && remainder > 0 -> start + remainder
                    else -> start + sliceLength
                }
                // Skip any slice smaller than 0.9 seconds
                if ((end - start) >= 900) {
                    val model = SliceModel()
                    model.startMs = start
                    model.endMs = end
                    // Reads the field and not the local, so a slice covering the whole video with
                    // split off still records the selected mode.
                    model.isSixtySeconds = this@CompressActivity.sliceLength.toInt() == 59950
                    slices.add(model)
                }
                i++
            }
        }

        val sliceCount = slices.size

        // تحديث عرض القائمة في الواجهة حسب عدد الشرائح
        val constraintSet = ConstraintSet()

        // One slice takes a third of the width in one column, and two slices take two thirds in
        // two columns. Zero or three or more slices take the full width, with 4 columns for more
        // than 6 slices and 3 otherwise.
        when (sliceCount) {
            1 -> {
                constraintSet.clone(binding.layoutSlices)
                constraintSet.constrainPercentWidth(binding.rvSlices.id, 0.33f) // عنصر واحد → عرض ثلث الرأس
                constraintSet.applyTo(binding.layoutSlices)
                binding.rvSlices.layoutManager = GridLayoutManager(this, 1)
            }

            2 -> {
                constraintSet.clone(binding.layoutSlices)
                constraintSet.constrainPercentWidth(binding.rvSlices.id, 0.66f) // عنصران → عرض ثلثين الرأس
                constraintSet.applyTo(binding.layoutSlices)
                binding.rvSlices.layoutManager = GridLayoutManager(this, 2)
            }

            else -> {
                constraintSet.clone(binding.layoutSlices)
                constraintSet.constrainPercentWidth(binding.rvSlices.id, 1f) // أكثر → مساحة كاملة
                constraintSet.applyTo(binding.layoutSlices)
                binding.rvSlices.layoutManager = GridLayoutManager(this, if (slices.size > 6) 4 else 3)
            }
        }

        // تحديث الأداباتر بنهاية التغيير
        adapter?.notifyDataSetChanged()
    }

    /**
     * Switches the labels, the ads-free strip, the upgrade button and the limit label between
     * premium and free. The limit text is refreshed only in free mode.
     */
    private fun updateUiForMode() {
        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)) {
            binding.tvPremium.text = resources.getString(R.string.premium)
            binding.layoutAdsFree.visibility = View.GONE
            binding.btnUpgrade.visibility = View.GONE
            binding.tvLimit.visibility = View.GONE
        } else {
            binding.tvPremium.text = resources.getString(R.string.ads_free)
            binding.layoutAdsFree.visibility = View.VISIBLE
            binding.btnUpgrade.visibility = View.VISIBLE
            binding.tvLimit.visibility = View.VISIBLE

            updateLimitLabel()
        }
    }

    /**
     * Shows a dialog with the two plans and a countdown to local midnight. Closing it by any means
     * finishes the screen, and the pro plan opens the purchase screen first.
     */
    private fun showTimeToUpgradeDialog() {
        val timeToUpgradeBinding = DialogTimeToUpgradeBinding.inflate(layoutInflater)
        val dialog = Dialog(this, R.style.CompressDialog)
        dialog.setContentView(timeToUpgradeBinding.root)
        dialog.setCancelable(true)
        // Both boxes take the height of the taller one
        timeToUpgradeBinding.root.post {
            val maxHeight = max(
                timeToUpgradeBinding.layoutFreePlan.height, timeToUpgradeBinding.layoutProPlan.height
            )
            timeToUpgradeBinding.layoutFreePlan.layoutParams.height = maxHeight
            timeToUpgradeBinding.layoutProPlan.layoutParams.height = maxHeight
            timeToUpgradeBinding.layoutFreePlan.requestLayout()
            timeToUpgradeBinding.layoutProPlan.requestLayout()
        }
        // The countdown loop below checks isShowing, so if the dialog was never shown the loop
        // ends at once.
        if (!isFinishing) {
            dialog.show()
        }
        // Today at 23:59:59.999 in the device's time zone.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val endOfDay = calendar.timeInMillis
        // Countdown to the end of the day while the dialog is open
        lifecycleScope.launch {
            // The loop runs on lifecycleScope, so it also stops when the screen is destroyed.
            while (dialog.isShowing) {
                val remaining = (endOfDay - System.currentTimeMillis()).coerceAtLeast(0L)
                // Example: 3723000 ms remaining gives 1, 2 and 3, shown as 01:02:03.
                val hours = remaining / 3600000
                val minutes = remaining / 60000 % 60
                val seconds = remaining / 1000 % 60
                timeToUpgradeBinding.timerText.text =
                    String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                delay(1000)
            }
        }
        timeToUpgradeBinding.layoutContent.setOnClickListener(null)
        dialog.setOnDismissListener { finish() }
        timeToUpgradeBinding.btnClose.setOnClickListener { dialog.dismiss() }
        timeToUpgradeBinding.layoutProPlan.setOnClickListener {
            dialog.dismiss()
            startActivityForResult(Intent(this, PurchaseActivity::class.java), 1300)
        }
        timeToUpgradeBinding.btnCancel.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Tells the user that 60-second clips need an upgrade. Closing it finishes the screen.
     * Upgrading removes that listener so that the purchase result, through purchaseLauncher,
     * finishes it instead.
     */
    private fun showInfoDialog(isSixtySeconds: Boolean) {
        val infoBinding = DialogInfoBinding.inflate(layoutInflater)
        val dialog = Dialog(this, R.style.CompressDialog)
        dialog.setContentView(infoBinding.root)
        dialog.setCancelable(true)
        if (!isFinishing) {
            dialog.show()
        }
        if (isSixtySeconds) {
            infoBinding.tvTitle.text = getString(R.string.sixty_seconds_title)
            infoBinding.tvMessage.text = getString(R.string.sixty_seconds_message)
        }
        infoBinding.layoutContent.setOnClickListener(null)
        dialog.setOnDismissListener { finish() }
        infoBinding.ivClose.setOnClickListener { dialog.dismiss() }
        infoBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        infoBinding.btnUpgrade.setOnClickListener {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            val intent = Intent(this, PurchaseActivity::class.java)
            purchaseLauncher.launch(intent)
        }
    }

    /**
     * Shows the rating dialog at most once overall, because the flag is saved before the dialog is
     * shown. Any error while showing it is ignored.
     */
    private fun showFirstRunDialog() {
        try {
            if (!isFinishing) {
                if (!AppPreferences.isRateUs(this)) {
                    AppPreferences.setRateUs(this, true)
                    RatingDialog(this).show()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Shown when a slice is still over 16 MB after its smallest scale. Stop goes through the
     * cancel button's ad and stop flow. Back resets the controls so that the user can change
     * settings and start again.
     */
    fun showVideoLimitDialog() {
        val videoLimitDialog = Dialog(this, R.style.FullScreenDialog)
        val videoLimitBinding = DialogVideoLimitBinding.inflate(layoutInflater)
        videoLimitDialog.setCancelable(false)
        videoLimitDialog.setContentView(videoLimitBinding.root)
        videoLimitBinding.btnStop.setOnClickListener {
            binding.btnCancel.performClick()
            videoLimitDialog.dismiss()
        }
        videoLimitBinding.btnBack.setOnClickListener {
            binding.btnStart.visibility = View.VISIBLE
            binding.btnUpgrade.visibility = View.VISIBLE
            binding.layoutSplit.visibility = View.GONE
            binding.btnCancel.visibility = View.GONE
            binding.tvLimit.visibility = View.VISIBLE
            binding.layoutDuration.visibility = View.GONE
            updateUiForMode()
            adapter?.setCompressing(false)
            adapter?.notifyDataSetChanged()
            videoLimitDialog.dismiss()
        }
        if (!isFinishing && !isDestroyed) {
            videoLimitDialog.show()
        }
    }

    /**
     * Hides the setup controls and starts two jobs in parallel: fetching the company number and
     * encoding from slice 0. Either one can finish first.
     */
    private fun startCompressing() {
        binding.btnStart.visibility = View.GONE
        binding.btnUpgrade.visibility = View.GONE
        binding.layoutSplit.visibility = View.GONE
        binding.btnCancel.visibility = View.VISIBLE
        binding.tvLimit.visibility = View.GONE
        binding.layoutDuration.visibility = View.GONE
        adapter?.setCompressing(true)
        adapter?.notifyDataSetChanged()
        // Clearing these makes a company number from an earlier session unable to start this
        // session's upload before fetchLiveStatus answers.
        companyNumber = null
        companyNumberId = null
        fetchLiveStatus()
        // In 60-second mode every slice starts at attempt 1. The uncached path then begins at 720
        // wide, and the cached path begins at its 720 replacement, skipping the full-size pass.
        compressVideos(0, firstAttempt())
        showRewardedAd(NoOpCallbacks())
    }

    /** 60-second slices start at attempt 1, skipping the full-size pass; 30-second ones at 0. */
    private fun firstAttempt() = if (sliceLength.toInt() == 59950) 1 else 0

    /**
     * Encodes slice index at the given attempt, where a higher attempt means a smaller scale. It
     * moves forward through the completion callbacks of the async sessions. An index past the end
     * finishes the chain.
     */
    private fun compressVideos(index: Int, attempt: Int) {
        // Reset on every step, so it is only true after the index has passed the last slice.
        isCompressed = false
        if (index >= slices.size) {
            // The last slice completes on FFmpeg's thread. The rest runs on the main thread, where
            // the company number response arrives too, so only one of the two starts the upload.
            runOnUiThread {
                isCompressed = true
                adapter?.setCompressing(false)
                if (!Utils.isNetworkAvailable(this)) {
                    Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    crashlytics?.setCustomKey(
                        "finish_back", "finish() by After-compressVideos-no-internet " + Utils.getTimeStamp()
                    )
                    finish()
                } else {
                    startWaProcess()
                }
            }
            return
        }
        // Cached commands are complete as they are and only have their scale changed, so none of
        // the filter building below applies to them.
        if (sliceInputs.isNotEmpty()) {
            compressCachedSlice(index, attempt)
            return
        }

        // Every retry scales the video down to get under the size limit
        var crf = 22
        var filter = ""
        // Free users get the watermark image as a second input, overlaid on the video. Any scaling
        // is appended after the overlay inside the same filter graph.
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            val logoFile = File(Globals.getAppDir(this) + getString(R.string.watermark_file_name))
            if (attempt > 0) {
                // Attempts 1 and 2 scale to 720 wide and attempt 3 or later to 540. Only attempt 2
                // raises crf to 24. The height trunc(ow/a/2)*2 keeps it even: 1920x1080 scaled to
                // 720 gives 404.
                filter = if (attempt <= 2) ",scale=720:trunc(ow/a/2)*2" else ",scale=540:trunc(ow/a/2)*2"
                crf = if (attempt == 2) 24 else 22
            } else {
                // On the first attempt, a source whose second resolution value is 2160 or more is
                // brought down to 1080 wide. Smaller sources keep their size.
                val resolution = VideoUtils.getVideoResolution(this, Uri.fromFile(File(path!!)))
                if (resolution != null && resolution[1] >= 2160) {
                    filter = ",scale=1080:trunc(ow/a/2)*2"
                }
            }
            // scale2ref sizes the logo to a quarter of the video's width while keeping the logo's
            // own aspect ratio. The overlay places it 25 pixels from the right and bottom edges.
            filter = "-i " + logoFile.path +
                    " -filter_complex '[1][0]scale2ref=w=iw*0.25:h=ow/mdar[logo][Video];[Video][logo]overlay=W-w-25:H-h-25" +
                    filter + "' "
        } else if (attempt > 0) {
            filter = if (attempt <= 2) "-filter_complex '[0]scale=720:trunc(ow/a/2)*2' "
            else "-filter_complex '[0]scale=540:trunc(ow/a/2)*2' "
            crf = if (attempt == 2) 24 else 22
        } else {
            val resolution = VideoUtils.getVideoResolution(this, Uri.fromFile(File(path!!)))
            if (resolution != null && resolution[1] >= 2160) {
                filter = "-filter_complex '[0]scale=1080:trunc(ow/a/2)*2' "
            }
        }

        // Slice bounds are turned into seconds for -ss and -t. -ss comes before -i, so it seeks in
        // the input.
        val start = Utils.msToSeconds(slices[index].startMs!!).toString()
        val duration = Utils.msToSeconds(slices[index].endMs!! - slices[index].startMs!!).toString()
        val fileName = "clear_status_" + System.currentTimeMillis() + ".mp4"
        val file = File(Globals.getDataDir(this), fileName)
        // The buffer size follows the slice length, so a 29950 ms slice gets 7600k against the
        // fixed 3800k maxrate.
        val bufferSize = getBufferSize(slices[index].endMs!! - slices[index].startMs!!)
        // Each run writes to a new file named with the current time. The last three arguments are
        // empty log and statistics callbacks, so progress comes only from the global statistics
        // callback.
        val session = FFmpegKit.executeAsync(
            "-ss " + start + " -t " + duration + " -i '" + path + "' " + filter +
                    "-c:v libx264 -crf " + crf + " -maxrate 3800k -bufsize " + bufferSize +
                    "k -r 29.97 -ar 44.1k -b:a 128k -movflags +faststart -f mp4 -threads " +
                    Runtime.getRuntime().availableProcessors() + " " + file.path,
            { completedSession: FFmpegSession ->
                if (ReturnCode.isSuccess(completedSession.returnCode)) {
                    // A file over 16 MB resets the row's progress and encodes the same slice again
                    // at the next attempt. After attempt 3 the limit dialog is shown instead.
                    if (Utils.getFileSizeMb(file) > 16.0) {
                        runOnUiThread {
                            slices[index].progress = 0
                            adapter?.notifyItemChanged(index, Unit)
                        }
                        if (attempt >= 3) {
                            runOnUiThread { showVideoLimitDialog() }
                        } else {
                            compressVideos(index, attempt + 1)
                        }
                    } else {
                        runOnUiThread {
                            slices[index].progress = 100
                            adapter?.notifyItemChanged(index, Unit)
                        }
                        // The next slice starts again at the mode's first attempt, not at the
                        // attempt this slice reached.
                        compressVideos(index + 1, firstAttempt())
                    }
                } else if (!ReturnCode.isCancel(completedSession.returnCode)) {
                    // A cancelled session, for example one stopped by FFmpegKit.cancel, does
                    // nothing here. Any other failure ends the whole screen.
                    runOnUiThread { showEncodeFailure() }
                }
            },
            { },
            { }
        )
        // Set after executeAsync returns. Statistics for this session match the slice once this
        // assignment has been made.
        slices[index].sessionId = session.sessionId
        slices[index].fileName = fileName
    }

    /**
     * Re-runs a cached command at a smaller scale by swapping the "scale=1080:" text for 720 or
     * 540. There are at most three tries, and anything still over 16 MB shows the limit dialog.
     */
    private fun compressCachedSlice(index: Int, attempt: Int) {
        val scales = listOf(1080, 720, 540)
        // Attempt 0 gives 1080, 1 gives 720 and 2 gives 540. Any other attempt is treated as 540.
        val scale = if (attempt >= 0 && attempt < scales.size) scales[attempt] else 540
        val nextAttempt = attempt + 1
        var command = sliceInputs[index]
        // Attempt 0 runs the command unchanged. A command without the exact "scale=1080:" text
        // stays unchanged on every attempt.
        if (attempt != 0) {
            command = command.replace("scale=" + scales[0] + ":", "scale=" + scale + ":")
        }
        val outputPath = sliceOutputs[index]
        val outputFile = File(outputPath)
        val fileName = outputFile.name
        val parentFile = outputFile.parentFile
        // mkdirs is called while the log message is being built, so the missing output folder is
        // created by this log call.
        if (parentFile != null && !parentFile.exists()) {
            AndroidLog.d(
                "CompressActivity",
                "Output dir did NOT exist. Created: " + parentFile.mkdirs() + ", path: " + parentFile.path
            )
        } else {
            AndroidLog.d(
                "CompressActivity",
                "Output dir exists: " + parentFile?.exists() + ", path: " + parentFile?.path
            )
        }
        AndroidLog.d("CompressActivity", "Slice $index attempt $attempt scale=$scale")
        AndroidLog.d("CompressActivity", "Output path: $outputPath")
        AndroidLog.d("CompressActivity", "CMD: $command")
        val session = FFmpegKit.executeAsync(
            command,
            { completedSession: FFmpegSession ->
                if (ReturnCode.isSuccess(completedSession.returnCode)) {
                    if (Utils.getFileSizeMb(outputFile) > 16.0) {
                        runOnUiThread {
                            slices[index].progress = 0
                            adapter?.notifyItemChanged(index, Unit)
                        }
                        // The decision uses nextAttempt: a file over 16 MB at attempt 2 makes
                        // nextAttempt 3, which shows the limit dialog without a fourth encode.
                        if (nextAttempt >= scales.size) {
                            runOnUiThread { showVideoLimitDialog() }
                        } else {
                            compressVideos(index, nextAttempt)
                        }
                    } else {
                        runOnUiThread {
                            slices[index].progress = 100
                            adapter?.notifyItemChanged(index, Unit)
                        }
                        // Uploading later looks this name up in the data directory.
                        slices[index].fileName = fileName
                        compressVideos(index + 1, firstAttempt())
                    }
                } else if (!ReturnCode.isCancel(completedSession.returnCode)) {
                    runOnUiThread { showEncodeFailure() }
                }
            },
            { },
            { }
        )
        slices[index].sessionId = session.sessionId
        slices[index].fileName = fileName
    }

    /**
     * Returns the buffer in k: under 6000 ms gives 1900, under 11000 gives 3800, under 16000 gives
     * 5700 (1.5 × 3800), and anything longer gives 7600.
     */
    private fun getBufferSize(durationMs: Long): Int {
        return (if (durationMs < 6000L) 1900.0
        else if (durationMs < 11000L) 3800.0
        else (if (durationMs < 16000L) 1.5 else 2.0) * 3800.0).toInt()
    }

    /**
     * Run when a purchase broadcast arrives. The banner is destroyed only if the ad area is still
     * visible, so a second broadcast does nothing.
     */
    private fun hideBannerIfShown() {
        if (binding.layoutAds.visibility == View.VISIBLE) {
            destroyBanner()
            binding.layoutAds.visibility = View.GONE
        }
    }

    private fun destroyBanner() {
        try {
            binding.adView.destroy()
            binding.adView.visibility = View.GONE
        } catch (_: Exception) {
        }
    }

    /**
     * Sends all slices as one JSON array together with the company number id, premium flag,
     * language and trial flag. On success it stores the media id, updates the counts and shows the
     * send button. A failed call closes the screen.
     */
    private fun createMedia() {
        val slicesJson = "[" + slices.map { it.toJson() }.joinToString(",") + "]"
        val isPremium = if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) 0 else 1
        // Turns the language code "in" into "id" before sending it.
        val language = LocaleHelper.getLocale(this).language.replace("in", "id")
        contextApiService?.createMedia(
            companyNumberId,
            slicesJson,
            "v3",
            isPremium,
            language,
            if (isTrialMode) 1 else 0,
            "android",
            RetrofitClient.readToken(this)
        )?.enqueue(object : Callback<CreateMediaResponse> {
            override fun onResponse(call: Call<CreateMediaResponse>, response: Response<CreateMediaResponse>) {
                if (response.body()?.status == true) {
                    createMediaId = response.body()?.data?.id
                    if (createMediaId != null) {
                        AppPreferences.setLastOptimizedMediaId(this@CompressActivity, createMediaId!!)
                    }
                    // Each created media item adds one to the count. Example: limit 5 and count 4
                    // give 5, so the trial data is saved, the limit is marked and the credits are
                    // set as fully used, unless a trial is already running with saved data.
                    val newCount = AppPreferences.getMediaOptimizedCount(this@CompressActivity) + 1
                    AppPreferences.setMediaOptimizedCount(this@CompressActivity, newCount)
                    if (newCount >= AppPreferences.getMediaOptimizedCountLimit(this@CompressActivity) &&
                        (!isTrialMode || AppPreferences.getTrialData(this@CompressActivity).isEmpty())
                    ) {
                        AppPreferences.saveTrialData(this@CompressActivity)
                        AppPreferences.markLimitReached(this@CompressActivity)
                        AppPreferences.saveLimitReachedTime(this@CompressActivity)
                        AppPreferences.setCreditUsed(
                            this@CompressActivity, AppPreferences.getLimitFreeCredit(this@CompressActivity)
                        )
                    }
                    if (isTrialMode) {
                        val videoCount = AppPreferences.getCreditUsed(this@CompressActivity) + 1
                        AppPreferences.setCreditUsed(this@CompressActivity, videoCount)
                        if (videoCount >= AppPreferences.getLimitFreeCredit(this@CompressActivity)) {
                            AppPreferences.markLimitReached(this@CompressActivity)
                        }
                    }
                    // The uploading view gives way to the send button only on a true status. Other
                    // answers leave the uploading view as it is.
                    binding.layoutUploading.visibility = View.GONE
                    binding.layoutSend.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<CreateMediaResponse>, t: Throwable) {
                showUploadFailure()
            }
        })
    }

    /**
     * Returns null on any exception, including a missing provider path or a phoneNumberId that
     * cannot be parsed, after recording it. The caller treats null like an unsuccessful response.
     */
    private suspend fun uploadFile(file: File): Response<UploadFilesResponse>? {
        return try {
            // The content URI is used only to look up the MIME type. The part carries the file's
            // own bytes under the field name "file".
            val contentUri = FileProvider.getUriForFile(
                this@CompressActivity, "$packageName.provider", file
            )
            val fileRequestBody = file.asRequestBody(contentResolver.getType(contentUri)?.toMediaTypeOrNull())
            val fileBody = MultipartBody.Part.createFormData("file", file.name, fileRequestBody)

            val mediaTypeBody = "whatsapp".toRequestBody(MultipartBody.FORM)

            withContext(Dispatchers.IO) {

                apiService!!.uploadMedia(
                    phoneNumberId!!.toLong(),
                    mediaTypeBody,
                    fileBody,
                    "Bearer $waToken"
                )
            }
        } catch (ex: Exception) {
            crashlytics?.setCustomKey(
                "uploadFiles_Exception",
                "ExMsg=" + ex + " path=" + file.path + " exist?=" + file.exists() + " " + Utils.getTimeStamp()
            )

            crashlytics?.recordException(ex)
            null
        }
    }

    /**
     * Uploads slice files strictly in order, one call per index, and stops at the first failure.
     * After the last one it calls createMedia with the uploaded ids stored on the slices.
     */
    suspend fun uploadFilesSequentially(currentIndex: Int) {
        if (currentIndex >= slices.size) {
            runOnUiThread { binding.tvUploadProgress.visibility = View.GONE }
            createMedia()
            return
        }

        // The file is looked up by the slice's fileName in the data directory, so fileName must be
        // set before the upload begins.
        val file = File(
            Globals.getDataDir(this), slices[currentIndex].fileName!!
        )

        // These keys are overwritten for every slice, so a crash report shows the state of the
        // slice that was being uploaded last.
        crashlytics?.setCustomKeys {
            key(
                "uploadFiles_has_permission", (if (Utils.hasMediaPermissions(
                        this@CompressActivity, *Utils.getRequiredPermissions()
                    )
                ) "Yes " else "No ") + Utils.getTimeStamp()
            )
            key(
                "uploadFiles_currentIndex", "$currentIndex path=${file.path} ${Utils.getTimeStamp()}"
            )
            key(
                "uploadFiles_isDirsExists",
                "${File(Globals.getDataDir(this@CompressActivity)).exists()} ${Utils.getTimeStamp()}"
            )
            key("uploadFiles_isFileExists", "${file.exists()} ${Utils.getTimeStamp()}")
        }

        runOnUiThread { updateProgressText(currentIndex) }

        // استدعاء دالة الرفع
        val response = uploadFile(file)
        if (response != null && response.isSuccessful) {
            slices[currentIndex].uploadedId = response.body()?.id
            crashlytics?.setCustomKey(
                "uploadFiles_successful",
                "Index=${currentIndex}/${slices.size} path=${file.path} uploadedId=${response.body()?.id} ${Utils.getTimeStamp()}"
            )

        } else {
            runOnUiThread { showUploadFailure() }
            // The screen closes, so no further slice goes up and no media is created.
            return
        }

        // Recursion runs one frame per slice, and all of it runs inside the IO context started by
        // startWaProcess.
        uploadFilesSequentially(currentIndex + 1)
    }

    /**
     * Fetches the company number and the credentials needed for the upload. If encoding has
     * already finished, it starts the upload itself; otherwise compressVideos will start it.
     */
    private fun fetchLiveStatus() {
        contextApiService!!.getCompanyNumber(
            "live", "android", RetrofitClient.readToken(this@CompressActivity)
        ).enqueue(object : Callback<GetCompanyNumberResponse> {
            override fun onResponse(
                call: Call<GetCompanyNumberResponse>, response: Response<GetCompanyNumberResponse>
            ) {
                if (response.body()?.status == true) {
                    companyNumber = response.body()?.data?.companyNumber
                    companyNumberId = response.body()?.data?.companyNumberId
                    waToken = response.body()?.data?.token
                    phoneNumberId = response.body()?.data?.phoneNumberId
                    if (isCompressed) {
                        startWaProcess()
                    }

                } else {
                    // A false status returns the server's title and description to the caller with
                    // isWAIssue set, then closes the screen.
                    val resultIntent = Intent()
                    resultIntent.putExtra("isWAIssue", true)
                    resultIntent.putExtra("title", response.body()?.title)
                    resultIntent.putExtra("desc", response.body()?.desc)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            }

            override fun onFailure(call: Call<GetCompanyNumberResponse>, t: Throwable) {
                showUploadFailure()
            }
        })
    }

    /** A slice ffmpeg cannot encode ends the chain; the user is told and the screen closes. */
    private fun showEncodeFailure() {
        Toast.makeText(this, resources.getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Any upload or network failure goes through here: the user sees a toast, a key records the
     * reason for finishing, and the screen closes.
     */
    private fun showUploadFailure() {
        Toast.makeText(this, resources.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()

        crashlytics?.setCustomKey("finish_back", "finish() by uploadFileUnSuccessful " + Utils.getTimeStamp())
        finish()
    }

    /**
     * Shows the upload position counting from 1. Example: index 0 of 3 slices gives "1/3".
     */
    private fun updateProgressText(currentIndex: Int) {

        binding.tvUploadProgress.text =
            getString(R.string.progress) + " " + (currentIndex + 1) + "/" + slices.size
    }

    /**
     * Called from two places, the end of encoding and the company number response. It always shows
     * the uploading views, but it uploads only once the company number is known.
     */
    private fun startWaProcess() {
        runOnUiThread {
            binding.btnCancel.visibility = View.GONE
            binding.layoutProcessing.visibility = View.VISIBLE
            binding.layoutUploading.visibility = View.VISIBLE
        }

        // When the encode finishes first, the upload waits here until fetchLiveStatus sees
        // isCompressed and calls this method again.
        if (companyNumber == null) return

        completedUploads = 0

        // The progress label is set on the main thread before the upload chain moves to the IO
        // dispatcher.
        lifecycleScope.launch {
            binding.tvUploadProgress.visibility = View.VISIBLE
            binding.tvUploadProgress.text = getString(R.string.progress) + " 1/" + slices.size
            withContext(Dispatchers.IO) {
                uploadFilesSequentially(0)
            }
        }
    }

    /**
     * Stops the ad timer and every FFmpegKit session, and detaches the global statistics callback.
     * Clearing StatusCache means that a new screen cannot reuse this screen's cached commands.
     */
    override fun onDestroy() {
        super.onDestroy()
        crashlytics?.setCustomKey("onDestroy()", Utils.getTimeStamp().toString())
        adTimer?.cancel()
        // Slices still encoding would go on touching this screen's views through their callbacks.
        FFmpegKit.cancel()
        FFmpegKitConfig.enableStatisticsCallback(null)
        StatusCache.clear()
        try {
            unregisterReceiver(brPurchased)
        } catch (_: Exception) {
        }
    }

    /**
     * onPause and onResume only toggle the flag that the ad timer checks.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    /**
     * onAdDone runs whether the ad was skipped, dismissed or failed to show. onAdShown runs when
     * the ad appears on screen.
     */
    interface RewardedAdCallbacks {
        fun onAdDone()
        fun onAdShown()
    }

    /**
     * Same contract as the rewarded interface. showInterstitial calls onAdDone exactly once on
     * each path it takes.
     */
    interface InterstitialAdCallbacks {
        fun onAdDone()
        fun onAdShown()
    }

    companion object
}
