/*
 * Drives AdMobManager from a started AppActivity and compares the bridge scripts it sends with an
 * expected sequence. The sequence covers initialization, a show with an empty queue, four loads of
 * which three end up queued, a second show refused while one is presenting, the reward callbacks,
 * and a loaded ad going stale. A second test, run on the mcc999 resources, checks the demo-unit
 * log line.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdMobManagerTest
{
    @Test
    public void loadsShowsAndRewards() throws Exception
    {
        Engine.Start();
        // Reset before Initialize, so queue counts start from zero whatever ran earlier in the
        // process.
        AdMobManager.Reset();
        AdMobManager.Initialize();
        // Initialization finishes off the main thread; Await keeps idling the main looper until
        // IsReady holds or 3 s pass.
        Engine.Await(AdMobManager::IsReady);
        AdMobManager.ShowRewardedAd();
        for (int i = 0; i < 4; i++) AdMobManager.LoadRewardedAd();
        ShadowLooper.idleMainLooper();
        assertEquals(3, AdMobManager.GetRewardedAdQueueCount());
        // Two shows back to back: the first presents an ad, and the second is refused, with the
        // refusal reaching the engine before the first ad's Opened.
        AdMobManager.ShowRewardedAd();
        AdMobManager.ShowRewardedAd();
        ShadowLooper.idleMainLooper();
        String loaded = "AdMobBridge.NotifyRewardedAdLoadResult(true,0,'');";
        assertEquals(Arrays.asList("AdMobBridge.NotifyAdMobInitialized(true);",
            "AdMobBridge.NotifyRewardedAdFailedToShow(-1,'No rewarded ad available in queue');", loaded, loaded, loaded,
            "AdMobBridge.NotifyRewardedAdFailedToShow(-1,'Another rewarded ad is being presented');",
            "AdMobBridge.NotifyRewardedAdOpened();", "AdMobBridge.NotifyRewardedAdReward('coins',10);",
            "AdMobBridge.NotifyRewardedAdClosed();"), Engine.JS);
        // Showing took one of the three queued ads.
        assertEquals(2, AdMobManager.GetRewardedAdQueueCount());
        AdMobManager.Reset();
        assertEquals(0, AdMobManager.GetRewardedAdQueueCount());

        AdMobManager.LoadRewardedAd();
        ShadowLooper.idleMainLooper();
        assertTrue(AdMobManager.IsRewardedAdReady());
        // By 55 minutes of main-looper time after loading, the ad no longer counts as ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(55));
        assertFalse(AdMobManager.IsRewardedAdReady());
    }

    @Test
    @Config(qualifiers = "mcc999") // src/test/res: an in-house build
    public void inHouseBuildLoadsDemoUnit()
    {
        Engine.Start();
        ShadowLog.clear();
        // Only the log line is checked; Reset clears whatever the load left behind.
        AdMobManager.LoadRewardedAd();
        AdMobManager.Reset();
        assertTrue(ShadowLog.getLogsForTag("AdMobManager").stream()
            .anyMatch(l -> l.msg.equals("LoadRewardedAd: using demo test unit ID: ca-app-pub-3940256099942544/5224354917")));
    }
}
