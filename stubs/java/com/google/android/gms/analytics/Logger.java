// Stand-in for Google Analytics v4's Logger: analytics service, retired and not served.
// At level 0 (verbose) trackers print each hit to the Android log.
package com.google.android.gms.analytics;

public class Logger {
	volatile int level = 2;

	public void setLogLevel(int level) {
		this.level = level;
	}
}
