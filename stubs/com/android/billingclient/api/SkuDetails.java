/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Product details as the store lists them, read from their JSON. */
public class SkuDetails {
    private final String _json;
    private final JSONObject _parsed;

    public SkuDetails(String json) throws JSONException {
        _json = json;
        _parsed = new JSONObject(json);
    }

    public String getSku() {
        return _parsed.optString("productId");
    }

    public String getType() {
        return _parsed.optString("type");
    }

    public String getPrice() {
        return _parsed.optString("price");
    }

    public long getPriceAmountMicros() {
        return _parsed.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return _parsed.optString("price_currency_code");
    }

    public String getTitle() {
        return _parsed.optString("title");
    }

    public String getDescription() {
        return _parsed.optString("description");
    }

    public String getOriginalJson() {
        return _json;
    }
}
