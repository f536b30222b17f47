/*
 * Callbacks the Unity side implements to receive billing setup, inventory JSON, purchase, deferral
 * and consume results, each failure carrying only its response code.
 */
package com.galnenia.unity;

public interface UnityGooglePlayPurchaseListener
{
	void onSetupSucceeded();

	void onSetupFailed(int response);

	void onQueryInventorySucceeded(String productsJson);

	void onQueryInventoryFailed(int response);

	void onPurchaseSucceeded(String sku, String transactionId, String receipt, String signature);

	void onPurchaseFailed(String sku, int response);

	void onPurchaseDeferred(String sku);

	void onConsumePurchaseSucceeded(String sku);

	 void onConsumePurchaseFailed(String sku, int response);
}
