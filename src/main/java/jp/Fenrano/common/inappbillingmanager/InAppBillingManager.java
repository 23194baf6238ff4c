/*
 * Connects Google Play in-app billing, through IabHelper, to the native cocos2dcpp layer, keeping
 * all state in static fields. onCreateCall must store the activity and handler first. init then
 * builds the helper and runs setup. Setup queries the inventory and consumes leftover consumable
 * items. buy launches the purchase flow, and its listener consumes the item. Each outcome reaches
 * native code as an eResult code plus a numeric detail id (3001–3028) that tells which code path
 * reported it.
 */
package jp.Fenrano.common.inappbillingmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import jp.Fenrano.DbokuAU.billing.IabHelper;
import jp.Fenrano.DbokuAU.billing.IabResult;
import jp.Fenrano.DbokuAU.billing.Inventory;
import jp.Fenrano.DbokuAU.billing.Purchase;
import jp.Fenrano.common.platformmanager.PlatformManager;

public class InAppBillingManager
{
	static {
        // Loading the library here, in the first static block, makes the native methods declared
        // below callable before any other static code of the class runs.
        System.loadLibrary("cocos2dcpp");
    }
	/**
	 * These values are passed as the first argument of callBackNative_Event and
	 * callBackNative_ReceiptCheck. They run from 0 to 18, and the native side must use the same
	 * numbering.
	 */
	public class eResult
	{
		public static final int buy_success				= 0;							// 購入成功
		public static final int buy_error_os_setting	= 1;							// 購入失敗 OSの設定上買い物ができない
		public static final int buy_error_invalid_id 	= 2;							// 購入失敗 商品IDが登録されていない
		public static final int buy_error_cancel     	= 3;							// 購入失敗 課金をユーザーがキャンセルした
		public static final int buy_error_client_error  = 4;							// 購入失敗 ストアと通信ができない
		public static final int buy_error_invalid_data 	= 5;							// 購入失敗 レシートの有効性チェックでエラーになった
		public static final int buy_error_not_allowed 	= 6;							// 購入失敗 不正なバージョン。JailBreak済みなど
		public static final int buy_error_un_known		= 7;                            // 購入失敗 原因不明
		public static final int buy_error_invalid_init_param = 8;						// 購入失敗 引数が異常
		public static final int buy_error_invalid_receipt = 9;							// 購入失敗 レシートの破損
		public static final int buy_error_already_buy   = 10;							// すでに購入済み
		public static final int restored_exec			= 11;							// 復旧してるときに呼ばれた
		public static final int buy_stop                = 12;							// 購入時間切れ
		public static final int un_known                = 13;                           // Google Play IAB提供エラー（不明）
		public static final int buy_familly_wait        = 14;							// ペアレントアカウント待ち
		public static final int buy_spent               = 15;							// 消費成功
		public static final int buy_success_error       = 16;							// 未消費、かつ消費エラー
		public static final int buy_disp_value_error    = 17;							// 消費エラー
		public static final int buy_network_error       = 18;							// [独自エラー]ネットワークエラー
	}
	/**
	 * Supplies the public key that init hands to IabHelper.
	 */
	public static native String getLicenseKey();
	/** private member  start **/
	private static String PRODUCT_ID_CONSUMABLE		 = "consumable";     	   	 // 消費型商品
	private static String PRODUCT_ID_NON_CONSUMABLE  = "non_consumable";  	     // 非消費型商品
	private static String PRODUCT_ID_SUBSCRIPTIONS   = "subscription";    	     // サブスクリプション商品
	private static String base64EncodedPublicKey;

	/**
	 * Every listener checks this for null because onDestroyCall clears it while asynchronous
	 * setup, query or consume calls may still call back.
	 */
	private static IabHelper mHelper = null;
	/**
	 * Read only in mConsumeFinishedListener: true routes a successful consume to the receipt-check
	 * callback, false routes it to the event callback; it defaults to true until init overwrites
	 * it.
	 */
	private static boolean m_isCheckReceiptExec  = true; 							// 複合チェックするかフラグ。true:チェック開始 false:チェックしない

