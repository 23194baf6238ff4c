/*
 * Opens a URL with an ACTION_VIEW intent using the Context stored by onCreateCall, so onCreateCall
 * must run before start_app.
 */
package jp.Fenrano.common.applauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppLauncher {
	
	// 以下でログ出しするための定数
	private static final String TAG = "AppLauncher";
	
	// コンテキストをstaticで保持
	private static Context m_Context = null;
	
	/**
	 * onCreate時の処理
	 * @param context
	 */
	public static void onCreateCall( final Context context ) {
		m_Context = context;
	}
	
	// URLでアプリケーション起動を呼び出す
	public static void start_app(String url)
	{
		// アプリ起動
		Log.d(TAG, "AppLauncher disp url = " + url);
		Uri uri = Uri.parse( url );
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// Any failure here, including no app able to handle the Uri or a context that is still
			// null, is caught and ignored.
			m_Context.startActivity(intent);
		} catch (Exception e) {

		}
	}

}
