// Stand-in for Google Analytics v4's Tracker: analytics service, retired and not served.
// Each sent hit (the tracker's fields, "&tid" and the hit's own) is kept in SENT for tests, unless dry run
// or app opt-out is on.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
	public static final List<Map<String, String>> SENT = new CopyOnWriteArrayList<>();
	public volatile boolean advertisingIdCollection;
	private final GoogleAnalytics ga;
	private final Map<String, String> fields = new HashMap<>();

	Tracker(GoogleAnalytics ga, String trackingId) {
		this.ga = ga;
		fields.put("&tid", trackingId);
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<>(fields);
		all.putAll(hit);
		if (ga.logger.level <= 0) Log.v("GAv4", "hit " + all);
		if (!ga.dryRun && !ga.appOptOut) SENT.add(all);
	}
}
