/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the real client
 * needs the Play Store's billing service, which does not run here. Only the members that
 * GooglePlayPurchase calls; the jar leaves it out and the game's build supplies the real library.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
