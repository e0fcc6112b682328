package com.android.vending.billingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What IabHelper read from the store: the details of the SKUs set up with setupSku, and the owned
 * purchases whose signatures verified.
 */
public class Inventory {
	static String[] sInappSkus;
	static String[] sSubsSkus;

	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Sets the SKUs (in-app items and subscriptions) whose details the inventory queries read. */
	public static void setupSku(String[] inapp, String[] subs) {
		sInappSkus = inapp;
		sSubsSkus = subs;
	}

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
}
