/*
 * Wraps one SharedPreferences file behind static getters and setters, each opening the file by
 * name, so any Context works. Setters use apply(), which writes to disk asynchronously but updates
 * the in-memory values at once, so a read right after a set sees the new value. Day stamps come
 * from today(), formatted yyyy-MM-dd, so they compare as plain strings. The messenger settings key
 * the granted folder by the name of the current messenger.
 */
package com.example.purestatusapp.utility

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's settings and counters, all in the prefs file "myPreferences" (AppOpenManager writes
 * "last_date_for_ads" there directly).
 */
class AppPreferences {
    companion object {
        private const val PREFS_NAME = "myPreferences"
        private const val FIRST_TIME_USER = "first_time_user"
        private const val APP_OPENED_DATE = "app_opened_date"
        private const val CREDIT_USED = "credit_used"
        private const val FREE_CREDIT_RESET_DATE = "free_credit_reset_date"
        private const val LAST_CREDIT_RESET_DATE = "last_credit_reset_date"
        private const val IN_APP_PURCHASED = "in_app_purchased"
        private const val IN_USER_LIFETIME_PURCHASED = "in_user_lifetime_purchased"
        private const val TRIAL_DATA = "trial_data"
        private const val LIMIT_REACHED = "limit_reached"
        private const val LIMIT_REACHED_TIME = "limit_reached_time"
        private const val RATE_US = "rate_us"
        private const val LAST_OPTIMIZED_MEDIA_ID = "last_optimized_media_id"
        private const val LAST_DATE_FOR_ADS = "last_date_for_ads"
        private const val AD_DURATION = "ad_duration"
        private const val MEDIA_OPTIMIZED_COUNT = "media_optimized_count"
        private const val MEDIA_OPTIMIZED_COUNT_LIMIT = "media_optimized_count_limit"
        private const val LIMIT_FREE_CREDIT = "limit_free_credit"
        private const val COUPON_LAST_SHOWN_DATE = "coupon_last_shown_date"
        private const val COUPON_TIMER_END_DATE = "coupon_timer_end_date"
        private const val TOOLTIP_SHOWN = "tooltip_shown"

        /**
         * Android caches the SharedPreferences instance per file name, so opening it on every call
         * does not reread the file.
         */
        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Locale.US keeps the digits ASCII whatever the device language, so stamps stay comparable
         * after a language change; the date follows the default time zone.
         */
        private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        /**
         * Defaults to true, so a fresh install counts as first time until setFirstTimeUser(false)
         * is called.
         */
        fun isFirstTimeUser(context: Context): Boolean = prefs(context).getBoolean(FIRST_TIME_USER, true)

        fun setFirstTimeUser(context: Context, firstTime: Boolean) =
            prefs(context).edit().putBoolean(FIRST_TIME_USER, firstTime).apply()

        /**
         * Stores today's date, which isAppOpenedToday compares against.
         */
        fun setTodayAppOpened(context: Context) = prefs(context).edit().putString(APP_OPENED_DATE, today()).apply()

        /**
         * True only when the stored stamp is today's date; a stamp from any earlier day reads
         * false.
         */
        fun isAppOpenedToday(context: Context): Boolean = prefs(context).getString(APP_OPENED_DATE, "") == today()

        fun getCreditUsed(context: Context): Int = prefs(context).getInt(CREDIT_USED, 0)

        fun setCreditUsed(context: Context, used: Int) = prefs(context).edit().putInt(CREDIT_USED, used).apply()

        fun getFreeCreditResetDate(context: Context): String = prefs(context).getString(FREE_CREDIT_RESET_DATE, "")!!

        /** Stamps today as the day the free credit was last reset. */
        fun setFreeCreditResetDate(context: Context) =
            prefs(context).edit().putString(FREE_CREDIT_RESET_DATE, today()).apply()

        fun getLastCreditResetDate(context: Context): String = prefs(context).getString(LAST_CREDIT_RESET_DATE, "")!!

        /** A store purchase (Google Play). */
        fun isFeatureAvailable(context: Context): Boolean = prefs(context).getBoolean(IN_APP_PURCHASED, false)

        /**
         * This flag and the lifetime flag below both feed isAdFree, so setting either one true
         * removes ads on the next check; MainActivity rechecks in onResume.
         */
        fun setInAppPurchased(context: Context, purchased: Boolean) =
            prefs(context).edit().putBoolean(IN_APP_PURCHASED, purchased).apply()

        /** Lifetime access granted by the server. */
        fun isFeatureEnabled(context: Context): Boolean = prefs(context).getBoolean(IN_USER_LIFETIME_PURCHASED, false)

        fun setInUserLifeTimePurchased(context: Context, purchased: Boolean) =
            prefs(context).edit().putBoolean(IN_USER_LIFETIME_PURCHASED, purchased).apply()

        /**
         * MainActivity reads this for both the banner and the interstitial.
         */
        fun isAdFree(context: Context): Boolean = isFeatureAvailable(context) || isFeatureEnabled(context)

        /** The day (yyyy-MM-dd) the free limit was reached and the trial recorded; "" before that. */
        fun getTrialData(context: Context): String = prefs(context).getString(TRIAL_DATA, "")!!

        /**
         * Records today's date, overwriting any earlier day.
         */
        fun saveTrialData(context: Context) = prefs(context).edit().putString(TRIAL_DATA, today()).apply()

        /** The free user has used up the daily limit. */
        fun markLimitReached(context: Context) = prefs(context).edit().putBoolean(LIMIT_REACHED, true).apply()

        /** Epoch milliseconds when the limit was reached. */
        fun saveLimitReachedTime(context: Context) =
            prefs(context).edit().putLong(LIMIT_REACHED_TIME, System.currentTimeMillis()).apply()

        /** The rating dialog was shown once after a share. */
        fun isRateUs(context: Context): Boolean = prefs(context).getBoolean(RATE_US, false)

        fun setRateUs(context: Context, shown: Boolean) = prefs(context).edit().putBoolean(RATE_US, shown).apply()

        /**
         * MainActivity.fetchRemoteDetails sends this with the limit check.
         */
        fun getLastOptimizedMediaId(context: Context): String = prefs(context).getString(LAST_OPTIMIZED_MEDIA_ID, "")!!

        fun setLastOptimizedMediaId(context: Context, mediaId: String) =
            prefs(context).edit().putString(LAST_OPTIMIZED_MEDIA_ID, mediaId).apply()

        /** Epoch milliseconds of the last full-screen ad shown. */
        fun getLastDateForAds(context: Context): Long = prefs(context).getLong(LAST_DATE_FOR_ADS, 0L)

        fun setLastDateForAds(context: Context, time: Long) = prefs(context).edit().putLong(LAST_DATE_FOR_ADS, time).apply()

        /** The least time, in milliseconds, between two interstitials. */
        fun getAdDuration(context: Context): Long = prefs(context).getLong(AD_DURATION, 60_000L)

        fun getMediaOptimizedCount(context: Context): Int = prefs(context).getInt(MEDIA_OPTIMIZED_COUNT, 0)

        /**
         * There is no increment helper, so callers read the count, change it and write it back.
         */
        fun setMediaOptimizedCount(context: Context, count: Int) =
            prefs(context).edit().putInt(MEDIA_OPTIMIZED_COUNT, count).apply()

        /**
         * This limit (default 10) and the free credit below (default 1) are only read here, so the
         * defaults hold unless another writer stores those keys.
         */
        fun getMediaOptimizedCountLimit(context: Context): Int = prefs(context).getInt(MEDIA_OPTIMIZED_COUNT_LIMIT, 10)

        fun getLimitFreeCredit(context: Context): Int = prefs(context).getInt(LIMIT_FREE_CREDIT, 1)

        /** When the paywall's one-hour offer last started, "yyyy-MM-dd HH:mm:ss"; "" if never. */
        fun getCouponLastShownDate(context: Context): String = prefs(context).getString(COUPON_LAST_SHOWN_DATE, "")!!

        /**
         * Callers pass the already formatted string; nothing here checks the format, and the same
         * holds for the end date below.
         */
        fun setCouponLastShownDate(context: Context, date: String) =
            prefs(context).edit().putString(COUPON_LAST_SHOWN_DATE, date).apply()

        /** When the running offer ends, "yyyy-MM-dd HH:mm:ss"; "" if none was started. */
        fun getCouponTimerEndDate(context: Context): String = prefs(context).getString(COUPON_TIMER_END_DATE, "")!!

        fun setCouponTimerEndDate(context: Context, date: String) =
            prefs(context).edit().putString(COUPON_TIMER_END_DATE, date).apply()

        /** The home screen's first-run tip was shown. */
        fun isTooltipShown(context: Context): Boolean = prefs(context).getBoolean(TOOLTIP_SHOWN, false)

        fun setTooltipShown(context: Context) = prefs(context).edit().putBoolean(TOOLTIP_SHOWN, true).apply()
        // Status saver: the chosen messenger, its granted folder tree and the first-run tips.
        private const val CURRENT_WHATSAPP = "current_whatsapp"
        /**
         * A prefix: the stored key is this plus the current messenger name, so each messenger
         * keeps its own granted tree. For example, for the name "x" the key is "wa_uri_x".
         */
        private const val WA_URI = "wa_uri_"
        private const val CHANGE_WA_TOOLTIP_SHOWN = "change_wa_tooltip_shown"
        private const val SAVED_ANIM_SHOWN = "saved_anim_shown"
        private const val TOOLTIP_COUNTER = "tooltip_counter"

        fun getCurrentWhatsApp(context: Context): String = prefs(context).getString(CURRENT_WHATSAPP, "")!!

        fun setCurrentWhatsApp(context: Context, name: String) =
            prefs(context).edit().putString(CURRENT_WHATSAPP, name).apply()

        /** The status folder tree granted for the current messenger. */
        fun getWaUri(context: Context): String =
            prefs(context).getString(WA_URI + getCurrentWhatsApp(context), "")!!

        /**
         * Stored under whichever messenger is current at call time, so setCurrentWhatsApp must run
         * first or the tree lands under the previous messenger.
         */
        fun setWaUri(context: Context, uri: String) =
            prefs(context).edit().putString(WA_URI + getCurrentWhatsApp(context), uri).apply()

        fun isChangeWATooltipShown(context: Context): Boolean = prefs(context).getBoolean(CHANGE_WA_TOOLTIP_SHOWN, false)

        fun setChangeWATooltipShown(context: Context) =
            prefs(context).edit().putBoolean(CHANGE_WA_TOOLTIP_SHOWN, true).apply()

        fun isSavedAnimShown(context: Context): Boolean = prefs(context).getBoolean(SAVED_ANIM_SHOWN, false)

        fun setSavedAnimShown(context: Context) = prefs(context).edit().putBoolean(SAVED_ANIM_SHOWN, true).apply()

        fun getTooltipCounter(context: Context): Int = prefs(context).getInt(TOOLTIP_COUNTER, 0)

        /**
         * Adds or subtracts one from the stored count (default 0) and clamps nothing; for example,
         * a decrement from 0 stores -1.
         */
        fun updateTooltipCounter(increment: Boolean, context: Context) =
            prefs(context).edit().putInt(TOOLTIP_COUNTER, getTooltipCounter(context) + if (increment) 1 else -1).apply()
    }
}
