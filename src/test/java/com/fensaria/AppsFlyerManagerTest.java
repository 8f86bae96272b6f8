/*
 * Tests AppsFlyerManager's start-up order on state reset through reflection. Calls made before
 * Enable are dropped. Calls made after Enable wait until the SDK's session is ready and then reach
 * it in call order. A build on the mcc999 resources keeps everything disabled.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.cocos.game.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerManagerTest
{
    private static final AppsFlyerLib SDK = AppsFlyerLib.getInstance();

    // Prepare is single-shot per process: each test starts (and leaves) a fresh process's state, the SDK's too.
    @Before
    @After
    public void freshProcess() throws Exception
    {
        // Booleans go back to false and the pending-action list is emptied, matching a process
        // that has never prepared.
        for (String name : new String[]{"s_prepared", "s_configured", "s_enabled", "s_hasStartedOnce", "s_sessionReady", "s_pendingActions"})
        {
            Field f = AppsFlyerManager.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == boolean.class) f.setBoolean(null, false);
            else ((List<?>) f.get(null)).clear();
        }
        // The SDK's session-ready listener is cleared as well, so a callback left by an earlier
        // test's Prepare cannot fire into this one.
        Field listener = AppsFlyerLib.class.getDeclaredField("sessionReadyListener");
        listener.setAccessible(true);
        listener.set(SDK, null);
        AppsFlyerLib.EVENTS.clear();
    }

    @Test
    public void queuedEventsReachSdkInOrderAfterFirstStart()
    {
        // Created only: the SDK's session-ready is still on its way when the engine enables AppsFlyer.
        Robolectric.buildActivity(AppActivity.class).create();
        // The start count is taken before Enable, so the check below shows exactly one start.
        int starts = SDK.starts;
        AppsFlyerManager.SendEvent("dropped_before_enable", "1");
        AppsFlyerManager.Enable();
        AppsFlyerManager.SendEvent("level_up", "30");
        AppsFlyerManager.SendPurchase("Pixel 8", "acct-7", "150");
        AppsFlyerManager.SetUserId("acct-7");
        // Nothing is sent while the session-ready callback still waits in the main looper.
        assertTrue(AppsFlyerLib.EVENTS.isEmpty());
        // Idling delivers session-ready, which starts the SDK and replays the queued calls.
        ShadowLooper.idleMainLooper();
        // Sent after the session is ready; a null name reaches the SDK as an event named "" with
        // null values.
        AppsFlyerManager.SendTestEvent(null);
        assertEquals(starts + 1, SDK.starts);
        assertEquals("acct-7", SDK.customerUserId);
        // Purchases are reported in TWD, and both queued events copy their value into af_revenue,
        // as the list below shows.
        assertEquals("TWD", SDK.currencyCode);
        assertEquals(Arrays.asList(new SimpleEntry<>("level_up", Map.of("eventValue", "30", "af_revenue", "30")),
            new SimpleEntry<>("af_purchase", Map.of("Device_Mode", "Pixel 8", "AccountId", "acct-7", "ProductValue", "150", "af_revenue", "150")),
            new SimpleEntry<>("", null)), AppsFlyerLib.EVENTS);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void emptyDevKeyStaysDisabled()
    {
        // The mcc999 resources give an empty dev key, and nothing after Enable may reach the SDK.
        Robolectric.buildActivity(AppActivity.class).setup();
        AppsFlyerManager.Enable();
        AppsFlyerManager.SendEvent("level_up", "30");
        AppsFlyerManager.SetUserId("never-set");
        ShadowLooper.idleMainLooper();
        assertTrue(AppsFlyerLib.EVENTS.isEmpty());
        assertNotEquals("never-set", SDK.customerUserId);
    }
}
