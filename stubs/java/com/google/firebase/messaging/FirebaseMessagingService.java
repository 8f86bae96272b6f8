// Stand-in for Firebase's FirebaseMessagingService: push service that needs Google Play services, not
// served here. A started intent goes to handleIntent: a NEW_TOKEN intent to onNewToken, any other to
// onMessageReceived. onMessageReceived and onNewToken are hooks, empty as in the SDK.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) handleIntent(intent);
		return START_NOT_STICKY;
	}

	public void handleIntent(Intent intent) {
		if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
		else onMessageReceived(new RemoteMessage(intent.getExtras()));
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {}

	public void onNewToken(String token) {}
}
