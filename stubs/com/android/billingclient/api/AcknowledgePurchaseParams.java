/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String _purchaseToken;

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams _params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            _params._purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return _params;
        }
    }
}
