/*
 * Stand-in for the BaseGameUtils GameHelper and Google's Play Games sign-in service (neither is
 * served). Only the members that the game calls: the player's sign-in is kept in the app's
 * preferences, a silent connect on start succeeds only for a player who signed in before and did
 * not sign out, and getApiClient is that player's connection.
 */
package com.google.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GameHelper {
	public static final int CLIENT_GAMES = 0x01;
	private static final String PREFS = "GameHelper";
	private static final String SIGNED_IN = "signed_in";

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final Activity mActivity;
	private final PlayerClient mClient = new PlayerClient();
	private GameHelperListener mListener = null;
	private boolean mConnectOnStart = true;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}

	public void onStart(Activity activity) {
		if (!mConnectOnStart) {
			return;
		}
		if (prefs().getBoolean(SIGNED_IN, false)) {
			mClient.connected = true;
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}

	public void onStop() {
		mClient.connected = false;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	/** The player picks an account and accepts: signed in. */
	public void beginUserInitiatedSignIn() {
		prefs().edit().putBoolean(SIGNED_IN, true).apply();
		mClient.connected = true;
		mListener.onSignInSucceeded();
	}

	public void signOut() {
		prefs().edit().putBoolean(SIGNED_IN, false).apply();
		mClient.connected = false;
	}

	public boolean isSignedIn() {
		return mClient.connected;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	/** The signed-in player's connection, holding that player's achievements and event values. */
	public static class PlayerClient extends GoogleApiClient {
		boolean connected = false;
		public final Set<String> unlockedAchievements = new HashSet<String>();
		public final Map<String, Long> eventValues = new LinkedHashMap<String, Long>();

		@Override public boolean isConnected() { return connected; }
		@Override public boolean isConnecting() { return false; }
		@Override public void connect() { }
		@Override public void disconnect() { connected = false; }
		@Override public void reconnect() { }
		@Override public boolean hasConnectedApi(Api<?> api) { return connected; }
		@Override public ConnectionResult getConnectionResult(Api<?> api) { return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED); }
		@Override public ConnectionResult blockingConnect() { return getConnectionResult(null); }
		@Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return getConnectionResult(null); }
		@Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
		@Override public void stopAutoManage(FragmentActivity activity) { }
		@Override public void registerConnectionCallbacks(ConnectionCallbacks listener) { }
		@Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) { return false; }
		@Override public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { }
		@Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
		@Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
		@Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
		@Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
	}
}
