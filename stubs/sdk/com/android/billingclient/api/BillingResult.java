/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
