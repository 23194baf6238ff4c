/*
 * Robolectric tests of InAppBillingManager: setup, the purchase-screen round trip and the codes
 * that reach callBackNative_Event. The purchase flow is replayed by hand. buy() is expected to
 * start an intent sender with request code 10001, Phone.playStore supplies the result that screen
 * would give, and that result goes to the activity's onActivityResult. After each test
 * NativeGame.appStop is reset and the activity destroyed.
 */
package jp.Fenrano.common.inappbillingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cocos2dcpp.NativeGame;

import java.util.Arrays;
import java.util.List;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;

	@Before
	public void start() {
		controller = Phone.start(null);
		activity = controller.get();
	}

	@After
	public void finish() {
		NativeGame.appStop = false;
		controller.destroy();
	}

	private void init() {
		InAppBillingManager.init(true);
		// Setup finishes asynchronously, so the test idles until the manager writes this exact log
		// line, which it takes as the end of setup.
		Phone.idleUntil(() -> ShadowLog.getLogsForTag("InAppBillingManager").stream().anyMatch(l -> l.msg.equals("課金未処理アイテムなし")));
		// Setup's own native calls are dropped, so each test sees only what follows.
		NativeGame.calls.clear();
	}

	/** Buys, then the purchase screen answers as the store stand-in says. */
	private List<String> buyAndAnswer(String sku) throws Exception {
		InAppBillingManager.buy(sku);
		Phone.idle();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(10001, request.requestCode);
		Object[] screen = Phone.playStore.purchaseScreenResult();
		// Index 0 of the screen result is the result code and index 1 the data intent.
		activity.onActivityResult(request.requestCode, (Integer) screen[0], (Intent) screen[1]);
		// The prefix keeps only the Event calls, so a callBackNative_ReceiptCheck call is not
		// counted.
		return NativeGame.received("InAppBillingManager.callBackNative_Event");
	}

	@Test
	public void initSetsUpAndFindsNothingOwned() {
		init();
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		assertTrue(NativeGame.received("InAppBillingManager.callBackNative").isEmpty());
	}

	@Test
	public void cancelledPurchaseScreenSendsUserCancelled() throws Exception {
		init();
		// A cancelled screen gives 7 with empty purchase fields and detailsId 3023.
		assertEquals(Arrays.asList("InAppBillingManager.callBackNative_Event(7, , , , , 3023)"), buyAndAnswer("consumable_001"));
	}

	@Test
	public void destroyDisposesTheHelper() {
		init();
		controller.destroy();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		// A new activity, so the destroy in @After has one that is not yet destroyed.
		controller = Phone.start(null);
	}

	@Test
	public void buyBeforeSetupSendsUnknownError() {
		InAppBillingManager.buy("consumable_001");
		// Without init, buy answers at once with detailsId 3002, so no idling is needed.
		assertEquals(Arrays.asList("InAppBillingManager.callBackNative_Event(7, , , , , 3002)"), NativeGame.received("InAppBillingManager.callBackNative"));
	}

	@Test
	public void paidPurchaseIsRefusedWithoutTheGamesKey() throws Exception {
		init();
		// The store reports a paid purchase, but the key from native is empty. Native is expected
		// to get 7 with the SKU, an order id beginning "GPA." and detailsId 3021.
		Phone.playStore.makePurchases(true);
		List<String> events = buyAndAnswer("consumable_001");
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("InAppBillingManager.callBackNative_Event(7, consumable_001, GPA."));
		assertTrue(events.get(0), events.get(0).endsWith(", 3021)"));
	}

	@Test
	public void appStopStartsNoPurchaseAndOtherResultsAreLeft() {
		init();
		NativeGame.appStop = true;
		InAppBillingManager.buy("consumable_001");
		Phone.idle();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// Request code 55 is not the purchase code 10001, so the result is not consumed and
		// nothing goes to native.
		assertFalse(InAppBillingManager.onActivityResultCall(55, Activity.RESULT_OK, new Intent()));
		assertTrue(NativeGame.received("InAppBillingManager.callBackNative").isEmpty());
	}
}
