package com.dorvira.model.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by product id.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/**
	 * Null when the product isn't owned.
	 */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
