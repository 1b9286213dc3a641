package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for TapJoy's connection: no offer server; a points balance kept in memory, which a test's own
 * awardTapPoints call raises. Callbacks answer at once.
 */
public class TapjoyConnect {
	private static TapjoyConnect instance;
	public int points;
	public boolean offersShown;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** No video ads stand in, so the notifier is never called. */
	public void initVideoAd(TapjoyVideoNotifier notifier) {
	}

	public void showOffers() {
		offersShown = true;
	}

	public void awardTapPoints(int amount) {
		points += amount;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		// The currency name is fixed here, while TapJoy reports the one set up for the app.
		notifier.getUpdatePoints("gems", points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > points) {
			notifier.getSpendPointsResponseFailed("balance too low");
			return;
		}
		points -= amount;
		notifier.getSpendPointsResponse("gems", points);
	}
}
