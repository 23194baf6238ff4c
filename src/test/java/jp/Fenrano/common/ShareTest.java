/*
 * Robolectric tests for the share, review, browser, launcher and user-agent helpers. They drive
 * each helper's static calls, run the main queue, and inspect the started intents, the dialogs
 * shown and the callbacks recorded by NativeGame. checkShare covers both cases for a messaging
 * app: installed, and not installed with the store dialog.
 */
package jp.Fenrano.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebSettings;

import cocos2dcpp.NativeGame;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;
import jp.Fenrano.common.applauncher.AppLauncher;
import jp.Fenrano.common.browsermanager.BrowserManager;
import jp.Fenrano.common.linemanager.LINEManager;
import jp.Fenrano.common.reviewforwardmanager.ReviewForwardManager;
import jp.Fenrano.common.twittermanager.TwitterManager;
import jp.Fenrano.common.useragent.UserAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private AppActivity activity;

	@Before
	public void start() {
		// Recorded calls are cleared after start so that startup callbacks are not counted in
		// these tests.
		activity = Phone.start(null).get();
		NativeGame.calls.clear();
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Each call takes the next started activity's intent, so repeated calls step through them in
	 * order.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Runs the sender, runs the main queue so the dialog appears, then returns the latest dialog.
	 */
	private AlertDialog shownDialog(Runnable send) {
		send.run();
		Phone.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Installed: the app's URL, which gives back the text sent, is opened and success sent. Not
	 * installed: the dialog's texts, its store button opens the store page, and it and cancel both
	 * send failed.
	 */
	private void checkShare(String app, Consumer<String> setContent, Consumer<String> send, String klass, String text, Function<Uri, String> sent, String expected) {
		install(app);
		// The content is comma-separated: title, message, store button label, cancel button label.
		setContent.accept("Title,Please install,Store,Cancel");
		send.accept(text);
		Phone.idle();
		// The sent function pulls the text back out of the opened URL, so the expected value is
		// the text as the target app receives it.
		assertEquals(expected, sent.apply(started().getData()));
		// Success is reported to native as 0, once.
		assertEquals(Arrays.asList(klass + ".callBackNative(0)"), NativeGame.received(klass));
		// With the app removed, sending must show the install dialog instead.
		shadowOf(activity.getPackageManager()).removePackage(app);
		NativeGame.calls.clear();
		AlertDialog dialog = shownDialog(() -> send.accept("hi"));
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Please install", shadowOf(dialog).getMessage().toString());
		// The positive button opens the store page for the app's package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("market://details?id=" + app, started().getDataString());
		shownDialog(() -> send.accept("hi")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		// Both the store button and cancel report failure as 1, so two calls are expected.
		assertEquals(Arrays.asList(klass + ".callBackNative(1)", klass + ".callBackNative(1)"), NativeGame.received(klass));
	}

	@Test
	public void lineSharesWhenInstalledElseOffersTheStore() {
		// The space in hello world is expected as %20 in the LINE URL.
		checkShare("jp.naver.line.android", LINEManager::setContentValue, LINEManager::sendMessage, "LINEManager", "hello world", Uri::toString, "line://msg/text/hello%20world");
	}

	@Test
	public void twitterPostsWhenInstalledElseOffersTheStore() {
		// A non-ASCII character, a hash and an ampersand must all come back unchanged from the
		// message query parameter.
		String text = "1位 #DbokuAU & more";
		checkShare("com.twitter.android", TwitterManager::setContentValue, TwitterManager::sendMessage, "TwitterManager", text, uri -> uri.getQueryParameter("message"), text);
	}

	@Test
	public void tooFewContentValuesReportFailed() {
		// Fewer than four comma-separated values must report failure 1 to each manager's callback.
		LINEManager.setContentValue("Title,Message");
		TwitterManager.setContentValue("Title");
		LINEManager.sendMessage("x");
		TwitterManager.sendMessage("x");
		Phone.idle();
		// With an empty filter, the test expects exactly these two calls and no others.
		assertEquals(Arrays.asList("LINEManager.callBackNative(1)", "TwitterManager.callBackNative(1)"), NativeGame.received(""));
	}

	@Test
	public void reviewPromptButtonsSendZeroOneTwo() {
		// Five values: title, message, and the labels of the positive, negative and neutral
		// buttons.
		ReviewForwardManager.setContentsValue("Review,Do you like it?,Review,No,Later");
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int button : buttons) {
			AlertDialog dialog = shownDialog(ReviewForwardManager::exec);
			// The review dialog must not be cancelable, so only the three buttons can close it.
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals("Do you like it?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(button).performClick();
		}
		Phone.idle();
		// Positive, negative and neutral must send 0, 1 and 2 in that order.
		assertEquals(Arrays.asList("ReviewForwardManager.callBackNative(0)", "ReviewForwardManager.callBackNative(1)",
				"ReviewForwardManager.callBackNative(2)"), NativeGame.received("ReviewForwardManager"));
	}

	@Test
	public void browserOpensUrlWithPostData() {
		// The post data a=b c&flag&k=v=w is expected in the query as a=b+c&flag=&k=v%3Dw. The
		// space becomes +, a key with no value gets an empty one, and the second = inside a value
		// is escaped.
		BrowserManager.disp("https://example.com/news", BrowserManager.urlEncode("a=b c&flag&k=v=w"));
		Phone.idle();
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news?a=b+c&flag=&k=v%3Dw", intent.getDataString());
	}

	@Test
	public void appLauncherOpensUrlAndSwallowsOneNoAppCanOpen() {
		AppLauncher.start_app("otherapp://open");
		assertEquals("otherapp://open", started().getDataString());
		// After this, starting an activity that nothing can handle throws. The test expects
		// start_app to catch that and start nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		AppLauncher.start_app("nothing://open");
		assertNull(started());
	}

	@Test
	public void userAgentIsTheDefaultWebViewAgent() {
		// The agent must be non-empty and equal to the default WebView agent for this context.
		String ua = UserAgent.getUA();
		assertTrue(ua.length() > 0);
		assertEquals(WebSettings.getDefaultUserAgent(activity), ua);
		// Only checks that setting a new agent and running the queue completes without error.
		UserAgent.setWebViewUA(ua + " DbokuAU");
		Phone.idle();
	}
}
