package com.android.vending.billing;

import static com.telrobex.iap.play.BillingService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telrobex.iap.play.BillingReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the market app's billing service: answers billing requests in memory and sends the market's
 * broadcasts, as the market does, later on the main thread. Billing is supported; a purchase ends with the user
 * cancelling unless a test's own call sets pays. Paid purchases are kept, by notification id, for restores.
 */
public class StandInMarket extends IMarketBillingService.Stub {
	public boolean pays;
	public final List<String> confirmedNotifyIds = new ArrayList<>();
	private final Map<String, String> purchases = new LinkedHashMap<>();
	private final Context context;
	private long requests;

	public StandInMarket(Context context) {
		this.context = context;
	}

	/** Installs a market that answers BillingService's bind intent. */
	public static StandInMarket install(Application app) {
		StandInMarket market = new StandInMarket(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		return market;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		long requestId = ++requests;
		Bundle response = new Bundle();
		response.putInt(RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal());
		response.putLong(REQUEST_ID, requestId);
		try {
			switch (request.getString(BILLING_REQUEST)) {
			case REQUEST_PURCHASE:
				response.putParcelable(PURCHASE_INTENT, PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				// Here pays alone decides the outcome, and the purchase intent wraps an empty
				// Intent. In the market, that intent opens its checkout and the user's choice
				// decides.
				ResponseCode result = pays ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED;
				send(new Intent(BillingReceiver.ACTION_RESPONSE_CODE).putExtra(INAPP_REQUEST_ID, requestId)
						.putExtra(INAPP_RESPONSE_CODE, result.ordinal()));
				if (pays) {
					String notifyId = "notify-" + requestId;
					purchases.put(notifyId, request.getString(ITEM_ID));
					send(new Intent(BillingReceiver.ACTION_NOTIFY).putExtra(INAPP_NOTIFICATION_ID, notifyId));
				}
				break;
			case GET_PURCHASE_INFORMATION:
				sendPurchaseState(request.getLong(NONCE), Arrays.asList(request.getStringArray(NOTIFY_IDS)), true);
				break;
			case RESTORE_TRANSACTIONS:
				sendPurchaseState(request.getLong(NONCE), purchases.keySet(), false);
				break;
			case CONFIRM_NOTIFICATIONS:
				confirmedNotifyIds.addAll(Arrays.asList(request.getStringArray(NOTIFY_IDS)));
				break;
			}
		} catch (JSONException e) {
			response.putInt(RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
		}
		return response;
	}

	private void sendPurchaseState(long nonce, Iterable<String> notifyIds, boolean toConfirm) throws JSONException {
		JSONArray orders = new JSONArray();
		for (String notifyId : notifyIds) {
			if (purchases.containsKey(notifyId)) {
				JSONObject order = new JSONObject().put("orderId", "order-" + notifyId)
						.put("productId", purchases.get(notifyId)).put("purchaseState", 0);
				orders.put(toConfirm ? order.put("notificationId", notifyId) : order);
			}
		}
		String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		send(new Intent(BillingReceiver.ACTION_PURCHASE_STATE_CHANGED).putExtra(INAPP_SIGNED_DATA, signedData)
				.putExtra(INAPP_SIGNATURE, ""));
	}

	private void send(Intent broadcast) {
		context.sendBroadcast(broadcast);
	}
}
