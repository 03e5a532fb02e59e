/*
 * Runs a paywall screen that sells weekly, monthly and yearly subscriptions and a one-time
 * lifetime product through the Play Billing client, and toggles between a purchase layout and a
 * premium layout based on stored entitlement. After connecting, it queries details for regular and
 * discounted offer products and the user's existing purchases; product results flow into the price
 * views, and purchase results flow through updatePurchaseState into preferences, UI and
 * acknowledgement. The visibility of llTimer is the shared mode switch: while it is visible, a
 * one-hour coupon countdown runs, and every plan click, price display and dialog uses the offer
 * products instead of the regular ones. Cancelling a purchase can open that coupon window at most
 * once every seven days, and its start and end times are persisted in AppPreferences so a reopened
 * screen resumes the countdown.
 */
package com.example.purestatusapp.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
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
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Globals
import com.example.purestatusapp.utility.Utils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import res.ColorRes
import res.StringRes
import res.StyleRes
import ui.binding.ButtonRowBinding
import databinding.PurchaseBinding

/**
 * All billing state lives in instance fields filled by asynchronous callbacks, so any field may
 * still be null when a click arrives; handlers check for null and skip the action instead of
 * waiting.
 */
public class  PurchaseActivity : LocaleAwareCompatActivity() {

    /**
     * Inflated in onCreate before setupBilling, which reads and writes views immediately, so
     * nothing may touch it earlier.
     */
    lateinit var binding: PurchaseBinding
    /**
     * Stays null until setupBilling builds it; every use goes through ?. so calls made before that
     * do nothing.
     */
    private var billingClient: BillingClient? = null
    private var purchaseUpdateListener: PurchasesUpdatedListener? = null

    /**
     * The whole minute for which startCountdown last pulsed the timer; -1 means no pulse yet, and
     * it resets whenever the countdown is above five minutes.
     */
    private var lastAlertMinute: Int = -1
    /**
     * Regular products, filled by processProductDetails and the lifetime query callback; each
     * stays null if the store did not return that product ID, and its plan click then does nothing
     * in regular mode.
     */
    var weeklyDetails: ProductDetails? = null
    var yearlyDetails: ProductDetails? = null
    var monthlyDetails: ProductDetails? = null
    var lifetimeDetails: ProductDetails? = null

    /**
     * Discounted counterparts used only while llTimer is visible, by the plan clicks,
     * updateOfferPrices, showOfferDialog and purchaseFromDialog.
     */
    var weeklyOfferDetails: ProductDetails? = null
    var yearlyOfferDetails: ProductDetails? = null
    var monthlyOfferDetails: ProductDetails? = null
    var lifetimeOfferDetails: ProductDetails? = null

