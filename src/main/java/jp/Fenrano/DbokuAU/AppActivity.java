/*
 * Main game activity that hosts a Cocos2d-x GL surface and passes its lifecycle events to static
 * manager classes, each of which keeps the Context and Handler given in onCreate. onCreate also
 * fills the static version, revision and cache path fields that the static ...InJava getters
 * return. It stores the instance in self so that static calls can reach the UI thread. URLs
 * arriving in intents go to HikitsugiManager, and on a new intent also to ZizentourokuManager.
 * Activity results go to billing first, which decides whether the superclass sees them; the
 * Facebook and Play Games managers always receive them.
 */
package jp.Fenrano.DbokuAU;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.WindowManager;

import com.google.games.basegameutils.GameHelper;

import java.io.File;

import jp.Fenrano.common.applauncher.AppLauncher;
import jp.Fenrano.common.browsermanager.BrowserManager;
import jp.Fenrano.common.facebookmanager.FacebookManager;
import jp.Fenrano.common.globalnotificationmanager.GlobalNotificationManager;
import jp.Fenrano.common.googleplaygameservice.GooglePlayGameServiceManager;
import jp.Fenrano.common.hikitsugimanager.HikitsugiManager;
import jp.Fenrano.common.inappbillingmanager.InAppBillingManager;
import jp.Fenrano.common.koukokumanager.KoukokuManager;
import jp.Fenrano.common.linemanager.LINEManager;
import jp.Fenrano.common.localnotificationmanager.LocalNotificationManager;
import jp.Fenrano.common.moviemanager.MovieManager;
import jp.Fenrano.common.networkinfomation.NetworkInfomation;
import jp.Fenrano.common.reviewforwardmanager.ReviewForwardManager;
import jp.Fenrano.common.twittermanager.TwitterManager;
import jp.Fenrano.common.useragent.UserAgent;
import jp.Fenrano.common.webview.Cocos2dxWebView;
import jp.Fenrano.common.zizentourokumanager.ZizentourokuManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener {
	private static final String TAG = "AppActivity";
	//選択ボタンのアニメーション待機時間ms
	public static final int BTN_ANIM_WAIT_TIME_MS = 1000;
	/**
	 * Set at the end of onCreate and cleared in onDestroy; setStringToCopyBoardInJava treats null
	 * as no live activity and does nothing.
	 */
	private static AppActivity self = null;
	//バージョン文字列
	public static String appVersion = "";
	//リビジョン文字列
	public static String appRevision = "";
	//キャッシュのパス
	public static String cachePath = "";
	
	public static String getAppVersionInJava(){
		return appVersion;
	}
	public static String getAppRevisionInJava(){
		return appRevision;
	}
	public static String getCachePathInJava(){
		return cachePath;
	}
	/**
	 * Deletes the direct entries of the cache directory recorded in onCreate, without recursing;
	 * if cachePath does not name a readable directory, listFiles returns null and nothing is
	 * removed.
	 */
	public static void removeCachePathInJava(){
		
		//ディレクトリオブジェクトを作成
		File dir = new File(cachePath);
		
		//すべてのファイルを取得
		File files[] = dir .listFiles();
		if (files == null) {
			return;
		}
		
		for(int i = 0; i < files.length; i++) {
			
			//ファイルの削除
			files[i].delete();
			
		}
	}
	/**
	 * Clipboard access is posted to the UI thread through the live activity; when self is null,
	 * for example after onDestroy, the text is dropped silently.
	 */
	public static void setStringToCopyBoardInJava(String str){
		if(self != null){
			SetStringToCopyBoardInJavaRunnable runnable = self.new SetStringToCopyBoardInJavaRunnable();
			runnable.m_str = str;
			self.runOnUiThread(runnable);
		}
	}
	/**
	 * Non-static inner class so that run can reach the owning activity's system services; m_str
	 * must be set before the runnable is posted.
	 */
	public class SetStringToCopyBoardInJavaRunnable implements Runnable{
		public String m_str;
		public void run() {
			ClipboardManager objClipboardManager = (ClipboardManager)AppActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
			objClipboardManager.setText(m_str);
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		glSurfaceView.setFocusable(true);
		// RGB565、アルファ無し、深度16、ステンシル8
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Intentに含まれているURLを処理
		handleUrl(intent);
	}
	/**
	 * Used for intents delivered to an already running activity; both managers receive the same
	 * Uri, and an intent without data is ignored.
	 */
	private void handleUrl(Intent intent) {
		// IntentからURLを取り出す
		Uri uri = intent.getData();
		if (uri != null) {
			ZizentourokuManager.handleOpenURL(uri);
			HikitsugiManager.handleOpenURL(uri);
		}
	}
	// 起動時のIntentに含まれるURLを引き継ぎ処理のみに渡す
	private void retryHandleUrl(Intent intent) {
		// IntentからURLを取り出す
		Uri uri = intent.getData();
		if (uri != null) {
			HikitsugiManager.handleOpenURL(uri);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ソフトキーボードを表示しない
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

		// ゲーム中の音量変更ボタンがゲームの音量を変更するようにする(通知音では無く)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Each manager gets its own Handler; they are created here on the main thread, so work
		// posted to them runs on the UI thread.
		FacebookManager.onCreateCall(this, savedInstanceState, new Handler());
		LocalNotificationManager.onCreateCall(this);
		GlobalNotificationManager.onCreateCall(this, new Handler());
		BrowserManager.onCreateCall(this, new Handler());
		MovieManager.onCreateCall(this, mFrameLayout);
		InAppBillingManager.onCreateCall(this, new Handler());
		AppLauncher.onCreateCall(this);
		UserAgent.onCreateCall(this);
		LINEManager.onCreateCall(this, new Handler());
		TwitterManager.onCreateCall(this, new Handler());
		ReviewForwardManager.onCreateCall(this, new Handler());
		KoukokuManager.onCreateCall(this);
		GooglePlayGameServiceManager.onCreateCall(this, new Handler());
		NetworkInfomation.init(this);
		
		// The package name is hard-coded, so versionName and versionCode come from this package;
		// if the lookup fails, the exception is swallowed and both fields keep their previous
		// values.
		PackageManager packageManager = Cocos2dxActivity.getContext().getPackageManager();
		
		try {
			PackageInfo pkginfo = packageManager.getPackageInfo("jp.Fenrano.DbokuAU", PackageManager.GET_META_DATA);
			
			//バージョン
			appVersion = pkginfo.versionName;
			
			//リビジョン
			appRevision = String.valueOf(pkginfo.versionCode);
			
		} catch (Exception e) {
		}
		
		//キャッシュのパス
		cachePath = getCacheDir().getAbsolutePath();
		
		// Assigned only after every manager is set up, so setStringToCopyBoardInJava calls made
		// before this point do nothing.
		self = this;
		
		Intent i = getIntent();
		if (i != null){
			retryHandleUrl( i );
		}
	}
	@Override
	public void init()
	{
		super.init();
		Cocos2dxWebView.setContext(this);
	}
	@Override
	public void onStart() {
		super.onStart();
		FacebookManager.onStartCall();
		LocalNotificationManager.onStartCall();
		KoukokuManager.onStartCall();
	}
	@Override
	public void onStop() {
		super.onStop();
		FacebookManager.onStopCall();
		KoukokuManager.onStopCall();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true result means the billing manager consumed the result and the superclass is
		// skipped; the Facebook and Play Games managers are called in either case.
		if (InAppBillingManager.onActivityResultCall(requestCode, resultCode, data)) {
			// なにもしない
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		FacebookManager.onActivityResultCall(requestCode, resultCode, data);
		GooglePlayGameServiceManager.onActivityResultCall(requestCode, resultCode, data);
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookManager.onSaveInstanceStateCall(outState);
	}
	
	@Override
	protected void onCocos2dxPause(){
		super.onCocos2dxPause();
	}
	@Override
	protected void onCococs2dxResume(){
		super.onCococs2dxResume();
		KoukokuManager.onResumeCall(this);
		// Runs after KoukokuManager.onResumeCall each time the Cocos2d-x layer resumes.
		HikitsugiManager.handleReturnFromBackGround();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		InAppBillingManager.onDestroyCall();
		// Unless the inherited mIsShutdownProcess flag is true, the whole process is killed, which
		// also discards every static field held by the managers and this class.
		if( mIsShutdownProcess == false ){
			Process.killProcess(Process.myPid());
		}
		self = null;
	}
	/**
	 * GameHelper listener callbacks, both forwarded unchanged to GooglePlayGameServiceManager.
	 */
	public void onSignInFailed(){
		GooglePlayGameServiceManager.onSignInFailedCall();
	}
	public void onSignInSucceeded() {
		GooglePlayGameServiceManager.onSignInSucceededCall();
	}
}
