/*
 * Wraps a GameHelper to give native code Google Play Games sign-in, sign-out and achievements.
 * onCreateCall must run first, since it builds the helper and stores the activity and UI handler
 * that the other methods use. Lifecycle and background/foreground calls are routed to the helper's
 * onStart and onStop. Sign-in results and logout reach native code through callBackNative with an
 * eResult code and an empty string.
 */
package jp.Fenrano.common.googleplaygameservice;

import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.games.Games;
import com.google.games.basegameutils.GameHelper;

import jp.Fenrano.DbokuAU.AppActivity;

public class GooglePlayGameServiceManager {
	static{
        System.loadLibrary("cocos2dcpp");
    }

    private static AppActivity m_MainActivity = null;
    /**
     * Public so GooglePlayAnalytics can reach the API client; null until onCreateCall.
     */
    public static GameHelper m_Helper = null;
    private static final String TAG = "GooglePlayGameServiceManager";
    private static Handler m_uiHandler = null;

	/**
	 * Request code for the achievements screen; its result returns through onActivityResultCall.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 55;
	
	/**
	 * ライフサイクルコールバック群 
	 ***************************************************/
    /**
     * mainActivity.onCreate()で呼ばれる
     * @param inActivity MainActivity(cocos2d-xの)
     */
    public static void onCreateCall(AppActivity inActivity, Handler uiHandler) {
    	m_MainActivity = inActivity;
    	m_Helper = new GameHelper(m_MainActivity, GameHelper.CLIENT_GAMES);
    	m_Helper.setup(m_MainActivity);
    	m_uiHandler = uiHandler;
    }
    
    public static void onStartCall() {
    	// Auto-connect is set before onStart so the helper tries to connect on each start.
    	m_Helper.setConnectOnStart(true);
    	m_Helper.onStart(m_MainActivity);
    }
    
    public static void onStopCall() {
    	m_Helper.onStop();
    }
    
    public static void onActivityResultCall(int request, int response, Intent data){
    	m_Helper.onActivityResult(request, response, data);
    }
    
    public static void onSignInFailedCall(){
    	callBackNative(eResult.login_failed, "");
    }
    
    public static void onSignInSucceededCall(){
    	callBackNative(eResult.login_success, "");
    }
    
    /**
     * Codes sent as the first argument of callBackNative; the native side must use the same
     * numbers.
     */
    public class eResult{
    	public static final int login_success = 0;
    	public static final int login_failed = 1;
    	public static final int logout_cancel= 2;
    	public static final int logout_success= 3;
    	public static final int un_known = 4;
    }

    public static void login() {
    	if(!isLogin()){
    		m_uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Runs on the UI thread and blocks it for one second before the sign-in
						// flow starts.
						Thread.sleep(1000); //Fragment遅延処理
					} catch (InterruptedException e) {
					}
					m_Helper.beginUserInitiatedSignIn();
				}
			});    		
    	}
    }
    
    public static void logout(){
    	if(isLogin()){
    		m_Helper.signOut();
    		// Native code hears of the logout right after signOut; nothing is sent when the player
    		// was not signed in.
    		callBackNative(eResult.logout_success, "");
    	}
    }
    
    public static boolean isLogin(){
    	return m_Helper.isSignedIn();
    }
    
    public static void openAchievementUI(){
    	if(isLogin()){
	    	Intent intent = Games.Achievements.getAchievementsIntent(m_Helper.getApiClient());
	    	m_MainActivity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
    	}
    }
    
    public static void achievement(String achievementId){
    	if(isLogin()){
    		Games.Achievements.unlock(m_Helper.getApiClient(), achievementId);
    	}
    }
    
    public static void handleGameStart() {
    	// uiイベント起動時等の遅延起動
    	m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				onStartCall();
			}
		});
    	
    }
    
    /**
     * Stops the helper when the app goes to the background.
     */
    public static void handle_applicationDidEnterBackground() {
    	// Posting lets callers on other threads stop the helper on the UI thread.
    	m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				onStopCall();
			}
		});
    	
    }
    
    /**
     * Starts the helper when the app comes to the foreground.
     */
    public static void handle_applicationWillEnterForeground() {
    	m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				onStartCall();
			}
		});
    }
    
    public static native void callBackNative(int result, String errorCode);
}
