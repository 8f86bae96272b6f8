/*
 * Sends the INSTALL_REFERRER broadcast to the app's own package and checks that
 * InstallReferrerReceiver merges the parsed referrer into its preferences file. A key it sends
 * overwrites the old value, and other keys stay. Direct onReceive calls then check inputs that
 * must store nothing.
 */
package com.eltanor.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

// Google Play's INSTALL_REFERRER broadcast reaches the app's receiver, which stores the parsed referrer.
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest
{
	private static final String ACTION = "com.android.vending.INSTALL_REFERRER";

	@Test
	public void storesInstallReferrer()
	{
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("pSBv5PukhoJz4TVu9Ga7", Context.MODE_PRIVATE);
		// The file is seeded first, so the result shows that an unrelated key survives and a sent
		// key replaces its old value.
		prefs.edit().putString("keep", "1").putString("utm_source", "old").commit();
		// URL-encoded as Play sends it.
		app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName()).putExtra("referrer", "utm_source%3Dgoogle%26utm_content%3Da%2520b"));
		// Idling delivers the broadcast to the registered receiver before the preferences are
		// read.
		ShadowLooper.idleMainLooper();
		Map<String, String> stored = new HashMap<>();
		stored.put("keep", "1");
		stored.put("utm_source", "google");
		// %2520 ends as a space only after two decodings, first of the whole referrer and then of
		// the value.
		stored.put("utm_content", "a b");
		assertEquals(stored, prefs.getAll());
		// Not encoded: parsed as it is.
		app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName()).putExtra("referrer", "utm_medium=cpc&utm_term"));
		ShadowLooper.idleMainLooper();
		stored.put("utm_medium", "cpc");
		// A key without '=' is stored with an empty value.
		stored.put("utm_term", "");
		assertEquals(stored, prefs.getAll());

		// Other actions, empty referrers and a referrer that is not text store nothing.
		InstallReferrerReceiver receiver = new InstallReferrerReceiver();
		receiver.onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", "utm_source=other"));
		receiver.onReceive(app, new Intent(ACTION).putExtra("referrer", ""));
		receiver.onReceive(app, new Intent(ACTION).putExtra("referrer", 5));
		receiver.onReceive(app, new Intent(ACTION));
		// The map is unchanged from the second broadcast, so none of the four direct calls stored
		// anything.
		assertEquals(stored, prefs.getAll());
	}
}
