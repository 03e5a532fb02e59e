/*
 * Splash screen that sends the user to the next screen when the launch animation ends. On a rooted
 * device it exits at once. A returning user who has not opened the app today, lacks the feature
 * and is online is sent to the purchase screen. Otherwise a limit check may load an interstitial,
 * and the animation's end either shows that ad over the next screen or just finishes. The
 * interstitialAd and adLoading fields are shared between the load callback, the animation listener
 * and the ad callbacks, and AppOpenManager's flags coordinate with the app-open ad.
 */
package com.example.purestatusapp.ui

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.purestatusapp.model.LimitAvailableResponse
import com.example.purestatusapp.retrofit.RetrofitClient
import com.example.purestatusapp.retrofit.RetrofitInterfaces
import com.example.purestatusapp.utility.AppOpenManager
import com.example.purestatusapp.utility.AppPreferences
import com.example.purestatusapp.utility.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.scottyab.rootbeer.RootBeer
import databinding.ActivityMyFirstBinding
import res.StringRes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Base64

class MyFirstActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMyFirstBinding
    /**
     * Non-null only between a successful load and the ad's dismissal or failure to show.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Guards loadInterstitial so that overlapping calls start only one request.
     */
    private var adLoading = false
    private lateinit var retrofitInterfaces: RetrofitInterfaces

    /**
     * Routes returning users to MainActivity and first-time users to language selection; pass
     * false when an ad will cover this screen and finish it later.
     */
    private fun launchNextScreen(finishActivity: Boolean) {
        if (!AppPreferences.isFirstTimeUser(this@MyFirstActivity)) {
            AppPreferences.setTodayAppOpened(this@MyFirstActivity)
            // Credit used is zeroed on every returning launch; the block below also refreshes the
            // free-credit reset date when both stored dates lie before today.
            AppPreferences.setCreditUsed(this@MyFirstActivity, 0)
            if (Utils.isDateBeforeToday(AppPreferences.getFreeCreditResetDate(this)) && (Utils.isDateBeforeToday(
                    AppPreferences.getLastCreditResetDate(this)
                ))) {
                AppPreferences.setCreditUsed(this, 0)
                AppPreferences.setFreeCreditResetDate(this)
            }
            val intent = Intent(this@MyFirstActivity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            val intent = Intent(this@MyFirstActivity, LanguageSelectionActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        if (finishActivity) {
            finish()
        }
    }

    /**
     * Does nothing while a load is in flight or an ad is already held, and clears adLoading on
     * both outcomes so a later call can retry.
     */
    private fun loadInterstitial() {
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            InterstitialAd.load(this, getString(StringRes.adUnitId), AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    adLoading = false
                }
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    adLoading = false
                }
            })
        }
    }

    fun mainDebug() {
        val hexString = "541C6CABC66E9CE95BDF812AC8CD0C958BB04172"

        // Each two-character chunk is parsed as base 16, so the 40-character string becomes 20
        // bytes before Base64 encoding and printing.
        val byteArray = hexString.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        val base64String = Base64.getEncoder().encodeToString(byteArray)

        println(base64String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootChecker = RootBeer(this)
        if (rootChecker.isRooted) { // Rooted device - close the app
            Toast.makeText(this, "Rooted device not supported", Toast.LENGTH_LONG).show()
            // Closes every activity in this task, and the return keeps the binding from being
            // inflated.
            finishAffinity()
            return
        }

        // The once-per-day purchase prompt: marking today as opened first means a second launch on
        // the same day skips this branch.
        if (!AppPreferences.isFirstTimeUser(this@MyFirstActivity)
            && !AppPreferences.isAppOpenedToday(this@MyFirstActivity)
            && !AppPreferences.isFeatureAvailable(this@MyFirstActivity)
            && !AppPreferences.isFeatureEnabled(this@MyFirstActivity)
            && Utils.isNetworkAvailable(this@MyFirstActivity)
        ) {
            AppPreferences.setTodayAppOpened(this@MyFirstActivity)
            val intent = Intent(this@MyFirstActivity, PurchaseStartingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            return
        }


        binding = ActivityMyFirstBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Needed before the limit check below; the early returns above never create it.
        retrofitInterfaces = RetrofitClient.createApiService(this)

        val hasPermissions = Utils.hasMediaPermissions(this@MyFirstActivity, *Utils.getRequiredPermissions())
        // Ads are considered only for a returning user with media permissions while no app-open ad
        // is showing or loading; all other cases take the plain else branch.
        if (!AppOpenManager.adShowing && !AppOpenManager.adLoading && !AppPreferences.isFirstTimeUser(this@MyFirstActivity) &&
            hasPermissions
        ) {
            // The limit check runs only when the feature is unavailable, so users with the feature
            // never load an interstitial here.
            if (!AppPreferences.isFeatureAvailable(this@MyFirstActivity)) {
                val call = retrofitInterfaces.checkLimitAvailable(
                    resources.getString(StringRes.appName),
                    AppPreferences.getLastOptimizedMediaId(this@MyFirstActivity),
                    "android",
                    RetrofitClient.readToken(this@MyFirstActivity)
                )
                // Failure, a false status or a null or zero access all load an interstitial; a
                // non-zero access marks a lifetime purchase and skips the ad.
                call.enqueue(object : Callback<LimitAvailableResponse> {
                    override fun onFailure(call: Call<LimitAvailableResponse>, t: Throwable) {
                        loadInterstitial()
                    }
                    override fun onResponse(call: Call<LimitAvailableResponse>, response: Response<LimitAvailableResponse>) {
                        if (response.body()?.status == true) {
                            if (response.body()?.data?.access != null && response.body()?.data?.access != 0) {
                                AppPreferences.setInUserLifeTimePurchased(this@MyFirstActivity, true)
                            } else {
                                AppPreferences.setInUserLifeTimePurchased(this@MyFirstActivity, false)
                                loadInterstitial()
                            }
                        } else {
                            loadInterstitial()
                        }
                    }
                })
            }

            binding.animationView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                // An ad that has not finished loading when the animation ends is skipped, and this
                // screen then finishes normally.
                override fun onAnimationEnd(animation: Animator) {
                    if (!AppOpenManager.adShowing && interstitialAd != null) {
                        // The next screen starts first, so it sits beneath the ad; the ad
                        // callbacks finish this activity.
                        launchNextScreen(false)
                        showInterstitial()
                    } else {
                        launchNextScreen(true)
                    }
                }
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        } else {
            binding.animationView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    launchNextScreen(true)
                }
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the shared app-open flag every time this screen resumes; no code here sets it
        // back to true.
        AppOpenManager.appOpenEnabled = false
    }

    /**
     * The callback is attached before show so that no full-screen event is missed, and both
     * dismissal and show failure drop the ad and finish this screen.
     */
    fun showInterstitial() {
        interstitialAd?.let { ad ->
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // adLoading is true while this interstitial is on screen, which blocks the ad
                    // branch at the onCreate check, and is cleared on dismissal.
                    AppOpenManager.adLoading = false
                    interstitialAd = null
                    try { finish() } catch (e: Exception) { }
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    try { finish() } catch (e: Exception) { }
                }
                override fun onAdShowedFullScreenContent() {
                    AppOpenManager.adLoading = true
                    // Records when the ad was shown, in epoch milliseconds.
                    AppPreferences.setLastDateForAds(this@MyFirstActivity, System.currentTimeMillis())
                }
            }
            interstitialAd?.show(this)
        }
    }
}
