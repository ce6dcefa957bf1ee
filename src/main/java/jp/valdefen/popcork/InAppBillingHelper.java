/*
 * Static holder for the billing helper, the current activity and the name of the item being
 * bought; init sets the first two.
 */
package jp.valdefen.popcork;

import android.app.Activity;

import jp.valdefen.iab.IabHelper;

/**
 * アプリ内課金のヘルパー
 */
public class InAppBillingHelper {

	/** 購入中のアイテムの商品名 */
	public static String productName;

	private static IabHelper billingHelper;

	private static Activity activity;

	public static void init(IabHelper helper, Activity activity) {
		billingHelper = helper;
		InAppBillingHelper.activity = activity;
	}
}
