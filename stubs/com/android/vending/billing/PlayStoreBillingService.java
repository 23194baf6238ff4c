/*
 * Stand-in for the Play Store's billing service (the store is not rebuilt): it answers unpaid.
 * Billing is supported, nothing is owned, and the purchase screen of a buy intent comes back
 * cancelled, unless a test's own call to makePurchases(true) says the player pays; then the
 * purchase data comes back unsigned and the item is owned until consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	private final Context mContext;
	private boolean mPurchasesMade = false;
	/** Purchase token -> sku and purchase JSON, of what is owned. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private String mScreenSku = null;
	private String mScreenPayload = null;

	public PlayStoreBillingService(Context context) {
		mContext = context;
	}

	/** A test's own call: whether the player pays on the purchase screen. */
	public void makePurchases(boolean paid) {
		mPurchasesMade = paid;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		mScreenSku = sku;
		mScreenPayload = developerPayload;
		Intent screen = new Intent(PURCHASE_SCREEN).setPackage(PACKAGE).putExtra("sku", sku);
		Bundle out = new Bundle();
		out.putInt("RESPONSE_CODE", 0);
		out.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return out;
	}

	/** What the purchase screen of the last buy intent returns: its result code, then the data. */
	public Object[] purchaseScreenResult() throws JSONException {
		Intent data = new Intent();
		if (!mPurchasesMade) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Object[] { Activity.RESULT_CANCELED, data };
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject()
				.put("orderId", "GPA." + Math.abs(token.hashCode()))
				.put("packageName", mContext.getPackageName())
				.put("productId", mScreenSku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", mScreenPayload)
				.put("purchaseToken", token).toString();
		mOwned.put(token, new String[] { mScreenSku, json });
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Object[] { Activity.RESULT_OK, data };
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			skus.add(owned[0]);
			data.add(owned[1]);
			signatures.add("");
		}
		Bundle out = new Bundle();
		out.putInt("RESPONSE_CODE", 0);
		out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return out;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
