package com.amazon.inapp.purchasing;

import android.content.Context;

/** Stand-in for Amazon's base purchasing observer: every callback does nothing until overridden. */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {}

	public void onPurchaseResponse(PurchaseResponse response) {}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
}
