// Stand-in for GCM's GoogleCloudMessaging: push service that needs Google Play services (GCM is retired,
// not served). register() issues one registration token per process ("gcm-" + random UUID) and keeps it
// with the sender ids; throws IOException SERVICE_NOT_AVAILABLE when the system property gms.available=false.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static volatile String registrationId;
	public static volatile String[] senderIds;
	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) throw new IOException("SERVICE_NOT_AVAILABLE");
		if (registrationId == null) registrationId = "gcm-" + UUID.randomUUID();
		GoogleCloudMessaging.senderIds = senderIds;
		return registrationId;
	}
}
