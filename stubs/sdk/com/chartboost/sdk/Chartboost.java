package com.chartboost.sdk;

import android.app.Activity;

/** Stand-in for Chartboost: no ad server; an interstitial counts as showing until Back closes it. */
public class Chartboost {
	private static final Chartboost shared = new Chartboost();
	public boolean sessionStarted;
	public boolean interstitialShowing;

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void startSession() {
		sessionStarted = true;
	}

	public void showInterstitial() {
		interstitialShowing = true;
	}

	public boolean onBackPressed() {
		boolean closed = interstitialShowing;
		interstitialShowing = false;
		return closed;
	}
}
