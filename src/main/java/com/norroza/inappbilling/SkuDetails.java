/*
 * Parses one listing JSON. IabHelper's query adds each listing to the Inventory under its
 * productId.
 */
package com.norroza.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store listing of one product as the billing service gives it. The title ends with the app
 * name in brackets.
 */
public class SkuDetails {

	private String	sku;
	private String	title;
	private String	price;
	private String	description;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// productId is required, so JSON without it throws; title, price and description read as
		// empty strings when missing.
		sku = o.getString("productId");
		title = o.optString("title");
		price = o.optString("price");
		description = o.optString("description");
	}

	String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
