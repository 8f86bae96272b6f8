/*
 * Logs the AppsFlyer request result of an event sent by SendTestEvent, writing success, or the
 * error code and message, under the AppsFlyerManager tag together with the event name.
 */
package com.fensaria;

import android.util.Log;

import com.appsflyer.share.attribution.AppsFlyerRequestListener;

// Logs the result of AppsFlyerManager.SendTestEvent.
class TestEventListener implements AppsFlyerRequestListener {

    final String name;

    TestEventListener(String event_name) {
        this.name = event_name;
    }

    @Override
    public void onSuccess() {
        Log.i("AppsFlyerManager", "SendTestEvent " + name + " succeeded");
    }

    @Override
    public void onError(int code, String message) {
        Log.e("AppsFlyerManager", "SendTestEvent " + name + " failed: code=" + code + ", " + message);
    }
}
