// Stand-in for Google Play Billing (the billing service is not here): a product the stand-in knows, with its price(s) from products.properties.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails,
                           List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    /**
     * Reads one setting "type currency price...": an in-app product has one price; a subscription has one offer
     * whose pricing phases are the prices in order (0 is a free phase).
     */
    static ProductDetails fromSetting(String productId, String setting) {
        String[] parts = setting.trim().split("\\s+");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Product " + productId + ": expected 'type currency price...', got '" + setting + "'");
        }
        String productType = parts[0];
        Currency currency = Currency.getInstance(parts[1]);
        List<PricingPhase> phases = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            phases.add(PricingPhase.of(new BigDecimal(parts[i]), currency));
        }
        if (BillingClient.ProductType.INAPP.equals(productType) && phases.size() == 1) {
            return new ProductDetails(productId, productType, new OneTimePurchaseOfferDetails(phases.get(0).formattedPrice), null);
        }
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            // The offer token is made from the product id, for example basic:offer:0 for a product
            // basic; the Play library supplies opaque tokens of its own.
            SubscriptionOfferDetails offer = new SubscriptionOfferDetails(productId + ":offer:0", new PricingPhases(phases));
            return new ProductDetails(productId, productType, null, Collections.singletonList(offer));
        }
        throw new IllegalArgumentException("Product " + productId + ": unknown type or price count in '" + setting + "'");
    }

    public String getProductId() {
        return productId;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = Collections.unmodifiableList(pricingPhaseList);
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;

        PricingPhase(String formattedPrice, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
        }

        /** A price of 0 reads "Free", as Play shows a free trial phase; others in US format, e.g. $7.99. */
        static PricingPhase of(BigDecimal amount, Currency currency) {
            long micros = amount.movePointRight(6).longValueExact();
            if (micros == 0) {
                return new PricingPhase("Free", 0);
            }
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(currency);
            return new PricingPhase(format.format(amount), micros);
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
