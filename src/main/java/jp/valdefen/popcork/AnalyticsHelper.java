/*
 * Forwards each call to the shared GoogleAnalyticsTracker instance. init starts the session that
 * later page views are recorded in, and those views are held until dispatch sends them.
 */
package jp.valdefen.popcork;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Google Analytics
 */
public class AnalyticsHelper {

	/** Google AnalyticsアカウントID */
	private static final String ANALYTICS_ACCOUNT_ID = "YOUR_ANALYTICS_ACCOUNT_ID";

	/** セッションの開始 */
	public static void init(Context context) {
		GoogleAnalyticsTracker.getInstance().startNewSession(ANALYTICS_ACCOUNT_ID, context);
	}

	/** ページビューの記録 */
	public static void trackPageView(String page) {
		GoogleAnalyticsTracker.getInstance().trackPageView(page);
	}

	/** 記録したページビューの送信 */
	public static void dispatch() {
		GoogleAnalyticsTracker.getInstance().dispatch();
	}
}
