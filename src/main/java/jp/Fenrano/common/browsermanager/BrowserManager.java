/*
 * Opens a browser on a URL plus query data by posting the launch to the Handler stored in
 * onCreateCall; urlEncode builds a percent-encoded query string.
 */
package jp.Fenrano.common.browsermanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BrowserManager {
	
	// 以下でログ出しするための定数
	private static final String TAG = "BrowserManager";
	
	// コンテキストとUIスレッドのハンドラをstaticで保持
	private static Context m_Context = null;
	private static Handler m_uiHandler = null;
	
	/**
	 * onCreate時の処理
	 * @param context
	 */
	public static void onCreateCall( final Context context, Handler handler ) {
		
		m_Context = context;
		m_uiHandler = handler;
	}
	
	// URLでブラウザ起動を呼び出す
	public static void disp(final String url, final String postdata)
	{
		// The runnable sleeps one second on the handler's thread before starting the activity;
		// postdata is appended after "?" unchanged.
		m_uiHandler.post(
			new Runnable(){
				public void run()
				{
					// 1秒待機する
			  	      try {
			  	    	    Thread.sleep(1000);
			  	      } catch (InterruptedException ex){ }
					// ブラウザ起動
			  	      String links = url + "?" + postdata;
					Log.d(TAG, "Browser disp url = " + links);
			  	      Uri uri = Uri.parse(links);
			  	      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			  	      m_Context.startActivity(intent);
				}
			}
		);
	};

	// URLでのエンコードを行う
	public static String urlEncode(String query)
	{
		String output = "";
		// Only values are encoded and keys are kept as is: "a=1&b=x=y z" gives "a=1&b=x%3Dy+z",
		// because text after the first "=" is rejoined before URLEncoder sees it.
		String[] param = query.split("&");
		
		for (int i = 0; i < param.length; i++) {
			if(i > 0) output += "&";
			// A pair without a value, such as "a" or "a=", becomes "a=", and an empty query yields
			// "=".
			String[] keyval = param[i].split("=");
			try{
				String en_param = "";
				for(int j = 1; j < keyval.length; j++) {
					if (j > 1) en_param += "=";
					en_param += keyval[j];
				}
				output += keyval[0] + "=" + URLEncoder.encode(en_param, "UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				return query;
			}
		}
		return output;
	}
}
