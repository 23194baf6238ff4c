/*
 * Keeps a static Context set by onCreateCall and uses it to read the platform's default WebView
 * user-agent string and to set a user-agent on a WebView. Call onCreateCall first; setWebViewUA
 * also needs that Context to be an Activity, since it casts it to post work on the UI thread.
 */
package jp.Fenrano.common.useragent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class UserAgent{
    private static final String TAG = "UserAgent";
    /**
     * Null until onCreateCall runs; getUA and setWebViewUA both read it.
     */
    private static Context m_Context = null;
    
    public static void onCreateCall(Context context) {
		m_Context = context;
    }
    
    public static String getUA() {
        Log.d(TAG, "getUA() ---- ▽");
        String userAgent = WebSettings.getDefaultUserAgent(m_Context);
        Log.d(TAG, "getUA() ---- △");
		return userAgent;
    }
    
    public static void setWebViewUA(final String userAgent) {
        Log.d(TAG, "setWebViewUA() url = " + userAgent + "---- ▽");
        Activity homeActivity = (Activity)m_Context;
        // WebView must be created and configured on the UI thread
        homeActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView webview = new WebView(m_Context);
                webview.getSettings().setUserAgentString(userAgent);
            }
        });
        Log.d(TAG, "setWebViewUA() url = " + userAgent + "---- △");
    }
}
