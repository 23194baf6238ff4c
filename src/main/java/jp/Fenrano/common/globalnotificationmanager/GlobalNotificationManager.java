/*
 * Connects the native cocos2dcpp game code to Google Cloud Messaging, both for getting a device
 * token and for showing pushed messages. onCreateCall must run first, because it stores the
 * activity and UI handler that the token request relies on. A token request is posted to that
 * handler and runs on an AsyncTask. The task hands native code the token, or an empty string on
 * IOException. Incoming GCM broadcasts pass from GcmBroadcastReceiver to GcmIntentService under a
 * wake lock; the service posts a notification for ordinary messages and then releases the wake
 * lock.
 */
package jp.Fenrano.common.globalnotificationmanager;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.R;

public class GlobalNotificationManager {
	static{
        // Loads the native library that implements callBackNative; the native method can only be
        // called after this has run.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Set by onCreateCall and used as the Context for GCM, Play Services checks and resource
     * lookups.
     */
    private static Activity s_Activity = null;
    /**
     * Cached GCM client; registerInBackground creates it itself when getResuestDeviceToken has
     * not.
     */
    private static GoogleCloudMessaging s_gcm = null;

    private static final String TAG = GlobalNotificationManager.class.getSimpleName();
    /**
     * UI-thread handler from onCreateCall; registerInBackground posts to it so the AsyncTask is
     * created and executed on that thread.
     */
    private static Handler m_uiHandler = null;


    /**
     * ライフサイクルコールバック群
     ***************************************************/
    /**
     * mainActivity.onCreate()で呼ばれる
     *
     * @param inActivity MainActivity(cocos2d-xの)
     */
    public static void onCreateCall(Activity inActivity, Handler uiHandler) {
        s_Activity = inActivity;
        m_uiHandler = uiHandler;
    }

    /**
     * デバイストークンを取得する
     */
    public static void getResuestDeviceToken() {
        Log.i(TAG, "GlobalNotificationManager.getResuestDeviceToken() start");
        // Only fetches the client on the caller's thread; the network registration happens later
        // on the AsyncTask.
        s_gcm = GoogleCloudMessaging.getInstance(s_Activity);
        registerInBackground();
        Log.i(TAG, "GlobalNotificationManager.getResuestDeviceToken() end");
    }

    private static boolean checkPlayServices() {
        // Returns true only when Play Services reports SUCCESS; every other status code yields
        // false.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_Activity);
        if (result != ConnectionResult.SUCCESS) {
            Log.i(TAG, "This device is not supported GCM.");
            return false;
        }
        return true;
    }

    private static void registerInBackground() {
    	// Posting lets callers on any thread, such as the game thread, start the task, since
    	// AsyncTask is meant to be created and executed on the UI thread.
    	m_uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
					@Override
			        protected Void doInBackground(Void... params) {
			            Log.i(TAG, "GlobalNotificationManager.registerInBackground() start");
			            String DeviceToken = "";

			            try {
			            	if(s_gcm == null){
			            		s_gcm = GoogleCloudMessaging.getInstance(s_Activity);
			            	}
			                // Blocking network call, hence doInBackground; the sender ID comes
			                // from the gcm_sender_id string resource.
			                DeviceToken = s_gcm.register(s_Activity.getString(R.string.gcm_sender_id));
			                Log.i(TAG, "DeviceToken = " + DeviceToken);
			                // The token reaches native code on this background thread, not on the
			                // UI thread.
			                callBackNative(DeviceToken);
			            } catch (IOException ex) {
			                // On failure, native code still gets one callback, with an empty
			                // string in place of a token.
			                Log.i(TAG, "Error :" + ex.getMessage());
			                // TODO error対応
			                callBackNative("");
			            }
			            Log.i(TAG, "GlobalNotificationManager.registerInBackground() end");

			            return null;
			        }
				};
				    // The three nulls fill the Void varargs, which doInBackground ignores.
				    task.execute(null, null, null);
			}
		});
    }

    /**
     * Implemented in cocos2dcpp; receives the token or an empty string.
     */
    public static native void callBackNative(String deviceToken);

    public static String getSenderId() {
        return s_Activity.getResources().getString(R.string.gcm_sender_id);
    }

    /**
     * Starts GcmIntentService with each received broadcast and holds a wake lock until the service
     * calls completeWakefulIntent.
     */
    public static class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp =
                    new ComponentName(context.getPackageName(),
                            GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }

    public static class GcmIntentService extends IntentService {
        private static final String TAG = "GcmIntentService";
        /**
         * Base notification ID; adding s_send_counter gives each notification its own ID, so
         * earlier ones are not replaced.
         */
        public static final int NOTIFICATION_ID_ALIAS = 1000;
        /**
         * Static, so the count carries across service instances but starts again at 0 in a new
         * process.
         */
        private static int s_send_counter = 0;
        private NotificationManager mNotificationManager;
        private static final String Vibrator = null;

        public GcmIntentService() {
            super("GcmIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            // Only ordinary messages produce a notification; send errors and server deletions are
            // just logged.
            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d(TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.d(TAG, "Deleted messages on server: " + extras.toString());
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Post notification of received message.
                    sendNotification(extras);
                }
            }
            // Releases the wake lock that GcmBroadcastReceiver took.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

        // Notifier
        private void sendNotification(Bundle data) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            String message = data.getString("message");
            String title = data.getString("title");
            String sound = "";
            if (data.containsKey("sound")) {
                sound = data.getString("sound");
            }

            // Tapping any of these notifications opens AppActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, AppActivity.class), 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.actionbar_icon)
                            .setContentTitle(title)
                            .setTicker(message)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message))
                            .setContentText(message);

            // Lights and vibration are always system defaults; sound joins them only when no
            // custom sound is named.
            int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            if (sound.length() == 0 || sound.compareTo("default") == 0) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound);
                mBuilder.setSound(soundUri);
            }

            mBuilder.setDefaults(defaults);
            mBuilder.setContentIntent(contentIntent);

            // Example: the third message in a process gets ID 1000 + 2 = 1002, and the counter
            // then becomes 3.
            mNotificationManager.notify(NOTIFICATION_ID_ALIAS + s_send_counter, mBuilder.build());
            s_send_counter++;
        }
    }
}
