/*
 * Bridges native game code and the Facebook Android SDK's Session API through static methods that
 * share one stored activity, one UI handler, one application id and the SDK's active session. The
 * host activity must call onCreateCall first, then forward onStart, onStop, onActivityResult and
 * onSaveInstanceState to the matching methods. initFromCocos2d must set the application id before
 * login or any silent open. Native code calls login, sendMessage, sendFeed, the request panels and
 * the friend-permission check, and each outcome returns through callBackNativeExec as an eResult
 * code plus up to three strings.
 */
package jp.Fenrano.common.facebookmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FacebookManager 
{
	/**
	 * Set by onCreateCall. login, postFeed and both request panels post their work to it, so
	 * session opening and dialogs run on the handler's thread rather than the caller's.
	 */
	private static Handler m_uiHandler = null;
	/**
	 * Null until initFromCocos2d runs. It is passed to Session.Builder on every open.
	 */
	private static String m_app_Id = null;
	private static final String TAG = "FacebookManager";
	/**
	 * Context for sessions, dialogs, permission requests and SharedPreferences. Any of those calls
	 * made before onCreateCall gets a null activity.
	 */
	private static Activity m_FacebookActivity = null;
	private static final String PUBLISH_PERMISSION = "publish_actions";
	private static final String FRIENDS_PERMISSION = "user_friends";
	/**
	 * Read permissions attached on an interactive login, or on a silent open once the exec_login
	 * flag has been stored.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email" , "user_friends", "public_profile" );
	/**
	 * Reports login, login failure and close to native code. onStartCall attaches it to the active
	 * session and onStopCall detaches it.
	 */
	private static final Session.StatusCallback mFacebookCallback = new FacebookSessionStatusCallback();
	/**
	 * Used only by isLogin's silent open so that the check sends no result to native code.
	 */
	private static final Session.StatusCallback mFacebookCallbackUseIsLogin = new FacebookSessionStatusCallbackUseIsLogin();

	/**
	 * Preference key of the boolean stored after an OPENED session is found to hold user_friends.
	 */
	private static final String EXEC_LOGIN_FLAG = "exec_login";
	static
	{
	    // Loads the native library when the class initialises, so the native callBackNative can be
	    // bound before any method reports a result.
	    System.loadLibrary( "cocos2dcpp" );
	}
	
	/**
	 * Builds a new session for the given id. It opens the session only when a cached token was
	 * loaded at build time (CREATED_TOKEN_LOADED) or login UI is allowed, and it makes the session
	 * active before openForRead. Otherwise it returns null and leaves the active session
	 * unchanged; for example, isLogin with no cached token gets null.
	 */
	private static Session openActiveSession(Context context, boolean allowLoginUI, Session.OpenRequest openRequest, String applicationId) 
	{
	    Session session = new Session.Builder(context)
	    	.setApplicationId(applicationId)
	    	.build();

	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) 
	    {	Session.setActiveSession(session);		
	        session.openForRead(openRequest);
	    } 
	    else 
	    {	session = null;
	    }
	    return session;
	}

    public static Boolean isAppVersion1_9AfterLoginExecFlagOn()
    {
        // Reads the activity's default preferences and yields false when the flag was never
        // written.
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_FacebookActivity);
        return sharedpref.getBoolean(EXEC_LOGIN_FLAG, false) ;
    }

    public static void setAppVersion1_9AfterLoginExecFlagOn()
    {
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(m_FacebookActivity);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sharedpref.edit().putBoolean(EXEC_LOGIN_FLAG, true).apply();
    }


	/**
	 * Called from the OPENED case of the shared callback, right after that session has been made
	 * active.
	 */
	private static boolean hasFriendListPermission() 
	{	Session session = Session.getActiveSession();
    	return session.getPermissions().contains(FRIENDS_PERMISSION);
	}
	/**
	 * Wraps the callback in an OpenRequest tied to the activity and delegates to the Context
	 * overload. The PERMISSIONS list is set only for an interactive login or after the flag is
	 * stored; otherwise the request carries no permission list.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, String applicationId) 
	{
	    Session.OpenRequest request = new Session.OpenRequest(activity);
        if ( allowLoginUI || isAppVersion1_9AfterLoginExecFlagOn() )
        {
            request.setPermissions(PERMISSIONS);
        }
	    request.setCallback(callback);
	    return openActiveSession(activity, allowLoginUI, request, applicationId);
	}
	
	/**
	 * Call from the activity's onCreate. An existing active session is kept as it is. Otherwise a
	 * session saved in the bundle is restored with the shared callback, and with no bundle the
	 * active session is set to null.
	 */
	public static void onCreateCall
	(
			Activity activity,
			Bundle savedInstanceState,
			Handler uiHandler
	)
	{
		m_FacebookActivity = activity;
		m_uiHandler = uiHandler;
		
		Session session = Session.getActiveSession();
		if (session == null) 
		{
			if (savedInstanceState != null) 
			{	session = Session.restoreSession(m_FacebookActivity, null, mFacebookCallback, savedInstanceState);
			}
			Session.setActiveSession(session);
		}		
	}
	
	/**
	 * Paired with onStopCall so the shared callback is attached only while the activity is
	 * started. It affects only a session already active at this point.
	 */
	public static void onStartCall()
	{	// Add the callback for handling session state changes
		if (Session.getActiveSession() != null)
		{	Session.getActiveSession().addCallback(mFacebookCallback);
		}
	}
	
	public static void onStopCall() 
	{	// Remove the callback
		if (Session.getActiveSession() != null)
		{	Session.getActiveSession().removeCallback(mFacebookCallback);
		}
	}
	/**
	 * Hands activity results to the active session so that login or permission screens launched by
	 * the SDK can finish and fire their callbacks.
	 */
	public static void onActivityResultCall
	(
			int requestCode,
			int resultCode,
			Intent data
	)
	{	if (Session.getActiveSession() != null)
		{	Session.getActiveSession().onActivityResult(m_FacebookActivity, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Writes the session into the bundle that onCreateCall later passes to restoreSession.
	 */
	public static void onSaveInstanceStateCall
	(
			Bundle outState
	)
	{	if (Session.getActiveSession() != null)
		{	Session session = Session.getActiveSession();
			Session.saveSession(session, outState);
		}
	}
	
	public static void initFromCocos2d
	(
			String appId
	)
	{	m_app_Id = appId;
	}
	
	/**
	 * The one-second sleep runs inside the posted runnable, so it blocks the handler's thread and
	 * not the caller's. The result arrives later through the shared callback as login_success with
	 * the token, or as login_failed.
	 */
	public static void login() 
	{
		m_uiHandler.post(new Runnable() 
		{	@Override
			public void run() 
			{
				try 
				{	Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
				}
				
				openActiveSession(m_FacebookActivity, true, mFacebookCallback, m_app_Id);
        	}
		});
	}
	/**
	 * Reports logout_success at once, whether or not a session existed. The shared callback can
	 * report logout_success again when the session reaches CLOSED.
	 */
	public static void logout() 
	{	if (Session.getActiveSession() != null)
		{	Session session = Session.getActiveSession();
			session.closeAndClearTokenInformation();
		}
		callBackNativeExec(FacebookManager.eResult.logout_success, "", "", "");
	}
	/**
	 * Returns true for an open active session. Otherwise it tries a silent open, which is non-null
	 * only when a cached token was loaded; true then means opening has started, not that the
	 * session is already opened.
	 */
	public static boolean isLogin() 
	{	Session session = Session.getActiveSession();
		if( (session != null && session.isOpened()) )
		{	return true;
		}
        else if( (openActiveSession(m_FacebookActivity, false, mFacebookCallbackUseIsLogin, m_app_Id) != null) )
		{	return true;
		}
		else
		{	return false;
		}
	}
	/**
	 * Silent open through the shared callback. With a cached token, the token reaches native code
	 * as login_success; without one, nothing is reported.
	 */
	public static void getAccessToken()
	{	openActiveSession(m_FacebookActivity, false, mFacebookCallback, m_app_Id);
	}
	public static boolean isActiveSession()
	{	Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{	return true;
		}
		return false;
	}
	/**
	 * executeAndWait blocks the calling thread until the "me" callback has reported. The name goes
	 * in the firstName slot and the id in the facebookID slot, with empty strings for nulls and an
	 * empty token slot.
	 */
	public static void getUserInfo() 
	{
        if(isActiveSession())
        {
    		Session session = Session.getActiveSession();
    		Request.newMeRequest(session, new Request.GraphUserCallback() 
    		{
    	        @Override
    	        public void onCompleted(GraphUser user, Response response) 
    	        {
    	        	if (user != null && response.getError() == null) 
    	        	{	callBackNativeExec(FacebookManager.eResult.getuserinfo_success, "", (user.getName()!=null)?user.getName():"", (user.getId()!=null)?user.getId():"");
    	        	}
    	        	else
    	        	{	callBackNativeExec(FacebookManager.eResult.getuserinfo_failed, "", "", "");
    	        	}
    	        }
    	     }).executeAndWait();
        }
        else
        {
         	callBackNativeExec(FacebookManager.eResult.getuserinfo_failed, "", "", "");
        }
	}
	
	/**
	 * Logs granted and declined permissions, then returns whether publish_actions is granted. It
	 * returns false when there is no active session.
	 */
	private static boolean hasPublishPermission()
	{	Session session = Session.getActiveSession();
		if(session != null)
		{	for(String p : session.getPermissions())
			{	Log.d(TAG,"Permission = "+p);
			}
			for(String p : session.getDeclinedPermissions())
			{	Log.d(TAG,"Permission = "+p);
			}
		}
		if((session != null) && (session.getPermissions().contains(PUBLISH_PERMISSION)))
		{	return true;
		}
		else
		{	return (session != null) && (session.getPermissions().contains(PUBLISH_PERMISSION));
		}
	}
	
	/**
	 * Re-checks publish_actions and reports sendmsg_failed without sending when it is missing.
	 * isAsync false blocks until the callback has reported; true returns at once.
	 */
	private static void postStatusUpdate(String message, boolean isAsync) 
	{	if (hasPublishPermission()) 
	    {	Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), message, new Request.Callback() 
	    	{	@Override
	    		public void onCompleted(Response response) 
	    		{	if(response.getError() == null)
	    			{	callBackNativeExec(FacebookManager.eResult.sendmsg_success, "", "", "");
	    			}
	    			else
	    			{	callBackNativeExec(FacebookManager.eResult.sendmsg_failed, "", "", "");
	    			}
	        	}
	    	});
	    	if(isAsync)
	    	{	request.executeAsync();
	    	}
	    	else
	    	{	request.executeAndWait();
	    	}
	    } 
	    else 
	    {	callBackNativeExec(FacebookManager.eResult.sendmsg_failed, "", "", "");
	    }
	}
	
	/**
	 * Posts synchronously when publish_actions is already granted. Otherwise it requests
	 * publish_actions and posts asynchronously from the permission callback. Without an open
	 * session it reports sendmsg_failed.
	 */
	public static void sendMessage(final String message)
	{	Session session = Session.getActiveSession();
		if (isActiveSession())
		{	if (hasPublishPermission()) 
		    {	postStatusUpdate(message, false);
		    } 
		    else 
		    {	session.requestNewPublishPermissions(new Session.NewPermissionsRequest(m_FacebookActivity, PUBLISH_PERMISSION)
		    	.setCallback(new Session.StatusCallback() 
		    	{	@Override
		            public void call(Session session, SessionState state, Exception exception) 
		    		{	session.removeCallback(this);
		    			// The callback removes itself first so it handles only this permission
		    			// result.
		    			if(exception != null)
		    			{	callBackNativeExec(FacebookManager.eResult.sendmsg_failed, "", "", "");
		    			}
		    			else
		    			{	switch(state)
		    				{	case CREATED:
								case CREATED_TOKEN_LOADED:
								case OPENING:
								case OPENED:
								case OPENED_TOKEN_UPDATED:
								case CLOSED_LOGIN_FAILED:
								case CLOSED:
		     						// Every listed state leads to an async post. That post
		     						// re-checks publish_actions, so a declined request ends as
		     						// sendmsg_failed. States not listed report nothing.
		     						postStatusUpdate(message, true);
									break;
		    				}
		    			}
		         	}
		    	}));
		    }
		}
		else
		{	callBackNativeExec(FacebookManager.eResult.sendmsg_failed, "", "", "");
		}
	}
	
	/**
	 * Builds and shows the feed dialog on the handler's thread, using the active session at run
	 * time. A returned post_id yields send_feed_success_send. No error but no post_id, or a cancel
	 * exception, yields send_feed_success_cancel. Any other error yields send_feed_failed.
	 */
	public static void postFeed
	(
			final String link_name,
			final String caption,
			final String description,
			final String picture_url,
			final String link_url
	) 
	{	m_uiHandler.post(new Runnable() 
		{	@Override
			public void run() 
			{
				Bundle params = new Bundle();
				params.putString("name", link_name);
				params.putString("caption", caption);
				params.putString("description", description);
				params.putString("picture", picture_url);
				params.putString("link", link_url);
				
				WebDialog feedDialog = (
						new WebDialog.FeedDialogBuilder(m_FacebookActivity,
								Session.getActiveSession(),
								params
								)
				)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() 
				{	@Override
		            public void onComplete(Bundle values,
		                    FacebookException error) 
		            {	if (error == null) 
		            	{	// When the story is posted, report success
		                    String postId = values.getString("post_id");
		                    if (postId != null) 
		                    {
		                    	callBackNativeExec(FacebookManager.eResult.send_feed_success_send, "", "", "");
		                    } 
		                    else 
		                    {	// User clicked the Cancel button
		                    	callBackNativeExec(FacebookManager.eResult.send_feed_success_cancel, "", "", "");
		                    }
		                } 
		            	else if (error instanceof FacebookOperationCanceledException) 
		                {	// User clicked the "x" button
		            		callBackNativeExec(FacebookManager.eResult.send_feed_success_cancel, "", "", "");
		                } 
		            	else 
		                {	// Generic, ex: network error
		            		callBackNativeExec(FacebookManager.eResult.send_feed_failed, "", "", "");
		                }
		            }
		        })
		        .build();
				feedDialog.show();
			}
		});
	}
	/**
	 * Opens the feed dialog only with an open session. Without one, native code receives
	 * sendmsg_failed rather than a feed code.
	 */
	public static void sendFeed
	(
			String link_name,
			String caption,
			String description,
			String picture_url,
			String link_url
	) 
	{	if (isActiveSession()) 
	    {   postFeed(link_name, caption, description, picture_url, link_url);
		}
	    else
	    {   callBackNativeExec(FacebookManager.eResult.sendmsg_failed, "", "", "");
	    }
	}
	
	/**
	 * Builds a generic web dialog for the given action on the active session. Any error, a cancel
	 * exception included, reports disp_req_panel_failed, and anything else reports
	 * disp_req_panel_success.
	 */
	private static void showDialogWithoutNotificationBar
	(
			String action, 
			Bundle params
	)
	{			WebDialog dialog = (
					(new WebDialog.Builder(m_FacebookActivity, Session.getActiveSession(), action, params))
			    	.setOnCompleteListener(new WebDialog.OnCompleteListener() 
			    	{	@Override 
			    		public void onComplete
			    		(
			    				Bundle values,
			    				FacebookException error
			    		) 
			    		{			            
			    			if (error != null) 
			    			{	callBackNativeExec(FacebookManager.eResult.disp_req_panel_failed, "", "", "");
			    			}
			    			else
			    			{	callBackNativeExec(FacebookManager.eResult.disp_req_panel_success, "", "", "");
			    			}
			    		}
			    	})
			    	.build()
		);
		dialog.show();
	}
	/**
	 * Posts the "apprequests" dialog with only a message, so recipients are chosen inside the
	 * dialog. The end log line runs before the posted dialog appears.
	 */
	public static void dispRequestPanel(final String message)
	{	Log.d(TAG,"AppActivity.dispRequestPanel() start.");
		if (isActiveSession()) 
	    {	m_uiHandler.post(new Runnable() 
			{	@Override
				public void run() 
				{		Bundle params = new Bundle();
						params.putString("message", message);
                        showDialogWithoutNotificationBar("apprequests", params);
				}
			});
		}
		else
		{	callBackNativeExec(FacebookManager.eResult.disp_req_panel_failed, "", "", "");
		}
		Log.d(TAG,"AppActivity.dispRequestPanel() end.");
	}
	
	/**
	 * Same dialog with "to" set to the given id. Dialog results come back as disp_req_panel codes;
	 * only the no-session case uses disp_send_req_panel_failed.
	 */
	public static void dispSendRequestPanel(final String friendID, final String message)
	{	if (isActiveSession()) 
	    {	m_uiHandler.post(new Runnable() 
			{	@Override
				public void run() 
				{		Bundle params = new Bundle();
                                Log.d(TAG,"messege = " + message );
                                Log.d(TAG,"FBFriend id = " + friendID );
						params.putString("message", message);
                        params.putString("to", friendID);
                        showDialogWithoutNotificationBar("apprequests", params);
				}
			});
		}
		else
		{	callBackNativeExec(FacebookManager.eResult.disp_send_req_panel_failed, "", "", "");
		}
	}

	



    /**
     * Returns null before initFromCocos2d.
     */
    public static String getAppId()
    {
        return m_app_Id;
    }

    private static boolean hasFriendPermission()
    {
        Session session = Session.getActiveSession();
        return  ( (session != null) &&
                  (session.getPermissions().contains(FRIENDS_PERMISSION) )
                );

    }

    /**
     * When user_friends is granted, it reports success with the access token, or an empty string
     * if the token is null. Otherwise it requests user_friends as a read permission and reports
     * from that callback. Without an open session it reports get_friendlist_permisson_failed.
     */
    public static void getPermissionFriendList()
    {
        Session session = Session.getActiveSession();
        if (isActiveSession())
        {
            if (hasFriendPermission())
            {
                String token;
                if ( session.getAccessToken() != null )
                {
                    token = session.getAccessToken();
                }
                else
                {
                    token = "";
                }
                callBackNativeExec(FacebookManager.eResult.get_friendlist_permisson_success, token, "", "");
            }
            else
            {
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(m_FacebookActivity, FRIENDS_PERMISSION)
                        .setCallback(new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                // Detaches itself so it fires for this request only. Success is
                                // reported whenever no exception arrives, without re-reading the
                                // granted permissions.
                                session.removeCallback(this);
                                if (exception != null) {
                                    Log.d(TAG, "Facebook callback state " + state.toString());
                                    callBackNativeExec(FacebookManager.eResult.get_friendlist_permisson_failed, "", "", "");
                                } else {
                                    Log.d(TAG, "Facebook callback state " + state.toString());
                                    String token;
                                    if ( session.getAccessToken() != null )
                                    {
                                        token = session.getAccessToken();
                                    }
                                    else
                                    {
                                        token = "";
                                    }
                                    callBackNativeExec(FacebookManager.eResult.get_friendlist_permisson_success, token, "", "");
                                }
                            }
                        }));
            }
        }
        else
        {
            callBackNativeExec(FacebookManager.eResult.get_friendlist_permisson_failed, "", "", "");
        }

    }




	// JNI --------------------------------------------------
	public static native void callBackNative(int eResult, String accessToken, String firstName, String facebookID);

    /**
     * Turns each null string into "" before crossing into native code, so the native side always
     * receives non-null strings.
     */
    public static void callBackNativeExec(int eResult, String accessToken, String firstName, String facebookID)
    {	String accessToken_c = (accessToken != null) ? accessToken : "";
    	String firstName_c = (firstName != null) ? firstName : "";
    	String facebookID_c = (facebookID != null) ? facebookID : "";
        
        callBackNative(eResult, accessToken_c, firstName_c, facebookID_c);
    }
    
    /**
     * Fetches the URL on a new thread and logs the UTF-8 body between title banners only for HTTP
     * 200. Other statuses log nothing, and protocol or IO errors print a stack trace.
     */
    private void debug_httpGetExec(final String url,final String logTitle)
    {	new Thread
        (
	        	new Runnable() 
	        	{	public void run()
	        		{	HttpGet hg = new HttpGet(url);
	        			DefaultHttpClient dhclient = new DefaultHttpClient();
	        			try 
	        			{	HttpResponse res = dhclient.execute(hg);
	        				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        					{	Log.d("debug_httpGetExec", "===================="+logTitle+"====================");
        						Log.d("debug_httpGetExec", EntityUtils.toString(res.getEntity(), "UTF-8"));
        						Log.d("debug_httpGetExec", "");
        						Log.d("debug_httpGetExec", "===================="+logTitle+"====================");
        					}
	        			} 
	        			catch (ClientProtocolException e) 
	        			{	e.printStackTrace();
	        			} 
	        			catch (IOException e) 
	        			{	e.printStackTrace();
	        			}
	        		}
	        	}
	        	
        ).start();
    }
    
    private void debug_getfriendlist()
    {	Session session = Session.getActiveSession();
    	// executeAndWait blocks until the callback has logged the returned users.
    	Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() 
    	{	@Override
    		public void onCompleted
    		(
    				List<GraphUser> users,
    				Response response
    		) 
    		{	Log.d(TAG,"Users: " + users);
		     }
    	});
    	request.executeAndWait();
    }
    
    
    /**
     * Called in the OPENED case of the shared callback. It first logs whether publish_actions is
     * granted, then every granted permission, then every declined one.
     */
    private static void debug_dump_permission()
    {
    	Session session = Session.getActiveSession();
    	Log.d(TAG, "Now Facebook Permission=================== ↓ publish_actions find = "+session.getPermissions().contains(PUBLISH_PERMISSION));
    	for(String p : session.getPermissions())
    	{	Log.d(TAG,"Permission = "+p);
    	}
        Log.d(TAG, "Now Facebook Permission=================== ↑");
    	Log.d(TAG, "Now Facebook Declined　Permission------ ↓");
    	for(String p : session.getDeclinedPermissions())
    	{	Log.d(TAG,"Permission = "+p);
    	}
        Log.d(TAG, "Now Facebook Declined　Permission------ ↑");
    }

	
	// Class -------------------------------------------------
    public class eResult
    {	public static final int login_success = 0;
    	/**
    	 * Each value is the first argument of callBackNative, so the native side must decode the
    	 * same numbers. login_failed comes both from an exception and from CLOSED_LOGIN_FAILED.
    	 */
    	public static final int login_failed = 1;
    	public static final int logout_success = 2;
    	public static final int sendmsg_success = 3;
    	public static final int sendmsg_failed = 4;
    	public static final int getuserinfo_success = 5;
    	public static final int getuserinfo_failed = 6;
    	public static final int disp_req_panel_success = 7;
    	public static final int disp_req_panel_failed = 8;
		public static final int send_feed_success_send = 9;
		public static final int send_feed_success_cancel = 10;
		public static final int send_feed_failed = 11;
        public static final int un_known = 12;
        public static final int disp_send_req_panel_failed = 13;
        public static final int disp_send_req_panel_success = 14;
        public static final int get_friendlist_permisson_success = 15;
        public static final int get_friendlist_permisson_failed = 16;


        
    }
    
    /**
     * Shared session callback. An exception reports login_failed. OPENED makes the session active,
     * reports login_success with its token and stores the flag if user_friends is granted.
     * CLOSED_LOGIN_FAILED reports login_failed and CLOSED reports logout_success; other states
     * report nothing.
     */
    private static class FacebookSessionStatusCallback implements Session.StatusCallback 
    {	@Override
        public void call
    	(
        		Session session,
        		SessionState state,
        		Exception exception
        ) 
        {	if (exception != null) 
        	{	Log.d(TAG, "FacebookSessionStatusCallback.call exception = " + exception.getMessage());
        		callBackNativeExec(FacebookManager.eResult.login_failed, "", "", "");
        	}
        	else
        	{	switch (state) 
	    		{
	    			case OPENED:	
	    				debug_dump_permission();

                        // Must come before hasFriendListPermission, which reads
                        // Session.getActiveSession().
                        Session.setActiveSession(session);
	    				callBackNativeExec(FacebookManager.eResult.login_success, session.getAccessToken(), "", "");

                        if (hasFriendListPermission())
                        {
                            // Once stored, later silent opens in openActiveSession also request
                            // the PERMISSIONS list.
                            setAppVersion1_9AfterLoginExecFlagOn();
                        }
	    				break;
	    			case CLOSED_LOGIN_FAILED:
	    				callBackNativeExec(FacebookManager.eResult.login_failed, "", "", "");
	    				break;
	    			case CLOSED:
	    				callBackNativeExec(FacebookManager.eResult.logout_success, "", "", "");
	    				break;
	    		}
        	}
		}
    }

    /**
     * Ignores every state change, so isLogin's silent opens send no result to native code.
     */
    private static class FacebookSessionStatusCallbackUseIsLogin implements Session.StatusCallback
    {	@Override
        public void call
    	(
        		Session session,
        		SessionState state,
        		Exception exception
        )
        {
            // isLogin()こちらのコールバックとの切り分けをするために、実質中身は使わない

		}
    }

    


}
