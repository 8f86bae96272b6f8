/*
 * Tests the rewarded-ad calls the game makes into GameAppBase. Each test starts program B and
 * calls GameAppBase from the game thread with ProgramB.fromGameThread. It then idles the main
 * looper so the posted ad callbacks run, and reads NativeCalls.CALLS, the list of calls the game
 * received. The second test also steps the activity through pause, resume and destroy.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaria.gtmobile.GameActivity;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

// The old rewarded video ad, as the game's C++ (on its own thread) asks for it.
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest
{
	@Test
	public void showsLoadedAdAndRewards() throws Exception
	{
		ProgramB.start();
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.CALLS.contains("[game] GameAppBase.JavaCallConRewardedVideoAdLoaded()"));
		assertTrue(ProgramB.fromGameThread(GameAppBase::AdmobAdsIsReady));
		// Clearing here drops the start-up load, so the list below holds only what the show
		// produced, ending with its reload.
		NativeCalls.CALLS.clear();
		assertTrue(ProgramB.fromGameThread(GameAppBase::showGADRewardBasedVideoAd));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("[game] GameAppBase.JavaCallCHaveAdReturn(true)", "[game] GameAppBase.JavaCallConRewardedVideoAdOpened()",
				"[game] GameAppBase.JavaCallConRewardedVideoStarted()", "[game] GameAppBase.JavaCallConRewarded(10)",
				"[game] GameAppBase.JavaCallConRewardedVideoAdClosed()", "[game] GameAppBase.JavaCallConRewardedVideoAdLoaded()"), NativeCalls.CALLS);
	}

	// No fill: not ready, and the show reports no ad, each asking for a new load; pause holds the ad's callbacks
	// until resume; destroy drops the ad.
	@Test
	public void noAdThenLifecycle() throws Exception
	{
		ActivityController<GameActivity> controller;
		// Set before ProgramB.start so the first load already gets no fill; the finally clears it
		// even when an assertion fails.
		System.setProperty("ads.fill", "false");
		try
		{
			controller = ProgramB.start();
			ShadowLooper.idleMainLooper();
			NativeCalls.CALLS.clear();
			assertFalse(ProgramB.fromGameThread(GameAppBase::AdmobAdsIsReady));
			assertTrue(ProgramB.fromGameThread(GameAppBase::showGADRewardBasedVideoAd));
			ShadowLooper.idleMainLooper();
			String failed = "[game] GameAppBase.JavaCallConRewardedVideoAdFailedToLoad()";
			assertEquals(Arrays.asList(failed, "[game] GameAppBase.JavaCallCHaveAdReturn(false)", failed), NativeCalls.CALLS);
		}
		finally
		{
			System.clearProperty("ads.fill");
		}
		NativeCalls.CALLS.clear();
		// While paused, the ad's callbacks are held, so CALLS stays empty until resume delivers
		// them.
		controller.pause();
		assertFalse(ProgramB.fromGameThread(GameAppBase::AdmobAdsIsReady));
		assertTrue(NativeCalls.CALLS.isEmpty());
		controller.resume();
		assertEquals(Arrays.asList("[game] GameAppBase.JavaCallConRewardedVideoAdLoaded()"), NativeCalls.CALLS);
		controller.pause().stop().destroy();
		assertFalse(ProgramB.fromGameThread(GameAppBase::AdmobAdsIsReady));
		// Still one entry: destroy adds no call to the game, and the dropped ad is not ready.
		assertEquals(1, NativeCalls.CALLS.size());
	}
}
