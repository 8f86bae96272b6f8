// Stand-in for the AppsFlyer SDK's AppsFlyerLib: attribution service, not available here (the served
// 6.13.0 lacks registerSessionReadyListener, start() and share.attribution).
// Keeps the dev key, customer user id, currency, debug flag, start count and every logged event (EVENTS:
// name -> values) for tests. A session-ready listener is called on the main looper once init() has run.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.share.attribution.AppsFlyerRequestListener;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
	public static final List<Map.Entry<String, Map<String, Object>>> EVENTS = new CopyOnWriteArrayList<>();
	private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
	public volatile String devKey, customerUserId, currencyCode;
	public volatile boolean debugLog;
	public volatile int starts;
	private SessionReadyListener sessionReadyListener;

	public static AppsFlyerLib getInstance() {
		return INSTANCE;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	// The conversion listener (AppsFlyerConversionListener there) is unused: no attribution data here.
	public synchronized AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
		this.devKey = devKey;
		sessionReady();
		return this;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCustomerUserId(String id) {
		customerUserId = id;
	}

	public synchronized void registerSessionReadyListener(SessionReadyListener listener) {
		sessionReadyListener = listener;
		sessionReady();
	}

	private void sessionReady() {
		SessionReadyListener l = sessionReadyListener;
		if (l != null && devKey != null) new Handler(Looper.getMainLooper()).post(l::onSessionReady);
	}

	public synchronized void start() {
		starts++;
	}

	public void logEvent(Context context, String name, Map<String, Object> values) {
		logEvent(context, name, values, null);
	}

	public void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
		if (devKey == null) {
			if (listener != null) listener.onError(41, "No dev key");
			return;
		}
		EVENTS.add(new AbstractMap.SimpleImmutableEntry<>(name, values));
		if (listener != null) listener.onSuccess();
	}
}
