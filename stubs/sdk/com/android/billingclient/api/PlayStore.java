/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's Play Store as this stand-in knows it. A launched purchase ends unpaid (the user leaves the payment
 * sheet) unless the caller has set paid.
 */
public class PlayStore {

    static class StoreProduct {
        final String id;
        final String type;
        final String title;
        final long priceAmountMicros;
        final String currencyCode;

        StoreProduct(String id, String type, String title, long priceAmountMicros, String currencyCode) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }

        String formattedPrice() {
            return currencyCode + " " + String.format(Locale.US, "%.2f", priceAmountMicros / 1e6);
        }
    }

    static final Map<String, StoreProduct> products = new ConcurrentHashMap<>();

    /** purchase token -> owned, unconsumed purchase */
    static final Map<String, Purchase> owned = new ConcurrentHashMap<>();

    /** whether the user pays on the payment sheet */
    public static boolean paid;

    public static void addProduct(String productId, String type, String title, long priceAmountMicros,
                                  String currencyCode) {
        products.put(productId, new StoreProduct(productId, type, title, priceAmountMicros, currencyCode));
    }

    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    public static boolean isOwned(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    public static void reset() {
        products.clear();
        owned.clear();
        paid = false;
    }
}
