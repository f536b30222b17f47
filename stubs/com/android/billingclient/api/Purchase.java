/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A purchase as the store records it, read from its JSON, with the store's signature. */
public class Purchase {
    private final String _json;
    private final String _signature;
    private final JSONObject _parsed;

    public Purchase(String json, String signature) throws JSONException {
        _json = json;
        _signature = signature;
        _parsed = new JSONObject(json);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(_parsed.optString("productId"));
        return skus;
    }

    public String getOrderId() {
        return _parsed.optString("orderId");
    }

    public String getPurchaseToken() {
        return _parsed.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return _parsed.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return _parsed.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return _json;
    }

    public String getSignature() {
        return _signature;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
