/*
 * Wraps the store's billing service in three phases. startSetup binds the service and checks
 * in-app support, also recording whether subscriptions are supported. Queries then read owned
 * purchases and SKU details on a worker thread and post results to the main looper. A purchase
 * runs from launchPurchaseFlow to handleActivityResult, linked by the stored request code and
 * listener. mService is the shared link: it is set on connect and cleared on disconnect or
 * dispose, so queries and consume copy it first. Every purchase, whether from a query or the buy
 * screen, is kept only if verify accepts its signature.
 */
package com.android.vending.billingUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3). A purchase is trusted only when its
 * signature verifies against the app's public key (RSA, SHA1withRSA, key given in Base64).
 * Query results reach their listeners on the main thread; consume() blocks and belongs on a worker.
 */
public class IabHelper {
	/**
	 * Store response codes. Any other store code is passed through unchanged inside IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK            = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/** The helper's own failures (bad response, signature, service call). */
	public static final int IABHELPER_ERROR                       = -1000;

	private static final String TAG = "IabHelper";
	/**
	 * The billing API version sent with every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Query results are posted here so their listeners run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * volatile because it is read on worker and main threads. Once true, late connections and
	 * queued query results are skipped.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * Set during setup; while false, queries skip subscriptions entirely.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * volatile, and null before connection, after a disconnect and after dispose. Readers copy it
	 * to a local so it cannot turn null in the middle of a call.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow is waiting. handleActivityResult takes and clears it, so
	 * a result is delivered at most once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/** Binds the store's billing service; the listener hears once it is connected and checked. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				IabResult result;
				try {
					// Only the in-app answer decides success; the subscriptions check just sets
					// mSubscriptionsSupported. For example, 0 for inapp and 3 for subs gives
					// "Setup successful." with subscriptions off.
					int response = mService.isBillingSupported(API_VERSION, packageName, BillingUtilV3.ITEM_TYPE_INAPP);
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, BillingUtilV3.ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					// A RemoteException from either check gives this single error result.
					result = new IabResult(IABHELPER_ERROR, "RemoteException while setting up in-app billing.");
				}
				if (listener != null) listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later queries and consume calls then fail with "Billing service not connected."
				// until onServiceConnected runs again.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService refuses, the listener hears at once on this thread; otherwise it hears
		// from onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
		}
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void dispose() {
		logDebug("Disposing.");
		// Set first so callbacks still in flight see it.
		mDisposed = true;
		// Unbinds only if startSetup created a connection.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, listener);
	}

	/** Reads the owned purchases (and with querySkuDetails the details of Inventory's SKUs) on a worker. */
	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// Starts a new thread per call, keeping the blocking service calls off the caller's
		// thread.
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails);
				} catch (IabException e) {
					// On failure the listener gets the exception's result and a null Inventory.
					result = e.getResult();
				}
				final IabResult result_f = result;
				final Inventory inv_f = inv;
				mHandler.post(new Runnable() {
					public void run() {
						// Checked at delivery time, so a dispose between the query and its
						// delivery silences the listener.
						if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result_f, inv_f);
					}
				});
			}
		}).start();
	}

	private Inventory queryInventory(boolean querySkuDetails) throws IabException {
		IInAppBillingService service = mService;
		if (service == null) throw new IabException(IABHELPER_ERROR, "Billing service not connected.");
		Inventory inv = new Inventory();
		try {
			// The order is in-app purchases, then in-app details, then both again for
			// subscriptions when supported. The first failure discards the whole inventory.
			queryPurchases(service, inv, BillingUtilV3.ITEM_TYPE_INAPP);
			if (querySkuDetails) querySkuDetails(service, inv, BillingUtilV3.ITEM_TYPE_INAPP, Inventory.sInappSkus);
			if (mSubscriptionsSupported) {
				queryPurchases(service, inv, BillingUtilV3.ITEM_TYPE_SUBS);
				if (querySkuDetails) querySkuDetails(service, inv, BillingUtilV3.ITEM_TYPE_SUBS, Inventory.sSubsSkus);
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_ERROR, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_ERROR, "Error parsing JSON response while refreshing inventory.");
		}
		return inv;
	}

	private void queryPurchases(IInAppBillingService service, Inventory inv, String itemType) throws RemoteException, JSONException, IabException {
		Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
		int response = responseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error refreshing inventory (querying owned items).");
		// The two lists are parallel: signature i belongs to purchase data i.
		List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			if (verify(data.get(i), signatures.get(i))) {
				Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				// Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			} else {
				// An unverified purchase is dropped from the inventory without failing the query.
				logDebug("Purchase signature verification FAILED, not added: " + data.get(i));
			}
		}
	}

	private void querySkuDetails(IInAppBillingService service, Inventory inv, String itemType, String[] skus) throws RemoteException, JSONException, IabException {
		// A null or empty SKU list, e.g. before Inventory.setupSku, skips the service call.
		if (skus == null || skus.length == 0) return;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus)));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = responseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error refreshing inventory (querying prices of items).");
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.getSku(), d);
		}
	}

	/** Starts the store's buy screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData travels with the buy intent as the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = responseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// The request code and listener are stored only once the buy intent is OK, just
				// before the screen starts.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			// Clears the listener stored above so no later result reaches it after this failure
			// has been reported.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_ERROR, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_ERROR, "Remote exception while starting purchase flow");
		}
		// Every failure path reports here with a null purchase; a started flow reports later
		// through handleActivityResult.
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Hands the buy screen's result to the purchase flow's listener (on this thread). Returns false when
	 * the result is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or no waiting flow, leaves the result for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result returns false.
		mPurchaseListener = null;

		Purchase purchase = null;
		IabResult result;
		// With no data the response is IABHELPER_ERROR; data without RESPONSE_CODE counts as OK.
		int response = data == null ? IABHELPER_ERROR : responseCode(data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Checks run in order: cancel first, then a non-OK result code or response, then the
		// signature, then parsing. For example, RESULT_OK with null data ends at "Problem
		// purchasing item." with response -1000.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else if (!verify(purchaseData, signature)) {
			result = new IabResult(IABHELPER_ERROR, "Signature verification failed.");
		} else {
			try {
				purchase = new Purchase(purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes a purchase at the store (blocking). */
	public void consume(Purchase purchase) throws IabException {
		// Blocks on the store call; a missing service or a non-OK response throws IabException
		// carrying that code.
		IInAppBillingService service = mService;
		if (service == null) throw new IabException(IABHELPER_ERROR, "Billing service not connected.");
		try {
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error consuming sku " + purchase.getSku());
			logDebug("Successfully consumed sku: " + purchase.getSku());
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_ERROR, "Remote exception while consuming. " + purchase);
		}
	}

	/** A missing response code means OK; the store may send it as an int or a long. */
	private static int responseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		// For example, a Long 0L becomes 0, and a missing key also gives 0.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/** True when signature (Base64) is the SHA1withRSA signature of signedData under the public key. */
	private boolean verify(String signedData, String signature) {
		if (signedData == null || signature == null) return false;
		try {
			// The key is decoded and parsed on every call. A bad key or bad signature Base64 lands
			// in the catch and counts as unverified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the UTF-8 form of the exact string received, so the JSON must
			// be passed on unchanged.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}
}
