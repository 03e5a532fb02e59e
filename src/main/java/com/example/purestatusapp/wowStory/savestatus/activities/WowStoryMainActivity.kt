/*
 * Hosts a three-tab status browser (home, videos, saved) and coordinates its toolbars, permission
 * requests and ads. setupTabs builds the fragments into companion-object slots that the pager
 * adapter hands back. It then observes the view model's status list and pushes each new list into
 * the home and video fragments, while runCoroutine starts a load only when access is granted and
 * no load is running. Fragments report selection counts through the refresh callbacks, which swap
 * the header for one of two selection bars, and toolbar buttons send save and share to the
 * listener of the selected tab. When neither feature flag is set, a banner loads and a timer polls
 * every 500 ms to preload an interstitial, which back navigation from the home tab offers before
 * leaving.
 */
package com.example.purestatusapp.wowStory.savestatus.activities

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import databinding.ActivityWowStoryMainBinding
import app.fragments.status.StatusFragment as HomeFragment
import app.fragments.status.SavedFragment
import app.fragments.status.StatusVideoFragment as VideoFragment
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import logging.Logger
import app.model.StatusItem
import res.DrawableRes
import res.MenuRes
import res.StringRes
import res.StyleRes
import res.ViewIds
import app.status.StatusFolders
import app.status.StatusViewModel
import app.status.StatusViewModelFactory
import app.status.StorageHelper
import com.google.android.gms.ads.AdSize

/**
 * Implements the fragments' callback interfaces so each fragment can report selection counts and
 * ask for refreshes, while the setter methods let one FragmentRefreshListener per tab be
 * registered for commands going the other way.
 */
