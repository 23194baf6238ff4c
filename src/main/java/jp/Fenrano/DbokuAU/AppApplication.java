/*
 * Hands the Application object to CrashReportManager when the process starts, before any activity
 * is created.
 */
package jp.Fenrano.DbokuAU;

import android.app.Application;

import jp.Fenrano.common.crashreportmanager.CrashReportManager;

public class AppApplication extends Application {
	@Override
	public void onCreate() {
		CrashReportManager.onCreateCall(this);
	}
}
