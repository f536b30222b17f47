/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private String _type;
    private List<String> _skus;

    public String getSkuType() {
        return _type;
    }

    public List<String> getSkusList() {
        return _skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams _params = new SkuDetailsParams();

        public Builder setType(String type) {
            _params._type = type;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            _params._skus = skus;
            return this;
        }

        public SkuDetailsParams build() {
            return _params;
        }
    }
}
