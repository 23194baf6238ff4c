/*
 * Robolectric tests checking that the activity lifecycle and KoukokuManager's game-facing calls
 * reach the Metaps Analytics and PartyTrack Track SDKs, which keep each call as a string in their
 * received lists. The native flags koukokuEnabled and partyTrackEnabled decide which SDKs are
 * called, and both are set back to true after each test.
 */
package jp.Fenrano.common.koukokumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cocos2dcpp.NativeGame;

import com.metaps.analytics.Analytics;

import it.partytrack.sdk.Track;

import java.util.Arrays;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KoukokuTest {
	@After
	public void enable() {
		NativeGame.koukokuEnabled = true;
		NativeGame.partyTrackEnabled = true;
	}

	private static void gameCalls() {
		// With both flags on, these six calls give four Track entries and two Analytics entries,
		// in call order.
		KoukokuManager.handleGameStartPartytrack(1234, "pt-key");
		KoukokuManager.eventCountPartytrack(5);
		KoukokuManager.handleInAppBillingBuyEndPartytrack("gem_100", 120f, "JPY");
		KoukokuManager.handleFacebookStartPartytrack();
		KoukokuManager.eventCountMetaps("stage", "clear");
		KoukokuManager.handleInAppBillingBuyMetaps("gem_100", 120f, "JPY");
	}

	@Test
	public void activityStartStartsMetapsAndStopStopsIt() {
		ActivityController<AppActivity> controller = Phone.start(null);
		// The app id here is the one native returns from getAndroidAppID.
		assertEquals("metaps-app-0001", Analytics.startedAppId);
		controller.pause().stop();
		assertNull(Analytics.startedAppId);
		assertEquals(Arrays.asList("start metaps-app-0001", "stop"), Analytics.received);
	}

	@Test
	public void gameCallsReachPartyTrackAndMetaps() {
		Phone.start(null);
		// Clears the start entry, so only the two game calls remain.
		Analytics.received.clear();
		gameCalls();
		assertEquals(Arrays.asList("start 1234 pt-key", "event 5", "payment gem_100 120.0 JPY 1", "disableAdvertisementOptimize"), Track.received);
		assertEquals(Arrays.asList("event stage clear", "purchase gem_100 120.0 JPY"), Analytics.received);
	}

	@Test
	public void gameFlagsGateTheSdks() {
		// With koukokuEnabled false nothing reaches either SDK, not even the start made by the
		// activity.
		NativeGame.koukokuEnabled = false;
		Phone.start(null);
		gameCalls();
		assertTrue(Analytics.received.isEmpty());
		assertTrue(Track.received.isEmpty());
		NativeGame.koukokuEnabled = true;
		// Turning off only PartyTrack still lets the two Metaps calls through.
		NativeGame.partyTrackEnabled = false;
		gameCalls();
		assertTrue(Track.received.isEmpty());
		assertEquals(2, Analytics.received.size());
	}
}
