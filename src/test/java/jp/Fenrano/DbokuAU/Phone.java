package jp.Fenrano.DbokuAU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.Session;
import com.metaps.analytics.Analytics;

import cocos2dcpp.NativeGame;
import it.partytrack.sdk.Track;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's part for tests and the start command: the Play Store's billing service on the
 * device, a fresh game state, the activity started as the launcher would, and time passing.
 */
public final class Phone {
	public static PlayStoreBillingService playStore;

	public static ActivityController<AppActivity> start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		NativeGame.calls.clear();
		Analytics.received.clear();
		Track.received.clear();
		Session.setActiveSession(null);
		playStore = new PlayStoreBillingService(app);
		Intent bind = new Intent(PlayStoreBillingService.BIND_ACTION).setPackage(PlayStoreBillingService.PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PlayStoreBillingService.PACKAGE;
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PlayStoreBillingService.PACKAGE, info.serviceInfo.name), playStore);
		Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(AppActivity.class, launch).setup();
	}

	/** Runs the main thread's queue until the condition holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting");
	}

	/** Runs what is queued on the main thread now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