	private static final String TAG = "InAppBillingManager";
	/**
	 * onCreateCall must run before init and buy, since init builds the helper from the activity
	 * and buy posts to the handler.
	 */
	private static Handler m_uiHandler = null;
	private static Activity m_InAppBillingActivity = null;
	/**
	 * Becomes true only inside the setup callback, after the inventory query has been started. buy
	 * refuses to start while it is false. init and onDestroyCall dispose the helper only when it
	 * is true.
	 */
	private static boolean m_isSetUpSuccess = false; 								// 課金ヘルパー作成に成功したか

	/**
	 * launchPurchaseFlow is given this code, so the same value must reach onActivityResultCall
	 * from the activity's result.
	 */
	private static int RC_REQUEST = 10001; 											// (arbitrary) request code for the purchase flow
	/** private member  end **/

	/**
	 * private function  start
	 **/
	/* *********************************** IABヘルパーインタフェース定義  start *********************************** */
	// 商品購入済みチェック（起動時のみ）
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs once per successful init setup; a failed query returns without telling native code
		// anything.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished() in Android start");
			if (mHelper == null){
				Log.d(TAG, "Get product info failed[3]");
				Log.d(TAG, "IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished() in Android end");
				return;
			}

			// Google Play接続のエラーチェック
			if(result.isFailure()) {
				Log.d(TAG, "Get product info failed[4]");
				Log.d(TAG, "IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished() in Android end");
				return;
			}

			/* 購入済みで未処理となっているアイテムの処理開始  */
			List<String> ownedItems = inventory.getAllOwnedSkus();
			if(ownedItems.size() > 0) {
				Log.d(TAG, "課金未処理アイテムあり");
			} else {
				Log.d(TAG, "課金未処理アイテムなし");
			}

