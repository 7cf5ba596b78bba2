package com.brideno.core;

import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

/**
 * Implemented by tabs that take the result of MainActivity's inventory query.
 */
public interface LVATabWithIAPInterface {

	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory);
}
