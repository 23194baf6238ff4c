/*
 * Robolectric tests of GooglePlayGameServiceManager and GooglePlayAnalytics as the game calls
 * them: sign-in and sign-out, game start, achievements, events, and going to background and back.
 * Each test starts an AppActivity. received() lists the manager's callBackNative calls in order,
 * and player() reads the achievements and event totals that the client recorded.
 */
package jp.Fenrano.common.googleplaygameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cocos2dcpp.NativeGame;

import com.google.android.gms.games.Games;
import com.google.games.basegameutils.GameHelper;

import java.util.Arrays;
import java.util.List;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;
import jp.Fenrano.common.googleplayanalytics.GooglePlayAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	private AppActivity activity;

	@Before
	public void start() {
		activity = Phone.start(null).get();
	}

	private static GameHelper.PlayerClient player() {
		// The cast takes the manager's GameHelper client to be a PlayerClient, and it needs
		// m_Helper to have been built.
		return (GameHelper.PlayerClient) GooglePlayGameServiceManager.m_Helper.getApiClient();
	}

	private static List<String> received() {
		return NativeGame.received("GooglePlayGameServiceManager");
	}

	private static void login() {
		GooglePlayGameServiceManager.login();
		Phone.idle();
	}

	@Test
	public void loginThenLogout() {
		login();
		assertTrue(GooglePlayGameServiceManager.isLogin());
		GooglePlayGameServiceManager.logout();
		assertFalse(GooglePlayGameServiceManager.isLogin());
		// Code 0 reports a sign-in and 3 a sign-out, with an empty error code.
		assertEquals(Arrays.asList("GooglePlayGameServiceManager.callBackNative(0, )", "GooglePlayGameServiceManager.callBackNative(3, )"), received());
	}

	@Test
	public void gameStartSignsInOnlyAPlayerWhoSignedInBefore() {
		GooglePlayGameServiceManager.handleGameStart();
		Phone.idle();
		// With no earlier sign-in, game start reports 1 and does not sign in.
		assertEquals(Arrays.asList("GooglePlayGameServiceManager.callBackNative(1, )"), received());
		login();
		Phone.start(null);
		assertFalse(GooglePlayGameServiceManager.isLogin());
		GooglePlayGameServiceManager.handleGameStart();
		Phone.idle();
		// After a login in an earlier activity, game start signs in again without a login call.
		assertTrue(GooglePlayGameServiceManager.isLogin());
		assertEquals(Arrays.asList("GooglePlayGameServiceManager.callBackNative(0, )"), received());
	}

	@Test
	public void achievementsNeedASignedInPlayer() {
		GooglePlayGameServiceManager.openAchievementUI();
		GooglePlayGameServiceManager.achievement("first_win");
		// Before sign-in neither call opens a screen or records an unlock.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(player().unlockedAchievements.isEmpty());
		login();
		GooglePlayGameServiceManager.openAchievementUI();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Started for result with request code 55, the code that BillingTest expects
		// InAppBillingManager to leave alone.
		assertEquals(55, screen.requestCode);
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
		GooglePlayGameServiceManager.achievement("first_win");
		assertTrue(player().unlockedAchievements.contains("first_win"));
	}

	@Test
	public void eventsAreSubmittedAndLoaded() {
		// Sent before sign-in, so it is not counted.
		GooglePlayAnalytics.submitPlayerAnalyticsEvent("gacha", 1);
		login();
		// An event with an empty id is not recorded.
		GooglePlayAnalytics.submitPlayerAnalyticsEvent("", 5);
		GooglePlayAnalytics.submitPlayerAnalyticsEvent("gacha", 2);
		GooglePlayAnalytics.submitPlayerAnalyticsEvent("gacha", 3);
		GooglePlayAnalytics.submitPlayerAnalyticsEvent("quest", 1);
		// Values for the same id add up, so gacha is 2 + 3 = 5 and quest is 1.
		assertEquals("{gacha=5, quest=1}", player().eventValues.toString());
		// The loaded stats are logged by the result callback, one event to a line after "Current
		// stats: ".
		GooglePlayAnalytics.PlayerAnalyticsEventResult();
		Phone.idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GooglePlayGameServiceManager_ResultCallback");
		assertEquals("Current stats: \nevent: gacha gacha 5\nevent: quest quest 1\n", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void backgroundThenForegroundKeepsThePlayerSignedIn() {
		login();
		GooglePlayGameServiceManager.handle_applicationDidEnterBackground();
		Phone.idle();
		// Going to the background signs the player out. Coming to the foreground signs them back
		// in without a login call, and achievements unlock again.
		assertFalse(GooglePlayGameServiceManager.isLogin());
		GooglePlayGameServiceManager.handle_applicationWillEnterForeground();
		Phone.idle();
		assertTrue(GooglePlayGameServiceManager.isLogin());
		GooglePlayGameServiceManager.achievement("comeback");
		assertTrue(player().unlockedAchievements.contains("comeback"));
	}
}
