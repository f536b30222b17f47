/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's side of the stand-in, shared by every BillingClient: the catalog of products and the
 * purchases that the user holds, by type and purchase token. Both are empty until a caller adds to
 * them; no main code does, so the store sells nothing.
 */
public final class StandInStore {
    private static final List<SkuDetails> _catalog = new ArrayList<>();
    private static final Map<String, Map<String, Purchase>> _owned = new HashMap<>();

    public static synchronized void addSkuDetails(SkuDetails skuDetails) {
        _catalog.add(skuDetails);
    }

    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        if (!_owned.containsKey(skuType)) {
            _owned.put(skuType, new LinkedHashMap<String, Purchase>());
        }
        _owned.get(skuType).put(purchase.getPurchaseToken(), purchase);
    }

    /** The purchase that the store holds under this token, or null. */
    public static synchronized Purchase getPurchase(String purchaseToken) {
        for (Map<String, Purchase> purchases : _owned.values()) {
            if (purchases.containsKey(purchaseToken)) {
                return purchases.get(purchaseToken);
            }
        }
        return null;
    }

    public static synchronized void clear() {
        _catalog.clear();
        _owned.clear();
    }

    static synchronized List<SkuDetails> listSkuDetails(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : _catalog) {
            if (skuDetails.getType().equals(skuType) && skus.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        return found;
    }

    static synchronized List<Purchase> listPurchases(String skuType) {
        Map<String, Purchase> purchases = _owned.get(skuType);
        return purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases.values());
    }

    /** Removes the purchase; false when the store holds none under this token. */
    static synchronized boolean consume(String purchaseToken) {
        for (Map<String, Purchase> purchases : _owned.values()) {
            if (purchases.remove(purchaseToken) != null) {
                return true;
            }
        }
        return false;
    }

    /** Marks the purchase acknowledged; false when the store holds none under this token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (Map<String, Purchase> purchases : _owned.values()) {
            Purchase purchase = purchases.get(purchaseToken);
            if (purchase != null) {
                try {
                    String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                    purchases.put(purchaseToken, new Purchase(json, purchase.getSignature()));
                } catch (JSONException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
