package com.brideno.core;

/**
 * One product of the raw iap file. The price stays "" and purchased false until an inventory
 * result or a recorded purchase sets them.
 */
public class LVAInAppPurchase {

	String productId;
	String title;
	String description;
	String price = "";
	Boolean purchased = false;

	public LVAInAppPurchase(String productId, String title, String description) {
		this.productId = productId;
		this.title = title;
		this.description = description;
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Boolean getPurchased() {
		return purchased;
	}

	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}
}
