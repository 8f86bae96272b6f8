// Stand-in for Firebase's FirebaseMessaging: push service that needs Google Play services, not served here.
// getToken() issues one token per process ("fcm-" + random UUID); topics are kept in TOPICS. With the
// system property gms.available=false the tasks fail with IOException SERVICE_NOT_AVAILABLE.
package com.google.firebase.messaging;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
	public static final Set<String> TOPICS = ConcurrentHashMap.newKeySet();
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private static String token;

	public static FirebaseMessaging getInstance() {
		FirebaseApp.getInstance();
		return INSTANCE;
	}

	public Task<String> getToken() {
		if (!available()) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
		synchronized (FirebaseMessaging.class) {
			if (token == null) token = "fcm-" + UUID.randomUUID();
			return Tasks.forResult(token);
		}
	}

	public Task<Void> subscribeToTopic(String topic) {
		return topic(topic, true);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		return topic(topic, false);
	}

	private Task<Void> topic(String topic, boolean subscribe) {
		if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
		if (!available()) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
		if (subscribe) TOPICS.add(topic);
		else TOPICS.remove(topic);
		return Tasks.forResult(null);
	}

	private static boolean available() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(FirebaseApp.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS;
	}
}
