/*
 * Dispatches the three market billing broadcast actions to the matching method of the
 * BillingService held in its static instance field. Each forwarder checks that field for null
 * first, so broadcasts that arrive before any BillingService is constructed are dropped. Any other
 * action is only logged.
 */
package com.telrobex.iap.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the asynchronous billing broadcasts from the market and forwards them
 * to the current {@link BillingService} instance, if there is one.
 */
public class BillingReceiver extends BroadcastReceiver {
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String TAG = "libftdjni";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.e(TAG, "BillingReceiver.onReceive: action = " + action);
		if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(context, intent);
		} else if (ACTION_NOTIFY.equals(action)) {
			// This calls the private two-argument notify defined below, not Object.notify().
			notify(context, intent);
		} else if (ACTION_RESPONSE_CODE.equals(action)) {
			checkResponseCode(context, intent);
		} else {
			Log.e(TAG, "unexpected action: " + action);
		}
	}

	private void purchaseStateChanged(Context context, Intent intent) {
		if (BillingService.instance != null) {
			BillingService.instance.purchaseStateChanged(context, intent);
		}
	}

	private void notify(Context context, Intent intent) {
		if (BillingService.instance != null) {
			BillingService.instance.notifyInAppPurchaseResult(context, intent);
		}
	}

	/**
	 * This is called when we receive a response code from the market for a RequestPurchase request that we made.
	 * This is used for reporting various errors as well as the result of a user canceling a purchase dialog.
	 */
	private void checkResponseCode(Context context, Intent intent) {
		if (BillingService.instance != null) {
			BillingService.instance.checkResponseCode(context, intent);
		}
	}
}
