package com.telrobex.iap.play;

/**
 * The response handler for the Google Play In App billing API. The abstract class is a part of the API for
 * using the BillingService.
 */
public abstract class ResponseHandler {
	//-----------------------------------------------------------------------------------
	// Here is a list of callback methods you must implement when using the In-app billing.
	//-----------------------------------------------------------------------------------
	/*
	 * This is called on response code from the server. 
	 *
	 * @param supported is true if the application is authorized to use the In-app Billing Plan.
	 */
	public abstract void onInAppPurchasesSupported(boolean supported);
	/*
	 * This is called on when the product is purchased successfully.
	 *
	 * @param productId represents an In-app Billing Product ID.
	 */
	public abstract void onPurchaseSuccess(String productId);
	/**
	 * This is called on when an in-app order is canceled
	 * @param productId represents an In-app Billing Product ID.
	 */
	public abstract void onPurchaseCancelled(String productId);
	/**
	 * This is called on when an in-app purchase failure occurs.
	 * @param productId represents an In-app Billing Product ID.
	 */
	public abstract void onPurchaseFailure(String productId);
}
