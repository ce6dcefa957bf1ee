// Stand-in for the AdMob SDK 6 (not served): an interstitial that "arrives" on the main thread; showing only logs.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * Each load reports success via the main looper and never failure, and show displays nothing,
 * unlike the real SDK.
 */
public class DfpInterstitialAd implements Ad {

	private static final String TAG = "DfpInterstitialAd";

	private final String adUnitId;

	private AdListener listener;

	public DfpInterstitialAd(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd " + adUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onReceiveAd(DfpInterstitialAd.this);
				}
			}
		});
	}

	public void show() {
		Log.i(TAG, "show " + adUnitId);
	}
}
