// Stand-in for the Facebook SDK's AppEventsLogger: analytics service, not available here.
// Logged events are kept in LOGGED as {name, value to sum (Double or null), parameters (Bundle or null)};
// flush marks the events logged so far as sent (FLUSHED is their count).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
	public static final List<Object[]> LOGGED = Collections.synchronizedList(new ArrayList<>());
	public static volatile int FLUSHED;

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context) {
		LOGGED.add(new Object[] {"fb_mobile_activate_app", null, null});
	}

	public void logEvent(String eventName, Bundle parameters) {
		LOGGED.add(new Object[] {eventName, null, parameters});
	}

	public void logEvent(String eventName, double valueToSum) {
		LOGGED.add(new Object[] {eventName, valueToSum, null});
	}

	public void flush() {
		FLUSHED = LOGGED.size();
	}
}
