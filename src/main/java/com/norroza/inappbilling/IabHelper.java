/*
 * Wraps the billing service calls in callbacks. startSetup defers its check to the main looper.
 * queryInventoryAsync and consumeAsync make the service call in an AsyncTask and report from
 * onPostExecute. launchPurchaseFlow stores a request code and listener, which handleActivityResult
 * later matches and clears. Every report checks the disposed flag first, so work already started
 * still runs after dispose() but reaches nobody. Owned and newly bought purchases both pass
 * through verify, which needs the key given to the constructor.
 */
package com.norroza.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.norroza.application.NorrozaApplication;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * The app's in-app billing helper over Google Play's billing service: setup, the store's listings
 * and the user's owned purchases, the purchase flow and consuming. Every listener is called on the
 * main thread, and none after dispose(). A purchase from the service counts only when its
 * signature verifies against the app's public key (base64 X.509 RSA key, SHA1withRSA); without a
 * key none does.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The application context, so the helper keeps no activity alive.
	 */
	private Context							context;
	private String							publicKey;
	private boolean							debugLogging			= false;
	private String							debugTag				= "IabHelper";
	/**
	 * Set only by dispose and never reset, so a disposed helper stays silent for good.
	 */
	private boolean							disposed				= false;
	// The purchase flow waiting for its result in handleActivityResult.
	private int								purchaseRequestCode		= -1;
	/**
	 * Non-null only while a launched purchase waits for its activity result.
	 */
	private OnIabPurchaseFinishedListener	purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLogging = enable;
		debugTag = tag;
	}

	/**
	 * Connects to the billing service. The listener hears, once the connection is there, whether
	 * in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Posting runs the check and the listener on the main thread after startSetup returns, and
		// a dispose() in between suppresses them.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (disposed) {
					return;
				}
				if (InAppBillingService.isBillingSupported(context)) {
					logDebug("In-app billing is supported.");
					listener.onIabSetupFinished(new IabResult(InAppBillingService.RESULT_OK, "Setup successful."));
				} else {
					listener.onIabSetupFinished(new IabResult(InAppBillingService.RESULT_BILLING_UNAVAILABLE, "In-app billing is not available."));
				}
			}
		});
	}

	/**
	 * Owned purchases only.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Owned purchases, and with querySkuDetails the listings of the SKUs given.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new AsyncTask<Void, Void, Inventory>() {

			// Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
			// order, so the read sees the value.
			IabResult result;

			@Override
			protected Inventory doInBackground(Void... params) {
				Inventory inventory = new Inventory();
				try {
					// Each entry pairs the purchase JSON [0] with its signature [1]. With three
					// owned and one bad signature, the inventory holds two.
					for (String[] owned : InAppBillingService.getPurchases(context)) {
						if (verify(owned[0], owned[1])) {
							inventory.addPurchase(new Purchase("inapp", owned[0], owned[1]));
						} else {
							logDebug("Owned purchase left out, its signature does not verify: " + owned[0]);
						}
					}
					// Listings are fetched only when asked for and given SKUs: querySkuDetails
					// true with moreSkus null fetches none.
					if (querySkuDetails && moreSkus != null) {
						for (String json : InAppBillingService.getSkuDetails(context, moreSkus)) {
							inventory.addSkuDetails(new SkuDetails(json));
						}
					}
					result = new IabResult(InAppBillingService.RESULT_OK, "Inventory refresh successful.");
				} catch (JSONException e) {
					// Purchase or SkuDetails JSON without productId ends the loop here. The result
					// becomes an error, but the entries added so far are still returned.
					result = new IabResult(InAppBillingService.RESULT_ERROR, "Bad answer from the billing service: " + e);
				}
				return inventory;
			}

			@Override
			protected void onPostExecute(Inventory inventory) {
				logDebug(result.toString());
				if (!disposed) {
					listener.onQueryInventoryFinished(result, inventory);
				}
			}
		}.execute();
	}

	/**
	 * Starts the billing service's purchase screen for sku. Its result comes back to the activity's
	 * onActivityResult with requestCode, which passes it to handleActivityResult. A purchase the
	 * service refuses at once (for example response 7, item already owned) is reported to the
	 * listener right away.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		Bundle buy = InAppBillingService.getBuyIntent(context, sku, developerPayload);
		int response = buy.getInt("RESPONSE_CODE");
		// On refusal nothing is stored, so a later handleActivityResult with this code returns
		// false.
		if (response != InAppBillingService.RESULT_OK) {
			logDebug("Unable to buy " + sku + ", response " + response);
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
			return;
		}
		// Stored before the activity starts so that its result can find them. A second launch
		// before that result replaces both.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult((Intent) buy.getParcelable("BUY_INTENT"), requestCode);
	}

	/**
	 * Returns false for a request code that is not the running purchase flow's. Otherwise tells
	 * the purchase listener the outcome and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		// Pending state is cleared before any listener call. The listener may start a new flow,
		// and a repeated result for the same code is ignored.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		purchaseRequestCode = -1;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(InAppBillingService.RESULT_ERROR, "No data from the purchase."), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, which leaves the decision to resultCode.
		int response = data.getIntExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != InAppBillingService.RESULT_OK) {
			// A cancelled activity without an error code is reported as user cancelled:
			// RESULT_CANCELED with response 0 gives RESULT_USER_CANCELED.
			if (response == InAppBillingService.RESULT_OK) {
				response = InAppBillingService.RESULT_USER_CANCELED;
			}
			logDebug("Purchase not completed, response " + response);
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A listener never receives a purchase whose data is missing or fails verify.
		if (purchaseData == null || !verify(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(InAppBillingService.RESULT_ERROR, "Purchase signature does not verify."), null);
			return true;
		}
		try {
			// The Purchase is parsed before the listener runs, so a JSONException leads to the
			// error call instead, and the listener is called once.
			listener.onIabPurchaseFinished(new IabResult(InAppBillingService.RESULT_OK, "Purchase successful."), new Purchase("inapp", purchaseData, signature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(InAppBillingService.RESULT_ERROR, "Bad purchase data: " + e), null);
		}
		return true;
	}

	/**
	 * Consumes an owned purchase, so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {

			@Override
			protected IabResult doInBackground(Void... params) {
				// Runs off the main thread. The token is the purchaseToken read by Purchase.
				int response = InAppBillingService.consumePurchase(context, purchase.getToken());
				return new IabResult(response, response == InAppBillingService.RESULT_OK ? "Consumed " + purchase.getSku() : "Could not consume " + purchase.getSku());
			}

			@Override
			protected void onPostExecute(IabResult result) {
				logDebug(result.toString());
				if (!disposed) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		}.execute();
	}

	public void dispose() {
		disposed = true;
		// Dropping the listener also makes a late handleActivityResult return false.
		purchaseListener = null;
	}

	private boolean verify(String purchaseData, String signature) {
		if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
			logDebug("No public key or no signature: the purchase cannot be verified.");
			return false;
		}
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed again on every call.
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The signature covers these exact UTF-8 bytes, so the JSON string must reach here
			// unchanged.
			s.update(purchaseData.getBytes("UTF-8"));
			return s.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String message) {
		if (debugLogging) {
			NorrozaApplication.log_i(debugTag, message);
		}
	}
}
