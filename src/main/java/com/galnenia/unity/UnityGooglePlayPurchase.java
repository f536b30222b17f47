/*
 * Relays events from a GooglePlayPurchaseListener to a UnityGooglePlayPurchaseListener in a form
 * Unity can take. Failure events pass on only the response code and drop the second integer. The
 * inventory result is turned into a JSON array string with one object per product. Other arguments
 * pass through unchanged.
 */
package com.galnenia.unity;

import com.galnenia.purchase.googleplay.GooglePlayProductData;
import com.galnenia.purchase.googleplay.GooglePlayPurchaseListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityGooglePlayPurchase implements GooglePlayPurchaseListener
{
	public UnityGooglePlayPurchase(UnityGooglePlayPurchaseListener listener)
	{
		_listener = listener;
	}

	public void onSetupSucceeded()
	{
		_listener.onSetupSucceeded();
	}

	public void onSetupFailed(int response, int er)
	{
		_listener.onSetupFailed(response);
	}

	public void onQueryInventorySucceeded(List<GooglePlayProductData> product_data)
	{
		_listener.onQueryInventorySucceeded(SerializeProducts(product_data));
	}

	public void onQueryInventoryFailed(int response, int er)
	{
		_listener.onQueryInventoryFailed(response);
	}

	public void onPurchaseSucceeded(String sku, String transaction_id, String purchase_data, String item_type)
	{
		// Arguments are forwarded by position, so purchase_data and item_type arrive in the
		// listener's third and fourth parameters.
		_listener.onPurchaseSucceeded(sku, transaction_id, purchase_data, item_type);
	}

	public void onPurchaseFailed(String sku, int response, int er)
	{
		_listener.onPurchaseFailed(sku, response);
	}

	public void onConsumePurchaseSucceeded(String purchase_data)
	{
		_listener.onConsumePurchaseSucceeded(purchase_data);
	}

	public void onConsumePurchaseFailed(String purchase_data, int response, int er)
	{
		_listener.onConsumePurchaseFailed(purchase_data, response);
	}

	public void onPurchaseDeferred(String purchase_data)
	{
		_listener.onPurchaseDeferred(purchase_data);
	}

	private static String SerializeProducts(List<GooglePlayProductData> datas)
	{
		JSONArray array = new JSONArray();
		// Two products yield "[{...},{...}]"; an empty list yields "[]".
		for (GooglePlayProductData v : datas) {
			array.put(SerializeProduct(v));
		}
		return array.toString();
	}

	private static JSONObject SerializeProduct(GooglePlayProductData v)
	{
		JSONObject j = new JSONObject();
		try {
			// org.json's put removes the key when the value is null, so null product fields are
			// left out of the object.
			j.put("localizedPriceString", v.localizedPriceString);
			j.put("localizedTitle", v.localizedTitle);
			j.put("localizedDescription", v.localizedDescription);
			j.put("isoCurrencyCode", v.isoCurrencyCode);
			j.put("localizedPrice", v.localizedPrice.toString());
			j.put("productId", v.productId);
			j.put("transactionId", v.transactionId);
			j.put("receipt", v.receipt);
			j.put("signature", v.signature);
		} catch (JSONException e) {
		}
		return j;
	}

	private UnityGooglePlayPurchaseListener _listener;
}
