package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's purchase response. */
public class PurchaseResponse {
	/**
	 * Amazon's enum also has INVALID_SKU and ALREADY_ENTITLED; not here.
	 */
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		this.requestId = requestId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
