// Stand-in for Google Analytics v4's ExceptionReporter: analytics service, retired and not served.
// Sends an uncaught exception as a fatal "exception" hit, then hands it to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler original;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
		this.tracker = tracker;
		this.original = original;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Map<String, String> hit = new HashMap<>();
		hit.put("&t", "exception");
		hit.put("&exd", e.toString());
		hit.put("&exf", "1");
		tracker.send(hit);
		if (original != null) original.uncaughtException(thread, e);
	}
}
