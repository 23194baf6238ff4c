/*
 * Wraps one purchase JSON string and its signature. The JSON is parsed once in the constructor,
 * which throws JSONException if it is malformed, and the getters read fields from it with defaults
 * instead of throwing.
 */
package jp.Fenrano.DbokuAU.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報（Google Playが返す購入JSONと署名）
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Parsing here means a bad string fails at construction, which IabHelper catches and
		// reports as a bad response.
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() { return mItemType; }
	/**
	 * Missing fields come back as an empty string or 0 through the opt reads, never as an
	 * exception.
	 */
	public String getOrderId() { return mJson.optString("orderId"); }
	public String getPackageName() { return mJson.optString("packageName"); }
	public String getSku() { return mJson.optString("productId"); }
	public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }
	public int getPurchaseState() { return mJson.optInt("purchaseState"); }
	public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
	/**
	 * Reads token, falls back to purchaseToken, and returns an empty string if both are absent.
	 */
	public String getToken() { return mJson.optString("token", mJson.optString("purchaseToken")); }
	/**
	 * Kept unchanged because the signature covers these exact bytes; re-serialising the parsed
	 * JSON could change them.
	 */
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
