// Stand-in for Google Analytics v1 (not served): page views are queued and "dispatched" to the log, not sent.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		Log.i(TAG, "startNewSession " + accountId);
		pageViews.clear();
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void dispatch() {
		for (String page : pageViews) {
			Log.i(TAG, "dispatch " + page);
		}
		pageViews.clear();
	}
}
