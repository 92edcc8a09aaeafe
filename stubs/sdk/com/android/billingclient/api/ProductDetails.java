/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Each getter reads one registered store product; a subscription always gets one offer with one
 * pricing phase, where Play Billing can return several.
 */
public class ProductDetails {

    public static class Price {
        private final PlayStore.StoreProduct product;

        Price(PlayStore.StoreProduct product) {
            this.product = product;
        }

        public String getFormattedPrice() {
            return product.formattedPrice();
        }

        public long getPriceAmountMicros() {
            return product.priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return product.currencyCode;
        }
    }

    public static class PricingPhases {
        private final List<Price> phases;

        PricingPhases(List<Price> phases) {
            this.phases = phases;
        }

        public List<Price> getPricingPhaseList() {
            return phases;
        }
    }

    public static class SubscriptionOfferDetails {
        private final PlayStore.StoreProduct product;

        SubscriptionOfferDetails(PlayStore.StoreProduct product) {
            this.product = product;
        }

        public String getOfferToken() {
            return "offer-" + product.id;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(new Price(product)));
        }
    }

    final PlayStore.StoreProduct product;

    ProductDetails(PlayStore.StoreProduct product) {
        this.product = product;
    }

    /**
     * Gives the title, unlike Play Billing, which returns a separate description.
     */
    public String getDescription() {
        return product.title;
    }

    public String getProductId() {
        return product.id;
    }

    public String getTitle() {
        return product.title;
    }

    public String getProductType() {
        return product.type;
    }

    /** null for a subscription */
    public Price getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(product.type) ? new Price(product) : null;
    }

    /** null for a one-time product */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(product.type)
                ? Collections.singletonList(new SubscriptionOfferDetails(product)) : null;
    }
}
