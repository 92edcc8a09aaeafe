/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
