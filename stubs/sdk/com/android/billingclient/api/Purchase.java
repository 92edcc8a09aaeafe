/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase as the store records it: productId, purchaseToken, purchaseState, acknowledged, obfuscatedAccountId
 * and obfuscatedProfileId in its JSON.
 */
public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.optString("obfuscatedAccountId");
        String profileId = json.optString("obfuscatedProfileId");
        return TextUtils.isEmpty(accountId) && TextUtils.isEmpty(profileId) ? null
                : new AccountIdentifiers(accountId, profileId);
    }

    /**
     * Always a one-item list here; a Play Billing purchase can hold several products.
     */
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public List<String> getSkus() {
        return getProducts();
    }
}
