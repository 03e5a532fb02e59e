package com.example.purestatusapp.utility

import android.content.Context
import android.os.Bundle
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics

object Globals {

    /** Sent when a purchase is stored, so that open screens switch to premium. */
    const val purchaseBroadcastAction = "com.example.purestatusapp.PURCHASE_UPDATED"

    /** Logs an analytics event with no parameters. */
    @JvmStatic
    fun logEvent(context: Context, name: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, null)
    }

    /** Logs a completed purchase: its products and, when known, the price it was offered at. */
    @JvmStatic
    fun trackPurchase(context: Context, purchase: Purchase, productDetails: ProductDetails?) {
        val params = Bundle()
        params.putString("item_id", purchase.products.joinToString(","))
        params.putString("price", productDetails?.oneTimePurchaseOfferDetails?.formattedPrice)
        FirebaseAnalytics.getInstance(context).logEvent("purchase", params)
    }
}
