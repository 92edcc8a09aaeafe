/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

public class SkuDetails {

    final PlayStore.StoreProduct product;

    SkuDetails(PlayStore.StoreProduct product) {
        this.product = product;
    }

    /**
     * Returns the title; Play Billing gives the SKU's description.
     */
    public String getDescription() {
        return product.title;
    }

    public String getSku() {
        return product.id;
    }

    public String getPrice() {
        return product.formattedPrice();
    }

    public long getPriceAmountMicros() {
        return product.priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return product.currencyCode;
    }

    public String getTitle() {
        return product.title;
    }

    public String getType() {
        return product.type;
    }
}
