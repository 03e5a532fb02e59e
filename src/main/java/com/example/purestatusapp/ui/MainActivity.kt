/*
 * Drives the home gallery. onCreate builds two GalleryAdapters on the activity-owned lists
 * videoList and imageList, and the two view models' LiveData refill those lists through showItems.
 * Switching mode goes through setMode, which resets the selected bucket and calls loadBuckets.
 * loadBuckets queries the mode's buckets off the main thread, copies them into shownBuckets for
 * the spinner and selects the first one, whose id then goes to the matching view model. Item taps
 * are handed to GalleryItemClickListener, and openEditor and showInterstitialThen put the editor
 * behind an interstitial. The ad's load state lives in interstitialAd and adRequested, which
 * MainInterstitialAdCallback writes back, and no bucket query runs until media access is granted.
 */
package com.example.purestatusapp.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import app.gallery2.MediaBucketRepository
import app.locale.LocaleHelper
import app.viewmodel.ImagesViewModel
import app.viewmodel.VideosViewModel
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.model.BaseGalleryMediaModel
import com.example.purestatusapp.model.GalleryVideoModel
import com.example.purestatusapp.model.LocaleModel
import com.example.purestatusapp.model.UwMediaPickerMediaModel
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import com.example.purestatusapp.wowStory.savestatus.activities.WowStoryMainActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.gson.Gson
import databinding.ActivityLanguageSelectionBinding
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locale.AppLocales
import res.LayoutIds
import res.StringRes
import ui.adapters.GalleryAdapter
import ui.adapters.GalleryBucketAdapter
import ui.adapters.LocaleAdapter
import ui.binding.ActivityMainBinding
import ui.binding.DialogTimeToUpgradeBinding

/**
 * The home screen: the device's videos or photos of the chosen bucket. A video opens the editor
 * (within the free limits); photos are selected for the photo compressor. The drawer opens the
 * how-to (onboarding) and the language choice.
 */
class MainActivity : LocaleAwareCompatActivity() {

    lateinit var binding: ActivityMainBinding

    /** The interstitial shown before the editor opens (free users); MainInterstitialAdCallback sets it. */
    var interstitialAd: InterstitialAd? = null
    /**
     * True while an interstitial load is in flight. loadInterstitialAd checks it together with
     * interstitialAd so only one request runs at a time, and MainInterstitialAdCallback resets it
     * to false on both success and failure.
     */
    var adRequested = false

    val mediaBucketRepository by lazy { MediaBucketRepository(this) }

    /**
     * Which gallery is shown; setMode, loadBuckets and selectBucket all branch on it, and the
     * screen starts on videos.
     */
    private var mode = Utils.GalleryType.VideoGallery
    /**
     * Id of the bucket whose media were last requested. The spinner listener compares against it
     * so re-selecting the same bucket does not reload, and setMode nulls it so the new mode's
     * first bucket always loads.
     */
    private var selectedBucketId: String? = null
    /**
     * The running bucket query. loadBuckets cancels it before starting another, so after a quick
     * mode switch the cancelled withContext throws instead of letting an older result overwrite
     * the newer mode's lists.
     */
    private var bucketJob: Job? = null

    /**
     * videoBuckets and imageBuckets keep each mode's last query result. shownBuckets is the list
     * the spinner adapter was built on, so it is refilled in place rather than replaced.
     */
    private val videoBuckets by lazy(BucketListFactory)
    private val imageBuckets by lazy(GalleryBucketListFactory)
    private val shownBuckets by lazy(EmptyBucketListFactory)
    /**
     * videoList and imageList are the exact lists the two GalleryAdapters hold, so they are only
     * cleared and refilled (showItems) and never reassigned.
     */
    private val videoList by lazy(EmptyMediaListFactory)
    private val imageList by lazy(GalleryMediaListFactory)
    /**
     * The photos the user has picked. It is sent to the compressor and the editor, its paths go to
     * loadImages, and whether it is empty decides if the selection bar shows in photo mode.
     */
    private val pickedMedia by lazy(EmptyPickerListFactory)

    private val imagesViewModel by ViewModelLazy(
        ImagesViewModel::class,
        ActivityViewModelStoreProvider(this),
        ActivityViewModelFactoryProvider(this),
        ActivityCreationExtrasProvider(null, this)
    )
    private val videosViewModel by ViewModelLazy(
        VideosViewModel::class,
        FallbackViewModelStoreProvider(this),
        FallbackViewModelFactoryProvider(this),
        FallbackCreationExtrasProvider(null, this)
    )

    /**
     * Created in onCreate before any observer or setMode call uses them; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var videoAdapter: GalleryAdapter
    private lateinit var imageAdapter: GalleryAdapter
    private lateinit var bucketAdapter: GalleryBucketAdapter

    fun getMode(): Utils.GalleryType = mode

    /**
     * These getters return the live lists, not copies, so a caller sees and can change exactly
     * what the adapters show.
     */
    fun getImageItems(): ArrayList<BaseGalleryMediaModel> = imageList

