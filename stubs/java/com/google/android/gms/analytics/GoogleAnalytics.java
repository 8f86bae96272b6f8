// Stand-in for Google Analytics v4's GoogleAnalytics: analytics service, retired and not served.
// Makes Trackers; with dry run or app opt-out on, their hits are not kept (see Tracker.SENT).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	final Logger logger = new Logger();
	volatile boolean dryRun, appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}
}
