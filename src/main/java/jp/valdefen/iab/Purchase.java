/*
 * Reads a purchase JSON string into its SKU and token.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアの購入情報 (JSON)
 */
public class Purchase {

	private final String sku;

	private final String token;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// A missing productId throws JSONException, while a missing purchaseToken becomes an empty
		// string, which consumeAsync rejects.
		sku = o.getString("productId");
		token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
