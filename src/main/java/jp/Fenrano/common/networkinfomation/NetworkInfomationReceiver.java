/*
 * Loads the native library and declares the native receiver for the proxy string.
 */
package jp.Fenrano.common.networkinfomation;

/*
 * ネットワーク情報受け取りクラス
 */

public class NetworkInfomationReceiver{
	static
	{
        System.loadLibrary("cocos2dcpp");
	}
	
	static public native void setProxy(String proxy);
	
	public void test(){
	}
		
}
