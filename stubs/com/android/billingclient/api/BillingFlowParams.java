/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails _skuDetails;
    private String _obfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams _params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            _params._skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            _params._obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return _params;
        }
    }
}
