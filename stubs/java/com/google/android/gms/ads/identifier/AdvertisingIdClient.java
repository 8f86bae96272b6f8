// Stand-in for AdvertisingIdClient (play-services-ads-identifier): the id comes from the Google Play
// services app, absent here. Answers the system property gms.adid (limit-ad-tracking from gms.adid.limited);
// without an id, or when GooglePlayServicesUtil says missing, throws GooglePlayServicesNotAvailableException.
// Like the real client it refuses the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		String id = System.getProperty("gms.adid");
		if (id == null || GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
			throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
		return new Info(id, Boolean.getBoolean("gms.adid.limited"));
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