			// 購入済み未処理商品を処理する
			for(String cmdId : ownedItems) {
				Purchase purchase = inventory.getPurchase(cmdId);

				dumpProductInfo(purchase);

				// 非消費型だった場合
				if(cmdId.indexOf(PRODUCT_ID_NON_CONSUMABLE) != -1) {
					Log.d(TAG, "Buy non consumable");
					continue; // 非消費型は消費する必要なし
				}

				// サブスクリプション商品だった場合
				if(cmdId.indexOf(PRODUCT_ID_SUBSCRIPTIONS) != -1) {
					Log.d(TAG, "Buy subscriptions");
					continue; // サブスクリプションは消費する必要なし
				}

				// 消費型だった場合
				if(cmdId.indexOf(PRODUCT_ID_CONSUMABLE) != -1) {
					Log.d(TAG, "Buy consumable");
					mHelper.consumeAsync(purchase, mConsumeFinishedListenerFromGotInventoryListener);
				} else {
					Log.d(TAG, "Buy consumable");
					mHelper.consumeAsync(purchase, mConsumeFinishedListenerFromGotInventoryListener);
				}
			} /* end for */
			Log.d(TAG, "IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished() in Android end");
			/* 購入済みで未処理となっているアイテムの処理終了  */
		}
	};

	// コンシューム完了時のコールバック（起動時のみ）
	protected static IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerFromGotInventoryListener = new IabHelper.OnConsumeFinishedListener() {
		// Results of startup consumes always use the event callback, whatever m_isCheckReceiptExec
		// says: 3009 on success, 3010 on failure, 3008 when the helper is gone.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			dumpProductInfo(purchase);

			if (mHelper == null){
				call_native_event(eResult.buy_success_error, purchase, 3008);
				return;
			}

			// Google Play接続のエラーチェック
			if(result.isSuccess()) {
				call_native_event(eResult.buy_success, purchase, 3009);
			} else {
				call_native_event(eResult.buy_success_error, purchase, 3010);
			}
		}
	};

	// 購入終了時コールバック
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On success the purchase is consumed at once, without the SKU marker checks of the
		// startup path, so every bought SKU goes through consumeAsync.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)  {
			Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android start");
			if (mHelper == null){
				// 原因不明課金失敗１
				Log.d(TAG, "原因不明課金失敗１ 料金発生せず レシートチェックなし");
				call_native_event(eResult.buy_error_un_known, purchase, 3003);
				Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android end");
				return;
			}

			// Google Play接続のエラーチェック
			if(result.isFailure()) {
				// 原因不明課金失敗２
				Log.d(TAG, "原因不明課金失敗２ 料金発生せず レシートチェックなし");
				// A failure response is not reported here directly: forwardError turns its
				// response code into an eResult value and detail id.
				forwardError(result.getResponse(), purchase);
				Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android end");
				return;
			}

			// ペイロードの検証
			if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android end");
				return;
			}

			Log.d(TAG, "購入成功。最終チェックへ 料金発生 レシートチェックなし");
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android end");
		}
	};

	// コンシューム完了時のコールバック（通常）
	protected static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// On a successful consume with m_isCheckReceiptExec true, native code gets buy_success
		// through the receipt-check entry (3006); with it false, through the event entry (3005). A
		// failed consume (3007) leaves the item owned, so the next init's inventory query consumes
		// it again.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			dumpProductInfo(purchase);

			if (mHelper == null){
				// 原因不明課金失敗３
				Log.d(TAG, "原因不明課金失敗３ 料金発生 レシートチェックなし");
				call_native_event(eResult.buy_success_error, purchase, 3004);
				return;
			}

			// Google Play接続のエラーチェック
			if(result.isSuccess()) {
				if(!m_isCheckReceiptExec) {
					Log.d(TAG, "課金成功 料金発生 レシートチェックこれから");
					call_native_event(eResult.buy_success, purchase, 3005);
				} else {
					call_native_receipt_check(eResult.buy_success, purchase, 3006);
				}
			} else {
				// 原因不明課金失敗４
				Log.d(TAG, "原因不明課金失敗４ 料金発生 レシートチェックなし ここにくるということは、未処理のアイテムがあることになる。");
				call_native_event(eResult.buy_success_error, purchase, 3007);
			}
		}
	};
	/* *********************************** IABヘルパーインタフェース定義  end *********************************** */

	/** エラー転送メソッド **/
	public static void forwardError(int result_code, Purchase purchase) {
		dumpProductInfo(purchase);

		int result_native_code = eResult.buy_error_un_known;
		int detailId = 3001;

		switch(result_code) {
			case 1: // BILLING_RESPONSE_RESULT_USER_CANCELED
				Log.d(TAG, "BILLING_RESPONSE_RESULT_USER_CANCELED");
				result_native_code = eResult.buy_error_cancel;
				detailId = 3016;
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				Log.d(TAG, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
				result_native_code = eResult.buy_error_invalid_id;
				detailId = 3011;
				break;
			case 4: // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
				Log.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
				result_native_code = eResult.buy_error_invalid_id;
				detailId = 3015;
				break;
			case 5: // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
				Log.d(TAG, "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
				result_native_code = eResult.buy_error_un_known;
				detailId = 3017;
				break;
			case 6: // BILLING_RESPONSE_RESULT_ERROR
				Log.d(TAG, "BILLING_RESPONSE_RESULT_ERROR");
				result_native_code = eResult.buy_error_un_known;
				detailId = 3012;
				break;
			case 7: // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
				Log.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
				// Both the already-owned and not-owned responses are sent as restored_exec, told
				// apart only by detail ids 3013 and 3014.
				result_native_code = eResult.restored_exec;
				detailId = 3013;
				break;
			case 8: // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
				Log.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
				result_native_code = eResult.restored_exec;
				detailId = 3014;
				break;
			case -1000:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3018;
				break;
			case IabHelper.IABHELPER_REMOTE_EXCEPTION:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3019;
				break;
			case IabHelper.IABHELPER_BAD_RESPONSE:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3020;
				break;
			case IabHelper.IABHELPER_VERIFICATION_FAILED:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3021;
				break;
			case IabHelper.IABHELPER_SEND_INTENT_FAILED:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3022;
				break;
			case IabHelper.IABHELPER_USER_CANCELLED:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3023;
				break;
			case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3024;
				break;
			case IabHelper.IABHELPER_MISSING_TOKEN:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3025;
				break;
			case IabHelper.IABHELPER_UNKNOWN_ERROR:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3026;
				break;
			case -1009:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3027;
				break;
			case -1010:
				result_native_code = eResult.buy_error_un_known;
				detailId = 3028;
				break;
		}

		call_native_event(result_native_code, purchase, detailId);
	}

	/* *********************************** 内部メソッド群  start *********************************** */
	// ネイティブを呼ぶ。
	protected static void call_native_event(int result_code, Purchase purchase, int detailsId)
	{
		// A null purchase becomes four empty strings. For example, buy called before setup
		// finishes sends buy_error_un_known, detail 3002 and empty SKU, order id, signature and
		// JSON.
		callBackNative_Event(result_code, purchase == null ? "" : purchase.getSku(),
				purchase == null ? "" : purchase.getOrderId(),
				purchase == null ? "" : purchase.getSignature(),
				purchase == null ? "" : purchase.getOriginalJson(), detailsId);
	}

	// ネイティブを呼ぶ。
	protected static void call_native_receipt_check(int result_code, Purchase purchase, int detailsId)
	{
		// Carries the same fields as call_native_event but enters native code through the
		// receipt-check callback. Only a successful normal consume with m_isCheckReceiptExec true
		// calls it.
		callBackNative_ReceiptCheck(result_code, purchase == null ? "" : purchase.getSku(),
				purchase == null ? "" : purchase.getOrderId(),
				purchase == null ? "" : purchase.getSignature(),
				purchase == null ? "" : purchase.getOriginalJson(), detailsId);
	}

	// 一時ログ出力用
	protected static void dumpProductInfo(Purchase purchase)
	{
		Log.d(TAG, "InAppBillingManager.dumpProductInfo() in Android start");
		// A null purchase logs only the start and end lines.
		if(purchase != null) {
			Log.d(TAG, "ItemType = "+purchase.getItemType());
			Log.d(TAG, "OrderId = "+purchase.getOrderId());
			Log.d(TAG, "PackageName = "+purchase.getPackageName());
			Log.d(TAG, "Sku = "+purchase.getSku());
			Log.d(TAG, "PurchaseTime = "+purchase.getPurchaseTime());
			Log.d(TAG, "PurchaseState = "+purchase.getPurchaseState());
			Log.d(TAG, "DeveloperPayload = "+purchase.getDeveloperPayload());
			Log.d(TAG, "Token = "+purchase.getToken());
			Log.d(TAG, "Signature = "+purchase.getSignature());
		}
		Log.d(TAG, "InAppBillingManager.dumpProductInfo() in Android end");
	}

	// ペイロード検証（常に成功）
	static boolean verifyDeveloperPayload(Purchase purchase)
	{
		Log.d(TAG, "InAppBillingManager.verifyDeveloperPayload() in Android start");
		Log.d(TAG, "InAppBillingManager.verifyDeveloperPayload() in Android end");
		return true;
	}

	/* *********************************** 内部メソッド群  end *********************************** */

	/**
	 * ネイティブ側 レシートチェックコールバック
	 */
	public static native void callBackNative_ReceiptCheck(int result_code, String sku, String orderId, String signature, String originalJson, int detailsId);

	/**
	 * ネイティブ側 イベントコールバック
	 */
	public static native void callBackNative_Event(int result_code, String sku, String orderId, String signature, String originalJson, int detailsId);

	/**
	 * private function  end
	**/

	/**
	 * public function start
	 */

	/**
	 * 課金処理初期化
	 * @param isCheckReceiptExec
	 */
	public static void init(boolean isCheckReceiptExec) {
		// The flag is stored before setup, so it applies to every purchase completed after this
		// call.
		m_isCheckReceiptExec = isCheckReceiptExec;
		Log.d(TAG, "================================> 課金ヘルパー作成 <=====================================");

		// A previous helper is disposed only if its setup succeeded; one whose setup failed is
		// simply replaced. The flag is cleared so buy is rejected until the new setup's callback
		// sets it.
		if(mHelper != null && m_isSetUpSuccess) {
			mHelper.dispose();
			m_isSetUpSuccess = false;
		}
		base64EncodedPublicKey = getLicenseKey();
		mHelper = new IabHelper(m_InAppBillingActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "Setup finished.");
				// The null check covers onDestroyCall clearing the helper while setup was still
				// running.
				if (!result.isSuccess() || mHelper == null)
				{
					// Oh noes, there was a problem.
					m_isSetUpSuccess = false;
					Log.d(TAG, "==============> 課金ヘルパー作成失敗");
					return;
				}
				Log.d(TAG, "==============> 課金ヘルパー作成成功");
				// IabHelper successfully set up!
				mHelper.queryInventoryAsync(mGotInventoryListener);

				m_isSetUpSuccess = true;
			}
		});
	}

	/**
	 * 購入。
	 * @param cmdId
	 */
	public static void buy(final String cmdId)
	{
		Log.d(TAG, "InAppBillingManager.buy() in Android start");
		// The check is synchronous, but the purchase itself starts later on the handler's thread.
		if(!m_isSetUpSuccess) {
			call_native_event(eResult.buy_error_un_known, null, 3002);
			Log.d(TAG, "InAppBillingManager.buy() in Android end");
			return;
		}
		m_uiHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					// The one-second sleep blocks the handler's thread. An interruption is ignored
					// and the launch goes ahead.
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{

				}
				// When the app is reported as stopped, the flow is not launched and no callback is
				// sent to native code for this buy.
				if(!PlatformManager.isAppStop()) {
					// An empty developer payload is sent, matching a verifyDeveloperPayload that
					// returns true for any purchase.
					String payload = "";
					mHelper.launchPurchaseFlow(m_InAppBillingActivity, cmdId, RC_REQUEST, mPurchaseFinishedListener,
							payload);
				}
			}
		});
		Log.d(TAG, "InAppBillingManager.buy() in Android end");
	}

	/**
	 * onCreate呼び出し
	 * @param activity
	 * @param uiHandler
	 */
	public static void onCreateCall(Activity activity, Handler uiHandler) {
		Log.d(TAG, "InAppBillingManager.onCreateCall() in Android start");
		// Both references are held in static fields and used by init and buy until this is called
		// again.
		m_uiHandler = uiHandler;
		m_InAppBillingActivity = activity;
		Log.d(TAG, "InAppBillingManager.onCreateCall() in Android end");
	}

	/**
     * onActivityResultを課金ヘルパーに渡す。
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public static boolean onActivityResultCall(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "InAppBillingManager.onActivityResultCall() in Android start");
        boolean ret = false;
        // Returns false when no helper exists; otherwise returns whether the helper handled the
        // result. The activity's result must be forwarded here for mPurchaseFinishedListener to be
        // reached.
        if (mHelper != null) {
            ret = mHelper.handleActivityResult(requestCode, resultCode, data);
            Log.d(TAG, "InAppBillingManager.onActivityResultCall() in Android end");
        }
        return ret;
    }

	/**
	 * 終了コール呼び出し
	 */
	public static void onDestroyCall() {
		Log.d(TAG, "InAppBillingManager.onDestroyCall() in Android start");
		// The helper is disposed and cleared only after a successful setup; otherwise mHelper
		// keeps its value and the flag stays false.
		if(mHelper != null && m_isSetUpSuccess) {
			mHelper.dispose();
			mHelper = null;
			m_isSetUpSuccess = false;
		}
		Log.d(TAG, "InAppBillingManager.onDestroyCall() in Android end");
	}
	/**
	 * public function end
	 */
}
