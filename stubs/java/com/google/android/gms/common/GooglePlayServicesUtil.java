// Stand-in for GooglePlayServicesUtil (play-services-base): the Google Play services app is absent here
// and the real check refuses any stand-in app. Answers ConnectionResult.SUCCESS unless the system property
// gms.available=false (then SERVICE_MISSING).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return "false".equals(System.getProperty("gms.available")) ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
	}
}
