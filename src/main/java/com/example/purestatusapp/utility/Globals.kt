/*
 * Holds process-wide helpers: analytics logging, lookups of installed messenger clients, and the
 * app-private folders for the watermark and exports. Everything sits on a Kotlin object with
 * @JvmStatic, so Java code can call Globals.method directly.
 */
package com.example.purestatusapp.utility

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import res.StringRes
import java.io.File

object Globals {

    /** Sent when a purchase is stored, so that open screens switch to premium. */
    const val purchaseBroadcastAction = "com.example.purestatusapp.PURCHASE_UPDATED"

    /** Logs an analytics event with no parameters. */
    @JvmStatic
    fun logEvent(context: Context, name: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, null)
    }

    /** The messenger clients the compressors can share to. */
    private val whatsAppPackages = listOf("com.whatsapp", "com.whatsapp.w4b", "com.gbwhatsapp")

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** How many of the messenger clients are installed. */
    @JvmStatic
    fun countWhatsAppInstalls(context: Context): Int = whatsAppPackages.count { isPackageInstalled(context, it) }

    /** The first installed messenger client, or null when none is. */
    @JvmStatic
    fun getWhatsAppPackage(context: Context): String? = whatsAppPackages.firstOrNull { isPackageInstalled(context, it) }
    /** Logs a completed purchase: its products and, when known, the price it was offered at. */
    @JvmStatic
    fun trackPurchase(context: Context, purchase: Purchase, productDetails: ProductDetails?) {
        val params = Bundle()
        params.putString("item_id", purchase.products.joinToString(","))
        // The price is null when productDetails or its one-time offer is missing (for example for
        // a subscription), and then null is stored.
        params.putString("price", productDetails?.oneTimePurchaseOfferDetails?.formattedPrice)
        FirebaseAnalytics.getInstance(context).logEvent("purchase", params)
    }

    /**
     * The app's own folder (ends with a separator). It holds the watermark image that FFmpeg lays
     * over a free user's exports: the copy shipped in the assets is put there when it is missing.
     */
    @JvmStatic
    fun getAppDir(context: Context): String {
        val dir = File(context.filesDir, "app")
        // mkdirs runs on every call; when the folder already exists it returns false, which is
        // ignored.
        dir.mkdirs()
        val name = context.getString(StringRes.overlay_file_name)
        val watermark = File(dir, name)
        // The asset is copied only when the file is absent, and use closes both streams even if
        // the copy throws.
        if (!watermark.exists()) {
            context.assets.open(name).use { input -> watermark.outputStream().use { input.copyTo(it) } }
        }
        return dir.path + File.separator
    }

    /** The folder the exported videos are written to (ends with a separator). */
    @JvmStatic
    fun getDataDir(context: Context): String {
        // Created on demand under internal storage, so the folder always exists before the path is
        // returned.
        val dir = File(context.filesDir, "outputs")
        dir.mkdirs()
        return dir.path + File.separator
    }
}
