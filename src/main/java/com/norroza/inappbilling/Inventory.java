/*
 * Two maps by SKU, filled by IabHelper's query through the package-private add methods and read
 * through the public getters. A getter returns null for a SKU that was not found.
 */
package com.norroza.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the listings of the products asked for and the user's owned
 * (not yet consumed) purchases whose signature verified, both by SKU.
 */
public class Inventory {

	private Map<String, SkuDetails>	skuDetails	= new HashMap<String, SkuDetails>();
	private Map<String, Purchase>	purchases	= new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	/**
	 * A second purchase with the same SKU replaces the first.
	 */
	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
