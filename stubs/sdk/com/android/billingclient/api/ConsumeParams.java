/*
 * Stand-in for Google Play Billing (the Play Store's billing service cannot run here): only the members the plug-in
 * calls. It answers from PlayStore, which knows only the products and owned purchases its caller registered.
 */
package com.android.billingclient.api;

public class ConsumeParams extends TokenParams {

    private ConsumeParams(String purchaseToken) {
        super(purchaseToken);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            // A null token is kept here; Play Billing's build throws.
            return new ConsumeParams(purchaseToken);
        }
    }
}
