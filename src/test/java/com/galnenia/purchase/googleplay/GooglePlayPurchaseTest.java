package com.galnenia.purchase.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.galnenia.celes2.MyUnityPlayerActivity;
import com.galnenia.unity.UnityGooglePlayPurchase;
import com.galnenia.unity.UnityGooglePlayPurchaseListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives GooglePlayPurchase against StandInStore, an in-process billing store whose products and
 * owned purchases each test sets up, and records every callback meant for Unity as one string in
 * events. setUp empties the store, lists one in-app and one subscription product, launches the
 * activity so UnityPlayer.currentActivity exists, and initializes the purchase object, which
 * reports setup. Tests clear events after steps they do not check and then compare the exact
 * sequence of callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
    /**
     * An in-app purchase of gem in state 1, which the callbacks report as purchased, with order id
     * GPA.1, token t1 and not yet acknowledged.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":false}";
    /**
     * A subscription purchase of pass in state 2, which the callbacks report as deferred, with an
     * empty order id and token t2.
     */
    private static final String PASS = "{\"productId\":\"pass\",\"orderId\":\"\",\"purchaseToken\":\"t2\",\"purchaseState\":2}";

    /** Plays Unity's side: each callback as one line. */
    private final List<String> events = new ArrayList<>();
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh purchase
     * object and events list.
     */
    private final GooglePlayPurchase purchase = new GooglePlayPurchase();

    @Before
    public void setUp() throws Exception {
        // The store is reached through static methods and keeps its contents between tests, so it
        // is emptied first or purchases added by one test would appear in the next.
        StandInStore.clear();
        StandInStore.addSkuDetails(details("gem", BillingClient.SkuType.INAPP, 1990000));
        StandInStore.addSkuDetails(details("pass", BillingClient.SkuType.SUBS, 990000));
        // The activity must be launched before initialize, because launching it is what sets
        // UnityPlayer.currentActivity.
        Robolectric.setupActivity(MyUnityPlayerActivity.class);
        purchase.initialize(UnityPlayer.currentActivity, new UnityGooglePlayPurchase(new UnityGooglePlayPurchaseListener() {
            public void onSetupSucceeded() { events.add("setup"); }
            public void onSetupFailed(int response) { events.add("setupFailed " + response); }
            public void onQueryInventorySucceeded(String productsJson) { events.add(productsJson); }
            public void onQueryInventoryFailed(int response) { events.add("queryFailed " + response); }
            public void onPurchaseSucceeded(String sku, String transactionId, String receipt, String signature) {
                events.add("purchased " + sku + " " + transactionId + " " + receipt + " " + signature);
            }
            public void onPurchaseFailed(String sku, int response) { events.add("purchaseFailed " + sku + " " + response); }
            public void onPurchaseDeferred(String sku) { events.add("deferred " + sku); }
            public void onConsumePurchaseSucceeded(String sku) { events.add("consumed " + sku); }
            public void onConsumePurchaseFailed(String sku, int response) { events.add("consumeFailed " + sku + " " + response); }
        }));
    }

    /**
     * The price string is "$" plus the raw micros, such as "$1990000", yet the tests expect
     * localizedPrice 1.99, which comes from price_amount_micros divided by one million.
     */
    private static SkuDetails details(String id, String type, long micros) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", id).put("type", type).put("price", "$" + micros)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").put("title", id).toString());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private void queryInventory() {
        purchase.queryInventory(new String[] { "gem" }, new String[] { "pass" });
    }

    @Test
    public void initializeSucceeds() {
        assertEquals(Arrays.asList("setup"), events);
    }

    @Test
    public void queryInventoryListsProductsWithTheOwnedReceipt() throws Exception {
        // Owning gem before the query makes its receipt part of the listed product.
        StandInStore.addPurchase(BillingClient.SkuType.INAPP, new Purchase(GEM, "sig"));
        events.clear();
        queryInventory();

        // Both product types arrive together in one success callback as a single JSON array.
        assertEquals(1, events.size());
        JSONArray products = new JSONArray(events.get(0));
        assertEquals(2, products.length());
        // The order of the array is not assumed, so each entry is matched by productId.
        for (int i = 0; i < 2; i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("productId").equals("gem")) {
                // 1990000 micros over 1,000,000 is 1.99; pass's 990000 gives 0.99 below.
                assertEquals("1.99", product.getString("localizedPrice"));
                assertEquals("USD", product.getString("isoCurrencyCode"));
                // receipt is the purchase's JSON exactly as stored, and transactionId is its
                // orderId.
                assertEquals(GEM, product.getString("receipt"));
                assertEquals("sig", product.getString("signature"));
                assertEquals("GPA.1", product.getString("transactionId"));
            } else {
                assertEquals("0.99", product.getString("localizedPrice"));
                // pass is not owned in this test, so its entry has no receipt key at all.
                assertFalse(product.has("receipt"));
            }
        }
    }

    @Test
    public void aFailingQueryStepReportsQueryFailed() {
        // After terminate the client answers SERVICE_DISCONNECTED to the first step.
        purchase.terminate();
        events.clear();
        queryInventory();
        // Only one failure is reported, and its reason is 0, the same reason
        // purchaseFailureCodesMapToReasons expects for SERVICE_DISCONNECTED, code -1.
        assertEquals(Arrays.asList("queryFailed 0"), events);
    }

    @Test
    public void startPurchaseFailsUnlistedAndEndsUnpaid() {
        queryInventory();
        events.clear();
        // unknown was not among the queried products and fails with reason 7; gem, which the query
        // listed, fails with 4, the reason that billing code 1, USER_CANCELED, maps to.
        purchase.startPurchase("unknown", null);
        purchase.startPurchase("gem", "player");
        assertEquals(Arrays.asList("purchaseFailed unknown 7", "purchaseFailed gem 4"), events);
    }

    @Test
    public void purchasesUpdatedReportsPurchasedAndPending() throws Exception {
        events.clear();
        // Called directly, as the billing client would after a purchase flow, with a purchased and
        // a pending item in one list.
        purchase.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(new Purchase(GEM, "sig"), new Purchase(PASS, "sig2")));
        // Each purchase in the list gets its own callback in list order: purchased carries
        // orderId, the JSON and the signature, deferred carries only the sku.
        assertEquals(Arrays.asList("purchased gem GPA.1 " + GEM + " sig", "deferred pass"), events);
    }

    @Test
    public void purchaseFailureCodesMapToReasons() {
        queryInventory();
        // Starting gem sets the sku the failure callbacks name; the failure this start itself
        // reports is cleared in the loop.
        purchase.startPurchase("gem", null);
        // Pairs of billing response code and the reason passed to Unity: -3, -1, 2, 3 and 12
        // (timeout, disconnected, service unavailable, billing unavailable, network error) give 0,
        // USER_CANCELED 1 gives 4, ITEM_UNAVAILABLE 4 gives 2, ITEM_ALREADY_OWNED 7 gives 6, and
        // ERROR 6 and ITEM_NOT_OWNED 8 give 7.
        int[][] codeToReason = { { -3, 0 }, { -1, 0 }, { 2, 0 }, { 3, 0 }, { 12, 0 }, { 1, 4 }, { 4, 2 }, { 7, 6 }, { 6, 7 }, { 8, 7 } };
        for (int[] pair : codeToReason) {
            events.clear();
            // A failure with a null purchase list still names the sku of the purchase that was
            // started.
            purchase.onPurchasesUpdated(result(pair[0]), null);
            assertEquals(Arrays.asList("purchaseFailed gem " + pair[1]), events);
        }
    }

    @Test
    public void consumeSucceedsOnceAndAcknowledgeReachesTheStore() throws Exception {
        StandInStore.addPurchase(BillingClient.SkuType.INAPP, new Purchase(GEM, "sig"));
        StandInStore.addPurchase(BillingClient.SkuType.SUBS, new Purchase(PASS, "sig2"));
        queryInventory();
        events.clear();

        // Acknowledging is checked on the store's copy of the purchase, found by token; it adds no
        // callback, since events holds only the two consume results.
        purchase.acknowledgePurchase("pass", null);
        assertTrue(StandInStore.getPurchase("t2").isAcknowledged());

        // Only the first of two consumes of gem succeeds, and afterwards the store no longer holds
        // token t1.
        purchase.consumeProduct("gem", null);
        purchase.consumeProduct("gem", null);
        assertEquals(Arrays.asList("consumed gem", "consumeFailed gem 0"), events);
        assertNull(StandInStore.getPurchase("t1"));
    }
}
