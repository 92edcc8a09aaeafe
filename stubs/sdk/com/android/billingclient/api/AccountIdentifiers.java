/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

public class AccountIdentifiers {

    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
