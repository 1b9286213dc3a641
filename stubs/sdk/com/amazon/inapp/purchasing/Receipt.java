package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's purchase receipt. */
public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
