/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * Answers from StandInStore, at once and on the caller's thread; while not connected, with
 * SERVICE_DISCONNECTED. It takes no payment: every billing flow ends as cancelled by the user,
 * with no purchase.
 */
public class BillingClient {
    private final PurchasesUpdatedListener _listener;
    private boolean _ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener _listener;

        /**
         * The real library's build throws unless this is called; here the call does nothing.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        /**
         * Unlike the real builder, which throws when no listener was set or pending purchases were
         * not enabled, this stub checks neither.
         */
        public BillingClient build() {
            return new BillingClient(_listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        _ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        _ready = false;
    }

    public boolean isReady() {
        return _ready;
    }

    /**
     * Here every feature reads as supported while connected, whereas the real client can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK),
                StandInStore.listSkuDetails(params.getSkuType(), params.getSkusList()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), StandInStore.listPurchases(skuType));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (_ready) {
            _listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = _ready && StandInStore.consume(params.getPurchaseToken());
        listener.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owned = _ready && StandInStore.acknowledge(params.getPurchaseToken());
        listener.onAcknowledgePurchaseResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    private BillingResult result(int responseCode) {
        return BillingResult.newBuilder()
                .setResponseCode(_ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED)
                .build();
    }

    /**
     * The real class also defines FEATURE_NOT_SUPPORTED and DEVELOPER_ERROR, which this stub
     * leaves out.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }
}