    fun getVideoItems(): ArrayList<BaseGalleryMediaModel> = videoList

    fun getSelectedMedia(): ArrayList<UwMediaPickerMediaModel> = pickedMedia

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both adapters share one click listener.
        val itemClickListener = GalleryItemClickListener(this)
        videoAdapter = GalleryAdapter(videoList, itemClickListener, NoOpStringReceiver())
        imageAdapter = GalleryAdapter(imageList, itemClickListener, NoOpStringListener())
        // The observers are tied to this activity's lifecycle, and each delivery replaces the
        // whole list of its mode.
        videosViewModel.images.observe(this) { showItems(videoList, videoAdapter, it) }
        imagesViewModel.images.observe(this) { showItems(imageList, imageAdapter, it) }

        bucketAdapter = GalleryBucketAdapter(this, LayoutIds.item_bucket, shownBuckets)
        binding.content.sortSpinner.adapter = bucketAdapter
        binding.content.sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // loadBuckets calls setSelection(0) and then selectBucket(0) itself. When the
                // spinner later reports that same selection, the id already matches and no second
                // load is requested.
                if (shownBuckets[position].id != selectedBucketId) selectBucket(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Switch position 1 means photos; any other position means videos.
        binding.content.modeGroup.setOnPositionChangedListener { position ->
            setMode(if (position == 1) Utils.GalleryType.ImageGallery else Utils.GalleryType.VideoGallery)
        }

        binding.content.iconOne.setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }
        binding.content.iconTwo.setOnClickListener { openPaywall() }
        binding.content.secondCard.setOnClickListener { openPaywall() }
        binding.content.firstCard.setOnClickListener { startActivity(Intent(this, WowStoryMainActivity::class.java)) }
        // The selection bar's action hands the picked photos to the photo compressor.
        binding.content.statusText.setOnClickListener {
            // The picked photos travel as one Gson JSON string under the extra "data".
            startActivity(Intent(this, CompressImageActivity::class.java).putExtra("data", Gson().toJson(pickedMedia)))
        }
        binding.navHowToUse.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, OnBoardingActivity::class.java).putExtra("isFromDrawer", true))
        }
        binding.navLanguage.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            showLanguageDialog()
        }

        // Ads start before setMode so the interstitial can load early. On first launch setMode's
        // loadBuckets returns at once for want of permission, and onRequestPermissionsResult loads
        // again once access is granted.
        setupAds()
        setMode(mode)
        if (!Utils.hasMediaPermissions(this, *Utils.getRequiredPermissions())) {
            ActivityCompat.requestPermissions(this, Utils.getRequiredPermissions(), MEDIA_PERMISSION_REQUEST)
        }
        if (!AppPreferences.isTooltipShown(this)) showTooltip()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Buckets load only when every requested permission was granted. A cancelled request
        // (empty grantResults) or any denial leaves the gallery empty.
        if (requestCode == MEDIA_PERMISSION_REQUEST && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            loadBuckets()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the paywall: a purchase drops the banner.
        if (AppPreferences.isAdFree(this)) binding.content.bannerAd.visibility = View.GONE
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy, while the binding still holds it.
        binding.content.bannerAd.destroy()
        super.onDestroy()
    }

    /** Shows the mode's cells and reloads its buckets (and so its media). */
    private fun setMode(newMode: Utils.GalleryType) {
        mode = newMode
        // A null id makes the spinner check in onCreate treat the new mode's first bucket as a
        // change.
        selectedBucketId = null
        binding.content.mediaRecyclerView.adapter =
            if (mode == Utils.GalleryType.VideoGallery) videoAdapter else imageAdapter
        // The selection bar belongs to photo mode and stays hidden in video mode even when photos
        // are picked.
        binding.content.selectionLayout.visibility =
            if (mode == Utils.GalleryType.ImageGallery && pickedMedia.isNotEmpty()) View.VISIBLE else View.GONE
        loadBuckets()
    }

    private fun loadBuckets() {
        // Without media permission nothing is queried.
        if (!Utils.hasMediaPermissions(this, *Utils.getRequiredPermissions())) return
        bucketJob?.cancel()
        bucketJob = lifecycleScope.launch {
            val isVideo = mode == Utils.GalleryType.VideoGallery
            val buckets = if (isVideo) videoBuckets else imageBuckets
            // The query runs on Dispatchers.IO. Everything after withContext resumes on
            // lifecycleScope's main thread, so the lists and the adapter are only touched there.
            val loaded = withContext(
                Dispatchers.IO,
                if (isVideo) LoadAllBucketsJob(this@MainActivity) else LoadImageBucketsJob(this@MainActivity)
            )
            // The per-mode cache is refilled first and then copied into shownBuckets, the instance
            // the spinner adapter holds.
            buckets.clear()
            buckets.addAll(loaded)
            shownBuckets.clear()
            shownBuckets.addAll(buckets)
            bucketAdapter.notifyDataSetChanged()
            // With no buckets no view model is asked for media, so the grid is emptied here
            // directly and the empty-state view shows.
            if (shownBuckets.isEmpty()) {
                if (isVideo) showItems(videoList, videoAdapter, emptyList()) else showItems(imageList, imageAdapter, emptyList())
            } else {
                binding.content.sortSpinner.setSelection(0)
                selectBucket(0)
            }
        }
    }

    private fun selectBucket(position: Int) {
        // A bucket without an id is ignored, and the current selection and media stay as they are.
        val bucketId = shownBuckets[position].id ?: return
        selectedBucketId = bucketId
        // This progress indicator is hidden again by showItems when the view model delivers.
        binding.content.progressOne.visibility = View.VISIBLE
        if (mode == Utils.GalleryType.VideoGallery) {
            videosViewModel.loadVideos(bucketId)
        } else {
            // The picked photos' paths go along with the bucket id; entries with a null mediaPath
            // are dropped.
            imagesViewModel.loadImages(bucketId, pickedMedia.mapNotNull { it.mediaPath })
        }
    }

    private fun showItems(list: ArrayList<BaseGalleryMediaModel>, adapter: GalleryAdapter, items: List<BaseGalleryMediaModel>) {
        list.clear()
        list.addAll(items)
        adapter.notifyDataSetChanged()
        binding.content.progressOne.visibility = View.GONE
        binding.content.progressBinding.container.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Opens the editor on the tapped video (isVideo) or on the selected photos, after the
     * interstitial for free users.
     */
    fun openEditor(position: Int, isVideo: Boolean) {
        // needToShowPhotos is the inverse of isVideo, which tells the editor which input it
        // received.
        val editorIntent = Intent().putExtra("needToShowPhotos", !isVideo)
        if (isVideo) {
            // The cast throws ClassCastException if the item at position is not a
            // GalleryVideoModel.
            val video = videoList[position] as GalleryVideoModel
            editorIntent.putExtra("path", video.mediaPath)
            editorIntent.putExtra("videoDuration", video.videoDuration)
        } else {
            editorIntent.putStringArrayListExtra("photoUris", ArrayList(pickedMedia.mapNotNull { it.mediaPath }))
        }
        // The target class is set only when the editor is launched; the same intent is used
        // whether the ad shows or not.
        showInterstitialThen { startActivity(editorIntent.setClass(this, VideoEditActivity::class.java)) }
    }

    private fun showInterstitialThen(next: () -> Unit) {
        val ad = interstitialAd
        // Milliseconds since the last full-screen ad; with the default stamp of 0 this is the
        // whole epoch time, so the first ad is never throttled.
        val sinceLastAd = System.currentTimeMillis() - AppPreferences.getLastDateForAds(this)
        // The ad is skipped and next runs at once when no ad is loaded, the user is ad-free, or
        // the gap is at most getAdDuration. For example, with the default 60000 ms and an ad shown
        // 45 s ago, 45000 <= 60000, so the editor opens directly.
        if (ad == null || AppPreferences.isAdFree(this) || sinceLastAd <= AppPreferences.getAdDuration(this)) {
            next()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            // On dismissal the used ad is dropped, next runs, and a fresh interstitial is
            // requested for the next open.
            override fun onAdDismissedFullScreenContent() {
                AppOpenManager.adLoading = false
                interstitialAd = null
                next()
                loadInterstitialAd()
            }

            // A failed show still runs next but requests no new ad, so interstitialAd stays null
            // until loadInterstitialAd is called again.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                next()
            }

            // The throttle stamp is written when the ad actually appears, not when it was
            // requested.
            override fun onAdShowedFullScreenContent() {
                AppOpenManager.adLoading = true
                AppPreferences.setLastDateForAds(this@MainActivity, System.currentTimeMillis())
            }
        }
        ad.show(this)
    }

    fun loadInterstitialAd() {
        // No second request is made while one is in flight or while an ad is already held.
        if (!adRequested && interstitialAd == null) {
            adRequested = true
            InterstitialAd.load(this, getString(StringRes.adUnitId), AdRequest.Builder().build(), MainInterstitialAdCallback(this))
        }
    }

    /** Asks the server how many media the user made today (and whether access was granted). */
    fun fetchRemoteDetails(position: Int, isVideo: Boolean) {
        val dialog = ProgressDialog(this)
        dialog.setMessage(getString(StringRes.pleaseWait))
        dialog.setCancelable(false)
        // The dialog cannot be cancelled and is handed to LimitCheckCallback together with
        // position and isVideo.
        dialog.show()
        // The request sends the app name, the last stored optimized media id, the platform
        // "android" and the stored token. The reply arrives asynchronously in LimitCheckCallback.
        RetrofitClient.createApiService(this).checkLimitAvailable(
            getString(StringRes.appName),
            AppPreferences.getLastOptimizedMediaId(this),
            "android",
            RetrofitClient.readToken(this)
        ).enqueue(LimitCheckCallback(dialog, this, position, isVideo))
    }

    /** Both daily limits are used up: counts down to the end of the day. */
    fun showTimeUpgradeDialog() {
        val dialogBinding = DialogTimeToUpgradeBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)
        if (!isFinishing) dialog.show()

        // Today at 23:59:59.999 in the device's default time zone; for example, at 22:30:00 the
        // countdown starts from 1 h 29 min 59.999 s.
        val endOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
        // The countdown runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(block = LimitExceededCountdown(dialog, endOfDay, dialogBinding))

        dialogBinding.layoutContent.setOnClickListener(null)
        dialogBinding.btnClose.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.layoutProPlan.setOnClickListener {
            dialog.dismiss()
            openPaywall()
        }
    }

    private fun openPaywall() {
        startActivity(Intent(this, PurchaseActivity::class.java))
    }

    private fun setupAds() {
        val bannerAd = binding.content.bannerAd
        // Ad-free users get neither a banner nor an interstitial request. interstitialAd then
        // stays null, and showInterstitialThen always goes straight on.
        if (AppPreferences.isAdFree(this)) {
            bannerAd.visibility = View.GONE
            return
        }
        bannerAd.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                // A failed banner load collapses its space.
                bannerAd.visibility = View.GONE
            }
        }
        bannerAd.loadAd(AdRequest.Builder().build())
        loadInterstitialAd()
    }

    /** The first-run tip on the videos / photos switch. */
    private fun showTooltip() {
        val anchor = binding.content.modeGroup
        // The holder lets the hidden-tooltip handler reach the tooltip that is only created later,
        // inside post.
        val tooltip = Ref.ObjectRef<Tooltip?>()
        // post waits until the switch has been laid out, so the anchor has a position.
        anchor.post {
            // The tip shows for 3 s, and a tap inside or outside it closes it and is consumed.
            tooltip.element = Tooltip.Builder(this)
                .anchor(anchor, 0, 0, false)
                .text(getString(StringRes.modeTooltip))
                .arrow(true)
                .closePolicy(ClosePolicy.Builder().inside(true).outside(true).consume(true).build())
                .showDuration(3000)
                .overlay(false)
                .create()
            tooltip.element
                ?.doOnHidden(TooltipDismissHandler(tooltip))
                ?.doOnFailure(EmptyTooltipHandler)
                ?.doOnShown(TooltipPreferencesHandler(this))
                ?.show(anchor, Tooltip.Gravity.BOTTOM, true)
        }
    }

    /** The languages of the language screen; the pick is applied (and the screen rebuilt) on Next. */
    private fun showLanguageDialog() {
        val languages = arrayListOf(
            LocaleModel("English", AppLocales.english),
            LocaleModel("Hindi (हिंदी)", AppLocales.hindi),
            LocaleModel("Gujarati (ગુજરાતી)", AppLocales.gujarati),
            LocaleModel("Afrikaans (Afrikaans)", AppLocales.afrikaans),
            LocaleModel("Indonesian (bahasa Indonesia)", AppLocales.indonesian),
            LocaleModel("Nyanja (Nyanja)", AppLocales.nyanja),
            LocaleModel("Russian (Русский)", AppLocales.russian),
            LocaleModel("Shona (Shona)", AppLocales.shona),
            LocaleModel("Swahili (kiswahili)", AppLocales.swahili),
            LocaleModel("Malay (Melayu)", AppLocales.malay)
        )
        val current = LocaleHelper.getLocale(this).language
        // The current language is matched by language code alone; if nothing matches,
        // coerceAtLeast(0) falls back to index 0, English.
        val currentIndex = languages.indexOfFirst { it.locale.language == current }.coerceAtLeast(0)
        // The pick is kept in a holder handed to LocaleSelectionListener, so the Next button reads
        // whatever the holder holds when tapped.
        val selected = Ref.ObjectRef<LocaleModel?>()
        selected.element = languages[currentIndex]

        val dialogBinding = ActivityLanguageSelectionBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBinding.root)
        dialogBinding.rvLanguage.adapter = LocaleAdapter(this, languages, currentIndex, LocaleSelectionListener(selected))
        dialogBinding.btnNext.setOnClickListener {
            dialog.dismiss()
            selected.element?.let { updateLocale(it.locale, true) }
        }
        dialog.show()
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches to load buckets.
         */
        private const val MEDIA_PERMISSION_REQUEST = 1235
    }
}
