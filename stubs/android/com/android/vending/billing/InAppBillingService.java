// Stand-in for Google Play's in-app billing service, a host that is not rebuilt here. It answers as
// Play does for a user who pays nothing: the store listing below is offered, nothing is owned, and
// a purchase does not complete (its buy screen returns at once, canceled, response 1). Only a
// test's own call to setPurchase() makes the next purchase of one SKU complete; that purchase is
// then owned until it is consumed. Purchases are signed with a key pair the stand-in makes itself,
// so no key the app or the backend knows verifies them. State is kept in the app's SharedPreferences
// "billing_stand_in". Response codes are those of the billing API: 0 OK, 1 user canceled, 3 billing
// unavailable, 4 item unavailable, 6 error, 7 item already owned, 8 item not owned. The buy screen
// is declared in the app's manifest, as Play's own screen would be reached.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final String TAG = "InAppBillingService";
	private static final String PREFERENCES = "billing_stand_in";

	/** The store listing as set up for the app: SKU, title (Play adds the app name in brackets), price, description. */
	private static final String[][] LISTING = {
			{"200_credits_package", "200 Credits", "$1.99", "200 credits to spend on questions and live help."},
			{"500_credits_package", "500 Credits", "$3.99", "500 credits to spend on questions and live help."},
			{"1500_credits_package", "1500 Credits", "$9.99", "1500 credits to spend on questions and live help."},
			{"1_month_membership", "1 Month Membership", "$4.99", "VIP membership for one month."},
			{"3_months_membership", "3 Months Membership", "$12.99", "VIP membership for three months."},
			{"6_months_membership", "6 Months Membership", "$22.99", "VIP membership for six months."}};

	private static KeyPair keyPair;

	private InAppBillingService() {
	}

	public static boolean isBillingSupported(Context context) {
		// Always true here; Play's isBillingSupported answers a response code, 3 (billing
		// unavailable) where billing cannot be used.
		return true;
	}

	/** The listing of each SKU asked for that is on sale, as JSON {productId, type, title, price, description}. */
	public static List<String> getSkuDetails(Context context, List<String> skus) {
		String app = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		// A plain list here; Play answers a Bundle with RESPONSE_CODE and the details under
		// DETAILS_LIST.
		List<String> out = new ArrayList<>();
		for (String[] item : LISTING) {
			if (!skus.contains(item[0])) continue;
			out.add(json("productId", item[0], "type", "inapp", "title", item[1] + " (" + app + ")", "price", item[2],
					"description", item[3]).toString());
		}
		return out;
	}

	/** The owned (unconsumed) purchases, each as {purchase data JSON, signature}. */
	public static List<String[]> getPurchases(Context context) {
		// Data and signature come paired here; Play's Bundle gives them in separate
		// INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST.
		List<String[]> out = new ArrayList<>();
		SharedPreferences p = prefs(context);
		for (String[] item : LISTING) {
			String data = p.getString("owned_" + item[0], null);
			if (data != null) out.add(new String[] {data, p.getString("signature_" + item[0], "")});
		}
		return out;
	}

	/** RESPONSE_CODE, and with 0 also BUY_INTENT: the buy screen to start for a result. */
	public static Bundle getBuyIntent(Context context, String sku, String developerPayload) {
		Bundle out = new Bundle();
		if (listing(sku) == null) {
			out.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (prefs(context).contains("owned_" + sku)) {
			out.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else {
			out.putInt("RESPONSE_CODE", RESULT_OK);
			// A plain Intent to the app's own BuyScreen here, where Play's BUY_INTENT is a
			// PendingIntent to its purchase screen.
			out.putParcelable("BUY_INTENT", new Intent(context, BuyScreen.class).putExtra("SKU", sku)
					.putExtra("DEVELOPER_PAYLOAD", developerPayload));
		}
		return out;
	}

	public static int consumePurchase(Context context, String purchaseToken) {
		SharedPreferences p = prefs(context);
		for (String[] item : LISTING) {
			String data = p.getString("owned_" + item[0], null);
			// The token is matched anywhere in the data as a quoted string, not only as
			// purchaseToken, which is all Play matches.
			if (data != null && purchaseToken != null && data.contains("\"" + purchaseToken + "\"")) {
				p.edit().remove("owned_" + item[0]).remove("signature_" + item[0]).commit();
				Log.i(TAG, "consumed " + item[0]);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * For tests only: the next purchase of sku completes, paid. Its developer payload is the one
	 * given here, or when null the one the app passes to the purchase.
	 */
	public static void setPurchase(Context context, String sku, String developerPayload) {
		prefs(context).edit().putString("paid_" + sku, json("developerPayload", developerPayload).toString()).commit();
	}

	/** What the buy screen hands back: RESPONSE_CODE, and for a completed purchase its data and signature. */
	static Intent buy(Context context, String sku, String developerPayload) {
		SharedPreferences p = prefs(context);
		Intent out = new Intent();
		if (!p.contains("paid_" + sku)) {
			Log.i(TAG, "no payment made for " + sku);
			return out.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		String payload = parse(p.getString("paid_" + sku, "{}")).optString("developerPayload", developerPayload);
		String data = json("orderId", "GPA.STAND-IN." + UUID.randomUUID(), "packageName", context.getPackageName(),
				"productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
				"developerPayload", payload, "purchaseToken", UUID.randomUUID().toString()).toString();
		String signature = sign(data);
		p.edit().remove("paid_" + sku).putString("owned_" + sku, data)
				.putString("signature_" + sku, signature).commit();
		Log.i(TAG, "purchased " + sku);
		return out.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** Play's purchase screen: hands back the outcome of the purchase at once. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent result = buy(this, getIntent().getStringExtra("SKU"), getIntent().getStringExtra("DEVELOPER_PAYLOAD"));
			// Activity.RESULT_OK (-1) is not the response code RESULT_OK (0).
			boolean paid = result.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED) == InAppBillingService.RESULT_OK;
			setResult(paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
			finish();
		}
	}

	private static String[] listing(String sku) {
		for (String[] item : LISTING) {
			if (item[0].equals(sku)) return item;
		}
		return null;
	}

	private static synchronized String sign(String data) {
		try {
			if (keyPair == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048, new SecureRandom());
				keyPair = generator.generateKeyPair();
			}
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keyPair.getPrivate());
			s.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject json(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
