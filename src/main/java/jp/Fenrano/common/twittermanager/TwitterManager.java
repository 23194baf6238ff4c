package jp.Fenrano.common.twittermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class TwitterManager {
	
	private static final String TAG = "TwitterManager";
	
	/**
	 * Package name checked for installation and also used in the store link.
	 */
	static String TWITTER_PACKAGE = "com.twitter.android";
	
	static String m_contents_value[];
	static Activity s_Activity = null;
	private static Handler m_uiHandler = null; 
	
	/**
	 * Result codes passed to callBackNative.
	 */
	public class eResult {
		public final static int success = 0;
		public final static int failed  = 1;
	};

	static{
        System.loadLibrary("cocos2dcpp");
	}
	
	static native public void callBackNative(int a_execResult);
	
	public static void onCreateCall(Activity a_activity, Handler a_uiHandler){
		TwitterManager.s_Activity = a_activity;
		TwitterManager.m_uiHandler = a_uiHandler; 
	}
	
	public static void setContentValue(String a_val){
		// Up to four fields are read; split drops trailing empty fields, so the last label must be
		// non-empty.
		m_contents_value =  a_val.split(",");
	}
	
	// 指定したPackageがInstallされているかを調べる
	public static boolean appInstalled(String packageName) {
		Log.d(TAG, "TwitterManager.appInstalled() start");
		// Starts true and is cleared only when the package manager reports the name as unknown.
		boolean installed = true;
   
        // Requires onCreateCall to have set the activity.
        PackageManager pm = s_Activity.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Log.d(TAG, "TwitterManager.appInstalled() true");
        }catch(PackageManager.NameNotFoundException e){
            installed = false;
            Log.d(TAG, "TwitterManager.appInstalled() false");
        }
        return installed;
    }
	
	public static void sendMessage(final String a_message) {
		Log.d(TAG, "TwitterManager.sendMessage() start");
		m_uiHandler.post(new Runnable() {
              public void run() {
            	  try {
			        	  try {
			                    // Waits one second before checking; this runs on the handler's
			                    // thread, which is blocked during the wait.
			                    Thread.sleep(1000);
			                } catch (InterruptedException e) {}
		                	  if(appInstalled(TWITTER_PACKAGE)){
		                		Log.d(TAG, "Twitter APP INSTALL");
		                		callBackNative(eResult.success);
		
		                		Intent intent = new Intent();
		                		intent.setAction(Intent.ACTION_VIEW);
		                		// The message is URI-encoded so spaces and symbols survive; for
		                		// example "a b" becomes message=a%20b.
		                		intent.setData(Uri.parse("twitter://post?message=" + Uri.encode(a_message)));
		                		try{
		                			s_Activity.startActivity(intent);
		                	// Twitter IntentにURIスキームが無いとクラッシュするので回避する	
		                		}
		                		catch(Exception e){
		                			Log.d(TAG, "TWITTER_PACKAGE is true, but Twitter APP NOT INSTALL");
		                			// Shows only the first label as a title, with no buttons, and
		                			// sends no further result.
		                			new AlertDialog.Builder(s_Activity)
		                				.setTitle(m_contents_value[0])
		                				.show();
		                		}
		                	}else{
							
		                		Log.d(TAG, "Twitter APP NOT INSTALL");						
		                			// Both buttons report failure; only the store button also
		                			// opens the market listing.
		                			new AlertDialog.Builder(s_Activity)
		                			.setTitle(m_contents_value[0])
		                			.setMessage(m_contents_value[1])
		                			.setPositiveButton(m_contents_value[2], new DialogInterface.OnClickListener() {
		                				public void onClick(DialogInterface dialog, int which) {
		                					Uri uri = Uri.parse("market://details?id=" + TWITTER_PACKAGE);
		                					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		                					s_Activity.startActivity(intent);
		                					TwitterManager.callBackNative(eResult.failed);
		                				}
		                			})
		                			.setNegativeButton(m_contents_value[3], new DialogInterface.OnClickListener() {
		                				public void onClick(DialogInterface dialog, int which) {
		                					TwitterManager.callBackNative(eResult.failed);
		                				}
		                			})
		                			.show();
		                	}
		                }catch(Exception e){
		                	// Any other exception in the task, for example from a missing or too
		                	// short label array, reports failure.
		                	TwitterManager.callBackNative(eResult.failed);
		                }
		  		}
		});
		
		Log.d(TAG, "TwitterManager.sendMessage() start");
	}

}
