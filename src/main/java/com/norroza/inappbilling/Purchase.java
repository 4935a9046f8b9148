/*
 * Parses one purchase JSON at construction and keeps the raw string and signature beside the
 * fields read from it. IabHelper builds these only after verify passes and uses the token to
 * consume.
 */
package com.norroza.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON and its signature, both
 * kept exactly as received so they can be sent on to the server.
 */
public class Purchase {

	private String	originalJson;
	private String	signature;
	private String	sku;
	private String	developerPayload;
	private String	token;

	/**
	 * itemType is "inapp" for the store's products (all of them are consumed after use).
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Parsing comes first, so malformed JSON or a missing productId throws before any field is
		// set. developerPayload and purchaseToken are optional and read as empty strings when
		// absent.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.sku = o.getString("productId");
		this.developerPayload = o.optString("developerPayload");
		this.token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	String getToken() {
		return token;
	}
}
