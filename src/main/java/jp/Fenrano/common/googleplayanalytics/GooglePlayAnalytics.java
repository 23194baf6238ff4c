/*
 * Forwards analytics events from native code to Google Play Games event counters. It does nothing
 * unless the player is signed in through GooglePlayGameServiceManager.
 */
package jp.Fenrano.common.googleplayanalytics;

import android.util.Log;

import com.google.android.gms.games.Games;

import jp.Fenrano.common.googleplaygameservice.GooglePlayGameServiceManager;

public class GooglePlayAnalytics {
    static {
        System.loadLibrary("cocos2dcpp");
    }

    private static final String TAG = "GooglePlayAnalytics";

    public static void submitPlayerAnalyticsEvent(String eventId, int count) {
        Log.d(TAG, "send event for playerAnaliticsEvent" + eventId + " count:" + count);

        // Null or empty event IDs are skipped, and an IllegalStateException from increment is
        // logged instead of being thrown to native code.
        if(GooglePlayGameServiceManager.isLogin() && eventId != null && eventId.length() != 0){
            try {
                Games.Events.increment(GooglePlayGameServiceManager.m_Helper.getApiClient(), eventId, count);
            }catch (IllegalStateException e){
                Log.d(TAG, "event ID:" + eventId);
            }
        }
    }

    public static void PlayerAnalyticsEventResult() {
    	if(GooglePlayGameServiceManager.isLogin()){
	        // Reloads event data from the server (true) and passes the result to EventCallback,
	        // which only logs it.
	        Games.Events.load(GooglePlayGameServiceManager.m_Helper.getApiClient(), true).setResultCallback(new EventCallback());
    	}
    }

    public static native void callBackNative(int result, String deviceToken);
}
