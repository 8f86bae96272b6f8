package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

// B3: the old rewarded video ad, as the game's C++ (on its own thread) asks for it.
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest
{
	static ActivityController<GameAppBase> start()
	{
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NativeCalls.CALLS.clear();
		return Robolectric.buildActivity(GameAppBase.class).setup();
	}

	// What the game thread's call answers, the main looper running meanwhile.
	static <T> T fromGameThread(java.util.concurrent.Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		while (!task.isDone())
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		return task.get();
	}

	@Test
	public void showsLoadedAdAndRewards() throws Exception
	{
		start();
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.CALLS.contains("[game] GameAppBase.JavaCallConRewardedVideoAdLoaded()"));
		assertTrue(fromGameThread(GameAppBase::AdmobAdsIsReady));
		NativeCalls.CALLS.clear();
		assertTrue(fromGameThread(GameAppBase::showGADRewardBasedVideoAd));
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
		ActivityController<GameAppBase> controller;
		System.setProperty("ads.fill", "false");
		try
		{
			controller = start();
			ShadowLooper.idleMainLooper();
			NativeCalls.CALLS.clear();
			assertFalse(fromGameThread(GameAppBase::AdmobAdsIsReady));
			assertTrue(fromGameThread(GameAppBase::showGADRewardBasedVideoAd));
			ShadowLooper.idleMainLooper();
			String failed = "[game] GameAppBase.JavaCallConRewardedVideoAdFailedToLoad()";
			assertEquals(Arrays.asList(failed, "[game] GameAppBase.JavaCallCHaveAdReturn(false)", failed), NativeCalls.CALLS);
		}
		finally
		{
			System.clearProperty("ads.fill");
		}
		NativeCalls.CALLS.clear();
		controller.pause();
		assertFalse(fromGameThread(GameAppBase::AdmobAdsIsReady));
		assertTrue(NativeCalls.CALLS.isEmpty());
		controller.resume();
		assertEquals(Arrays.asList("[game] GameAppBase.JavaCallConRewardedVideoAdLoaded()"), NativeCalls.CALLS);
		controller.pause().stop().destroy();
		assertFalse(fromGameThread(GameAppBase::AdmobAdsIsReady));
		assertEquals(1, NativeCalls.CALLS.size());
	}
}
