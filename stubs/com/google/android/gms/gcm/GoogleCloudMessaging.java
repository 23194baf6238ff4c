/*
 * Stand-in for Play services' GCM client and the push server behind it (play-services-gcm is not
 * served): only the members that the game calls. register issues a registration id derived from
 * the app's package and the sender id; with serviceReachable false it fails as the real client
 * does without a connection.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	/** Whether the push service can be reached; a test may set it false. */
	public static volatile boolean serviceReachable = true;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (!serviceReachable) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		String key = mContext.getPackageName() + ":" + String.join(",", senderIds);
		return "APA91" + UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
