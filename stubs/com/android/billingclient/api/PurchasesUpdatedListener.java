// Stand-in for Google Play Billing (the billing service is not here): hears how a billing flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null unless the flow ended with a purchase. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
