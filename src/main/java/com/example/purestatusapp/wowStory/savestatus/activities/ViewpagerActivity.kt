/*
 * Shows the items in StatusFolders.statusItems in a swipeable pager, starting at the position and
 * title passed in the intent extras, and runs banner and interstitial ads for users who are not
 * premium. onCreate reads the extras, wires the page and logo listeners, builds the
 * MediaPagerAdapter and then starts the ad timer. The timer polls on a background thread and asks
 * for an interstitial once the ad cooldown has passed, and InterstitialLoadCallback stores the
 * result in interstitialAd. Back presses release the current fragment's player and then go through
 * showAdThen, which may show that interstitial before the screen closes. Lifecycle hooks find the
 * current fragment by the tag "f" plus currentPos and cast it to StatusSaverFragment.
 */
package com.example.purestatusapp.wowStory.savestatus.activities

import app.gallery.adapter.MediaPagerAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.status.StatusFolders
import ui.binding.PagerScreenBinding
import ui.binding.SavedDialogBinding
import app.fragments.status.StatusSaverFragment
import java.util.Timer
import java.util.TimerTask
import res.StringRes
import res.StyleRes
import app.viewmodel.AdViewModel

class ViewpagerActivity : LocaleAwareCompatActivity(), StatusSaverFragment.ClickListener {

    private lateinit var binding: PagerScreenBinding
    /**
     * Set to the selected item's path on each page selection; reading it before any page is
     * selected throws, because it is lateinit.
     */
    lateinit var path: String
    /**
     * Starts from the position extra, follows page selections and builds the tag used to find the
     * current fragment.
     */
    var currentPos = 0
    lateinit var fragmentStateAdapter: MediaPagerAdapter
    lateinit var mContext: Context

    // Read on the ad timer's thread and written on the main thread.
    @Volatile var interstitialAd: InterstitialAd? = null
    /**
     * Set before a request is made and cleared by InterstitialLoadCallback, so at most one
     * interstitial load is pending at a time.
     */
    @Volatile var adLoading = false
    /**
     * Set in onPause and cleared in onResume, so timer ticks don't request ads while the screen is
     * in the background.
     */
    @Volatile private var isPaused = false
    /**
     * Stays null for premium users, because only the non-premium branch of startAdTimer creates
     * it.
     */
    private var adTimer: Timer? = null

    private lateinit var viewModel: AdViewModel

    /**
     * Overwritten by the from-saved extra when extras exist; getBoolean gives false if that key is
     * missing, and the value is handed to the adapter.
     */
    private var autoPlay: Boolean = true

