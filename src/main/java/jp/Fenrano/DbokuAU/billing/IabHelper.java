/*
 * Connects to the Play billing service, checks that in-app billing is supported, and then runs
 * purchases, owned-item queries and consumption through that bound service. startSetup must
 * connect first, because the purchase, query and consume calls use mService directly. A purchase
 * is split across two calls: launchPurchaseFlow saves a request code and listener, and
 * handleActivityResult matches that code, takes the listener once, and checks the returned JSON's
 * signature against the app key. Queries and consumes run on a new thread each time and post their
 * results through a main-looper Handler; dispose unbinds the service and drops the context and
 * listener.
 */
package jp.Fenrano.DbokuAU.billing;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Playのアプリ内課金API（バージョン3）を使う課金ヘルパー。
 * リスナーはすべてUIスレッドで呼ばれる。
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version to every service call, both at setup and in each operation.
	 */
	private static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";

	// Google Playのレスポンスコード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used when the service cannot be found or bound, so the caller cannot tell that case
	 * apart from a refusal by Play.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// ヘルパー独自のエラーコード
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * IabResult.isSuccess is true only for 0, so each helper code below is reported as a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Called from onServiceConnected, or directly inside startSetup if binding cannot start.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * The inventory is non-null only when the result is a success.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * Gets back the same Purchase it was asked to consume, whatever the outcome.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The purchase is null on every failure except signature verification, where the parsed
	 * purchase is passed so its sku is known.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The application context, kept until dispose sets it to null.
	 */
	private Context mContext;
	private final String mSignatureBase64;
	/**
	 * Queries and consumes run off the main thread, and this handler brings their results back to
	 * the main looper.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * mRequestCode and mPurchaseListener hold one pending purchase between launchPurchaseFlow and
	 * handleActivityResult.
	 */
	private int mRequestCode = 0;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, not the one passed in, so the helper does not hold an
		// activity.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * 課金サービスに接続し、課金がサポートされているか確認する
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Checks support only for the inapp item type and reports 0 as success; any other
				// code is passed to the listener as is.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Setup successful.")
							: new IabResult(response, "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If no service matches the intent, bindService is never tried. In either failure the
		// connection is cleared so dispose will not unbind something that was never bound.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only if startSetup actually bound, and only if dispose has not already run.
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mContext = null;
		mPurchaseListener = null;
	}

	/**
	 * A missing bundle or a missing RESPONSE_CODE counts as OK. The value may arrive as a Long or
	 * an Integer, so a Long 0L and an Integer 0 both give 0.
	 */
	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return o instanceof Long ? (int) ((Long) o).longValue() : ((Integer) o).intValue();
	}

	/**
	 * 購入画面を開く。結果はhandleActivityResultを通してリスナーに届く。
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// A non-OK response ends the flow here, and the listener is never saved for
			// handleActivityResult.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are saved before the activity starts, so handleActivityResult can recognise the
			// result that comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * 購入画面の結果を処理する。自分のリクエストコードのときだけtrueを返す。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes so the caller can handle them itself. It also
		// returns false once the listener has been used, so a second delivery is ignored.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each launch produces exactly one listener call.
		mPurchaseListener = null;
		// Cancel is checked before data, so a cancelled flow with no data still reports user
		// cancelled and not bad response.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCode(data.getExtras());
		// Any result code other than OK or CANCELED ends here, even if RESPONSE_CODE said 0.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
			return true;
		}
		// For example, RESULT_OK with a RESPONSE_CODE of 7 is passed on as a failure with response
		// 7.
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
			return true;
		}
		Purchase purchase;
		try {
			// Parsed before verification so the sku can go into the verification-failure message
			// and the purchase can be handed over.
			purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * 購入JSONの署名をアプリの公開鍵で検証する（SHA1withRSA）。鍵か署名が無ければ失敗。
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty key or an empty signature returns false without any crypto work.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is base64-decoded and read as an X.509 encoded RSA public key. Any exception
			// from decoding through verify is logged and returns false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Verifies the original JSON string's UTF-8 bytes, which is why Purchase keeps the
			// exact string it was given.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * 所持している商品を別スレッドで問い合わせる。署名の検証に失敗した商品は含めない。
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Each call starts its own thread; overlapping calls are not merged.
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					String continueToken = null;
					// Pages through owned items: while a page returns a non-empty continuation
					// token, the next request passes it. A page without a token ends the loop.
					do {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = getResponseCode(owned);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory (querying owned items).");
							break;
						}
						ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The data and signature lists are paired by index. Items that fail
						// verification are logged and left out, and the query still succeeds.
						for (int i = 0; i < dataList.size(); i++) {
							if (verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
								inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
							} else {
								Log.w(TAG, "Purchase signature verification FAILED for an owned item.");
							}
						}
						continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (!TextUtils.isEmpty(continueToken));
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (Exception e) {
					// Catches a malformed purchase JSON thrown by the Purchase constructor, among
					// others, and reports it as a bad response.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				// On failure the listener gets a null inventory, so any purchases collected before
				// the error are dropped.
				final Inventory finalInv = finalResult.isSuccess() ? inv : null;
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * 購入済みの商品を別スレッドで消費する
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				// An empty token, which is what Purchase.getToken gives when both token fields are
				// absent, fails without calling the service.
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						// The service's response code is reported as is; only 0 counts as success.
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult finalResult = result;
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
