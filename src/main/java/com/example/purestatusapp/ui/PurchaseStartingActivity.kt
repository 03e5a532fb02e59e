/*
 * Shows the purchase screen for a single lifetime in-app product and connects to Play Billing when
 * the activity is created. initBillingUi builds the BillingClient and starts the connection. Once
 * setup succeeds, queryPurchasesAndDetails fills productDetailsLifeTime for the buy button and
 * passes owned purchases to updatePurchaseState. That method switches between the upgrade and
 * premium layouts, stores the purchased flag and acknowledges purchases through handlePurchase.
 * New purchases arrive through the PurchasesUpdatedListener and follow the same path with
 * broadcasting turned on. Leaving the screen goes through handleExit, which either opens
 * MainActivity and finishes, or opens it and shows a preloaded interstitial whose callbacks finish
 * this activity.
 */
package com.example.purestatusapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.scottyab.rootbeer.RootBeer
import ui.binding.PurchaseStartingBinding
import res.StringRes

class PurchaseStartingActivity : LocaleAwareCompatActivity() {
    /**
     * Inflated in onCreate, so every method that touches layouts must run after onCreate has set
     * it.
     */
    lateinit var binding: PurchaseStartingBinding
    /**
     * Null until initBillingUi builds it, so every billing call uses a safe call and is skipped
     * before then.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set by the product details query; while it is null, tapping the buy button does nothing.
     */
    var productDetailsLifeTime: ProductDetails? = null
    private var purchaseQueryListener: PurchasesUpdatedListener? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Replaced by a new empty list at each purchases query, then filled by that query's async
     * callback.
     */
    var purchases: ArrayList<Purchase>? = ArrayList()

