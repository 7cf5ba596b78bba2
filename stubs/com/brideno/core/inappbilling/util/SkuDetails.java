package com.brideno.core.inappbilling.util;

/**
 * Stands in for a product's details from the store's in-app billing helper.
 */
public class SkuDetails {

	String price;
	String description;

	public SkuDetails(String price, String description) {
		this.price = price;
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
