// Stand-in for Google Play Billing (the billing service is not here): a purchase, which only a test's call to BillingClient.grantPurchaseForTest makes.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    final String productType;
    private final String purchaseToken;
    private volatile boolean acknowledged;

    /**
     * Built here from a product id, type and token; the library's Purchase is parsed from purchase
     * JSON and a signature.
     */
    Purchase(String productId, String productType, String purchaseToken) {
        this.products = Collections.singletonList(productId);
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Always PURCHASED: the stand-in makes no pending purchases. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
