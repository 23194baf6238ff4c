/*
 * Loads the native library and exposes a native query for whether the app is stopped.
 */
package jp.Fenrano.common.platformmanager;

/*
 * アプリケーションの状態を取得
 */
public class PlatformManager {
	
	private static final String TAG = "PlatformManager";
	
	static{
        System.loadLibrary("cocos2dcpp");
	}
	
	static native public boolean isAppStop();

}
