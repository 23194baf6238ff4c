/*
 * Result callback for Games.Events.load. It builds a text listing with each event's name, ID and
 * value, logs that text, and closes the buffer.
 */
package jp.Fenrano.common.googleplayanalytics;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;

/**
 * Logs every event returned by Games.Events.load.
 */
class EventCallback implements ResultCallback<Events.LoadEventsResult> {
    private final static String TAG = "GooglePlayGameServiceManager_ResultCallback";

    @Override
    public void onResult(Events.LoadEventsResult result) {
        EventBuffer eb = result.getEvents();
        String message = "Current stats: \n";
        for (int i = 0; i < eb.getCount(); i++) {
            message += "event: " + eb.get(i).getName() + " " + eb.get(i).getEventId() + " " + eb.get(i).getValue() + "\n";
            Log.d(TAG, message);
        }
        // Closing releases the buffer's data, so every entry must be read before this point.
        eb.close();
        Log.d(TAG, message);
    }
}
