package jp.Fenrano.DbokuAU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.Session;
import com.metaps.analytics.Analytics;

import cocos2dcpp.NativeGame;
import it.partytrack.sdk.Track;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part for tests and the start command: the Play Store's billing service on the
 * device, a fresh game state, the activity started as the launcher would, and time passing.
 */
public final class Phone {
	public static PlayStoreBillingService playStore;
	/**
	 * Each Robolectric sandbox loads its own copy of this class, so this flag alone cannot stop a
	 * second install attempt in the same JVM.
	 */
	private static boolean httpInstalled = false;

	/**
	 * The phone's HTTPS stack: as Android's, it asks for chunked streaming only once there is a
	 * body to send (the JDK's refuses a GET once chunked streaming was asked for).
	 */
	static final class AndroidHttps extends HttpURLConnection {
		private final HttpURLConnection c;
		/**
		 * -1 means chunked streaming was not asked for.
		 */
		private int chunk = -1;

		AndroidHttps(URL url, URLConnection jdk) {
			super(url);
			c = (HttpURLConnection) jdk;
		}

		@Override public void setChunkedStreamingMode(int length) { chunk = length; }
		@Override public void setDoOutput(boolean out) {
			c.setDoOutput(out);
			// Chunked mode only takes effect when setChunkedStreamingMode is called before
			// setDoOutput(true).
			if (out && chunk >= 0) {
				c.setChunkedStreamingMode(chunk);
			}
		}
		@Override public void connect() throws IOException { c.connect(); }
		@Override public void disconnect() { c.disconnect(); }
		@Override public boolean usingProxy() { return c.usingProxy(); }
		@Override public InputStream getErrorStream() { return c.getErrorStream(); }
		@Override public String getHeaderField(String name) { return c.getHeaderField(name); }
		@Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
		@Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
		@Override public String getRequestMethod() { return c.getRequestMethod(); }
		@Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
		@Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
		@Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
		@Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
		@Override public void setDoInput(boolean in) { c.setDoInput(in); }
		@Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
		@Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
		@Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
	}

	private static void installHttps() throws Exception {
		final URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getConstructor().newInstance();
		final URLStreamHandler android = new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				return new AndroidHttps(url, new URL(null, url.toString(), jdk).openConnection());
			}
		};
		// A stream handler factory can be set only once per JVM. Returning null for other
		// protocols keeps the JDK's handlers.
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? android : null);
	}

	public static ActivityController<AppActivity> start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		if (!httpInstalled) {
			httpInstalled = true;
			try {
				installHttps();
			} catch (Throwable e) {
				// another sandbox of this JVM installed it
			}
		}
		try {
			// Install time: the permissions that the manifest asks for are granted.
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		// A fresh process: the Facebook SDK keeps the application and session of the last one.
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		// Idling before the clear ensures that work still queued by an earlier start is cleared
		// rather than counted in this run.
		idle();
		NativeGame.calls.clear();
		Analytics.received.clear();
		Track.received.clear();
		// A new billing service for each start, so no purchases carry over between runs.
		playStore = new PlayStoreBillingService(app);
		Intent bind = new Intent(PlayStoreBillingService.BIND_ACTION).setPackage(PlayStoreBillingService.PACKAGE);
		// IabHelper.startSetup reports billing as unavailable when this lookup finds nothing.
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PlayStoreBillingService.PACKAGE;
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// bindService hands playStore to the connection as the service binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PlayStoreBillingService.PACKAGE, info.serviceInfo.name), playStore);
		Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(AppActivity.class, launch).setup();
	}

	/** Runs the main thread's queue until the condition holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		// Counted, since this class's clock is the paused Android one.
		for (int i = 0; i < 500; i++) {
			// 500 rounds with 20 ms sleeps make the ten seconds. The queue always runs once before
			// the first check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** Runs what is queued on the main thread now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
