/*
 * Robolectric tests that start AppActivity through Phone.start and check what it reports at
 * startup and when a URL arrives. They also check the version strings, cache path removal,
 * clipboard copy and proxy hand-off. Phone.start clears the recorded native calls, so each test
 * sees only its own.
 */
package jp.Fenrano.DbokuAU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cocos2dcpp.NativeGame;

import java.io.File;

import jp.Fenrano.common.facebookmanager.FacebookManager;
import jp.Fenrano.common.googleplaygameservice.GooglePlayGameServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startSetsUpManagersVersionAndCache() {
		// A plain launch is expected to send exactly one return-from-background callback to the
		// native side.
		AppActivity activity = Phone.start(null).get();
		assertEquals("1.0", AppActivity.getAppVersionInJava());
		assertEquals("1", AppActivity.getAppRevisionInJava());
		assertEquals(activity.getCacheDir().getAbsolutePath(), AppActivity.getCachePathInJava());
		assertTrue(GooglePlayGameServiceManager.m_Helper != null);
		assertFalse(FacebookManager.isActiveSession());
		assertEquals(1, NativeGame.received("HikitsugiManager.callBackNative(handleReturnFromBackGround)").size());
	}

	@Test
	public void launchUrlGoesToHikitsugiOnly() {
		// A URL given at launch goes to the Hikitsugi handler only, never to Zizentouroku.
		Phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dbokuau://hikitsugi?code=42")));
		assertEquals(1, NativeGame.received("HikitsugiManager.callBackNative(dbokuau://hikitsugi?code=42)").size());
		assertTrue(NativeGame.received("ZizentourokuManager").isEmpty());
	}

	@Test
	public void urlWhileRunningGoesToZizentourokuAndHikitsugi() {
		ActivityController<AppActivity> controller = Phone.start(null);
		// A URL delivered while the app is running goes to both handlers, once each.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dbokuau://zizen?id=7")));
		assertEquals(1, NativeGame.received("ZizentourokuManager.callBackNative(dbokuau://zizen?id=7)").size());
		assertEquals(1, NativeGame.received("HikitsugiManager.callBackNative(dbokuau://zizen?id=7)").size());
	}

	@Test
	public void returnFromBackgroundTellsNative() {
		ActivityController<AppActivity> controller = Phone.start(null);
		// Cleared after start so that only the callback from the restart below is counted.
		NativeGame.calls.clear();
		controller.pause().stop().restart().resume();
		assertEquals(1, NativeGame.received("HikitsugiManager.callBackNative(handleReturnFromBackGround)").size());
	}

	@Test
	public void removeCachePathDeletesTheCacheFiles() throws Exception {
		Phone.start(null);
		File file = new File(AppActivity.getCachePathInJava(), "download.bin");
		// createNewFile returns true only if the file was newly made, which proves that removal
		// has something to delete.
		assertTrue(file.createNewFile());
		AppActivity.removeCachePathInJava();
		assertFalse(file.exists());
	}

	@Test
	public void copyBoardPutsTextOnTheClipboard() {
		AppActivity activity = Phone.start(null).get();
		AppActivity.setStringToCopyBoardInJava("invite-code-123");
		// Idles before reading the clipboard, which the test expects to be set through the
		// main-thread queue.
		Phone.idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-code-123", clipboard.getText().toString());
	}

	@Test
	public void proxyIsSentToNativeAtStart() {
		// Set before start and cleared in finally so later tests see no proxy. With no port
		// property, the test expects port 80.
		System.setProperty("http.proxyHost", "proxy.example");
		try {
			Phone.start(null);
		} finally {
			System.clearProperty("http.proxyHost");
		}
		assertEquals(1, NativeGame.received("NetworkInfomationReceiver.setProxy(proxy.example:80)").size());
	}
}
