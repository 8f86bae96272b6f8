package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobManagerTest
{
    private static final List<String> JS = CocosJavascriptJavaBridge.EVALUATED;

    @Test
    public void loadsShowsAndRewards() throws Exception
    {
        Robolectric.buildActivity(AppActivity.class).setup();
        AdMobManager.Reset();
        JS.clear();
        AdMobManager.Initialize();
        for (int i = 0; i < 200 && !AdMobManager.IsReady(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("AdMobBridge.NotifyAdMobInitialized(true);"), JS);

        JS.clear();
        AdMobManager.ShowRewardedAd();
        for (int i = 0; i < 4; i++) AdMobManager.LoadRewardedAd();
        ShadowLooper.idleMainLooper();
        assertEquals(3, AdMobManager.GetRewardedAdQueueCount());
        assertTrue(AdMobManager.IsRewardedAdReady());
        AdMobManager.ShowRewardedAd();
        AdMobManager.ShowRewardedAd();
        ShadowLooper.idleMainLooper();
        String loaded = "AdMobBridge.NotifyRewardedAdLoadResult(true,0,'');";
        assertEquals(Arrays.asList("AdMobBridge.NotifyRewardedAdFailedToShow(-1,'No rewarded ad available in queue');",
            loaded, loaded, loaded,
            "AdMobBridge.NotifyRewardedAdFailedToShow(-1,'Another rewarded ad is being presented');",
            "AdMobBridge.NotifyRewardedAdOpened();", "AdMobBridge.NotifyRewardedAdReward('coins',10);",
            "AdMobBridge.NotifyRewardedAdClosed();"), JS);
        assertEquals(2, AdMobManager.GetRewardedAdQueueCount());
        AdMobManager.Reset();
        assertEquals(0, AdMobManager.GetRewardedAdQueueCount());

        AdMobManager.LoadRewardedAd();
        ShadowLooper.idleMainLooper();
        assertTrue(AdMobManager.IsRewardedAdReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(55));
        assertFalse(AdMobManager.IsRewardedAdReady());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void inHouseBuildLoadsDemoUnit()
    {
        Robolectric.buildActivity(AppActivity.class).setup();
        AdMobManager.Reset();
        ShadowLog.clear();
        AdMobManager.LoadRewardedAd();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("AdMobManager").stream().anyMatch(l -> l.type == Log.INFO
            && l.msg.equals("LoadRewardedAd: using demo test unit ID: ca-app-pub-3940256099942544/5224354917")));
        AdMobManager.Reset();
    }
}
