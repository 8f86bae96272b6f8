/*
 * Checks analytics after ProgramB.start: Fabric gets Crashlytics, GaManager sends Google Analytics
 * hits, and MobileAppTracker is set up with the advertising id. Tracker.SENT records each hit's
 * field map, so assertions read fields such as &tid, &t and &cd directly. GaManager sends nothing
 * until SetProperty, and the trackingPreference preference is read as the app opt-out. Tests
 * restore the default uncaught exception handler they found and reset the opt-out.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.fensaria.gtmobile.GameActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MobileAppTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

// Google Analytics through GaManager, Fabric at start, MobileAppTracker.
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	@Test
	public void hitsCarryTheirFields()
	{
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		ProgramB.start();
		assertTrue(Fabric.KITS.get(0) instanceof Crashlytics);
		Tracker.SENT.clear();
		try
		{
			// Five calls make five hits in order: a screenview of Lobby, the user id, custom
			// dimension 1, a session start with screen Table, and the event.
			GaManager.SetProperty("UA-1234-5", "Card Game");
			GaManager.SetScreenName("Lobby");
			GaManager.SetUserId("u-77");
			GaManager.SetDimension("gold");
			GaManager.SendSession("Table");
			GaManager.SendEvent("shop", "buy", "gold_100", 3);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		List<Map<String, String>> hits = Tracker.SENT;
		assertEquals(5, hits.size());
		// The tracking id and app name given to SetProperty travel on later hits as &tid and &dt.
		assertEquals("UA-1234-5 Card Game screenview Lobby", hits.get(0).get("&tid") + " " + hits.get(0).get("&dt") + " "
				+ hits.get(0).get("&t") + " " + hits.get(0).get("&cd"));
		assertEquals("u-77", hits.get(1).get("&uid"));
		assertEquals("gold", hits.get(2).get("&cd1"));
		assertEquals("start Table", hits.get(3).get("&sc") + " " + hits.get(3).get("&cd"));
		assertEquals("UA-1234-5 event shop buy gold_100 3", hits.get(4).get("&tid") + " " + hits.get(4).get("&t") + " " + hits.get(4).get("&ec") + " "
				+ hits.get(4).get("&ea") + " " + hits.get(4).get("&el") + " " + hits.get(4).get("&ev"));
		// Session control (&sc) is only on the session hit, not on the event that follows it.
		assertEquals(null, hits.get(4).get("&sc"));
	}

	// Before SetProperty nothing is sent; the trackingPreference preference turns app opt-out on and off, from the start too.
	@Test
	public void nothingBeforeSetPropertyAndOptOut() throws Exception
	{
		Field tracker = GaManager.class.getDeclaredField("mTracker");
		tracker.setAccessible(true);
		// Clears the static tracker that an earlier test's SetProperty may have left.
		tracker.set(null, null); // as in a new process
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A true trackingPreference means opted out, so the opt-out must hold from start.
		prefs.edit().putBoolean("trackingPreference", true).commit(); // opted out in an earlier run
		GameAppBase activity = ProgramB.start().get();
		Tracker.SENT.clear();
		GaManager.SetScreenName("Lobby");
		GaManager.SetUserId("u-77");
		GaManager.SetDimension("gold");
		GaManager.SendSession("start");
		GaManager.SendEvent("shop", "buy", "gold_100", 3);
		assertTrue(Tracker.SENT.isEmpty());
		System.gc();
		try
		{
			GaManager.SetProperty("UA-1234-5", "Card Game");
			GaManager.SetScreenName("Lobby");
			// Even with a tracker set, the stored opt-out keeps the screen hit from being sent.
			assertTrue(Tracker.SENT.isEmpty());
			// Changing the preference takes effect at once: false lets one hit through, true stops
			// them again.
			prefs.edit().putBoolean("trackingPreference", false).commit();
			GaManager.SetScreenName("Lobby");
			assertEquals(1, Tracker.SENT.size());
			prefs.edit().putBoolean("trackingPreference", true).commit();
			GaManager.SetScreenName("Lobby");
			assertEquals(1, Tracker.SENT.size());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
			// Resets the app opt-out on the shared GoogleAnalytics instance so later tests can
			// send hits.
			GoogleAnalytics.getInstance(activity).setAppOptOut(false);
		}
	}

	// Program B's start sets up MobileAppTracker with the game's key and the advertising id; each resume measures a session.
	@Test
	public void mobileAppTracker() throws Exception
	{
		// gms.adid supplies the advertising id that start reads; it is cleared afterwards so other
		// tests start without it.
		System.setProperty("gms.adid", "adid-1");
		ActivityController<GameActivity> controller;
		MobileAppTracker mat;
		try
		{
			controller = ProgramB.start();
			mat = MobileAppTracker.getInstance();
			// The advertising id is set asynchronously, so the test waits for it before reading
			// mat.
			ProgramB.await(() -> MobileAppTracker.getInstance().googleAdvertisingId != null);
		}
		finally
		{
			System.clearProperty("gms.adid");
		}
		// Start's resume counts as the first session, so pause and resume bring sessions to 2.
		controller.pause().resume();
		assertEquals("YOUR_MAT_ADVERTISER_ID standin-mat-key adid-1 2", mat.advertiserId + " " + mat.conversionKey + " " + mat.googleAdvertisingId + " " + mat.sessions);
	}
}
