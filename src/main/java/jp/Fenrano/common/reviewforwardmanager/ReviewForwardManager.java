/*
 * Shows a non-cancelable dialog with three buttons on the UI handler and reports the chosen button
 * to native code. The dialog texts come from one comma-separated string passed to
 * setContentsValue, in order: title, message, positive label, negative label, neutral label.
 * onCreateCall must supply the activity and handler, and setContentsValue must run before exec.
 */
package jp.Fenrano.common.reviewforwardmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import jp.Fenrano.DbokuAU.R;

public class ReviewForwardManager {
	
	private static final String TAG = "ReviewForwardManager";
	
	/**
	 * Codes sent to callBackNative: positive button 0, negative button 1, neutral button 2.
	 */
	final static int eExecResult_exec = 0;
	final static int eExecResult_cancel = eExecResult_exec + 1;
	final static int eExecResult_later = eExecResult_cancel + 1;
	
	static{
        System.loadLibrary("cocos2dcpp");
	}
	static native public void callBackNative(int a_execResult);
	
	static String m_contents_value[];
	private static Activity s_Activity = null;
	private static Handler m_uiHandler = null; 
	
	public static void onCreateCall(Activity a_activity, Handler a_uiHandler){
		ReviewForwardManager.s_Activity = a_activity;
		ReviewForwardManager.m_uiHandler = a_uiHandler;
	}
	
	public static void setContentsValue(String a_val){
		// Needs at least five fields, and a label that contains a comma shifts the later ones.
		// split drops trailing empty fields, so the last label must be non-empty. Example:
		// "T,M,Yes,No,Later" gives title T and neutral label Later.
		m_contents_value =  a_val.split(",");
	}

	public static void exec(){
		Log.d(TAG, "ReviewForwardManager.exec() start");
		// Only queues the dialog; exec returns before the user answers, and the answer arrives
		// later through callBackNative.
		m_uiHandler.post(new Runnable() {
              public void run() {
                      // Not cancelable, so the back key cannot close it without a button reporting
                      // a result.
                      new AlertDialog.Builder(ReviewForwardManager.s_Activity)
                          .setIcon(R.drawable.icon)
                          .setTitle(m_contents_value[0])
                          .setMessage(m_contents_value[1])
                          .setPositiveButton(m_contents_value[2], new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                            	  Log.d(TAG, "NegativeButton start");
                            	  ReviewForwardManager.callBackNative(eExecResult_exec);
                              }
                          })
                          .setNegativeButton(m_contents_value[3], new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                            	  Log.d(TAG, "PositiveButton start");
                            	  ReviewForwardManager.callBackNative(eExecResult_cancel);
                              }
                          })
                          .setNeutralButton(m_contents_value[4], new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                            	  Log.d(TAG, "setNeutralButton start");
                            	  ReviewForwardManager.callBackNative(eExecResult_later);
                              }
                          })
                          .setCancelable( false )
                          .show();
              }
		});
		Log.d(TAG, "ReviewForwardManager.exec() end");
		
	}

}
