/*
 * Robolectric tests that drive FacebookManager's static entry points as the game would and check
 * the callBackNative codes that reach native. Each test starts a FacebookServer, an AppActivity
 * through Phone.start and the manager with a fixed app id, and stops the server afterwards. A
 * login goes through the SDK's LoginActivity: the test takes the started intent, builds that
 * activity itself, answers the dialog's WebView page and hands the result back to the game
 * activity. Tests that set server.cancelNextPage expect the next answered page to end as a cancel
 * or a failure.
 */
package jp.Fenrano.common.facebookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cocos2dcpp.NativeGame;

import com.facebook.LoginActivity;
import com.facebook.Session;

import facebook.FacebookServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private FacebookServer server;
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		server = FacebookServer.start();
		activity = Phone.start(null).get();
		FacebookManager.initFromCocos2d("1234567890");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView in child order, or null
	 * when there is none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The user at Facebook's page: the page the dialog's WebView loads answers with a redirect. */
	private static void userAtPage() throws Exception {
		Phone.idle();
		// The newest dialog is taken as the one the SDK just opened, so Phone.idle has to run
		// first to let it show.
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// The SDK's Uri.Builder encodes the stand-in's port; the browser reads it as a port.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl().replaceFirst("%3A", ":")).openConnection();
		// Without this, HttpURLConnection would follow the redirect itself and the Location header
		// that carries the dialog's outcome would be lost.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Plays the part of the WebView navigating to the redirect target, and Phone.idle then
		// runs whatever this posts.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		Phone.idle();
	}

	/** LoginActivity runs, the user answers its page, and its result comes back to the game. */
	private void loginActivity() throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Checks the class name, so a different screen started for result fails here.
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
		LoginActivity login = controller.get();
		// Set before setup() because setup runs the create-to-resume lifecycle, where the activity
		// reads its caller.
		shadowOf(login).setCallingPackage(activity.getPackageName());
		controller.setup();
		userAtPage();
		// The result code and result intent are read only after the activity has finished itself.
		Phone.idleUntil(login::isFinishing);
		// The activity was built apart from the game activity, so its result is delivered by hand
		// along with the original intent.
		shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Phone.idle();
	}

	private void login() throws Exception {
		FacebookManager.login();
		Phone.idle();
		loginActivity();
	}

	/** Logged in, with what the login sent to native already read. */
	private void loggedIn() throws Exception {
		login();
		// Drops the login's own code 0, so later asserts see only the calls of the step under
		// test.
		NativeGame.calls.clear();
	}

	private static List<String> received() {
		return NativeGame.received("FacebookManager");
	}

	private static String token() {
		return Session.getActiveSession().getAccessToken();
	}

	/**
	 * Compares the whole list in order and then clears it, so a later assert sees only calls made
	 * after this one.
	 */
	private static void assertReceived(String... calls) {
		assertEquals(Arrays.asList(calls), received());
		NativeGame.calls.clear();
	}

	@Test
	public void loginGrantsTheTokenToTheGame() throws Exception {
		login();
		assertTrue(token().startsWith("EAA"));
		// Code 0 carries the token as the second argument, and the empty name and id leave nothing
		// between the last commas.
		assertReceived("FacebookManager.callBackNative(0, " + token() + ", , )");
		assertTrue(Session.getActiveSession().getPermissions().containsAll(Arrays.asList("email", "user_friends", "public_profile")));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("exec_login", false));
	}

	@Test
	public void cachedTokenIsFoundByANewActivity() throws Exception {
		assertFalse(FacebookManager.isLogin());
		// Before any login there is no token, so native gets nothing.
		FacebookManager.getAccessToken();
		Phone.idle();
		assertTrue(received().isEmpty());
		login();
		String token = token();
		// A newly started activity is expected to find the login's token again.
		activity = Phone.start(null).get();
		assertTrue(FacebookManager.isLogin());
		FacebookManager.getAccessToken();
		Phone.idle();
		assertTrue(received().contains("FacebookManager.callBackNative(0, " + token + ", , )"));
	}

	@Test
	public void logoutClearsTheToken() throws Exception {
		loggedIn();
		FacebookManager.logout();
		Phone.idle();
		assertTrue(received().contains("FacebookManager.callBackNative(2, , , )"));
		activity = Phone.start(null).get();
		assertFalse(FacebookManager.isLogin());
	}

	@Test
	public void userInfoComesFromGraph() throws Exception {
		loggedIn();
		// Called on its own thread, as a call from the game thread would be. After join the
		// callback must already be there, because nothing is idled.
		Thread game = new Thread(FacebookManager::getUserInfo);
		game.start();
		game.join();
		// Code 5 carries the name third and the id fourth.
		assertReceived("FacebookManager.callBackNative(5, , " + FacebookServer.USER_NAME + ", " + FacebookServer.USER_ID + ")");
	}

	@Test
	public void statusMessageAsksForPublishPermissionThenPosts() throws Exception {
		loggedIn();
		FacebookManager.sendMessage("Cleared stage 7!");
		// Posting needs publish permission, so sendMessage opens a second LoginActivity before it
		// posts and reports 3.
		loginActivity();
		Phone.idleUntil(() -> received().contains("FacebookManager.callBackNative(3, , , )"));
		assertTrue(server.feed.containsValue("Cleared stage 7!"));
	}

	@Test
	public void aCancelledPublishRequestAnswersOnceAndPostsNothing() throws Exception {
		loggedIn();
		// The first permission page is cancelled: that message gets a 4 and is never posted, while
		// the second goes through.
		server.cancelNextPage = true;
		FacebookManager.sendMessage("do not post this one");
		loginActivity();
		FacebookManager.sendMessage("Boss rush cleared");
		loginActivity();
		Phone.idleUntil(() -> server.feed.containsValue("Boss rush cleared") && received().contains("FacebookManager.callBackNative(3, , , )"));
		assertFalse(server.feed.containsValue("do not post this one"));
		assertTrue(received().contains("FacebookManager.callBackNative(4, , , )"));
		// Exactly one 3 shows that the cancelled request did not also report success later.
		assertEquals(1, Collections.frequency(received(), "FacebookManager.callBackNative(3, , , )"));
	}

	@Test
	public void feedDialogPostsOrIsCancelled() throws Exception {
		loggedIn();
		FacebookManager.sendFeed("DbokuAU", "caption", "description", "https://example.com/p.png", "https://example.com/");
		// The feed is a WebView dialog on the game activity, not a LoginActivity, so only its page
		// is answered. A posted feed gives 9 and a cancelled one gives 10.
		userAtPage();
		assertTrue(server.feed.containsValue("DbokuAU"));
		server.cancelNextPage = true;
		FacebookManager.sendFeed("DbokuAU", "caption", "description", "https://example.com/p.png", "https://example.com/");
		userAtPage();
		assertReceived("FacebookManager.callBackNative(9, , , )", "FacebookManager.callBackNative(10, , , )");
	}

	@Test
	public void requestPanelsReportSentOrFailed() throws Exception {
		loggedIn();
		FacebookManager.dispRequestPanel("Play with me");
		userAtPage();
		FacebookManager.dispSendRequestPanel("100009999", "Play with me");
		userAtPage();
		server.cancelNextPage = true;
		FacebookManager.dispRequestPanel("Play with me");
		userAtPage();
		// Both kinds of request panel give 7 when sent, and the cancelled page gives 8.
		assertReceived("FacebookManager.callBackNative(7, , , )", "FacebookManager.callBackNative(7, , , )", "FacebookManager.callBackNative(8, , , )");
	}

	@Test
	public void friendListPermissionHeldGivesTheToken() throws Exception {
		loggedIn();
		FacebookManager.getPermissionFriendList();
		// user_friends was granted at login, so no page opens and code 15 returns the token at
		// once.
		assertReceived("FacebookManager.callBackNative(15, " + token() + ", , )");
	}

	@Test
	public void savedStateRestoresTheSession() throws Exception {
		login();
		String token = token();
		Bundle saved = new Bundle();
		FacebookManager.onSaveInstanceStateCall(saved);
		// The session is cleared between the save and the restore, so an equal token must come
		// from the Bundle.
		Session.setActiveSession(null);
		FacebookManager.onCreateCall(activity, saved, new Handler());
		assertEquals(token, token());
	}

	@Test
	public void withNoOpenSessionEachCallFails() throws Exception {
		// With no login yet, each call answers with its own failure code, in this order: message
		// 4, feed 4, request panel 8, send-request panel 13, friend list 16 and user info 6. The
		// cancelled login that follows gives 1.
		FacebookManager.sendMessage("x");
		FacebookManager.sendFeed("a", "b", "c", "d", "e");
		FacebookManager.dispRequestPanel("x");
		FacebookManager.dispSendRequestPanel("1", "x");
		FacebookManager.getPermissionFriendList();
		FacebookManager.getUserInfo();
		server.cancelNextPage = true;
		login();
		assertReceived("FacebookManager.callBackNative(4, , , )", "FacebookManager.callBackNative(4, , , )", "FacebookManager.callBackNative(8, , , )",
				"FacebookManager.callBackNative(13, , , )", "FacebookManager.callBackNative(16, , , )", "FacebookManager.callBackNative(6, , , )",
				"FacebookManager.callBackNative(1, , , )");
	}
}
