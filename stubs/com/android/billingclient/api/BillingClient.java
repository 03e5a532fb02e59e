// Stand-in for Google Play Billing (the billing service is not here): answers unpaid, with the products of src/main/resources/.../products.properties.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Connects at once, knows the products listed in products.properties (a class-path resource beside this class),
 * and holds no purchases: a billing flow ends as cancelled by the user. Only {@link #grantPurchaseForTest} gives it
 * a purchase. Every answer is posted to the main Looper, as the real client answers on the main thread.
 */
public final class BillingClient {
    private static Map<String, ProductDetails> catalog;
    /** Purchases a test granted, per application (so each test's new application starts with none). */
    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Test hook: from now on queryPurchasesAsync returns a PURCHASED, unacknowledged purchase of productId for this
     * application, and the next launchBillingFlow for productId completes with OK and that purchase.
     */
    public static Purchase grantPurchaseForTest(Context context, String productId) {
        ProductDetails details = catalog().get(productId);
        if (details == null) {
            throw new IllegalArgumentException("Unknown product " + productId);
        }
        Purchase purchase = new Purchase(productId, details.productType, UUID.randomUUID().toString());
        store(context).add(purchase);
        return purchase;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Nothing here ever calls onBillingServiceDisconnected; the Play library calls it when its
        // connection to the Play Store service is lost.
        post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalog().get(product.productId);
            if (details != null && details.productType.equals(product.productType)) {
                found.add(details);
            }
        }
        QueryProductDetailsResult result = new QueryProductDetailsResult(Collections.unmodifiableList(found));
        post(() -> responseListener.onProductDetailsResponse(ok(), result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = store(context).purchasesOfType(params.productType);
        post(() -> responseListener.onQueryPurchasesResponse(ok(), purchases));
    }

    /** Returns OK; the PurchasesUpdatedListener then hears USER_CANCELED, or OK with a purchase a test granted. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product is read and its offer token is ignored, while the Play library
        // uses the offer token to pick the subscription offer being sold.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = store(context).takeFlowPurchase(productId);
        if (purchase == null) {
            BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled.");
            post(() -> listener.onPurchasesUpdated(cancelled, null));
        } else {
            post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = store(context).find(params.purchaseToken);
        BillingResult result;
        if (purchase == null) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
        } else {
            purchase.acknowledge();
            result = ok();
        }
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private void post(Runnable answer) {
        mainHandler.post(answer);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static synchronized Store store(Context context) {
        Context application = context.getApplicationContext();
        Store store = STORES.get(application);
        if (store == null) {
            store = new Store();
            STORES.put(application, store);
        }
        return store;
    }

    private static synchronized Map<String, ProductDetails> catalog() {
        if (catalog == null) {
            Properties settings = new Properties();
            try (InputStream in = BillingClient.class.getResourceAsStream("products.properties")) {
                if (in == null) {
                    throw new IllegalStateException("products.properties is not on the class path beside BillingClient");
                }
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read products.properties", e);
            }
            Map<String, ProductDetails> products = new LinkedHashMap<>();
            for (String productId : settings.stringPropertyNames()) {
                products.put(productId, ProductDetails.fromSetting(productId, settings.getProperty(productId)));
            }
            catalog = products;
        }
        return catalog;
    }

    private static final class Store {
        private final List<Purchase> purchases = new ArrayList<>();
        private final Set<String> flowsToComplete = new HashSet<>();

        synchronized void add(Purchase purchase) {
            purchases.add(purchase);
            flowsToComplete.add(purchase.getProducts().get(0));
        }

        synchronized List<Purchase> purchasesOfType(String productType) {
            List<Purchase> ofType = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (purchase.productType.equals(productType)) {
                    ofType.add(purchase);
                }
            }
            return ofType;
        }

        synchronized Purchase takeFlowPurchase(String productId) {
            if (!flowsToComplete.remove(productId)) {
                return null;
            }
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productId)) {
                    return purchase;
                }
            }
            return null;
        }

        synchronized Purchase find(String purchaseToken) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
            return null;
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted; the stand-in makes no pending purchases. */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            // A null listener builds here, while the Play library's build throws when no
            // purchases-updated listener was set.
            return new BillingClient(context, listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        /** Answered to an acknowledgement whose token matches no purchase. */
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
