/*
 * Stand-in for a Play Games event (play-services-games is not served).
 */
package com.google.android.gms.games.event;

public interface Event {
	String getEventId();

	String getName();

	long getValue();
}
