/*
 * Keeps the activity passed to init in a static field.
 */
package jp.valdefen.popcork;

import android.app.Activity;

/**
 * SyatekiActivityのヘルパー
 */
public class SyatekiHelper {

	private static Activity activity;

	public static void init(Activity activity) {
		SyatekiHelper.activity = activity;
	}
}
