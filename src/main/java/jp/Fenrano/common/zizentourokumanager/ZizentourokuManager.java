/*
 * Forwards an opened URL, as a string, to native code through callBackNative, which is implemented
 * in the native library the static block loads when the class initializes.
 */
package jp.Fenrano.common.zizentourokumanager;

import android.net.Uri;
import android.util.Log;

public class ZizentourokuManager {
    private static final String TAG = "ZizentourokuManager";
	
	public static void handleOpenURL(Uri url) {
        Log.d(TAG, "handleOpenURL() url = " + url.toString() + "---- ▽");
        callBackNative(url.toString());
        Log.d(TAG, "handleOpenURL() ---- △");
    }
    
    public static native void callBackNative(String url);
	
    static {
        System.loadLibrary("cocos2dcpp");
    }
}
