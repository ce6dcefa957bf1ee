/*
 * Maps each SKU to its owned purchase; IabHelper fills the map, and getPurchase gives null for an
 * SKU not held.
 */
package jp.valdefen.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有アイテムの一覧 (アイテムID → 購入情報)
 */
public class Inventory {

	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
