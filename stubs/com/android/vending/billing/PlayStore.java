// Stand-in for the Play Store app's billing service: an in-memory store of owned purchases by SKU. Its buy screen
// answers unpaid (RESPONSE_CODE 1) unless a test turns "paid" on; then the SKU becomes owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {

	/** Whether the buy screen takes the payment. */
	public boolean paid = false;

	private final Context context;

	/** Owned purchases: SKU to purchase token. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	private int nextToken = 1;

	public PlayStore(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		int request = nextToken++;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.putExtra("RESPONSE_CODE", paid ? 0 : 1);
		// Unlike the Play Store, which grants an item only after the buy screen completes, this
		// records ownership already in getBuyIntent.
		if (paid) {
			String token = "token-" + request;
			owned.put(sku, token);
			screen.putExtra("INAPP_PURCHASE_DATA", json(sku, token));
		}
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, request, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : skus) {
			data.add(json(sku, owned.get(sku)));
		}
		// Unlike the Play Store, this gives no signature list, and its purchase JSON holds only
		// productId and purchaseToken.
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().remove(purchaseToken) ? 0 : 8;
	}

	private static String json(String sku, String token) {
		try {
			return new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
