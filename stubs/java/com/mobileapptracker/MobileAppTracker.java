// Stand-in for MobileAppTracker (MAT): install/session measurement service, retired and not served.
// Keeps what it is sent (advertiser id, conversion key, referring package, existing-user flag, Google
// advertising id) and counts measured sessions, for tests.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
	private static MobileAppTracker instance;
	public final String advertiserId, conversionKey;
	public volatile String referralSource, googleAdvertisingId;
	public volatile boolean existingUser, limitAdTracking;
	public volatile int sessions;

	private MobileAppTracker(String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}

	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		return instance = new MobileAppTracker(advertiserId, conversionKey);
	}

	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public void setReferralSources(Activity activity) {
		referralSource = activity.getCallingPackage();
	}

	public void setExistingUser(boolean existingUser) {
		this.existingUser = existingUser;
	}

	public synchronized void setGoogleAdvertisingId(String id, boolean limitAdTracking) {
		googleAdvertisingId = id;
		this.limitAdTracking = limitAdTracking;
	}

	public synchronized void measureSession() {
		sessions++;
	}
}
