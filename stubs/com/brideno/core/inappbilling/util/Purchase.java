package com.brideno.core.inappbilling.util;

/**
 * Stands in for a purchase of the store's in-app billing helper.
 */
public class Purchase {

	String sku;
	String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
