/*
 * Stand-in for the game's native library cocos2dcpp (the game's C++ is not in this repo):
 * Robolectric shadows of every native method that the Java side calls, registered in
 * robolectric.properties. Each call is written to the Android log with tag cocos2dcpp and kept in
 * order in calls; the answers the game would give are fields that a test may change.
 */
package cocos2dcpp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.Fenrano.common.facebookmanager.FacebookManager;
import jp.Fenrano.common.globalnotificationmanager.GlobalNotificationManager;
import jp.Fenrano.common.googleplayanalytics.GooglePlayAnalytics;
import jp.Fenrano.common.googleplaygameservice.GooglePlayGameServiceManager;
import jp.Fenrano.common.hikitsugimanager.HikitsugiManager;
import jp.Fenrano.common.inappbillingmanager.InAppBillingManager;
import jp.Fenrano.common.koukokumanager.KoukokuManager;
import jp.Fenrano.common.linemanager.LINEManager;
import jp.Fenrano.common.moviemanager.MovieManager;
import jp.Fenrano.common.networkinfomation.NetworkInfomationReceiver;
import jp.Fenrano.common.platformmanager.PlatformManager;
import jp.Fenrano.common.reviewforwardmanager.ReviewForwardManager;
import jp.Fenrano.common.twittermanager.TwitterManager;
import jp.Fenrano.common.zizentourokumanager.ZizentourokuManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame {
	public static final String TAG = "cocos2dcpp";
	/** "Class.method(arg, ...)" for each call received, oldest first. */
	public static final List<String> calls = new ArrayList<String>();
	public static boolean appStop = false;
	public static boolean koukokuEnabled = true;
	public static boolean partyTrackEnabled = true;
	public static String androidAppId = "metaps-app-0001";

	static synchronized void receive(Class<?> cls, String method, Object... args) {
		String call = cls.getSimpleName() + "." + method + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
		Log.i(TAG, call);
		calls.add(call);
	}

	/** Calls received so far whose text starts with prefix. */
	public static synchronized List<String> received(String prefix) {
		List<String> out = new ArrayList<String>();
		for (String call : calls) {
			if (call.startsWith(prefix)) {
				out.add(call);
			}
		}
		return out;
	}

	@Implements(HikitsugiManager.class)
	public static class Hikitsugi {
		@Implementation protected static void callBackNative(String url) { receive(HikitsugiManager.class, "callBackNative", url); }
	}

	@Implements(ZizentourokuManager.class)
	public static class Zizentouroku {
		@Implementation protected static void callBackNative(String url) { receive(ZizentourokuManager.class, "callBackNative", url); }
	}

	@Implements(PlatformManager.class)
	public static class Platform {
		@Implementation protected static boolean isAppStop() { receive(PlatformManager.class, "isAppStop"); return appStop; }
	}

	@Implements(NetworkInfomationReceiver.class)
	public static class Network {
		@Implementation protected static void setProxy(String proxy) { receive(NetworkInfomationReceiver.class, "setProxy", proxy); }
	}

	@Implements(LINEManager.class)
	public static class Line {
		@Implementation protected static void callBackNative(int result) { receive(LINEManager.class, "callBackNative", result); }
	}

	@Implements(TwitterManager.class)
	public static class Twitter {
		@Implementation protected static void callBackNative(int result) { receive(TwitterManager.class, "callBackNative", result); }
	}

	@Implements(ReviewForwardManager.class)
	public static class Review {
		@Implementation protected static void callBackNative(int result) { receive(ReviewForwardManager.class, "callBackNative", result); }
	}

	@Implements(GlobalNotificationManager.class)
	public static class GlobalNotification {
		@Implementation protected static void callBackNative(String deviceToken) { receive(GlobalNotificationManager.class, "callBackNative", deviceToken); }
	}

	@Implements(FacebookManager.class)
	public static class Facebook {
		@Implementation protected static void callBackNative(int result, String accessToken, String firstName, String facebookID) {
			receive(FacebookManager.class, "callBackNative", result, accessToken, firstName, facebookID);
		}
	}

	@Implements(InAppBillingManager.class)
	public static class InAppBilling {
		/** No key is made: the game gives none here, so no purchase passes the signature check. */
		@Implementation protected static String getLicenseKey() { receive(InAppBillingManager.class, "getLicenseKey"); return ""; }
		@Implementation protected static void callBackNative_ReceiptCheck(int result, String sku, String orderId, String signature, String json, int detailsId) {
			receive(InAppBillingManager.class, "callBackNative_ReceiptCheck", result, sku, orderId, signature, json, detailsId);
		}
		@Implementation protected static void callBackNative_Event(int result, String sku, String orderId, String signature, String json, int detailsId) {
			receive(InAppBillingManager.class, "callBackNative_Event", result, sku, orderId, signature, json, detailsId);
		}
	}

	@Implements(KoukokuManager.class)
	public static class Koukoku {
		@Implementation protected static boolean isPartyTrackEnabled() { receive(KoukokuManager.class, "isPartyTrackEnabled"); return partyTrackEnabled; }
		@Implementation protected static boolean isKoukokuEnabled() { receive(KoukokuManager.class, "isKoukokuEnabled"); return koukokuEnabled; }
		@Implementation protected static String getAndroidAppID() { receive(KoukokuManager.class, "getAndroidAppID"); return androidAppId; }
	}

	@Implements(MovieManager.class)
	public static class Movie {
		@Implementation protected static void callBackNative_Event() { receive(MovieManager.class, "callBackNative_Event"); }
	}

	@Implements(GooglePlayGameServiceManager.class)
	public static class PlayGames {
		@Implementation protected static void callBackNative(int result, String errorCode) { receive(GooglePlayGameServiceManager.class, "callBackNative", result, errorCode); }
	}

	@Implements(GooglePlayAnalytics.class)
	public static class PlayAnalytics {
		@Implementation protected static void callBackNative(int result, String deviceToken) { receive(GooglePlayAnalytics.class, "callBackNative", result, deviceToken); }
	}
}
