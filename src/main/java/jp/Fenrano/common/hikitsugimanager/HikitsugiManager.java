/*
 * Passes URL opens and returns from the background to native code through a single string
 * callback. The string is either the URL text or the fixed word handleReturnFromBackGround, so
 * native code must tell the two apart by content.
 */
package jp.Fenrano.common.hikitsugimanager;

import android.net.Uri;
import android.util.Log;

public class HikitsugiManager {

	static{
        System.loadLibrary("cocos2dcpp");
    }

    private static final String TAG = "HikitsugiManager";


    public static void handleOpenURL(Uri url){
        Log.d(TAG, "handleOpenURL() url = " + url.toString() + "---- ▽");
        callBackNative(url.toString());
        Log.d(TAG, "handleOpenURL() url = " + "---- △");
    }

    public static void handleReturnFromBackGround(){
        Log.d(TAG, "handleReturnFromBackGround() ---- ▽");
        callBackNative("handleReturnFromBackGround");
        Log.d(TAG, "handleReturnFromBackGround() ---- △");
    }

    public static native void callBackNative(String url);
}
