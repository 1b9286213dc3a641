package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing v1 (no Amazon app store): answers each request later on the main
 * thread, as the SDK does. A purchase FAILS unless a test's own call sets pays; paid skus are kept as receipts.
 */
public class PurchasingManager {
	public static boolean pays;
	public static String userId = "standin-user";
	public static final Set<String> receiptSkus = new LinkedHashSet<String>();
	private static BasePurchasingObserver observer;
	private static int requests;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = String.valueOf(++requests);
		answer(() -> observer.onGetUserIdResponse(new GetUserIdResponse(
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId)));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = String.valueOf(++requests);
		// The purchase is settled at once, with no purchase screen and no choice by the user,
		// unlike the Amazon SDK, which shows its own purchase dialog before it answers.
		final Receipt receipt = pays ? new Receipt(sku) : null;
		if (pays) {
			receiptSkus.add(sku);
		}
		answer(() -> observer.onPurchaseResponse(new PurchaseResponse(requestId, receipt == null
				? PurchaseResponse.PurchaseRequestStatus.FAILED : PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt)));
		return requestId;
	}

	/** Only BEGINNING stands in, so every update lists all receipts. */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = String.valueOf(++requests);
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : receiptSkus) {
			receipts.add(new Receipt(sku));
		}
		answer(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(receipts)));
		return requestId;
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
