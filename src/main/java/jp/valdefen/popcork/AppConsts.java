/*
 * Lists the store SKUs and gives each its display name by position in the product_names resource
 * array.
 */
package jp.valdefen.popcork;

import android.content.Context;

/**
 * アプリの定数
 */
public class AppConsts {

	/** ストアのアイテムID (R.array.product_names と同じ順番) */
	public static final String[] itemCodeId = {
		"jp.valdefen.popcork.adsremover",
		"jp.valdefen.popcork.cork10",
		"jp.valdefen.popcork.cork30",
	};

	/** アイテムIDから商品名を取得する. 未登録のIDはnull. */
	public static String getProductNameById(String id, Context context) {
		String[] names = context.getResources().getStringArray(R.array.product_names);
		// The lookup is by index, so both arrays must keep the same order; for example, cork10 at
		// index 1 takes names[1].
		for (int i = 0; i < itemCodeId.length; i++) {
			if (itemCodeId[i].equals(id)) {
				return names[i];
			}
		}
		return null;
	}
}
