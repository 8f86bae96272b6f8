package com.fensaria.utility;

import static org.junit.Assert.assertTrue;

import android.Manifest;

import gameserver.GameServer;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

// Program B's start: starts the game server stand-in, launches GameAppBase as the Cocos2d-x engine would, and prints
// what the game receives.
@RunWith(RobolectricTestRunner.class)
public class ProgramBStartTest
{
	@Test
	public void launchesGameAppBase() throws Exception
	{
		GameServer.start(); // the game server stand-in: the engine's config settings point at it
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GameAppBase activity = Robolectric.buildActivity(GameAppBase.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.CALLS.contains("[game] GameAppBase.NewPlayerOutFlowFromOnStart()"));
		System.out.println("[start] program B: " + activity.getLocalClassName() + " running; game received " + NativeCalls.CALLS);
	}
}