class WowStoryMainActivity : LocaleAwareCompatActivity(),
    HomeFragment.MainActivityRefreshListener, VideoFragment.RefreshListener,
    SavedFragment.MainActivityRefreshListener {

    /**
     * Set in onCreate; the timer task and most helpers read it, so nothing may touch it before
     * onCreate runs.
     */
    lateinit var mContext: Context
    /**
     * Assigned in setupTabs; every cast of adapter.getItem in this class depends on that having
     * run first.
     */
    lateinit var adapter: WowStoryPagerAdapter
    /**
     * Stays null until the first registration, so save, share and hide calls for that tab do
     * nothing until then.
     */
    private var imageRefreshListener: FragmentRefreshListener? = null
    private var videoRefreshListener: FragmentRefreshListener? = null
    private var savedRefreshListener: FragmentRefreshListener? = null
    /**
     * Counts how many of the three package names checked in setupClickListeners are installed; the
     * app-switch menu button shows only when the count is 2 or more.
     */
    var howManyWhatsapp = 0

    private lateinit var binding: ActivityWowStoryMainBinding

    /**
     * False on the first onResume after onCreate, so the first load comes only from setupTabs;
     * every later resume reloads the lists.
     */
    var isResumeSecondTime: Boolean = false
    /**
     * Built when the activity object is constructed from the shared StatusViewModel instance; the
     * !! throws if that instance is still null at that moment.
     */
    private val viewModelFactory = StatusViewModelFactory(StatusViewModel.instance!!)
    private var interstitialAd: InterstitialAd? = null
    /**
     * True while an interstitial request is in flight and cleared by InterstitialLoadCallback;
     * together with interstitialAd it keeps the timer from starting a second load.
     */
    private var adLoading: Boolean = false
    /**
     * Set in onPause and cleared in onResume so the timer does not request ads while the activity
     * is in the background.
     */
    private var paused: Boolean = false
    private var adTimer: Timer? = null
    /**
     * Runs on the Timer's own thread every 500 ms and only decides whether to load;
     * loadInterstitialAd moves the actual load call onto the UI thread.
     */
    private val adTimerTask = object : TimerTask() {
        override fun run() {
            val currentDate = System.currentTimeMillis()
            val lastDate = AppPreferences.getLastDateForAds(mContext)
            if (!AppPreferences.isFeatureAvailable(this@WowStoryMainActivity) &&
                !AppPreferences.isFeatureEnabled(this@WowStoryMainActivity)
            ) {
                // Example: with an ad duration of 60000 ms and the last ad shown 45000 ms ago, the
                // difference is not greater, so nothing loads; at 60001 ms a load starts if none
                // is held or pending.
                if (currentDate - lastDate > AppPreferences.getAdDuration(mContext) && !paused) {
                    loadInterstitialAd()
                }
            }
        }
    }
    /**
     * Record whether the videos and saved tabs were visited since home was last selected;
     * onBackPressed uses both to choose whether back from saved goes to videos or to home.
     */
    var isTabVideosLoaded: Boolean = false
    var isTabSavedLoaded: Boolean = false

    private var viewModel: StatusViewModel? = null

    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Holds the last status list published by the view model; it is cleared and refilled in place,
     * except in onMenuItemSelected, which swaps in a new empty list before reloading.
     */
    var waList = ArrayList<StatusItem>()
    /**
     * The binding must be inflated and mContext set before the setup calls; setupTabs comes last
     * and builds the adapter from the tab count the TabLayout has at that point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWowStoryMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mContext = this

        setupViewPager()
        setupClickListeners()
        setupTabs()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer exists only when startAdTimer took the ad branch, hence the null check.
        adTimer?.cancel()
    }

    private fun setupViewPager() {
        // Locking the drawer closed stops it from opening with an edge swipe.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)//disable swipe
        binding.content.tabLayout.setupWithViewPager(binding.content.viewPager)
        // With three pages, this keeps every page's fragment view alive while switching tabs.
        binding.content.viewPager.offscreenPageLimit = 3
    }

    private fun setupClickListeners() {
        binding.content.ivSave.setOnClickListener { onSaveClick(it) }
        binding.content.ivShare.setOnClickListener { onShareClick(it) }
        binding.content.ivBack.setOnClickListener { onBackClick(it) }
        binding.content.ivCancelSelection.setOnClickListener { onCancelClick(it) }
        binding.content.ivCancelSavedSelection.setOnClickListener { onCloseClick(it) }
        binding.content.ivSavedShare.setOnClickListener { onSharedTabClick(it) }

        // Each installed package name adds one, and the total decides here and in the tab listener
        // whether the switch menu is shown.
        if (StorageHelper.isAppInstalled(mContext, "com.whatsapp")) howManyWhatsapp++
        if (StorageHelper.isAppInstalled(mContext, "com.whatsapp.w4b")) howManyWhatsapp++
        if (StorageHelper.isAppInstalled(mContext, "com.gbwhatsapp")) howManyWhatsapp++
        if (howManyWhatsapp < 2) {
            binding.content.ivMenuPopup.visibility = View.GONE
        } else {
            binding.content.ivMenuPopup.visibility = View.VISIBLE
            // The flag is stored only in the tooltip's doOnShown callback, so the tooltip keeps
            // appearing on later launches until it has actually been displayed once.
            if (!AppPreferences.isChangeWATooltipShown(mContext)) showTooltip()
            binding.content.ivMenuPopup.setOnClickListener { onMenuClick() }
        }

        binding.content.ivAppIcon.setOnClickListener { onHelpClick() }
    }

    /**
     * Asks for media permissions first; onRequestPermissionsResult clicks this button again after
     * a grant, so the save continues without a second tap. Only tabs 0 and 1 save, and the saved
     * tab has no save action here.
     */
    private fun onSaveClick(view: View) {
        if (!Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
            ActivityCompat.requestPermissions(this, Utils.getRequiredPermissions(), permissionRequestSave)
            return
        }
        if (binding.content.tabLayout.selectedTabPosition == 0) {
            imageRefreshListener?.saveSelected()
        } else if (binding.content.tabLayout.selectedTabPosition == 1) {
            videoRefreshListener?.saveSelected()
        }
    }

    /**
     * Same permission round trip as saving, using its own request code so the result re-clicks the
     * share button.
     */
    private fun onShareClick(view: View) {
        if (!Utils.hasMediaPermissions(mContext, *Utils.getRequiredPermissions())) {
            ActivityCompat.requestPermissions(this, Utils.getRequiredPermissions(), permissionRequestShare)
            return
        }
        if (binding.content.tabLayout?.selectedTabPosition == 0) {
            imageRefreshListener?.shareSelected()
        } else if (binding.content.tabLayout?.selectedTabPosition == 1) {
            videoRefreshListener?.shareSelected()
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onCancelClick(view: View) {
        hideSelectionMode()
    }

    private fun onCloseClick(view: View) {
        hideSelectionMode()
    }

    /**
     * The saved tab's selection bar has its own share button, which goes straight to the saved
     * listener.
     */
    private fun onSharedTabClick(view: View) {
        savedRefreshListener?.shareSelected()
    }

    private fun onMenuClick() {
        showMenuPopup()
    }

    private fun onHelpClick() {
        StorageHelper.openWhatsApp(this)
    }

    /**
     * Each entry is visible only if its package is installed, and checked only when its folder
     * name matches the stored choice; if the stored choice matches none, nothing is checked.
     */
    private fun showMenuPopup() {
        val popup = PopupMenu(this, binding.content.ivMenuPopup)
        popup.menuInflater.inflate(MenuRes.whatsappChooser, popup.menu)

        if (StorageHelper.isAppInstalled(mContext, "com.whatsapp")) {
            popup.menu.findItem(ViewIds.menuWhatsapp).isVisible = true
            if (AppPreferences.getCurrentWhatsApp(mContext) == StatusFolders.whatsAppName) {
                popup.menu.findItem(ViewIds.menuWhatsapp).isChecked = true
            }
        } else popup.menu.findItem(ViewIds.menuWhatsapp).isVisible = false

        if (StorageHelper.isAppInstalled(mContext, "com.whatsapp.w4b")) {
            popup.menu.findItem(ViewIds.menuWhatsappBusiness).isVisible = true
            if (AppPreferences.getCurrentWhatsApp(mContext) == StatusFolders.businessAppName) {
                popup.menu.findItem(ViewIds.menuWhatsappBusiness).isChecked = true
            }
        } else popup.menu.findItem(ViewIds.menuWhatsappBusiness).isVisible = false

        if (StorageHelper.isAppInstalled(mContext, "com.gbwhatsapp")) {
            popup.menu.findItem(ViewIds.menuGbWhatsapp).isVisible = true
            if (AppPreferences.getCurrentWhatsApp(mContext) == StatusFolders.gbAppName) {
                popup.menu.findItem(ViewIds.menuGbWhatsapp).isChecked = true
            }
        } else popup.menu.findItem(ViewIds.menuGbWhatsapp).isVisible = false

        popup.setOnMenuItemClickListener { onMenuItemSelected(it) }
        popup.show()
    }

    /**
     * Stores the tapped item's title as the current app, so menu titles must equal the
     * StatusFolders names that updateAppIcon and showMenuPopup compare against; a null item stores
     * the text "null".
     */
    private fun onMenuItemSelected(item: MenuItem?): Boolean {
        // A fresh list replaces the old one before reloading, so statuses from the previous app
        // are not carried into the new load.
        waList = ArrayList()

        AppPreferences.setCurrentWhatsApp(this, item?.title.toString())
        updateAppIcon()

        (adapter.getItem(0) as HomeFragment).refreshList(false, false)
        (adapter.getItem(1) as VideoFragment).refreshList(false, false)
        // Starts a load for the new choice unless the view model reports empty or a load is
        // already running.
        runCoroutine()
        return true
    }

    /**
     * If the stored name matches none of the three, the icon is left unchanged.
     */
    private fun updateAppIcon() {
        if (AppPreferences.getCurrentWhatsApp(mContext) == StatusFolders.whatsAppName) {
            binding.content.ivAppIcon.setImageResource(DrawableRes.whatsappIcon)
        } else if (AppPreferences.getCurrentWhatsApp(mContext) == StatusFolders.businessAppName) {
            binding.content.ivAppIcon.setImageResource(DrawableRes.whatsappBusinessIcon)
        } else if (AppPreferences.getCurrentWhatsApp(mContext) == StatusFolders.gbAppName) {
            binding.content.ivAppIcon.setImageResource(DrawableRes.gbWhatsappIcon)
        }
    }

    /**
     * Anchors the tooltip below the menu button with a fixed offset and caps its width at half the
     * screen. It closes on an outside touch or after 3000 ms.
     */
    private fun showTooltip() {
        val config = resources.displayMetrics
        val gravity = Tooltip.Gravity.BOTTOM
        val closePolicy = createClosePolicy()
        val style = StyleRes.tooltipStyle
        val text = resources.getString(StringRes.changeWhatsappTooltip)

        Logger.d("gravity: $gravity")
        Logger.d("closePolicy: $closePolicy")

        var tooltip: Tooltip? = null
        tooltip?.dismiss()
        val builder = Tooltip.Builder(this)
            .anchor(binding.content.ivMenuPopup, -10, -70, false)
            .text(text)
            .styleId(style)
            .typeface(null)
            .maxWidth(config.widthPixels / 2)
            .arrow(true)
            .floatingAnimation(null)
            .closePolicy(closePolicy)
            .showDuration(3000)
            .overlay(false)

        tooltip = builder.create()

        // Posting to the anchor's queue delays showing until the button has been attached and laid
        // out.
        binding.content.ivMenuPopup.post {
            tooltip?.doOnHidden {
                tooltip = null
            }?.doOnFailure {

            }?.doOnShown {
                AppPreferences.setChangeWATooltipShown(mContext)
            }?.show(binding.content.ivMenuPopup, gravity, true)
        }
    }

    /**
     * Only one of the three bars is visible at a time; example: a count of 3 shows "3 " followed
     * by the selected label.
     */
    private fun showSelectionMode(count: Int) {
        binding.content.llHeader.visibility = View.GONE
        binding.content.llSavedSelection.visibility = View.GONE
        binding.content.llSelection.visibility = View.VISIBLE
        binding.content.tvSelectedCount.text = "$count ${resources.getString(StringRes.selectedLabel)}"
    }

    private fun showSelectionModeSaved(count: Int) {
        binding.content.llHeader.visibility = View.GONE
        binding.content.llSelection.visibility = View.GONE
        binding.content.llSavedSelection.visibility = View.VISIBLE
        binding.content.tvSavedSelectedCount.text = "$count ${resources.getString(StringRes.selectedLabel)}"
    }

    /**
     * Hides both selection bars and tells all three fragments to drop their selections, including
     * those not on screen.
     */
    private fun hideSelectionMode() {
        binding.content.llSelection.visibility = View.GONE
        binding.content.llSavedSelection.visibility = View.GONE
        binding.content.llHeader.visibility = View.VISIBLE

        imageRefreshListener?.hideSelection()
        videoRefreshListener?.hideSelection()
        savedRefreshListener?.hideSelection()
    }

    /**
     * Touches inside the tooltip leave it open and touches outside close it; consume(false) lets
     * that outside touch reach the views beneath.
     */
    private fun createClosePolicy(): ClosePolicy {
        val closePolicy = ClosePolicy.Builder()
        closePolicy.inside(false)
        closePolicy.outside(true)
        closePolicy.consume(false)
        return closePolicy.build()
    }

    /**
     * Returns the fragments kept in the companion object instead of creating new ones, so a
     * position always yields the same instance and callers can cast it to its concrete type.
     * Positions outside 0..2 fall back to the home title and fragment.
     */
    class WowStoryPagerAdapter(
        private val context: Context, fm: FragmentManager, private var tabCount: Int
    ) : FragmentPagerAdapter(fm) {
        /**
         * tabCount comes from the TabLayout when the adapter is built; the casts elsewhere to
         * positions 0 and 1 assume at least two pages.
         */
        override fun getCount(): Int {
            return tabCount
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return context.resources.getString(StringRes.tabHome)
                1 -> return context.resources.getString(StringRes.tabVideos)
                2 -> return context.resources.getString(StringRes.tabSaved)
            }
            return context.resources.getString(StringRes.tabHome)
        }

        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return fragmentHome
                1 -> return fragmentVideo
                2 -> return fragmentSaved
            }
            return fragmentHome
        }
    }

    /**
     * Picks a default app when none is stored, creates the fragments, wires the tabs and starts
     * ads, then subscribes to the view model and starts the first load. The fragments must exist
     * before the adapter is set, because getItem returns them directly.
     */
    private fun setupTabs() {
        // An empty stored value means no app has been chosen yet.
        if (AppPreferences.getCurrentWhatsApp(mContext) == "") {
            StorageHelper.selectDefaultWhatsApp(mContext)
        }
        updateAppIcon()

        fragmentHome = HomeFragment()
        fragmentVideo = VideoFragment()
        fragmentSaved = SavedFragment()

        binding.content.tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // Keeps the tab indicator in step with pager swipes; the tab listener below applies the
        // side effects of each change.
        binding.content.viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(binding.content.tabLayout))

        val tabCount = binding.content.tabLayout.tabCount

        adapter = WowStoryPagerAdapter(this, supportFragmentManager, tabCount)
        binding.content.viewPager.adapter = adapter

        // Every tab change resets the toolbar to the plain header and clears the selection on the
        // tab being entered.
        binding.content.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {

                // Example: home, then videos, then saved sets both flags true, so back from saved
                // returns to videos; home then saved leaves the videos flag false, so back goes to
                // home.
                when (tab.position) {
                    0 -> {
                        isTabVideosLoaded = false
                        isTabSavedLoaded = false
                    }
                    1 -> {
                        isTabVideosLoaded = true
                    }
                    2 -> {
                        isTabSavedLoaded = true
                    }
                }

                binding.content.llSelection.visibility = View.GONE
                binding.content.llSavedSelection.visibility = View.GONE
                binding.content.llHeader.visibility = View.VISIBLE

                if (tab.position == 0) {
                    binding.content.ivMenuPopup.visibility =
                        if (howManyWhatsapp < 2) View.GONE else View.VISIBLE
                    (adapter.getItem(tab.position) as HomeFragment).clearSelection()
                }
                else if (tab.position == 1) {
                    binding.content.ivMenuPopup.visibility =
                        if (howManyWhatsapp < 2) View.GONE else View.VISIBLE
                    (adapter.getItem(tab.position) as VideoFragment).clearSelection()
                }
                else if (tab.position == 2) {
                    // The saved tab never shows the app switcher and reloads its adapter each time
                    // it is entered.
                    binding.content.ivMenuPopup.visibility = View.GONE
                    (adapter.getItem(tab.position) as SavedFragment).refreshAdapter()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        //check if we have the feature
        startAdTimer()
        // The observer is registered with this activity as owner, so LiveData stops delivering
        // once the activity is destroyed.
        viewModel = ViewModelProvider(this, viewModelFactory)[StatusViewModel::class.java]

        viewModel?.statusListLiveData?.observe(this) { newWaList ->
            val handler = Handler(Looper.getMainLooper())
            // Each new list is copied into waList; home receives it directly and the video
            // fragment filters it.
            handler.post {
                waList.clear()
                waList.addAll(newWaList)
                (adapter.getItem(0) as HomeFragment).setStatuses(waList)
                (adapter.getItem(1) as VideoFragment).filterVideos(waList)
            }
        }

        // First load; later loads come from onResume and onMenuItemSelected.
        runCoroutine()
    }

    /**
     * When either flag is set, the ad area is hidden and no timer is created; otherwise the banner
     * loads and the timer runs at once and then every 500 ms.
     */
    private fun startAdTimer() {
        //check if we have the feature
        if (AppPreferences.isFeatureAvailable(this) ||
            AppPreferences.isFeatureEnabled(this)
        ) {
            binding.content.adLayout.visibility = View.GONE
        } else {
            binding.content.adLayout.visibility = View.VISIBLE
            loadBannerAd()
            adTimer = Timer("WowStoryMainActivity").apply { schedule(adTimerTask, 0, 500) }
        }
    }

    /**
     * Request codes match those used in onSaveClick and onShareClick. After a grant, the button is
     * clicked programmatically so its handler re-checks permissions and proceeds; an empty result
     * array, as after an interrupted request, does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionRequestSave -> {
                if (grantResults.isNotEmpty() && Utils.hasMediaPermissions(
                        this, *Utils.getRequiredPermissions()
                    )
                ) {
                    binding.content.ivSave.performClick()
                }
            }
            permissionRequestShare -> {
                if (grantResults.isNotEmpty() && Utils.hasMediaPermissions(
                        this, *Utils.getRequiredPermissions()
                    )
                ) {
                    binding.content.ivShare.performClick()
                }
            }
        }
    }

    /**
     * Fragments on the first two tabs report their selection count here, and zero restores the
     * plain header.
     */
    override fun onRefresh(count: Int) {
        if (count > 0) showSelectionMode(count)
        else {
            binding.content.llHeader.visibility = View.VISIBLE
            binding.content.llSelection.visibility = View.GONE
            binding.content.llSavedSelection.visibility = View.GONE
        }
    }

    /**
     * Same as onRefresh but shows the saved tab's bar, which has its own count text and cancel and
     * share buttons.
     */
    override fun onRefreshSaved(count: Int) {
        if (count > 0) showSelectionModeSaved(count)
        else {
            binding.content.llHeader.visibility = View.VISIBLE
            binding.content.llSelection.visibility = View.GONE
            binding.content.llSavedSelection.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the list on the fragment instance the adapter holds, which is the one shown in the
     * pager.
     */
    override fun updateHomeFragment() {
        (adapter.getItem(0) as HomeFragment).refreshList(false, false)
    }

    override fun updateVideoFragment() {
        (adapter.getItem(1) as VideoFragment).refreshList(false, false)
    }

    /**
     * Forwards to the saved tab's listener; nothing happens if none has registered yet.
     */
    override fun updateDownloads() {
        savedRefreshListener?.refreshItems()
    }

    /**
     * paused is cleared first so the ad timer resumes; the list reload is skipped on the first
     * resume because setupTabs has already started one.
     */
    override fun onResume() {
        super.onResume()
        paused = false

        if (isResumeSecondTime) {
            try {
                (adapter.getItem(0) as HomeFragment).refreshList(false, false)
                (adapter.getItem(1) as VideoFragment).refreshList(false, false)
                runCoroutine()
            } catch (e: Exception) {

            }
        }
        isResumeSecondTime = true
    }

    /**
     * The container height is the banner's pixel height but never below 50 dp; example: if the
     * banner reports 140 px and 50 dp comes to 150 px, the container is set to 150 px.
     */
    private fun loadBannerAd() {
        var height: Int = AdSize.BANNER.getHeightInPixels(this)
        val minHeight: Int = Utils.dpToPx(50f, this).toInt()
        if (height < minHeight) {
            height = minHeight
        }
        binding.content.bannerContainer.layoutParams.height = height
        val adRequest = AdRequest.Builder().build()
        binding.content.adView.loadAd(adRequest)
        binding.content.adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError)
                // Only the ad view is hidden; the container keeps the height set above.
                binding.content.adView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded()
                binding.content.adView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each path calls onAdClosed once. It is called at once when a feature flag is set, when the
     * interval has not passed or when no ad is loaded, and otherwise after the ad is dismissed or
     * fails to show. onAdShown also fires when the ad appears, and the show time is saved so the
     * interval starts again.
     */
    fun showInterstitial(adsListener: OnAdActionListener) {
        val currentDate = System.currentTimeMillis()
        val lastDate = AppPreferences.getLastDateForAds(mContext)

        //check if we have the feature
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            if (currentDate - lastDate > AppPreferences.getAdDuration(mContext)) {
                if (interstitialAd != null) {
                    interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when the ad is dismissed.
                            // Set the ad reference to null so you don't show the ad a second time.
                            AppOpenManager.adShowing = false
                            // Clearing the reference lets the timer load a new ad, since
                            // loadInterstitialAd skips while one is held.
                            interstitialAd = null
                            adsListener.onAdClosed()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            // Set the ad reference to null so you don't show the ad a second time.
                            interstitialAd = null
                            adsListener.onAdClosed()
                        }

                        override fun onAdShowedFullScreenContent() {
                            AppOpenManager.adShowing = true
                            // The stored time is what both the timer and this method compare
                            // against getAdDuration.
                            AppPreferences.setLastDateForAds(mContext, System.currentTimeMillis())
                            adsListener.onAdShown()
                        } // Called when fullscreen content is shown
                    })
                    interstitialAd?.show(this)
                } else {
                    adsListener.onAdClosed()
                }
            } else {
                adsListener.onAdClosed()
            }
        } else {
            adsListener.onAdClosed()
        }
    }

    /**
     * The timer fires every 500 ms, so adLoading is what stops a slow response from letting
     * overlapping requests start.
     */
    private fun loadInterstitialAd() {
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            val adRequest = AdRequest.Builder().build()
            // Callers include the Timer thread, so the load is moved onto the UI thread.
            runOnUiThread {
                InterstitialAd.load(
                    this,
                    getString(StringRes.adUnitId),
                    adRequest,
                    InterstitialLoadCallback(this)
                )
            }
        }
    }

    /**
     * Commands the activity sends to a tab's fragment; the activity keeps one listener per tab.
     */
    interface FragmentRefreshListener {
        fun refreshItems()
        fun hideSelection()
        fun saveSelected()
        fun shareSelected()
    }

    /**
     * Only the first registration is kept, and later calls are ignored while one is held; the same
     * holds for the video and saved setters.
     */
    fun setImageFragmentRefreshListener(fragmentRefreshListener: FragmentRefreshListener) {
        if (imageRefreshListener == null) {
            imageRefreshListener = fragmentRefreshListener
        }
    }

    fun setVideoFragmentRefreshListener(fragmentRefreshListener: FragmentRefreshListener) {
        if (videoRefreshListener == null) {
            videoRefreshListener = fragmentRefreshListener
        }
    }

    fun setSavedFragmentRefreshListener(fragmentRefreshListener: FragmentRefreshListener) {
        if (savedRefreshListener == null) {
            savedRefreshListener = fragmentRefreshListener
        }
    }

    /**
     * Back unwinds in steps: close a visible selection bar, move from videos to home, move from
     * saved to videos or home, and only on the home tab leave, after offering an interstitial.
     */
    override fun onBackPressed() {

        if (binding.content.llSelection.visibility == View.VISIBLE) binding.content.ivCancelSelection.performClick()
        else if (binding.content.llSavedSelection.visibility == View.VISIBLE) binding.content.ivCancelSavedSelection.performClick()
        else if (binding.content.tabLayout.selectedTabPosition == 1) binding.content.tabLayout.getTabAt(0)?.select() else if (binding.content.tabLayout.selectedTabPosition == 2) {
            if (isTabVideosLoaded && isTabSavedLoaded) {
                binding.content.tabLayout.getTabAt(1)?.select()
            } else {
                binding.content.tabLayout.getTabAt(0)?.select()
            }
        } else {
            showInterstitial(object : OnAdActionListener {
                override fun onAdShown() {}
                // callOnBackPressed reaches the superclass back handling directly, skipping this
                // override so no second interstitial is offered.
                override fun onAdClosed() = callOnBackPressed()
            })
        }
    }

    /**
     * Holds the activity so it can store the loaded ad; both outcomes clear adLoading so the timer
     * can try again.
     */
    private class InterstitialLoadCallback(private val activity: WowStoryMainActivity) :
        InterstitialAdLoadCallback() {

        override fun onAdLoaded(interAd: InterstitialAd) {
            // The interstitialAd reference will be null until an ad is loaded.
            activity.interstitialAd = interAd
            activity.adLoading = false
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            activity.interstitialAd = null
            activity.adLoading = false
        }
    }

    /**
     * Below Android 11 (API 30), loading needs media permissions; from Android 11 on, it needs
     * status folder access through StorageHelper. It then stays idle while the view model reports
     * empty or loading, and otherwise loads into waList.
     */
    fun runCoroutine() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!Utils.hasMediaPermissions(
                    mContext, *Utils.getRequiredPermissions()
                )
            ) {
                return
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!StorageHelper.hasStatusFolderAccess(mContext)) {
                return
            }
        }

        // With a null view model both checks are false, and the null check on the call below skips
        // the load as well.
        if (viewModel?.emptyLiveData?.value == true) return
        if (viewModel?.loadingLiveData?.value == true) return

        viewModel?.loadStatuses(
            mContext,
            waList
        )
    }

    fun callOnBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * Request codes that route the permission result back to the save or share button.
         */
        const val permissionRequestSave = 1334
        const val permissionRequestShare = 1335
        /**
         * Kept in the companion object so the nested adapter can return them; setupTabs replaces
         * all three each time it runs.
         */
        lateinit var fragmentHome: Fragment
        lateinit var fragmentVideo: Fragment
        lateinit var fragmentSaved: Fragment
    }

    interface OnAdActionListener {
        fun onAdShown()
        fun onAdClosed()
    }
}
