// Stand-in for the AppsFlyer SDK's session-ready listener (SDK 7): attribution service, not available here.
package com.appsflyer;

public interface SessionReadyListener {
	void onSessionReady();
}
