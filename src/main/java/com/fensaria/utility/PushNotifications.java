/*
 * Registers the device with Google Cloud Messaging, caches the registration id per app version in
 * shared preferences, and reports both registration and notification opens to a push server by
 * form POSTs. register must run first, because it stores the activity and sender id that every
 * other static method reads. It then loads or requests the id and, if the launching intent came
 * from a notification, reports the open. Register sends account details only once an id is known,
 * so calling it before background registration finishes sends nothing. All state is static and
 * shared.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PushNotifications {

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static String senderId;
	private static GoogleCloudMessaging gcm;
	private static Activity curActivity;
	/**
	 * Empty means no usable id yet; Register checks it before sending.
	 */
	private static String regId = "";
	private final static String TAG = "GCM";

	public static void register(Activity curActivity, String senderId) {
		PushNotifications.senderId = senderId;
		PushNotifications.curActivity = curActivity;

		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(PushNotifications.curActivity);
		// Without Play services nothing else is set up and regId stays empty.
		if (result != ConnectionResult.SUCCESS) {
			return;
		}

		gcm = GoogleCloudMessaging.getInstance(PushNotifications.curActivity);

		// Gives the cached id, or "" when none is stored or the app version has changed.
		regId = getRegistrationId();

		// Background registration fills regId and the cache later; register itself returns before
		// that happens.
		if (regId.equals("")) {
			registerInBackground();
		}
		// When the launch intent carries the IGSPushNotifications extra, its PushMessage extra is
		// reported as an opened notification.
		if(curActivity.getIntent().getStringExtra("IGSPushNotifications")!= null){
			if(curActivity.getIntent().getStringExtra("IGSPushNotifications")!= null){
				report(curActivity.getIntent().getStringExtra("PushMessage"));
			}
		}
	}

	public static void Register(final int AccountId, final String NickName,
			final long DeviceId) {
		// With no id yet the call is skipped silently and is not retried.
		if (!regId.equals("")) {
			new Thread(new Runnable() {
				public void run() {
					String url = "http://push.service.example/AndroidService/AndroidService.asmx/AddRegistrationV3";
					HttpPost httpPost = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("bundleId", curActivity
							.getPackageName()));
					params.add(new BasicNameValuePair("registrationId", regId));
					// Device model, SDK string, and account and device ids as decimal strings go
					// in the form body.
					params.add(new BasicNameValuePair("phoneType", Build.MODEL));
					params.add(new BasicNameValuePair("androidVersion",
							Build.VERSION.SDK));
					params.add(new BasicNameValuePair("accountId", AccountId
							+ ""));
					params.add(new BasicNameValuePair("nickname", NickName));
					params.add(new BasicNameValuePair("deviceId", DeviceId + ""));
					try {
						httpPost.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));
						HttpResponse response = new DefaultHttpClient()
								.execute(httpPost);
						// Only a 200 response is logged; other statuses and I/O errors end the
						// thread without a retry.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							LogMgr.LogDebug("PushNotifications", "Register Success");
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private static void report(final String message) {
		new Thread(new Runnable() {
			public void run() {
				// The native click callback runs first, on this worker thread, before the POST.
				PushNotificationClick(message);
				String url = "http://push.service.example/AndroidService/AndroidService.asmx/OpenPushNotification";
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Only the bundle id is posted; the message itself goes only to the native
				// callback.
				params.add(new BasicNameValuePair("bundleId", curActivity
						.getPackageName()));

				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					HttpResponse response = new DefaultHttpClient()
							.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						LogMgr.LogDebug("PushNotifications", "Report Success");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public native static void PushNotificationClick(final String message);

	private static void registerInBackground() {
		// AsyncTask runs gcm.register off the main thread; the returned message is not consumed,
		// since no onPostExecute is defined.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {

					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(PushNotifications.curActivity);
					}

					if (gcm != null) {
						// Blocking network call; on IOException neither regId nor the cache
						// changes.
						regId = gcm.register(PushNotifications.senderId);
						msg = "Device registered, registration ID=" + regId;
						storeRegistrationId(regId);
					}

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);

	}

	/**
	 * Returns "" when no id is stored or the stored version differs from the current versionCode,
	 * e.g. stored 5 and current 6 gives "", so register requests a fresh id.
	 */
	private static String getRegistrationId() {
		final SharedPreferences prefs = getGcmPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion() {
		try {
			PackageInfo packageInfo = curActivity.getPackageManager()
					.getPackageInfo(curActivity.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Looks up this app's own package, so the checked exception is rethrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static SharedPreferences getGcmPreferences() {
		// Uses a private preferences file named "PushNotifications" that holds the id and the app
		// version.
		return curActivity.getSharedPreferences(
				"PushNotifications", Context.MODE_PRIVATE);
	}

	private static void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGcmPreferences();
		int appVersion = getAppVersion();
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the
		// background thread.
		editor.commit();
	}

}
