/*
 * Robolectric tests of local messages scheduled through LocalNotificationManager and of push
 * registration and display through GlobalNotificationManager. Each test starts an AppActivity and
 * reads alarms and posted notifications from Robolectric's AlarmManager and NotificationManager
 * shadows. Alarms are fired by sending their PendingIntents, and the main looper is then idled so
 * the receiver runs. Push tests broadcast a GCM receive intent, take the service it starts and
 * call onHandleIntent on it directly. GoogleCloudMessaging.serviceReachable is set back to true
 * after every test.
 */
package jp.Fenrano.common.globalnotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cocos2dcpp.NativeGame;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;
import jp.Fenrano.DbokuAU.R;
import jp.Fenrano.common.localnotificationmanager.LocalNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void start() {
		controller = Phone.start(null);
		activity = controller.get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void reachable() {
		GoogleCloudMessaging.serviceReachable = true;
	}

	private static String title(Notification n) {
		// Reads the title from where Notification.Builder stores it in extras.
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void scheduledMessagesShowWhenDue() throws Exception {
		LocalNotificationManager.sendRequestMessages("Stamina", "Stamina is full", 60, "");
		LocalNotificationManager.sendRequestMessages("Event", "The event starts", 120, "chime");
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			// Fired in scheduling order; the asserts below expect ids 0 and 1 in that same order.
			alarm.operation.send();
		}
		Phone.idle();
		assertEquals("Stamina", title(notifications.getNotification(0)));
		assertEquals("Stamina is full", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Event", title(notifications.getNotification(1)));
		// A sound name becomes an android.resource URI into the package's raw folder.
		assertEquals(Uri.parse("android.resource://jp.Fenrano.DbokuAU/raw/chime"), notifications.getNotification(1).sound);
		assertEquals(R.drawable.actionbar_icon, notifications.getNotification(1).icon);
	}

	@Test
	public void startCancelsEveryMessage() throws Exception {
		LocalNotificationManager.sendRequestMessages("A", "a", 60, "");
		LocalNotificationManager.sendRequestMessages("B", "b", 60, "");
		alarms.getScheduledAlarms().get(0).operation.send();
		Phone.idle();
		assertEquals(1, notifications.size());
		// Going through stop and restart back to resume is expected to cancel every pending alarm
		// and remove the message already shown.
		controller.pause().stop().restart().resume();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, notifications.size());
		// one that was already on its way from the cancelled batch is dropped
		activity.sendBroadcast(new Intent(activity, LocalNotificationManager.MessageReceiver.class).putExtra("counter", 1).putExtra("sound", ""));
		Phone.idle();
		assertEquals(0, notifications.size());
	}

	@Test
	public void messagesOutliveTheProcessThatScheduledThem() throws Exception {
		LocalNotificationManager.sendRequestMessages("A", "a", 60, "");
		LocalNotificationManager.sendRequestMessages("B", "b", 60, "");
		// the process dies; the alarm starts a new one for the receiver
		ReflectionHelpers.setStaticField(LocalNotificationManager.class, "s_send_counter", 0);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarm.operation.send();
		}
		Phone.idle();
		assertEquals("B", title(notifications.getNotification(1)));
		// the app started again cancels what the earlier process scheduled
		Phone.start(null);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/**
	 * Requests the token, waits until GlobalNotificationManager's callback reaches native and
	 * returns the text inside its parentheses. For example,
	 * "GlobalNotificationManager.callBackNative(abc)" gives "abc", and an empty token gives "".
	 */
	private String deviceToken() {
		// Cleared first, so get(0) below is this request's answer.
		NativeGame.calls.clear();
		GlobalNotificationManager.getResuestDeviceToken();
		Phone.idleUntil(() -> !NativeGame.received("GlobalNotificationManager").isEmpty());
		String call = NativeGame.received("GlobalNotificationManager").get(0);
		return call.substring(call.indexOf('(') + 1, call.length() - 1);
	}

	@Test
	public void deviceTokenGoesToNative() throws Exception {
		// Registers directly with the same sender id to get the token that the manager is expected
		// to pass on.
		String expected = GoogleCloudMessaging.getInstance(activity).register(activity.getString(R.string.gcm_sender_id));
		assertTrue(expected.length() > 0);
		assertEquals(expected, deviceToken());
	}

	@Test
	public void refusedRegistrationSendsEmptyToken() {
		// When registration is refused, native still gets a call, with an empty token.
		GoogleCloudMessaging.serviceReachable = false;
		assertEquals("", deviceToken());
	}

	/** A push arrives: the receiver hands it to the service, which the phone then runs. */
	private void push(String type, String title) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
				.putExtra("title", title).putExtra("message", title + " body").putExtra("sound", "default");
		// A null type makes an ordinary message. Otherwise message_type marks the push as a send
		// error or a deleted notice.
		if (type != null) {
			intent.putExtra("message_type", type);
		}
		activity.sendBroadcast(intent);
		Phone.idle();
		// Robolectric only records the service start, so the test checks its class and then builds
		// the service and calls its handler itself.
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GlobalNotificationManager.GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GlobalNotificationManager.GcmIntentService.class, service).create().get().onHandleIntent(service);
	}

	@Test
	public void receivedPushesAreShownWithIdsFrom1000() {
		push(null, "Gift");
		push(null, "Update");
		// Push notification ids start at 1000 and go up by one for each push.
		assertEquals("Gift", title(notifications.getNotification(1000)));
		assertEquals("Update", title(notifications.getNotification(1001)));
	}

	@Test
	public void errorAndDeletedPushesShowNothing() {
		push(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, "x");
		push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "y");
		// The service is still started for both pushes, but neither posts anything.
		assertEquals(0, notifications.size());
	}
}
