package com.amazon.inapp.purchasing;

import java.util.Set;

/** Stand-in for Amazon's purchase updates response. */
public class PurchaseUpdatesResponse {
	/**
	 * Only receipts, unlike Amazon's class.
	 */
	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(Set<Receipt> receipts) {
		this.receipts = receipts;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}
}