    /**
     * Runs on the Timer thread every 500 ms and checks premium status on each tick. For example,
     * if getAdDuration gave 30000 and the last ad was 20000 ms ago, 20000 is not greater than
     * 30000 and nothing loads.
     */
    private val adTimerTask = object : TimerTask() {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            val lastLaunch = AppPreferences.getLastDateForAds(mContext)
            val timeDiff = currentTime - lastLaunch

            val isPremiumUser =
                AppPreferences.isFeatureAvailable(this@ViewpagerActivity) || AppPreferences.isFeatureEnabled(
                    this@ViewpagerActivity
                )

            // Ticks while a load is pending or an ad is waiting do nothing, because
            // loadInterstitialAd checks adLoading and interstitialAd itself.
            if (!isPremiumUser && timeDiff > AppPreferences.getAdDuration(mContext) && !isPaused) {
                loadInterstitialAd()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PagerScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Assigned before startAdTimer runs, because the first timer tick reads mContext at once.
        mContext = this

        viewModel = ViewModelProvider(this)[AdViewModel::class.java]

        // With no extras, currentPos stays 0, autoPlay stays true and the title is left as
        // inflated.
        intent.extras?.let {
            binding.titleText.text = it.getString(getString(StringRes.key_status_type))
            currentPos = it.getInt(getString(StringRes.key_position))

            this@ViewpagerActivity.autoPlay =
                it.getBoolean(getString(StringRes.key_from_saved))
        }

        // setupViewPager needs currentPos and autoPlay from the extras, so it has to run after
        // they are read.
        setupListeners()
        setupViewPager()
        startAdTimer()

    }

    private fun setupListeners() {
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Guards against an empty list; the !! throws if the selected item has a null
                // path.
                if (StatusFolders.statusItems.size > 0) {
                    path = StatusFolders.statusItems[position].path!!
                    currentPos = position
                }
            }
        }
        )
        binding.logoImage.setOnClickListener {
            onBackButtonClick(this)
        }
    }

    private fun onBackButtonClick(activity: ViewpagerActivity) {
        activity.onBackPressed()
    }

    private fun setupViewPager() {
        binding.pager.setPageTransformer(DepthPageTransformer())

        fragmentStateAdapter = MediaPagerAdapter(
            viewModel,
            supportFragmentManager, lifecycle, StatusFolders.statusItems,
            autoPlay, this
        )
        binding.pager.adapter = fragmentStateAdapter
        // false jumps straight to the item without a smooth scroll.
        binding.pager.setCurrentItem(currentPos, false)  //last seen item
    }

    /**
     * Premium status is checked once here, so the banner visibility and the timer are fixed for
     * the life of this screen.
     */
    private fun startAdTimer() {
        val isPremiumUser =
            AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)
        if (!isPremiumUser) {
            binding.bottomLayout.visibility = View.VISIBLE
            loadBannerAd()
            // First run has no delay, then repeats every 500 ms until onDestroy cancels it.
            adTimer = Timer("ViewpagerActivity").apply { schedule(adTimerTask, 0, 500) }
        } else {
            binding.bottomLayout.visibility = View.GONE
        }
    }

    private fun loadBannerAd() {
        // Uses the banner height in pixels, but never less than 50 dp, and sizes the overlay to
        // match.
        val recommendedHeight =
            AdSize.BANNER.getHeightInPixels(this).coerceAtLeast(Utils.dpToPx(50F, this).toInt())
        binding.overlayLayout.layoutParams.height = recommendedHeight

        val adRequest: AdRequest = AdRequest.Builder().build()
        binding.bannerAd.loadAd(adRequest)

        // When the banner loads, the current fragment's tutorial resumes; if no fragment has that
        // tag or it is another type, the exception is swallowed.
        binding.bannerAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                try {
                    val fragment =
                        supportFragmentManager.findFragmentByTag("f$currentPos")
                    (fragment as StatusSaverFragment).resumeTutorial()
                } catch (_: Exception) {
                }
            }
        })
    }

    private fun loadInterstitialAd() {
        // Skips the request when a load is pending or an ad is already waiting to be shown.
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            val adRequest: AdRequest = AdRequest.Builder().build()

            // The load is posted to the main thread because this method is called from the Timer
            // thread.
            runOnUiThread {
                InterstitialAd.load(
                    this@ViewpagerActivity,
                    this@ViewpagerActivity.getString(StringRes.adUnitId),
                    adRequest,
                    InterstitialLoadCallback(this@ViewpagerActivity)
                )
            }
        }
    }


    /**
     * Uses the same premium and cooldown tests as the timer but ignores isPaused. With no ad
     * ready, proceed runs at once; if an ad is shown, onAdDismissed is called as soon as it
     * appears and proceed only after it closes or fails to show.
     */
    private fun showAdThen(successCallback: Callback) {

        val currentTime = System.currentTimeMillis()
        val lastLaunch = AppPreferences.getLastDateForAds(mContext)

        val timeDiff = currentTime - lastLaunch

        val isPremiumUser =
            AppPreferences.isFeatureAvailable(this@ViewpagerActivity) || AppPreferences.isFeatureEnabled(
                this@ViewpagerActivity
            )
        if (!isPremiumUser && timeDiff > AppPreferences.getAdDuration(mContext)) {
            val ad = interstitialAd

            if (ad != null) {
                ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // AppOpenManager.adLoading is set true when the interstitial shows and
                        // false when it is dismissed; the show-failure path leaves it as it is.
                        AppOpenManager.adLoading = false
                        // Clearing the field lets the timer load a new ad, since
                        // loadInterstitialAd only loads while interstitialAd is null.
                        interstitialAd = null
                        successCallback.proceed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        interstitialAd = null
                        successCallback.proceed()
                    }

                    override fun onAdShowedFullScreenContent() {
                        AppOpenManager.adLoading = true
                        // Recording the show time restarts the cooldown that both showAdThen and
                        // the timer compare against.
                        AppPreferences.setLastDateForAds(
                            mContext,
                            System.currentTimeMillis()
                        )
                        successCallback.onAdDismissed()
                    }
                })

                interstitialAd?.show(this)
            } else {
                successCallback.proceed()
            }
        } else {
            successCallback.proceed()
        }
    }

    /**
     * proceed continues the caller's action; onAdDismissed is called from
     * onAdShowedFullScreenContent.
     */
    interface Callback {
        fun proceed()
        fun onAdDismissed()
    }

    /**
     * Runs the default back handling directly, so the ad logic in the override below is not
     * entered again.
     */
    fun callOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Releases the current fragment's player before any ad is shown, so playback stops even while
     * the screen waits for the ad to close.
     */
    override fun onBackPressed() {
        try {
            val fragment =
                supportFragmentManager.findFragmentByTag("f$currentPos")
            (fragment as StatusSaverFragment).releasePlayer()
        } catch (_: Exception) {
        }

        // Back navigation happens only through proceed. onAdDismissed is empty here, so the screen
        // stays open until onAdDismissedFullScreenContent or the show failure calls proceed.
        showAdThen(object : Callback {
            override fun proceed() {
                callOnBackPressed()
            }

            override fun onAdDismissed() {

            }
        })
    }

    /**
     * Releases the current fragment's player when the screen leaves the foreground; a missing
     * fragment or a fragment of another type is ignored.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        try {
            val fragment =
                supportFragmentManager.findFragmentByTag("f$currentPos")
            (fragment as StatusSaverFragment).releasePlayer()
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks, so no ad requests are made after the activity is gone.
        adTimer?.cancel()
    }

    /**
     * Skips showItem on the first resume, since onCreate has just set up the pager; later resumes
     * show the current item again after onPause released its player.
     */
    var isFirstResume = true
    override fun onResume() {
        super.onResume()
        isPaused = false
        if (!isFirstResume) {
            try {
                val fragment =
                    supportFragmentManager.findFragmentByTag("f$currentPos")
                (fragment as StatusSaverFragment).showItem(currentPos)
            } catch (_: Exception) {
            }
        }
        isFirstResume = false
    }

    /**
     * Stores a loaded ad on the activity and clears adLoading; on failure both fields are reset,
     * so a later tick may try again.
     */
    class InterstitialLoadCallback(private val activity: ViewpagerActivity) :
        InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            activity.interstitialAd = interstitialAd
            activity.adLoading = false
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            activity.interstitialAd = null
            activity.adLoading = false
        }
    }

    /**
     * Pages within one width of the center shrink, shift and fade, and pages further out are
     * hidden.
     */
    class DepthPageTransformer : ViewPager2.PageTransformer {
        override fun transformPage(
            page: View,
            position: Float
        ) {
            val pageWidth = page.width
            val pageHeight = page.height

            when {
                position < -1 -> { // [-Infinity,-1)
                    page.alpha = 0f
                }

                position <= 1 -> { // [-1,1]
                    val minScale = 0.85f
                    val maxScale = 1f
                    // At position 0.1 the scale is max(0.85, 0.9) = 0.9; from position 0.15
                    // outward it stays at 0.85.
                    val scaleFactor = maxOf(minScale, maxScale - kotlin.math.abs(position))

                    // Apply zoom out effect
                    val vertMargin = pageHeight * (maxScale - scaleFactor) / 2
                    // At scale 0.9 both margins are 5% of the page size, so translationX is
                    // 0.05·width + 0.025·height for a page to the right.
                    val horzMargin = pageWidth * (maxScale - scaleFactor) / 2
                    page.translationX = if (position < 0) {
                        horzMargin - vertMargin / 2
                    } else {
                        horzMargin + vertMargin / 2
                    }

                    // Scale the page down
                    page.scaleX = scaleFactor
                    // Example: at scale 0.9 alpha is 0.5 + (0.05 / 0.15) · 0.5 ≈ 0.67, and at the
                    // 0.85 floor it is 0.5.
                    page.scaleY = scaleFactor

                    // Adjust alpha for fade effect
                    page.alpha = 0.5f + (scaleFactor - minScale) / (maxScale - minScale) * 0.5f
                }

                else -> { // (1,+Infinity]
                    page.alpha = 0f
                }
            }
        }
    }

    /**
     * Shows a cancelable dialog with the saved animation and dismisses it when the animation ends,
     * unless the activity is finishing by then.
     */
    override fun onItemSavedAnimation() {

        val dialogBinding = SavedDialogBinding.inflate(layoutInflater)
        val dialog = android.app.Dialog(mContext, StyleRes.dialogTheme)
        dialog.setContentView(dialogBinding.root)
        dialog.setCancelable(true)

        dialogBinding.animationView.addAnimatorListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationCancel(animation: android.animation.Animator) {}

            override fun onAnimationEnd(animation: android.animation.Animator) {
                if (!isFinishing) {
                    dialog.dismiss()
                }
            }

            override fun onAnimationRepeat(animation: android.animation.Animator) {}
            override fun onAnimationStart(animation: android.animation.Animator) {}
        })
        dialog.show()

        // The shown flag is stored as soon as the dialog appears, not when the animation finishes.
        AppPreferences.setSavedAnimShown(mContext)

    }
}
