/*
 * Stores the ads-enabled flag in the private "config" SharedPreferences file; a fresh install
 * reads true.
 */
package jp.valdefen.popcork;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ユーザーデータ・設定 (SharedPreferencesに保存)
 */
public class Config {

	/** 広告の使用可能フラグのキー */
	private static final String KEY_ENABLE_AD_VIEW = "enableAdView";

	private final SharedPreferences preferences;

	public Config(Context context) {
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** 広告の使用可能フラグ (初期値:true) */
	public boolean getEnableAdView() {
		return preferences.getBoolean(KEY_ENABLE_AD_VIEW, true);
	}

	public void setEnableAdView(boolean enabled) {
		// apply writes to disk later, but reads through these preferences see the new value at
		// once.
		preferences.edit().putBoolean(KEY_ENABLE_AD_VIEW, enabled).apply();
	}
}
