/*
 * Stand-in for the store app's in-app billing service (IInAppBillingService version 3), not part of the SDK.
 * The run binds it itself (under Robolectric: ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 * It answers unpaid: it lists the products added to it, owns nothing, and its buy screen (buy) ends without
 * payment. Only test code makes it paid, by overriding sign() with its own key pair.
 */
package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by token: {type, sku, purchase JSON, signature}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public StoreBillingService(Context context) {
		this.context = context;
	}

	/** Lists a product (type "inapp" or "subs") at a price like "1.99" in the currency (e.g. "USD"). */
	public synchronized StoreBillingService addProduct(String sku, String type, String price, String currency) {
		try {
			products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", sku)
					.put("price", price + " " + currency)
					.put("price_amount_micros", new BigDecimal(price).movePointRight(6).longValue())
					.put("price_currency_code", currency));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/** Pays for a purchase: the store's signature (Base64) of its JSON. This store never pays. */
	protected String sign(String purchaseJson) {
		return null;
	}

	/** The buy screen started through getBuyIntent's BUY_INTENT, run to its end: the activity result's data. */
	public synchronized Intent buy(Intent buyIntent) {
		String sku = buyIntent.getStringExtra("sku");
		String type = buyIntent.getStringExtra("type");
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
					.put("packageName", buyIntent.getStringExtra("packageName")).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
					.put("purchaseToken", token).toString();
			String signature = sign(json);
			if (signature == null) return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
			owned.put(token, new String[] {type, sku, json, signature});
			return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (JSONException e) {
			return new Intent().putExtra("RESPONSE_CODE", ERROR);
		}
	}

	private boolean isOwned(String sku) {
		for (String[] p : owned.values()) if (p[1].equals(sku)) return true;
		return false;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject p = products.get(sku);
			if (p != null && type.equals(p.optString("type"))) details.add(p.toString());
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		JSONObject p = products.get(sku);
		if (p == null || !type.equals(p.optString("type"))) {
			b.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (isOwned(sku)) {
			b.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
					.putExtra("developerPayload", developerPayload);
			b.putInt("RESPONSE_CODE", OK);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			if (!p[0].equals(type)) continue;
			skus.add(p[1]);
			data.add(p[2]);
			signatures.add(p[3]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
