package com.brideno.core.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brideno.core.LVATabUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the store's in-app billing helper. No store is reached and nothing is paid:
 * setup succeeds, an inventory holds details for the queried products (price "", as description
 * the title from the app's iap list: the callers show it as the product's title) and no purchase,
 * and a purchase flow ends in a failure result.
 * Only a test's own call to recordPurchaseForTest adds a purchase. Listeners are called before
 * the call returns.
 */
public class IabHelper {

	static Set<String> purchasedSkus = new HashSet<String>();
	boolean setupDone = false;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: later inventories hold this purchase and purchase flows for it succeed. */
	public static void recordPurchaseForTest(String sku) {
		purchasedSkus.add(sku.toLowerCase());
	}

	/** For tests only: forgets every recorded purchase. */
	public static void clearPurchasesForTest() {
		purchasedSkus.clear();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		Set<String> skus = new HashSet<String>(purchasedSkus);
		if (querySkuDetails && moreSkus != null) {
			skus.addAll(moreSkus);
		}
		for (String sku : skus) {
			inventory.skuDetails.put(sku, new SkuDetails("", LVATabUtilities.getProductTitle(sku)));
		}
		for (String sku : purchasedSkus) {
			inventory.purchases.put(sku, new Purchase(sku, ""));
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	public void flagEndAsync() {
		// Listeners are called before each call returns, so no operation is ever left in progress.
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (purchasedSkus.contains(sku.toLowerCase())) {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku, extraData));
		} else {
			listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable: no store to pay for " + sku), new Purchase(sku, extraData));
		}
	}

	/** The stand-in starts no activity, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		setupDone = false;
	}
}
