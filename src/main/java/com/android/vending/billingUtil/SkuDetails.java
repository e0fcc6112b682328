package com.android.vending.billingUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them (its SKU details JSON).
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mCurrency;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		// The price as a plain number in the local currency (BillingUtilV3 parses it), from the micros.
		mPrice = BigDecimal.valueOf(o.getLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString();
		mCurrency = o.getString("price_currency_code");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getPriceCurency() { return mCurrency; }
}
