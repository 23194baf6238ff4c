/*
 * Stand-in for Play Games' Games entry point (play-services-games is not served): achievements
 * and events kept on the signed-in player's connection (GameHelper.PlayerClient). A call without
 * a connected client throws IllegalStateException, as the real client does.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.games.basegameutils.GameHelper.PlayerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Games {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	private static PlayerClient connected(GoogleApiClient client) {
		if (!(client instanceof PlayerClient) || !client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return (PlayerClient) client;
	}

	public static final Achievements Achievements = new Achievements() {
		public Intent getAchievementsIntent(GoogleApiClient client) {
			connected(client);
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}

		public void unlock(GoogleApiClient client, String id) {
			connected(client).unlockedAchievements.add(id);
		}
	};

	public static final Events Events = new Events() {
		public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
			Map<String, Long> values = connected(client).eventValues;
			Long value = values.get(eventId);
			values.put(eventId, (value == null ? 0 : value) + incrementAmount);
		}

		public PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
			List<Event> events = new ArrayList<Event>();
			for (final Map.Entry<String, Long> e : connected(client).eventValues.entrySet()) {
				final String id = e.getKey();
				final long value = e.getValue();
				events.add(new Event() {
					public String getEventId() { return id; }
					public String getName() { return id; }
					public long getValue() { return value; }
				});
			}
			final EventBuffer buffer = new EventBuffer(events);
			return new Loaded(new LoadEventsResult() {
				public Status getStatus() { return new Status(0); }
				public EventBuffer getEvents() { return buffer; }
			});
		}
	};

	/** A result already loaded, handed to its callback on the main thread. */
	private static final class Loaded extends PendingResult<Events.LoadEventsResult> {
		private final Events.LoadEventsResult mResult;

		Loaded(Events.LoadEventsResult result) {
			mResult = result;
		}

		@Override public Events.LoadEventsResult await() { return mResult; }
		@Override public Events.LoadEventsResult await(long time, TimeUnit unit) { return mResult; }
		@Override public void cancel() { }
		@Override public boolean isCanceled() { return false; }
		@Override public void setResultCallback(ResultCallback<? super Events.LoadEventsResult> callback, long time, TimeUnit unit) { setResultCallback(callback); }

		@Override
		public void setResultCallback(final ResultCallback<? super Events.LoadEventsResult> callback) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.onResult(mResult);
				}
			});
		}
	}
}
