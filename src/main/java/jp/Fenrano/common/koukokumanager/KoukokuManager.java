/*
 * Forwards game events to the PartyTrack and Metaps tracking SDKs, each call gated by flags that
 * native code returns through JNI. onCreateCall must run first, because it stores the Context that
 * Track.start, Analytics.start and Analytics.stop use. onStartCall opens the Metaps session and
 * onStopCall closes it. Every public handler asks isKoukokuEnabled before touching an SDK, and the
 * PartyTrack handlers also ask isPartyTrackEnabled, so native code decides on each call whether
 * anything is sent.
 */
package jp.Fenrano.common.koukokumanager;

import android.content.Context;
import android.util.Log;

import com.metaps.analytics.Analytics;

import it.partytrack.sdk.Track;

public class KoukokuManager {
	private static final String TAG = "KoukokuManager";
	private static Context m_Context = null;
	private static String METAPS_ANDROID_APP_ID; // 広告API

	// JNI呼び出しのためライブラリをロードする
	static {
		// The native methods at the bottom of the class bind to this library, so it has to load
		// before any of them is called.
		System.loadLibrary("cocos2dcpp");
	}
	public static void onCreateCall(Context context) {
		m_Context = context;
	}
	public static void onStartCall() {
		handleGameStartMetaps(); // 広告API

	}
	public static void onStopCall() {
		handleGameEndMetaps(); // 広告API
	}

	public static void onResumeCall(Context context) {
	}

	// END_INHERITANCE(lifecycle) ---------------------------------------------

	// PartyTrack
	public static void handleGameStartPartytrack(int app_id, String app_key) {
		// With && the native isKoukokuEnabled is only asked once isPartyTrackEnabled has returned
		// true.
		if (isPartyTrackEnabled() && isKoukokuEnabled()) {
			Log.d(TAG, "handleGameStartPartytrack() start. app_id = " + app_id);
			Track.start(m_Context, app_id, app_key);
			Log.d(TAG, "handleGameStartPartytrack() end.");
		}
	}
	public static void handleInAppBillingBuyEndPartytrack(String productId, float price, String itemPriceCurrency) {
		if (isPartyTrackEnabled() && isKoukokuEnabled()) {
			Log.d(TAG, "handleInAppBillingBuyEndPartytrack() start. productId = " + productId + " prace = " + price + " itemPriceCurrency = " + itemPriceCurrency);
			// Each call reports one purchase of productId at the given price and currency, passing
			// 1 as the last argument.
			Track.payment(productId, price, itemPriceCurrency, 1);
			Log.d(TAG, "handleInAppBillingBuyEndPartytrack() end.");
		}
	}
	// 広告API facebook広告
	public static void handleFacebookStartPartytrack() {
		if (isPartyTrackEnabled() && isKoukokuEnabled()) {
			Log.d(TAG, "handleFacebookStartPartytrack() start.");
			Track.disableAdvertisementOptimize();
			Log.d(TAG, "handleFacebookStartPartytrack() end.");
		}
	}
	public static void eventCountPartytrack(int eventId) {
		if (isPartyTrackEnabled() && isKoukokuEnabled()) {
			Log.d(TAG, "eventCount() start. eventId = " + eventId);
			Track.event(eventId);
			Log.d(TAG, "eventCount() end. eventId = " + eventId);
		}
	}

	// 開発用のパーティトラックのイベントカウント呼び出し
	public static void handleCountTestPartytrack(int eventId) {
		if (isPartyTrackEnabled() && isKoukokuEnabled()) {
			Log.d(TAG, "eventCount() start. eventId = " + eventId);
			Track.event(eventId);
			Log.d(TAG, "eventCount() end. eventId = " + eventId);
		}
	}

	// Metaps
	public static void eventCountMetaps(String category, String name) {
		if (isKoukokuEnabled()) {
			Log.d(TAG, "eventCount() start. category = " + category + "name = " + name);
			Analytics.trackEvent(category, name);
			Log.d(TAG, "eventCount() end. category = " + category + "name = " + name);
		}
	}
	// 広告API
	// 開始処理
	public static void handleGameStartMetaps() {
		// The id is fetched from native code on every start, before the enabled check, so the
		// static field holds the latest value even when tracking is off.
		METAPS_ANDROID_APP_ID = getAndroidAppID();
		isKoukokuEnabled();
		Log.d(TAG, "metaps id = " + METAPS_ANDROID_APP_ID);
		if(isKoukokuEnabled()){
			Log.d(TAG, "handleGameStartMetaps() start.");
			// start(Context context, String appId)
			Analytics.start(m_Context, METAPS_ANDROID_APP_ID);
			Log.d(TAG, "handleGameStartMetaps() end.");
		}
	}

	public static void handleGameEndMetaps() {
		if (isKoukokuEnabled()) {
			Log.d(TAG, "handleGameEndMetaps() start.");
			// Uses the same stored Context that handleGameStartMetaps passed to Analytics.start.
			Analytics.stop(m_Context);
			Log.d(TAG, "handleGameEndMetaps() end.");
		}
	}

	public static void handleInAppBillingBuyMetaps(String productId, float price, String itemPriceCurrency) {
		if (isKoukokuEnabled()) {
			Log.d(TAG, "handleInAppBillingBuyMetaps() start. productId = " + productId + " price = " + price + " itemPriceCurrency = " + itemPriceCurrency);
			Analytics.trackPurchase(productId, price, itemPriceCurrency);
			Log.d(TAG, "handleInAppBillingBuyMetaps() end.");
		}
	}

	/**
	 * These three are implemented in the cocos2dcpp library loaded above.
	 */
	public static native boolean isPartyTrackEnabled();
	public static native boolean isKoukokuEnabled();
	public static native String getAndroidAppID();
}
