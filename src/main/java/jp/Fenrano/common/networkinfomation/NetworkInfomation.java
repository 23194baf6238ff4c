/*
 * Reads the JVM's HTTP proxy system properties and, when init runs, passes them to native code as
 * one host:port string.
 */
package jp.Fenrano.common.networkinfomation;

import android.content.Context;

/*
 * ネットワーク情報取得クラス
 */
public final class NetworkInfomation {

	static private Context m_Context;

	public static void init(Context context)
	{
		m_Context = context;
		
		NetworkInfomationReceiver.setProxy(getProxy());
	}
	
	public static String getProxy()
	{
		String proxy = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		
		if(proxy != null)
		{
			if(port==null)
			{
				// A host without a port gets 80, so host h becomes h:80; with no host the result
				// is empty and any port is ignored.
				port = "80";
			}
			
			proxy = proxy + ":" + port;
		}else
		{
			proxy = "";
		}
		
		return proxy;
	}
}
