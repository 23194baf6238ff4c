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
import android.webkit.WebSettings;

import cocos2dcpp.NativeGame;

import java.util.Arrays;
import java.util.function.Consumer;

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
		activity = Phone.start(null).get();
		NativeGame.calls.clear();
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private AlertDialog shownDialog(Runnable send) {
		send.run();
		Phone.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Not installed: the dialog's texts, its store button opens the store page, cancel fails too. */
	private void checkNotInstalled(String store, Consumer<String> setContent, Consumer<String> send, String klass) {
		setContent.accept("Title,Please install,Store,Cancel");
		AlertDialog dialog = shownDialog(() -> send.accept("hi"));
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Please install", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("market://details?id=" + store, started().getDataString());
		shownDialog(() -> send.accept("hi")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals(Arrays.asList(klass + ".callBackNative(1)", klass + ".callBackNative(1)"), NativeGame.received(klass));
	}

	@Test
	public void lineSharesWhenInstalledElseOffersTheStore() {
		install("jp.naver.line.android");
		LINEManager.setContentValue("Title,Please install,Store,Cancel");
		LINEManager.sendMessage("hello world&");
		Phone.idle();
		assertEquals("line://msg/text/hello+world%26", started().getDataString());
		assertEquals(Arrays.asList("LINEManager.callBackNative(0)"), NativeGame.received("LINEManager"));
		shadowOf(activity.getPackageManager()).removePackage("jp.naver.line.android");
		NativeGame.calls.clear();
		checkNotInstalled("jp.naver.line.android", LINEManager::setContentValue, LINEManager::sendMessage, "LINEManager");
	}

	@Test
	public void twitterPostsWhenInstalledElseOffersTheStore() {
		install("com.twitter.android");
		TwitterManager.setContentValue("Title,Please install,Store,Cancel");
		TwitterManager.sendMessage("hello");
		Phone.idle();
		assertEquals("twitter://post?message=hello", started().getDataString());
		assertEquals(Arrays.asList("TwitterManager.callBackNative(0)"), NativeGame.received("TwitterManager"));
		shadowOf(activity.getPackageManager()).removePackage("com.twitter.android");
		NativeGame.calls.clear();
		checkNotInstalled("com.twitter.android", TwitterManager::setContentValue, TwitterManager::sendMessage, "TwitterManager");
	}

	@Test
	public void tooFewContentValuesReportFailed() {
		LINEManager.setContentValue("Title,Message");
		TwitterManager.setContentValue("Title");
		LINEManager.sendMessage("x");
		TwitterManager.sendMessage("x");
		Phone.idle();
		assertEquals(Arrays.asList("LINEManager.callBackNative(1)", "TwitterManager.callBackNative(1)"), NativeGame.received(""));
	}

	@Test
	public void reviewPromptButtonsSendZeroOneTwo() {
		ReviewForwardManager.setContentsValue("Review,Do you like it?,Review,No,Later");
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int button : buttons) {
			AlertDialog dialog = shownDialog(ReviewForwardManager::exec);
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals("Do you like it?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(button).performClick();
		}
		Phone.idle();
		assertEquals(Arrays.asList("ReviewForwardManager.callBackNative(0)", "ReviewForwardManager.callBackNative(1)",
				"ReviewForwardManager.callBackNative(2)"), NativeGame.received("ReviewForwardManager"));
	}

	@Test
	public void browserOpensUrlWithPostData() {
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
		shadowOf(activity.getApplication()).checkActivities(true);
		AppLauncher.start_app("nothing://open");
		assertNull(started());
	}

	@Test
	public void userAgentIsTheDefaultWebViewAgent() {
		String ua = UserAgent.getUA();
		assertTrue(ua.length() > 0);
		assertEquals(WebSettings.getDefaultUserAgent(activity), ua);
		UserAgent.setWebViewUA(ua + " DbokuAU");
		Phone.idle();
	}
}
