/*
 * Stand-in for the PartyTrack tracking SDK (not served): the calls that the game makes, kept in
 * order in received and logged; nothing is sent anywhere.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Track {
	public static final List<String> received = new ArrayList<String>();
	/** The app id that start was given, or 0 before it. */
	public static int startedAppId = 0;

	private static void keep(String call) {
		Log.i("PartyTrack", call);
		received.add(call);
	}

	public static void start(Context context, int appId, String appKey) {
		startedAppId = appId;
		keep("start " + appId + " " + appKey);
	}

	public static void payment(String item, float price, String currency, int quantity) {
		keep("payment " + item + " " + price + " " + currency + " " + quantity);
	}

	public static void disableAdvertisementOptimize() {
		keep("disableAdvertisementOptimize");
	}

	public static void event(int eventId) {
		keep("event " + eventId);
	}
}
