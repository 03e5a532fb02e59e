package com.example.purestatusapp.ui

import R0.d_2
import R0.o_2
import R0.q_2
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.Utils
import com.google.android.gms.ads.AdRequest
import ui.binding.PurchaseStartingBinding
import res.StringRes

class PurchaseStartingActivity : LocaleAwareCompatActivity() {
    lateinit var binding: PurchaseStartingBinding
    private var billingClient: BillingClient? = null
    var productDetailsLifeTime: ProductDetails? = null
    private var purchaseQueryListener: o_2? = null
    private var interstitialAd: R3.a_2? = null
    var purchases: ArrayList<Purchase>? = ArrayList()

    private fun loadInterstitial() {
        if (interstitialAd == null) {
            val adRequest = AdRequest.Builder().build()
            R3.a_2.b(
                this,
                getString(StringRes.interstitialAdUnitId),
                adRequest,
                object : R3.b_2() {
                    override fun a(adError: G3.h_2) {
                        interstitialAd = null
                    }

                    override fun b(interstitialAd: R3.a_2) {
                        this@PurchaseStartingActivity.interstitialAd = interstitialAd
                    }
                }
            )
        }
    }

    private fun handleExit() {
        val permissions = Utils.dangerousPermissions()
        val isOnline = Utils.hasPermissions(this, *permissions)
        if (AppOpenManager.adShowing || AppOpenManager.adLoading || AppPreferences.isFirstTimeUser(this) || !isOnline) {
            openMainActivity(true)
        } else if (!AppPreferences.isFeatureAvailable(this) && !AppPreferences.isFeatureEnabled(this) && !AppOpenManager.adShowing && interstitialAd != null) {
            openMainActivity(false)
            showInterstitial()
        } else {
            openMainActivity(true)
        }
    }

    private fun updatePurchaseState(list: List<Purchase>?, broadcast: Boolean, showToast: Boolean) {
        val completedPurchases = list?.filter { it.d() == 1 }
        if (completedPurchases.isNullOrEmpty()) {
            AppPreferences.setInAppPurchased(this, false)
            runOnUiThread {
                binding.layoutUpgrade.visibility = View.VISIBLE
                binding.layoutPremium.visibility = View.GONE
                if (showToast) {
                    Toast.makeText(this, resources.getString(StringRes.noPurchaseFound), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            AppPreferences.setInAppPurchased(this, true)
            if (broadcast) {
                sendBroadcast(Intent(Globals.purchaseBroadcastAction))
            }
            runOnUiThread {
                binding.layoutUpgrade.visibility = View.GONE
                binding.layoutPremium.visibility = View.VISIBLE
            }
        }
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
        binding.btnBuyLifetime.setOnClickListener {
            productDetailsLifeTime?.let { productDetails ->
                val productDetailsParams = listOf(
                    BillingFlowParams.ProductDetailsParams.b().setProductDetails(productDetails).a()
                )
                val billingFlowParams = BillingFlowParams.b().setProductDetailsParamsList(productDetailsParams).build()
                billingClient?.launchBillingFlow(this, billingFlowParams)
            }
        }
        binding.cardLifetime.setOnClickListener {
            binding.btnBuyLifetime.performClick()
        }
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
                setIntent(Intent(this, ProfileScreenWebActivity::class.java))
                intent.putExtra("loadurl", "https://legal.example/document")
                intent.putExtra("viewname", resources.getString(StringRes.privacyPolicy))
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    private fun startBillingConnection(restore: Boolean) {
        billingClient?.l(object : d_2 {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.c() == 0) {
                    queryPurchasesAndDetails(restore)
                }
            }
        })
    }

    private fun queryPurchasesAndDetails(restore: Boolean) {
        val productList = listOf(
            QueryProductDetailsParams.Product.a()
                .b("lifetime_pro")
                .c("inapp")
                .a()
        )
        billingClient?.queryProductDetailsAsync(QueryProductDetailsParams.a().setProductList(productList).a()) { billingResult, productDetailsList ->
            runOnUiThread {
                if (!productDetailsList.productDetailsList.isNullOrEmpty()) {
                    productDetailsLifeTime = productDetailsList.productDetailsList[0]
                    binding.tvLifetimePrice.text = productDetailsList.productDetailsList[0].c()?.a() + "/" + resources.getString(StringRes.lifetime)
                }
            }
        }
        purchases = ArrayList()
        val queryParams = q_2.b().b("inapp").a()
        billingClient?.j(queryParams) { billingResult, list ->
            if (billingResult.c() == 0 && list.isNotEmpty()) {
                purchases?.addAll(list)
            }
            if (!AppPreferences.isFeatureEnabled(this)) {
                updatePurchaseState(purchases, false, restore)
            }
        }
    }

    private fun openMainActivity(closeAfter: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(67108864)
        startActivity(intent)
        if (closeAfter) {
            finish()
        }
    }

    private fun handlePurchase(purchase: Purchase, broadcast: Boolean) {
        try {
            if (broadcast && purchase.c().contains("lifetime_pro")) {
                Globals.logEvent(this, "inapp_lifetime_pro")
                Globals.trackPurchase(this, purchase, productDetailsLifeTime)
            }
        } catch (e: Exception) {
        }
        // Acknowledge purchased items that are not acknowledged yet
        if (purchase.d() == 1 && !purchase.h()) {
            val acknowledgePurchaseParams = R0.a_2.b().b(purchase.f()).a()
            billingClient?.a(acknowledgePurchaseParams) { }
        }
    }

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
        purchaseQueryListener = o_2 { billingResult, list ->
            if (billingResult.c() != 0 || list == null) {
                billingResult.c()
            } else {
                if (!AppPreferences.isFeatureEnabled(this)) {
                    updatePurchaseState(list, true, false)
                }
            }
        }
        billingClient = BillingClient.newBuilder(this)
            .c(purchaseQueryListener!!)
            .enablePendingPurchases(PendingPurchasesParams.c().b().a())
            .a()
        startBillingConnection(false)
    }

    override fun onBackPressed() {
        handleExit()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = PurchaseStartingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Rooted devices are not allowed to use the app
        if (B6.b_2(this).n()) {
            Toast.makeText(this, "Rooted device not supported", Toast.LENGTH_LONG).show()
            finishAffinity()
        }
        initBillingUi()
        setupClickListeners()
    }

    fun showInterstitial() {
        interstitialAd?.c(object : G3.g_2() {
            override fun b() {
                AppOpenManager.adLoading = false
                interstitialAd = null
                try {
                    finish()
                } catch (e: Exception) {
                }
            }

            override fun c(adError: G3.a_2) {
                interstitialAd = null
                try {
                    finish()
                } catch (e: Exception) {
                }
            }

            override fun e() {
                AppOpenManager.adLoading = true
                AppPreferences.setLastDateForAds(this@PurchaseStartingActivity, System.currentTimeMillis())
            }
        })
        interstitialAd?.e(this)
    }
}
