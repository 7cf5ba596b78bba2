package com.brideno.core.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the inventory of the store's in-app billing helper: product details and
 * purchases by sku (null for an sku it does not hold).
 */
public class Inventory {

	Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
