/*
 * Schedules local notifications requested by the game and shows them when their alarms fire.
 * onCreateCall restores the Activity and the saved counter, and onStartCall cancels every pending
 * alarm and shown notification. sendRequestMessages builds a broadcast PendingIntent for
 * MessageReceiver and sets a wake-up alarm for it. MessageReceiver compares the counter it
 * receives with the saved one, builds the notification and posts it under that counter as its id.
 */
package jp.Fenrano.common.localnotificationmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.R;

/**
 * Schedules local notifications with AlarmManager. Each request is keyed by s_send_counter, so
 * cancelling rebuilds the same keys 0..s_send_counter-1. The counter is also saved in the
 * preferences, so that a later process and the receiver see it.
 */
public class LocalNotificationManager {
	private static final String TAG = "LocalNotificationManager";
	static Activity s_Activity;
	static int s_send_counter = 0;

	public LocalNotificationManager() {
		
	}

	public static  void onCreateCall(Activity activity){
		s_Activity = activity;
		// Restoring the count lets canselAllMessage reach alarms that an earlier process
		// scheduled.
		s_send_counter = savedSendCounter(activity);
	}
	public static void onStartCall(){
		// Each start of the app clears pending alarms, so only messages requested after the start
		// remain scheduled.
		canselAllMessage();
	}
	
	public static void sendRequestMessages(String title, String message, int intvl_second, String sound ){
		Log.d(TAG, "LocalNotificationManager.sendRequestMessages() in Android start");
		Log.d(TAG, "title = " + title + "message = " + message + "intvl_second = " + intvl_second);
		PendingIntent intent = createMessage(title, message, s_send_counter, sound);//メッセージ作成
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());//現在の時刻
		// intvl_second 3600 sets the alarm one hour from now; zero or a negative value gives a
		// time already past, which AlarmManager fires at once.
		calendar.add(Calendar.SECOND, intvl_second);
		AlarmManager am = (AlarmManager)s_Activity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
		// The counter is used before it is incremented, so the first message gets 0 and the saved
		// count becomes 1; it is saved straight away so the receiver reads the new count.
		s_send_counter++;
		saveSendCounter();
		Log.d(TAG, "LocalNotificationManager.sendRequestMessages() in Android end");
	}

	// 設定されている通知をキャンセル
	public static void canselAllMessage(){
		Log.d(TAG, "LocalNotificationManager.canselAllMessage() in Android start");
		// The counters issued since the last cancel are rebuilt, those of an earlier process too.
		for (int i = 0; i < s_send_counter; i++){
			// Extras are null because PendingIntent matching ignores extras; the type "ln"+i built
			// in createMessage is what matches the scheduled intent.
			PendingIntent intent = createMessage(null,null,i,null);
			AlarmManager am = (AlarmManager)s_Activity.getSystemService(Context.ALARM_SERVICE);
			am.cancel(intent);
			// Cancels the PendingIntent itself as well as the alarm that holds it.
			intent.cancel();
		}
		s_send_counter = 0;
		saveSendCounter();
		NotificationManager notificationManager = (NotificationManager)s_Activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes notifications that have already been shown.
		notificationManager.cancelAll();
		Log.d(TAG, "LocalNotificationManager.canselAllMessage() in Android end");
	}

	// s_send_counter as saved in the preferences, which outlive the process
	private static int savedSendCounter(Context context){
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt("s_send_counter", 0);
	}

	private static void saveSendCounter(){
		s_Activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putInt("s_send_counter", s_send_counter).commit();
	}

	private static PendingIntent createMessage(String title, String message, int counter, String sound){
		// ローカル通知を判別できるキー
		Intent i = new Intent( s_Activity.getApplicationContext(), MessageReceiver.class );
		i.putExtra("title",title);
		i.putExtra("message",message);
		i.putExtra("counter",counter);
		i.putExtra("sound",sound);
		// Every PendingIntent uses request code 0, so the type is what keeps them apart; without
		// it each message would share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite
		// the earlier extras.
		i.setType("ln" + counter);
		return PendingIntent.getBroadcast( s_Activity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
	}
	
	//-----------------------------------------------------------------
	// 以下、内部クラス
	//-----------------------------------------------------------------

	// 通知表示クラス
	public static class MessageReceiver extends BroadcastReceiver
	{
		public void onReceive( Context context, Intent intent ){
			Log.d(TAG, "LocalNotificationManager.MessageReceiver.onReceive() in Android start");
			// A missing extra reads as 0. A message scheduled with counter 2 left a saved count of
			// 3, so it passes the check below.
			int counter = intent.getIntExtra("counter", 0);
			// A counter above the saved count belongs to a cancelled batch and is dropped.
			// Counters at or below it still show, including one left from an older batch.
			if (counter > savedSendCounter(context)){
				return;
			}

			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String sound = intent.getStringExtra("sound");
			int defaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE;
			// 通知クリック時に起動するアクティビティの設定
			Intent startIntent = new Intent( context, AppActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// All notifications share this content intent; REORDER_TO_FRONT brings a running
			// AppActivity forward instead of starting another.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);	// デフォルト
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.actionbar_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setLargeIcon(largeIcon)// アイコンを設定
				.setTicker(message)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
			if( sound.length() != 0 ){
				Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
				notificationBuilder.setSound(uri);
			}else{
				defaults = defaults | NotificationCompat.DEFAULT_SOUND;//サウンドを有効にする
			}
			notificationBuilder.setDefaults( defaults );
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The counter doubles as the notification id, so a later message with the same
			// counter, as happens after a cancel resets them to 0, replaces the one shown.
			notificationManager.notify(counter, notificationBuilder.build());
			Log.d(TAG, "LocalNotificationManager.MessageReceiver.onReceive() in Android end");
		}
	};
}
