/*
 * Static hooks called at application start; both methods have empty bodies, so calls have no
 * effect and m_Application stays null.
 */
package jp.Fenrano.common.crashreportmanager;

import android.app.Application;

public class CrashReportManager {
	
	private static Application m_Application = null;
	
	/**
	 * onCreate時の処理
	 * @param application
	 */
	public static void onCreateCall( final Application application ) {
	}
	
	public static void handleGameStartSmartBeat(){
	}

}
