package jp.Fenrano.common.linemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LINEManager {
	static String LINE_PACKAGE="jp.naver.line.android";
	private static final String TAG = "LINEManager";
	static String[] m_contents_value;
	public class eResult{
		public static final int success = 0;
		public static final int failed = 1;
	}
	
	// JNI呼び出しのためライブラリをロードする
	static {
		System.loadLibrary("cocos2dcpp");
	}
	
	// コンテキストの確保
	static Activity s_Activity = null;	
	// uiハンドラ(JNIの呼び出しポスト用)
	private static Handler m_uiHandler = null;
	public static void onCreateCall(Activity activity, Handler uiHandler){
		s_Activity = activity;
		m_uiHandler = uiHandler;
	}
	
	// ダイアログの文言をカンマ区切りで受け取る
	public static void setContentValue( String contents ){
		// Index 0 is the dialog title, 1 the message, 2 the positive button and 3 the negative
		// button, so "T,M,OK,NO" gives four entries; text holding extra commas shifts them.
		m_contents_value = contents.split(",");
	}
	
	/**
	 * Returns false only when the package manager does not know the package.
	 */
	public static boolean appInstalled(String packageName) {
		// Starts true, and only NameNotFoundException turns it false.
		boolean bIsInstalled = true;
		Log.d(TAG, "LINEManager.appInstalled() start");
		PackageManager pm = s_Activity.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			Log.d(TAG, "LINEManager.appInstalled() true");
		} catch (PackageManager.NameNotFoundException e) {
			bIsInstalled = false;
			Log.d(TAG, "LINEManager.appInstalled() false");
		}
		return bIsInstalled;
	}
	
	public static void sendMessage(final String message) {
		Log.d(TAG, "LINEManager.sendMessage() start");
		m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					// Blocks the Handler's thread for one second; an interruption just ends the
					// wait early.
					try{ Thread.sleep(1000); }catch(InterruptedException e){}
					if (appInstalled(LINE_PACKAGE)){
						String strEncMessage = message;
						try{
							// URLEncoder writes spaces as '+', so they become %20 instead, e.g.
							// "hi there" becomes "hi%20there"; if encoding throws, the raw message
							// is used.
							strEncMessage = URLEncoder.encode(message,"utf-8").replace("+", "%20");
						}
						catch(UnsupportedEncodingException e){
						}
						Log.d(TAG, "LINE APP INSTALL");
						
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("line://msg/text/"+strEncMessage));
						s_Activity.startActivity(intent);
						
						// Success is reported once the intent is started; if startActivity throws,
						// the catch sends failed alone.
						callBackNative(eResult.success);
					} else {
						Log.d(TAG, "LINE APP NOT INSTALL");
						// Both buttons report failed, and the positive one first opens LINE's
						// store page.
						new AlertDialog.Builder(s_Activity)
						.setTitle( m_contents_value[0] )
						.setMessage( m_contents_value[1] )
						.setPositiveButton( m_contents_value[2], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK button pressed
								
								Uri uri = Uri.parse("market://details?id=" + LINE_PACKAGE);
								Intent intent = new Intent(Intent.ACTION_VIEW,uri);
								
								s_Activity.startActivity(intent);
								
								callBackNative(eResult.failed);
							}
						} )
						.setNegativeButton( m_contents_value[3], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel button pressed
								callBackNative(eResult.failed);
							}
						}).show();
							
					}
				}
				catch(Exception e){
					// Any exception in run reports failed, for example fewer than four dialog
					// strings or startActivity throwing.
					callBackNative(eResult.failed);
				}
			}
		});
		Log.d(TAG, "LINEManager.sendMessage() start");
	}
	
	public static native void callBackNative(int result);
}