    /**
     * Combined subscription and in-app purchases; queryProductDetails replaces it with a new empty
     * list before each pair of purchase queries, so results never pile up across reconnects.
     */
    var purchases: ArrayList<Purchase>? = ArrayList()
    /**
     * Set just before a billing flow launches and never reset, so after a cancelled flow
     * showOfferDialog and purchaseFromDialog read it to pick the same plan; while it is still 0,
     * both dialog price texts are empty.
     */
    var clickAction: Int = 0 //1 = Weekly Sub , 2 = Monthly Sub , 3 = Yearly Sub ,4 = Lifetime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PurchaseBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Billing setup must follow setContentView because it sets layout visibility and starts
        // timers on bound views right away.
        setupBilling()
        setupClickListeners()
    }

    private fun setupBilling() {
        // The initial layout comes from stored flags alone; updatePurchaseState later overrides it
        // once the purchase query answers.
        if (AppPreferences.isFeatureAvailable(this) || AppPreferences.isFeatureEnabled(this)) {
            binding.purchaseLayout.visibility = View.GONE
            binding.premiumLayout.visibility = View.VISIBLE
        } else {
            binding.purchaseLayout.visibility = View.VISIBLE
            binding.premiumLayout.visibility = View.GONE
        }

        // Receives the outcome of every launched billing flow: success records the purchase, a
        // user cancel may open the coupon window, and any other code is only logged.
        purchaseUpdateListener = PurchasesUpdatedListener { result, purchases ->

            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Save purchase status
                if (!AppPreferences.isFeatureEnabled(this))
                    // askToOpenApp is true here, so handlePurchase logs analytics events and
                    // updatePurchaseState sends the purchase broadcast; nothing runs when the
                    // feature is already enabled.
                    updatePurchaseState(purchases, true, false)
            } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                Log.e("Subscription", "User Cancelled")

                // Coupon eligibility: no coupon was ever shown, or the last one was shown at least
                // seven days ago; for example, a coupon shown 8 days ago qualifies, but one shown
                // 3 days ago takes the else branch.
                if (AppPreferences.getCouponLastShownDate(this)
                        .isEmpty() || isDateAfter7Days(
                        AppPreferences.getCouponLastShownDate(this)
                    )
                ) {
                    // Only starts a window when none is running, so cancelling again during a
                    // countdown does not restart or extend it.
                    if (binding.llTimer.visibility == View.GONE) {
                        val locale = Locale.getDefault()
                        // Both timestamps use this exact pattern in the default locale, and
                        // startCountdown, isDateExpired and isDateAfter7Days parse with the same
                        // pattern, so any change must be made everywhere.
                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)

                        val currentDateTime = formatter.format(System.currentTimeMillis())

                        // The window ends one hour from now; for example, a start at 14:20:00
                        // stores an end of 15:20:00.
                        val calendar = Calendar.getInstance().apply {
                            add(Calendar.HOUR_OF_DAY, 1)
                        }

                        val futureDateTime = formatter.format(calendar.time)

                        // Persisted before showOfferDialog runs because the dialog's own countdown
                        // reads the end time back from preferences.
                        AppPreferences.setCouponLastShownDate(this, currentDateTime)
                        AppPreferences.setCouponTimerEndDate(this, futureDateTime)

                        // Show the offer to the user here
                        showOfferDialog()
                        // Turning the timer visible switches the screen into offer mode, and it
                        // must happen before connectBilling so the query callbacks render offer
                        // prices.
                        binding.llTimer.visibility = View.VISIBLE
                        startCountdown(
                            AppPreferences.getCouponTimerEndDate(this),
                            binding.tvMainTimer
                        ) {
                            // When the hour runs out, hiding the timer and reconnecting re-queries
                            // products so the regular prices are shown again.
                            binding.llTimer.visibility = View.GONE
                            connectBilling(false)
                        }
                        // Reconnects so processProductDetails and the lifetime callbacks see the
                        // visible timer and run the strike-through offer animations.
                        connectBilling(false)
                    }
                } else {
                    // Within the seven-day cooldown, the dialog is shown again only if the stored
                    // window has not ended and no countdown is on screen; no new window is
                    // created.
                    if (!isDateExpired(AppPreferences.getCouponTimerEndDate(this)))
                        if (binding.llTimer.visibility == View.GONE)
                            showOfferDialog()
                }
            } else {
                // Handle any other error codes.
                Log.e(
                    "Subscription",
                    "code=" + result.responseCode + " msg=" + result.debugMessage + " result= " + result
                )
            }

        }

        // Builds the client with the listener assigned just above, and enables pending purchases
        // for one-time products.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseUpdateListener!!)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()


        // The first connection runs with showToast false, so a user without purchases sees no "no
        // purchase found" toast on entry.
        connectBilling(false)


        //Show Coupon

        if (AppPreferences.getCouponLastShownDate(this).isNotEmpty()) {
            if (!isDateExpired(AppPreferences.getCouponTimerEndDate(this))) {
                binding.llTimer.visibility = View.VISIBLE
                startCountdown(
                    AppPreferences.getCouponTimerEndDate(this),
                    binding.tvMainTimer
                ) {
                    binding.llTimer.visibility = View.GONE
                    connectBilling(false)
                }
            } else {
                binding.llTimer.visibility = View.GONE
            }
        } else {
            binding.llTimer.visibility = View.GONE
        }
    }


    /**
     * Each plan tile launches a billing flow for the regular product, or for its offer product
     * while llTimer is visible; label views forward to their tile through performClick so both
     * paths stay identical.
     */
    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener { finish() }

        binding.weeklyPlan.setOnClickListener {

            if (binding.llTimer.visibility == View.GONE) {
                // Nothing happens until the product details have arrived; clickAction is recorded
                // only when a flow is actually launched.
                weeklyDetails?.let { product ->
                    clickAction = 1
                    val productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .setOfferToken(product.subscriptionOfferDetails!![0].offerToken)
                            .build()
                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(
                        this,
                        flowParams
                    )
                }
            } else {

                // Offer mode: buys the discounted product instead, again with its first offer
                // token.
                if (weeklyOfferDetails != null) {
                    clickAction = 1
                    val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(weeklyOfferDetails!!)
                        .setOfferToken(
                            weeklyOfferDetails?.subscriptionOfferDetails!![0].offerToken
                        ).build()

                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(this, flowParams)
                }
            }

        }


        binding.weeklyLabel.setOnClickListener {
            binding.weeklyPlan.performClick()
        }

        binding.monthlyPlan.setOnClickListener {

            if (binding.llTimer.visibility == View.GONE) {
                monthlyDetails?.let { product ->
                    clickAction = 2
                    val productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .setOfferToken(product.subscriptionOfferDetails!![0].offerToken)
                            .build()
                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(
                        this,
                        flowParams
                    )
                }
            } else {

                if (monthlyOfferDetails != null) {
                    clickAction = 2
                    val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(monthlyOfferDetails!!)
                        .setOfferToken(
                            monthlyOfferDetails?.subscriptionOfferDetails!![0].offerToken
                        ).build()

                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(this, flowParams)
                }
            }

        }
        binding.monthlyLabel.setOnClickListener {
            binding.monthlyPlan.performClick()
        }

        // The free-trial tile exists only when the monthly product has a free phase, so it
        // forwards to the monthly purchase.
        binding.freeTrialPlan.setOnClickListener {
            binding.monthlyPlan.performClick()
        }
        binding.yearlyPlan.setOnClickListener {

            if (binding.llTimer.visibility == View.GONE) {
                yearlyDetails?.let { product ->
                    clickAction = 3
                    val productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .setOfferToken(product.subscriptionOfferDetails!![0].offerToken)
                            .build()
                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(
                        this,
                        flowParams
                    )
                }
            } else {

                if (yearlyOfferDetails != null) {
                    clickAction = 3
                    val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(yearlyOfferDetails!!)
                        .setOfferToken(
                            yearlyOfferDetails?.subscriptionOfferDetails!![0].offerToken
                        ).build()

                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(this, flowParams)
                }
            }

        }
        binding.yearlyLabel.setOnClickListener {
            binding.yearlyPlan.performClick()
        }

        binding.lifetimePlan.setOnClickListener {

            if (binding.llTimer.visibility == View.GONE) {
                // The lifetime product is a one-time in-app item, so no offer token is set in
                // either branch.
                lifetimeDetails?.let { product ->
                    clickAction = 4
                    val productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .build()
                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(
                        this,
                        flowParams
                    )
                }
            } else {

                if (lifetimeOfferDetails != null) {
                    clickAction = 4
                    val productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(lifetimeOfferDetails!!)
                            .build()

                    val flowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(listOf(productDetailsParams))
                            .build()

                    billingClient?.launchBillingFlow(this, flowParams)
                }
            }

        }

        binding.lifetimeLabel.setOnClickListener {
            binding.lifetimePlan.performClick()
        }


        // A restore reconnects with showToast true, which makes showFreeState show the "no
        // purchase found" toast when the re-queried purchases contain no active one.
        binding.restorePurchase.setOnClickListener {
            if (Utils.isNetworkAvailable(this@PurchaseActivity)) {
                Toast.makeText(
                    this@PurchaseActivity,
                    resources.getString(StringRes.restoringPurchases),
                    Toast.LENGTH_SHORT
                ).show()
                connectBilling(true)
            } else {
                Toast.makeText(
                    this@PurchaseActivity,
                    resources.getString(StringRes.noInternet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Opens the in-app web screen with the URL and title passed as the "loadurl" and
        // "viewname" extras; any exception while starting it is swallowed.
        binding.privacyPolicy.setOnClickListener {
            try {
                intent = Intent(this@PurchaseActivity, ProfileScreenWebActivity::class.java)

                intent.putExtra("loadurl", "https://privacy-policy.example/")
                intent.putExtra("viewname", resources.getString(StringRes.privacyPolicy))
                startActivity(intent)
            } catch (_: Exception) {
            }
        }

    }

    /**
     * Each call starts a fresh connection, and only an OK setup triggers the full product and
     * purchase refresh; a disconnect is not acted on, so data updates only when this is called
     * again.
     */
    fun connectBilling(showToast: Boolean) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails(showToast)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }


    /**
     * Fires three independent product queries and a chained pair of purchase queries; their
     * callbacks can arrive in any order, so every price update checks llTimer at callback time
     * rather than relying on sequence.
     */
    private fun queryProductDetails(showToast: Boolean) {

        // 1. Subscriptions
        val subscriptionIds = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("clear_status_weekly")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("clear_status_monthly")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("clear_status_yearly")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("clear_status_weekly_offer")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("clear_status_monthly_offer")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("clear_status_yearly_offer")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )

        val subsQuery = QueryProductDetailsParams.newBuilder()
            .setProductList(subscriptionIds)
            .build()
        // The response code is not checked; an empty list simply leaves every regular and offer
        // subscription field null.
        billingClient?.queryProductDetailsAsync(subsQuery) { result: BillingResult, productDetailsList: QueryProductDetailsResult ->
            val productDetailsListNew = productDetailsList.productDetailsList
            processProductDetails(productDetailsListNew)
        }

        // 2. Lifetime In-App
        val inAppQuery =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("lifetime_pro")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                )
                .build()
        billingClient?.queryProductDetailsAsync(inAppQuery) { result: BillingResult, productDetailsList: QueryProductDetailsResult ->
            runOnUiThread {
                // In regular mode, the lifetime price goes straight into the amount view and the
                // strike-through view is cleared.
                if (productDetailsList.productDetailsList.isNotEmpty()) {
                    lifetimeDetails = productDetailsList.productDetailsList[0]
                    if (binding.llTimer.visibility == View.GONE) {
                        binding.tvLifeTimeOffer.text = ""
                        binding.txtAmountLifetime.text =
                            productDetailsList.productDetailsList[0].oneTimePurchaseOfferDetails?.formattedPrice.toString()
                    }
                }
                // The lifetime and lifetime-offer callbacks both call updateLifetimePrices in
                // offer mode, so whichever arrives second renders with both products loaded.
                if(binding.llTimer.visibility == View.VISIBLE) {
                    updateLifetimePrices()
                }
            }

        }

        // 3. Lifetime In-App Offer
        val inAppQueryLifetimeOffer =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("lifetime_pro_offer")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                )
                .build()
        billingClient?.queryProductDetailsAsync(inAppQueryLifetimeOffer) { result: BillingResult, productDetailsList: QueryProductDetailsResult ->
            runOnUiThread {
                if (productDetailsList.productDetailsList.isNotEmpty()) {
                    lifetimeOfferDetails = productDetailsList.productDetailsList[0]
                    if(binding.llTimer.visibility == View.VISIBLE) {
                        updateLifetimePrices()
                    }
                }

            }

        }





        // A new list for each refresh, filled by the nested subscription and in-app callbacks
        // below.
        purchases = ArrayList()

        // 1st call: Subscriptions
        val subsParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        // The in-app query is started from inside the subscription callback so that
        // updatePurchaseState only runs once both kinds of purchases have been added.
        billingClient?.queryPurchasesAsync(subsParams) { result: BillingResult, purchases: List<Purchase> ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchases.isNotEmpty()) {
                    this.purchases?.addAll(purchases)
                }
            }
            val inAppParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            billingClient?.queryPurchasesAsync(inAppParams) { result: BillingResult, purchases: List<Purchase> ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (purchases.isNotEmpty()) {
                        this.purchases?.addAll(purchases)
                    }
                }
                // Skipped when the feature is already enabled, so a restore on such a device
                // changes neither preferences nor layout.
                if (!AppPreferences.isFeatureEnabled(this))
                    updatePurchaseState(this.purchases, false, showToast)

            }

        }


    }


    /**
     * Assigns the regular and offer subscription fields, fills the visible prices for the current
     * mode, and updates the free-trial tile and the discount badges.
     */
    private fun processProductDetails(productDetailsList: List<ProductDetails>) {
        runOnUiThread {
            productDetailsList.let { products ->

                weeklyDetails = products.firstOrNull { it.productId == "clear_status_weekly" }
                // In regular mode, the plain price is written and the strike-through view is
                // emptied; in offer mode both are left for updateOfferPrices.
                if (binding.llTimer.visibility == View.GONE) {
                    binding.tvOfferWeeklyPrice.text = ""
                    binding.txtAmountWeekly.text = getFirstPhasePrice(weeklyDetails)
                }
                weeklyOfferDetails =
                    products.firstOrNull { it.productId == "clear_status_weekly_offer" }

                monthlyDetails = products.firstOrNull { it.productId == "clear_status_monthly" }
                if (binding.llTimer.visibility == View.GONE) {
                    binding.tvMonthlyOfferPrice.text = ""
                    binding.txtAmountMonthly.text = getFirstPhasePrice(monthlyDetails)
                }
                monthlyOfferDetails =
                    products.firstOrNull { it.productId == "clear_status_monthly_offer" }
                try {
                    // A free trial is detected when any phase of the first monthly offer has the
                    // formatted price exactly "Free"; an empty offer list throws inside the try,
                    // and the tile keeps its current visibility.
                    if (monthlyDetails?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.any {
                            it.formattedPrice == "Free"
                        } == true) {
                        binding.freeTrialPlan.visibility = View.VISIBLE
                        // The trial label pairs the trial text with the recurring monthly price
                        // from the last phase, followed by the per-month suffix.
                        binding.freeTrialText.text =
                            getResources().getString(StringRes.freeTrial) + " " + getFirstPhasePrice(
                                monthlyDetails
                            ) + "/" + getResources().getString(StringRes.mo)
                    } else {
                        binding.freeTrialPlan.visibility = View.GONE
                    }
                } catch (e: Exception) {

                }

                yearlyDetails = products.firstOrNull { it.productId == "clear_status_yearly" }
                if (binding.llTimer.visibility == View.GONE) {
                    binding.tvYearlyOfferPrice.text = ""
                    binding.txtAmountYearly.text = getFirstPhasePrice(yearlyDetails)
                }
                yearlyOfferDetails =
                    products.firstOrNull { it.productId == "clear_status_yearly_offer" }

                var weeklyDiscount = 0
                var yearlyDiscount = 0

                // Both badges are always refreshed, and they show 0 when any of the three products
                // is missing.
                val (calculatedWeekly, calculatedYearly) = calculateDiscountPercentages(
                    weeklyDetails,
                    monthlyDetails,
                    yearlyDetails
                )

                weeklyDiscount = calculatedWeekly
                yearlyDiscount = calculatedYearly


                binding.weeklyDiscountText.text = getString(StringRes.discountPercent, weeklyDiscount)
                binding.yearlyDiscountText.text = getString(StringRes.discountPercent, yearlyDiscount)



                // Runs only after all six subscription fields have been assigned, so the
                // struck-through and discounted prices come from the same response.
                if(binding.llTimer.visibility == View.VISIBLE) {
                    updateOfferPrices()
                }

            }
        }
    }

    /**
     * Compares recurring prices in micros, taken from the last pricing phase of each product's
     * first offer, which is the price charged after any trial; any missing price makes both
     * results 0.
     */
    fun calculateDiscountPercentages(
        weeklyDetails: ProductDetails?,
        monthlyDetails: ProductDetails?,
        yearlyDetails: ProductDetails?
    ): Pair<Int, Int> {
        val hundredPercent = 100
        val weeksInYear = 52

        val weeklyPrice = weeklyDetails
            ?.subscriptionOfferDetails
            ?.firstOrNull()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull()
            ?.priceAmountMicros
            ?: return 0 to 0

        val monthlyPrice = monthlyDetails
            ?.subscriptionOfferDetails
            ?.firstOrNull()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull()
            ?.priceAmountMicros
            ?: return 0 to 0

        val yearlyPrice = yearlyDetails
            ?.subscriptionOfferDetails
            ?.firstOrNull()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull()
            ?.priceAmountMicros
            ?: return 0 to 0

        // A month is treated as four weeks; for example, weekly 2,000,000 and monthly 6,000,000
        // micros give 8,000,000 against 6,000,000, so (8-6)/8 × 100 = 25 for the first value.
        val weeklyEquivalentMonthly = 4 * weeklyPrice
        val discountWeeklyVsMonthly =
            ((weeklyEquivalentMonthly - monthlyPrice).toDouble() / weeklyEquivalentMonthly) * hundredPercent

        // A year is 52 weekly payments; with weekly 2,000,000 and yearly 52,000,000 micros, the
        // weekly total is 104,000,000, so (104-52)/104 × 100 = 50 for the second value.
        val weeklyEquivalentYearly = weeklyPrice * weeksInYear
        val discountYearlyVsWeekly =
            ((weeklyEquivalentYearly - yearlyPrice).toDouble() / weeklyEquivalentYearly) * hundredPercent

        // Rounded to whole percent and clamped at 0, so a plan that costs more than its weekly
        // equivalent shows 0 instead of a negative number.
        return kotlin.math.max(
            0,
            discountWeeklyVsMonthly.roundToInt()
        ) to kotlin.math.max(0, discountYearlyVsWeekly.roundToInt())
    }

    /**
     * Only PURCHASED counts as active, so pending purchases leave the user on the free layout; the
     * stored flag is overwritten on every call, including with false after a restore that finds
     * nothing.
     */
    private fun updatePurchaseState(
        purchases: List<Purchase>?,
        askToOpenApp: Boolean,
        showToast: Boolean
    ) {
        val hasActivePurchase =
            purchases?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } == true
        AppPreferences.setInAppPurchased(this, hasActivePurchase)


        // The broadcast goes out only when an active purchase was just made or explicitly
        // restored, never on the silent query made when the screen opens.
        if (hasActivePurchase && (askToOpenApp || showToast)) {
            val intent = Intent(Globals.purchaseBroadcastAction)
            sendBroadcast(intent)
        }

        // Update UI on main thread (UI)
        runOnUiThread {
            if (hasActivePurchase) {
                showPremiumState()
            } else {
                showFreeState(showToast)
            }
        }


        // Acknowledge each purchase
        purchases?.forEach {
            handlePurchase(it, askToOpenApp)
        }
    }

    /**
     * Analytics events fire only for purchases coming from the flow listener, and the first
     * matching product in the order weekly, monthly, yearly, lifetime decides the events.
     */
    private fun handlePurchase(purchase: Purchase, askToOpenApp: Boolean) {
        if (askToOpenApp)
            try {

                if (purchase.products.contains("clear_status_weekly")) {
                    Globals.logEvent(this@PurchaseActivity, "sub_purchase")
                    Globals.logEvent(this@PurchaseActivity, "sub_weekly_purchase")
                } else if (purchase.products.contains("clear_status_monthly")) {
                    Globals.logEvent(this@PurchaseActivity, "sub_purchase")
                    Globals.logEvent(this@PurchaseActivity, "sub_monthly_purchase")
                } else if (purchase.products.contains("clear_status_yearly")) {
                    Globals.logEvent(this@PurchaseActivity, "sub_purchase")
                    Globals.logEvent(this@PurchaseActivity, "sub_yearly_purchase")
                } else if (purchase.products.contains("lifetime_pro")) {
                    Globals.logEvent(this@PurchaseActivity, "inapp_lifetime_pro")
                }

            } catch (_: Exception) {
            }
        // Acknowledges purchased items that are not yet acknowledged, whether they come from a
        // fresh flow or a query; the acknowledgement result is ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val ackParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient?.acknowledgePurchase(ackParams) {}
        }
    }


    /**
     * Same layout pair that setupBilling chooses for already-entitled users.
     */
    private fun showPremiumState() {
        binding.purchaseLayout.visibility = View.GONE
        binding.premiumLayout.visibility = View.VISIBLE
    }

    /**
     * The toast appears only for an explicit restore, because only that path passes showToast
     * true.
     */
    private fun showFreeState(showToast: Boolean) {
        binding.purchaseLayout.visibility = View.VISIBLE
        binding.premiumLayout.visibility = View.GONE
        if (showToast)
            Toast.makeText(
                this@PurchaseActivity,
                resources.getString(StringRes.noPurchaseFound),
                Toast.LENGTH_SHORT
            ).show()
    }

    /**
     * Compares the regular and offer lifetime prices in the shared reveal animation; in-app prices
     * come from oneTimePurchaseOfferDetails because getFirstPhasePrice reads only subscription
     * offers.
     */
    private fun updateLifetimePrices() {
        binding.tvLifeTimeOffer.paintFlags = binding.tvLifeTimeOffer.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG

        configureWithProducts(
            lifetimeDetails?.oneTimePurchaseOfferDetails?.formattedPrice.toString(),
            lifetimeOfferDetails?.oneTimePurchaseOfferDetails?.formattedPrice.toString(),
            binding.tvLifeTimeOffer,
            binding.txtAmountLifetime,
            ContextCompat.getColor(this, ColorRes.oldPrice)
        )
    }

    /**
     * In offer mode, each subscription plan shows its regular price struck through in the small
     * view and the offer price in the main amount view; all three animations start together.
     */
    private fun updateOfferPrices() {

        binding.tvOfferWeeklyPrice.paintFlags = binding.tvOfferWeeklyPrice.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        val actualPriceWeek = getFirstPhasePrice(weeklyDetails)
        val offerPriceWeek = getFirstPhasePrice(weeklyOfferDetails)
        configureWithProducts(
            actualPriceWeek,
            offerPriceWeek,
            binding.tvOfferWeeklyPrice,
            binding.txtAmountWeekly,
            ContextCompat.getColor(this, ColorRes.oldPrice)
        )

        binding.tvMonthlyOfferPrice.paintFlags = binding.tvMonthlyOfferPrice.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        val actualPriceMonth = getFirstPhasePrice(monthlyDetails)
        val offerPriceMonth = getFirstPhasePrice(monthlyOfferDetails)
        configureWithProducts(
            actualPriceMonth,
            offerPriceMonth,
            binding.tvMonthlyOfferPrice,
            binding.txtAmountMonthly,
            ContextCompat.getColor(this, ColorRes.oldPrice)
        )

        binding.tvYearlyOfferPrice.paintFlags = binding.tvYearlyOfferPrice.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        val actualPriceYear = getFirstPhasePrice(yearlyDetails)
        val offerPriceYear = getFirstPhasePrice(yearlyOfferDetails)
        configureWithProducts(
            actualPriceYear,
            offerPriceYear,
            binding.tvYearlyOfferPrice,
            binding.txtAmountYearly,
            ContextCompat.getColor(this, ColorRes.oldPrice)
        )


    }

    // Formatted price of the last pricing phase of the first offer, or "" if unavailable
    private fun getFirstPhasePrice(productDetails: ProductDetails?): String {
        // Any null along the chain, or an empty offer or phase list, throws and yields ""; in-app
        // products have no subscription offers, so they always give "".
        return try {
            val phases = productDetails
                ?.subscriptionOfferDetails?.get(0)!!.pricingPhases.pricingPhaseList
            phases.last().formattedPrice
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Both views are hidden first so the reveal starts from invisible even if they already hold
     * text.
     */
    fun configureWithProducts(
        highPriceText: String,
        lowPriceText: String,
        originalPriceTextView: TextView,
        discountedPriceTextView: TextView,
        highPriceColor: Int

    ) {
        originalPriceTextView.alpha = 0f
        discountedPriceTextView.alpha = 0f

        // Full timeline: fade in at 300–700 ms, shake until about 1100 ms, strike-through at about
        // 1300 ms, new price slides in until about 2000 ms, then the bounce.
        animatePriceReveal(
            highPriceText,
            lowPriceText,
            originalPriceTextView,
            discountedPriceTextView,
            highPriceColor
        )
    }


    private fun animatePriceReveal(
        highPriceText: String,
        lowPriceText: String,
        originalPriceTextView: TextView,
        discountedPriceTextView: TextView,
        highPriceColor: Int
    ) {
        // The old price is shown large and fully colored first, then shrinks to a struck-through
        // version in applyStrikethroughPrice.
        originalPriceTextView.setTextColor(highPriceColor)
        originalPriceTextView.text = highPriceText
        originalPriceTextView.textSize = 20f

        originalPriceTextView.animate()
            .alpha(1f)
            .setDuration(400)
            .setStartDelay(300)
            .withEndAction {
                // Runs only after the fade-in ends, so the shake starts from a fully visible
                // price.
                revealDiscountedPrice(
                    originalPriceTextView,
                    highPriceText,
                    highPriceColor,
                    discountedPriceTextView,
                    lowPriceText
                )
            }
            .start()
    }

    private fun revealDiscountedPrice(
        originalPriceTextView: TextView,
        highPriceText: String,
        highPriceColor: Int,
        discountedPriceTextView: TextView,
        lowPriceText: String
    ) {
        shakeView(originalPriceTextView)

        // 600 ms covers the 400 ms shake plus a short pause before the text changes.
        originalPriceTextView.postDelayed({
            applyStrikethroughPrice(
                highPriceText,
                highPriceColor,
                originalPriceTextView,
                discountedPriceTextView,
                lowPriceText
            )
        }, 600)
    }

    private fun applyStrikethroughPrice(
        highPriceText: String,
        highPriceColor: Int,
        originalPriceTextView: TextView,
        discountedPriceTextView: TextView,
        lowPriceText: String
    ) {
        val spannable = SpannableString(highPriceText)
        spannable.setSpan(
            StrikethroughSpan(),
            0,
            highPriceText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(
                ColorUtils.setAlphaComponent(highPriceColor, 114)
            ),
            0,
            highPriceText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        originalPriceTextView.text = spannable
        originalPriceTextView.textSize = 14f

        discountedPriceTextView.text = lowPriceText
        // The new price starts 20 px below its resting place and invisible, then slides up with an
        // overshoot.
        discountedPriceTextView.translationY = 20f
        discountedPriceTextView.alpha = 0f

        discountedPriceTextView.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(450)
            .setStartDelay(250)
            .setInterpolator(android.view.animation.OvershootInterpolator())
            .start()

        // 700 ms equals the 250 ms delay plus the 450 ms slide, so the bounce starts once the
        // slide-in has finished.
        discountedPriceTextView.postDelayed({
            animateDiscountedPriceBounce(discountedPriceTextView)
        }, 700)
    }

    private fun animateDiscountedPriceBounce(discountedPriceTextView: TextView) {
        bounceView(discountedPriceTextView)
    }
    private fun shakeView(view: View) {
        // Decreasing offsets make a damped shake, and the last keyframe at 0 returns the view to
        // its original position.
        val shake = ObjectAnimator.ofFloat(
            view, "translationX",
            -8f, 8f, -6f, 6f, -4f, 4f, 0f
        )
        shake.duration = 400
        shake.start()
    }

    /**
     * A 150 ms scale-up to 112%, followed in its end listener by a 150 ms overshooting return to
     * 100%, so the two halves never overlap.
     */
    private fun bounceView(view: View) {
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.12f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.12f)
        val bounceUp = AnimatorSet()
        bounceUp.playTogether(scaleX, scaleY)
        bounceUp.duration = 150

        bounceUp.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val scaleXDown = ObjectAnimator.ofFloat(view, "scaleX", 1.12f, 1f)
                val scaleYDown = ObjectAnimator.ofFloat(view, "scaleY", 1.12f, 1f)
                val bounceDown = AnimatorSet()
                bounceDown.playTogether(scaleXDown, scaleYDown)
                bounceDown.duration = 150
                bounceDown.interpolator = android.view.animation.OvershootInterpolator()
                bounceDown.start()
            }
        })

        bounceUp.start()
    }


    /**
     * Shows the plan the user just cancelled, using clickAction, with its regular price struck
     * through and its offer price below, plus a countdown to the same stored end time as the main
     * timer.
     */
    private fun showOfferDialog() {
        val dialog = Dialog(this, StyleRes.offerDialog)
        val dialogBinding = ButtonRowBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)

        // Lifetime uses oneTimePurchaseOfferDetails because getFirstPhasePrice returns "" for
        // in-app products; an unknown clickAction gives an empty string.
        val highPriceText = when (clickAction) {

            1 -> {
                "${getFirstPhasePrice(weeklyDetails)}/${getString(StringRes.week)}"
            }

            2 -> {
                "${getFirstPhasePrice(monthlyDetails)}/${getString(StringRes.month)}"
            }

            3 -> {
                "${getFirstPhasePrice(yearlyDetails)}/${getString(StringRes.year)}"
            }

            4 -> {
                "${lifetimeDetails?.oneTimePurchaseOfferDetails?.formattedPrice.toString()}/${getString(StringRes.lifetime)}"
            }

            else -> {
                ""
            }
        }
        dialogBinding.subtitleText.text = highPriceText
        dialogBinding.subtitleText.paintFlags =
            dialogBinding.subtitleText.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG

        val lowPriceText = when (clickAction) {

            1 -> {
                "${getFirstPhasePrice(weeklyOfferDetails)}/${getString(StringRes.week)}"
            }

            2 -> {
                "${getFirstPhasePrice(monthlyOfferDetails)}/${getString(StringRes.month)}"
            }

            3 -> {
                "${getFirstPhasePrice(yearlyOfferDetails)}/${getString(StringRes.year)}"
            }

            4 -> {
                "${lifetimeOfferDetails?.oneTimePurchaseOfferDetails?.formattedPrice.toString()}/${getString(StringRes.lifetime)}"
            }

            else -> {
                ""
            }
        }

        dialogBinding.detailText.text = lowPriceText

        // Overwrites the texts set just above and plays the same reveal animation used on the main
        // screen.
        configureWithProducts(
            highPriceText,
            lowPriceText,
            dialogBinding.subtitleText,
            dialogBinding.detailText,
            ContextCompat.getColor(this, ColorRes.oldPrice)
        )

        // A separate timer from the main one but with the same end time, so the dialog closes
        // itself when the coupon window ends.
        startCountdown(
            AppPreferences.getCouponTimerEndDate(this),
            dialogBinding.footerText
        ) {
            dialog.dismiss()
        }

        dialogBinding.secondaryButton.setOnClickListener {
            dialog.dismiss()
        }
        dialogBinding.primaryButton.setOnClickListener {
            // Buys the offer product for the stored plan and closes the dialog once the flow has
            // been launched.
            purchaseFromDialog(this, dialog, it)
        }


        // Guards against showing a dialog on an activity that is finishing or destroyed, since the
        // listener can fire late.
        if (!isFinishing && !isDestroyed) dialog.show()
    }

    /**
     * Counts down to a stored end time and calls onFinish at the end or immediately if the time
     * has already passed; the timer is not kept in a field, so it runs until it completes.
     */
    fun startCountdown(endDate: String,tvTimer:TextView,onFinish: () -> Unit) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // A null parse result returns without calling onFinish, so the caller's cleanup does not
        // run.
        val givenDate = sdf.parse(endDate) ?: return

        val remainingMillis = givenDate.time - System.currentTimeMillis()
        if (remainingMillis <= 0) {
            tvTimer.text = "Expired"
            onFinish()
            return
        }

        object : CountDownTimer(remainingMillis, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // For example, 3,725,000 ms left gives 1 hour, 125,000 / 60,000 = 2 minutes and
                // 5,000 / 1,000 = 5 seconds, shown as 01:02:05.
                val hours = millisUntilFinished / 3600000
                val minutes = (millisUntilFinished % 3600000) / 60000
                val seconds = (millisUntilFinished % 60000) / 1000


                // Show time as HH:MM:SS
                val hhmmss = String.format("%02d:%02d:%02d", hours, minutes,seconds)
                tvTimer.text = hhmmss

                // In the last five minutes the timer turns red and pulses once per minute
                if(millisUntilFinished<=300000) {
                    tvTimer.setTextColor(Color.RED)
                    val minuteLeft = (millisUntilFinished / 60000).toInt()
                    if (minuteLeft != lastAlertMinute) {
                        lastAlertMinute = minuteLeft
                        pulseView(tvTimer)
                    }
                }
                else {
                    // Above five minutes the text is black and the alert minute is cleared.
                    tvTimer.setTextColor(Color.BLACK)
                    lastAlertMinute = -1
                }
            }

            override fun onFinish() {
                // The final tick may not land on zero, so the finished state is set here before
                // the callback runs.
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(Color.RED)
                onFinish.invoke()
            }
        }.start()
    }

    /**
     * Cancels running property animations, then plays alpha and scale keyframes together;
     * repeatCount 4 means five 300 ms cycles, about 1.5 s per pulse.
     */
    fun pulseView(view: View) {
        view.animate().cancel()
        val fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f).apply {
            duration = 300
            repeatCount = 4
        }
        fadeIn.start()

        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.15f, 1f).apply {
            duration = 300
            repeatCount = 4
        }
        scaleX.start()
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.15f, 1f).apply {
            duration = 300
            repeatCount = 4
        }
        scaleY.start()
    }


    /**
     * Returns true when the date is blank, unparsable or at least seven whole days old; toDays
     * truncates, so 6 days 23 hours counts as 6 and returns false.
     */
    fun isDateAfter7Days(dateString: String?): Boolean {
        if (dateString.isNullOrBlank()) return true
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val pastDate = sdf.parse(dateString) ?: return true
            val today = Date()
            val diff = today.time - pastDate.time
            val days = TimeUnit.MILLISECONDS.toDays(diff)
            days >= 7
        } catch (e: Exception) {
            true
        }
    }


    /**
     * True only once the current time is strictly after the stored end, or when parsing yields
     * null.
     */
    fun isDateExpired(expiryDateString: String): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val expiryDate = sdf.parse(expiryDateString) ?: return true
        val currentDate = Date()
        return currentDate.after(expiryDate)
    }


    /**
     * Launches the offer product matching clickAction, with the first offer token for
     * subscriptions and no token for the lifetime item, and dismisses the dialog only when the
     * offer details exist; otherwise the dialog stays open.
     */
    private fun purchaseFromDialog(
        activity: PurchaseActivity,
        dialog: Dialog?,
        v: View?
    ) {

        when (clickAction) {
            1 -> {

                if (activity.weeklyOfferDetails != null) {

                    val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(weeklyOfferDetails!!)
                        .setOfferToken(weeklyOfferDetails?.subscriptionOfferDetails!![0].offerToken)
                        .build()

                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(productDetailsParams))
                        .build()

                    activity.billingClient?.launchBillingFlow(activity, flowParams)

                    dialog!!.dismiss()

                }

            }

            2 -> {
                if (activity.monthlyOfferDetails != null) {


                    var productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(monthlyOfferDetails!!)
                        .setOfferToken(monthlyOfferDetails?.subscriptionOfferDetails!![0].offerToken)
                        .build()

                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(productDetailsParams))
                        .build()

                    activity.billingClient?.launchBillingFlow(activity, flowParams)
                    dialog!!.dismiss()

                }
            }

            3 -> {
                if (activity.yearlyOfferDetails != null) {


                    val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(yearlyOfferDetails!!)
                        .setOfferToken(yearlyOfferDetails?.subscriptionOfferDetails!![0].offerToken)
                        .build()

                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(productDetailsParams))
                        .build()

                    activity.billingClient?.launchBillingFlow(activity, flowParams)
                    dialog!!.dismiss()


                }
            }

            4 -> {
                if (activity.lifetimeOfferDetails != null) {


                    var productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(lifetimeOfferDetails!!)
                        .build()

                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(productDetailsParams))
                        .build()

                    activity.billingClient?.launchBillingFlow(activity, flowParams)
                    dialog!!.dismiss()

                }
            }

            else -> {

            }
        }


    }
}