    /**
     * Holds at most one interstitial: loading is skipped while one is already held. On a failed
     * load the field stays null, so handleExit takes a branch that opens MainActivity and
     * finishes.
     */
    private fun loadInterstitial() {
        if (interstitialAd == null) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                getString(StringRes.adUnitId),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    // The parameter shadows the field, so the activity's field has to be named
                    // explicitly.
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@PurchaseStartingActivity.interstitialAd = interstitialAd
                    }
                }
            )
        }
    }

    /**
     * Ends the screen on close or back and picks whether an interstitial is shown first.
     */
    private fun handleExit() {
        val permissions = Utils.getRequiredPermissions()
        val hasPermissions = Utils.hasMediaPermissions(this, *permissions)
        // Opens MainActivity and finishes at once whenever an app-open ad is showing or loading,
        // the user is new, or media permissions are missing.
        if (AppOpenManager.adShowing || AppOpenManager.adLoading || AppPreferences.isFirstTimeUser(this) || !hasPermissions) {
            openMainActivity(true)
        } else if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this) && !AppOpenManager.adShowing && interstitialAd != null) {
            // closeAfter is false here so that this activity stays alive; the interstitial's
            // dismiss or failure callback finishes it.
            openMainActivity(false)
            showInterstitial()
        } else {
            openMainActivity(true)
        }
    }

    /**
     * Only PURCHASED entries count as owned. broadcast marks purchases from the update listener,
     * and showToast marks a restore the user asked for; either one sends the purchase broadcast
     * when something is owned. Example: a list holding one PENDING purchase gives an empty
     * completed list, so the flag becomes false and the upgrade layout shows. handlePurchase still
     * runs on that purchase, and it skips the acknowledgement.
     */
    private fun updatePurchaseState(list: List<Purchase>?, broadcast: Boolean, showToast: Boolean) {
        val completedPurchases = list?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (completedPurchases.isNullOrEmpty()) {
            AppPreferences.setInAppPurchased(this, false)
            // View changes are posted with runOnUiThread so they happen on the UI thread whatever
            // thread the billing callback uses.
            runOnUiThread {
                binding.layoutUpgrade.visibility = View.VISIBLE
                binding.layoutPremium.visibility = View.GONE
                if (showToast) {
                    Toast.makeText(this, resources.getString(StringRes.noPurchaseFound), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            AppPreferences.setInAppPurchased(this, true)
            if (broadcast || showToast) {
                sendBroadcast(Intent(Globals.purchaseBroadcastAction))
            }
            runOnUiThread {
                binding.layoutUpgrade.visibility = View.GONE
                binding.layoutPremium.visibility = View.VISIBLE
            }
        }
        // Every purchase in the list goes through handlePurchase, not just completed ones, for
        // tracking and acknowledgement.
        if (!list.isNullOrEmpty()) {
            for (purchase in list) {
                handlePurchase(purchase, broadcast)
            }
        }
    }

    private fun setupClickListeners() {
        binding.btnClose.setOnClickListener {
            handleExit()
        }
        // The billing flow needs productDetailsLifeTime from the details query. Its result comes
        // back through purchaseQueryListener, not through this click handler.
        binding.btnBuyLifetime.setOnClickListener {
            productDetailsLifeTime?.let { productDetails ->
                val productDetailsParams = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                )
                val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build()
                billingClient?.launchBillingFlow(this, billingFlowParams)
            }
        }
        // Tapping the card behaves exactly like tapping the buy button.
        binding.cardLifetime.setOnClickListener {
            binding.btnBuyLifetime.performClick()
        }
        // A restore opens a fresh billing connection with restore set to true. The purchase query
        // then shows a toast when nothing is owned, and sends a broadcast when something is owned.
        binding.btnRestore.setOnClickListener {
            if (!Utils.isNetworkAvailable(this)) {
                Toast.makeText(this, resources.getString(StringRes.noInternet), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, resources.getString(StringRes.restoringPurchases), Toast.LENGTH_SHORT).show()
                startBillingConnection(true)
            }
        }
        binding.btnPrivacyPolicy.setOnClickListener {
            try {
                // Replaces the activity's own intent with the web screen intent; the extras below
                // are put on that replacement through the intent property.
                setIntent(Intent(this, ProfileScreenWebActivity::class.java))
                intent.putExtra("loadurl", "https://legal.example/document")
                intent.putExtra("viewname", resources.getString(StringRes.privacyPolicy))
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Queries run only when setup reports response code 0, which is BillingResponseCode.OK. A
     * failed setup or a disconnect leaves the screen unchanged, with no retry.
     */
    private fun startBillingConnection(restore: Boolean) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == 0) {
                    queryPurchasesAndDetails(restore)
                }
            }
        })
    }

    /**
     * Runs two independent async queries. The first asks for the lifetime_pro details; its first
     * result sets productDetailsLifeTime and the price label, shown as the formatted price, then
     * "/", then the lifetime string. The second asks for owned in-app purchases.
     */
    private fun queryPurchasesAndDetails(restore: Boolean) {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("lifetime_pro")
                .setProductType("inapp")
                .build()
        )
        billingClient?.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build()) { billingResult, productDetailsList ->
            runOnUiThread {
                if (!productDetailsList.productDetailsList.isNullOrEmpty()) {
                    productDetailsLifeTime = productDetailsList.productDetailsList[0]
                    binding.tvLifetimePrice.text = productDetailsList.productDetailsList[0].oneTimePurchaseOfferDetails?.formattedPrice + "/" + resources.getString(StringRes.lifetime)
                }
            }
        }
        // The list is reset before each query so that repeated restores do not add the same
        // purchases twice.
        purchases = ArrayList()
        val queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        billingClient?.queryPurchasesAsync(queryParams) { billingResult, list ->
            if (billingResult.responseCode == 0 && list.isNotEmpty()) {
                purchases?.addAll(list)
            }
            // The callback reaches updatePurchaseState even on an error or an empty result; a
            // restore with nothing owned then shows the no-purchase toast. When isFeatureEnabled
            // is true, the layout set by initBillingUi is kept and nothing is acknowledged from
            // here.
            if (!AppPreferences.isFeatureEnabled(this)) {
                updatePurchaseState(purchases, false, restore)
            }
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task back to the front by
     * clearing the activities above it, instead of stacking a new copy.
     */
    private fun openMainActivity(closeAfter: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        if (closeAfter) {
            finish()
        }
    }

    /**
     * Logging and tracking run only for listener purchases (broadcast true) that contain
     * lifetime_pro. Any exception they throw is swallowed, so the acknowledgement below still
     * runs.
     */
    private fun handlePurchase(purchase: Purchase, broadcast: Boolean) {
        try {
            if (broadcast && purchase.products.contains("lifetime_pro")) {
                Globals.logEvent(this, "inapp_lifetime_pro")
                Globals.trackPurchase(this, purchase, productDetailsLifeTime)
            }
        } catch (e: Exception) {
        }
        // Acknowledge purchased items that are not acknowledged yet
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            // The acknowledgement result is ignored.
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { }
        }
    }

    /**
     * Sets the first layout from the stored flags before any billing answer arrives. It preloads
     * an interstitial only for users with neither flag set. It then creates the client with the
     * update listener and pending one-time purchases enabled, and connects without restore.
     */
    private fun initBillingUi() {
        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)) {
            binding.layoutUpgrade.visibility = View.GONE
            binding.layoutPremium.visibility = View.VISIBLE
        } else {
            binding.layoutUpgrade.visibility = View.VISIBLE
            binding.layoutPremium.visibility = View.GONE
        }
        if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this)) {
            loadInterstitial()
        }
        // Errors and null lists are ignored. Otherwise the update is handled as a new purchase:
        // broadcast is true and no toast is shown.
        purchaseQueryListener = PurchasesUpdatedListener { billingResult, list ->
            if (billingResult.responseCode != 0 || list == null) {
                billingResult.responseCode
            } else {
                if (!AppPreferences.isFeatureEnabled(this)) {
                    updatePurchaseState(list, true, false)
                }
            }
        }
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseQueryListener!!)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        startBillingConnection(false)
    }

    /**
     * The back button takes the same exit path as the close button.
     */
    override fun onBackPressed() {
        handleExit()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = PurchaseStartingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Rooted devices are not allowed to use the app
        if (RootBeer(this).isRooted) {
            Toast.makeText(this, "Rooted device not supported", Toast.LENGTH_LONG).show()
            finishAffinity()
            return
        }
        initBillingUi()
        setupClickListeners()
    }

    /**
     * The callbacks are attached before show. Dismissal and a failed show both clear the ad and
     * finish this activity, which handleExit left open. AppOpenManager.adLoading is true while the
     * ad is on screen and is reset on dismiss, but a failed show leaves it unchanged. Showing also
     * records the current time as the last ad date.
     */
    fun showInterstitial() {
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                AppOpenManager.adLoading = false
                interstitialAd = null
                try {
                    finish()
                } catch (e: Exception) {
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                try {
                    finish()
                } catch (e: Exception) {
                }
            }

            override fun onAdShowedFullScreenContent() {
                AppOpenManager.adLoading = true
                AppPreferences.setLastDateForAds(this@PurchaseStartingActivity, System.currentTimeMillis())
            }
        }
        interstitialAd?.show(this)
    }
}
