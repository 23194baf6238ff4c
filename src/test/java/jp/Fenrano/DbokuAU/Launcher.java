package jp.Fenrano.DbokuAU;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on Robolectric as the phone would: the launcher intent, or a VIEW intent for the
 * URL given as the first argument. The Android log goes to stdout; the activity is sent to the
 * background and back, then finished.
 */
public class Launcher {
	public static void main(String[] args) {
		// A system property, since the runner loads this class again in its sandbox.
		System.setProperty("url", args.length > 0 ? args[0] : "");
		// The exit code is 0 only when the test passed, and 1 otherwise.
		System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() {
			ShadowLog.stream = System.out;
			String url = System.getProperty("url", "");
			// An empty argument means starting with the launcher intent.
			ActivityController<AppActivity> controller = Phone.start(url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			Phone.idle();
			System.out.println("== to the background and back");
			controller.pause().stop().restart().resume();
			Phone.idle();
			System.out.println("== finish");
			// finish comes before the lifecycle calls, so the activity is already finishing when
			// it is destroyed.
			controller.get().finish();
			controller.pause().stop().destroy();
		}
	}
}
