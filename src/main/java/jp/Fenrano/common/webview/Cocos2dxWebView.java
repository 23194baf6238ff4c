/*
 * Keeps one activity in a static field, replaced on each setContext call.
 */
package jp.Fenrano.common.webview;

import android.app.Activity;

/*
 * ゲーム内WebViewが使うアクティビティを保持する
 */
public class Cocos2dxWebView {
	private static Activity s_Activity = null;

	public static void setContext(Activity activity) {
		s_Activity = activity;
	}
}
