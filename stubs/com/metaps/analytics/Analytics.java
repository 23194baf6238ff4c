/*
 * Stand-in for the Metaps analytics SDK (not served): the calls that the game makes, kept in
 * order in received and logged; nothing is sent anywhere.
 */
package com.metaps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
	public static final List<String> received = new ArrayList<String>();
	/** The app id of the running session, or null when stopped. */
	public static String startedAppId = null;

	private static void keep(String call) {
		Log.i("Metaps", call);
		received.add(call);
	}

	public static void start(Context context, String appId) {
		startedAppId = appId;
		keep("start " + appId);
	}

	public static void stop(Context context) {
		startedAppId = null;
		keep("stop");
	}

	public static void trackEvent(String category, String name) {
		keep("event " + category + " " + name);
	}

	public static void trackPurchase(String productId, double price, String currency) {
		keep("purchase " + productId + " " + price + " " + currency);
	}
}
