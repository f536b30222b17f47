/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

public class BillingResult {
    private int _responseCode;

    public int getResponseCode() {
        return _responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult _result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            _result._responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return _result;
        }
    }
}
