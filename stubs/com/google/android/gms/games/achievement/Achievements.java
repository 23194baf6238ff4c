/*
 * Stand-in for Play Games' achievements API (play-services-games is not served): the members the
 * game calls.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
	Intent getAchievementsIntent(GoogleApiClient client);

	void unlock(GoogleApiClient client, String id);
}
