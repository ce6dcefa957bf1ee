/*
 * Process-wide singleton that only keeps the activity given to init; the field stays null until
 * init is called.
 */
package jp.valdefen.popcork;

import android.app.Activity;

/**
 * 広告の有効・無効ハンドラ
 */
public class EnableDisableAdsHandler {

	private static final EnableDisableAdsHandler instance = new EnableDisableAdsHandler();

	private Activity activity;

	public static EnableDisableAdsHandler getInstance() {
		return instance;
	}

	public void init(Activity activity) {
		this.activity = activity;
	}
}
