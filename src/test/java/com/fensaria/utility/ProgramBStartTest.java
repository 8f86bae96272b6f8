package com.fensaria.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.fensaria.gtmobile.GameActivity;
import com.mobileapptracker.MobileAppTracker;

import gameserver.GameServer;

import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

// Program B's start: starts the game server stand-in, launches the game's activity (GameActivity) as the Cocos2d-x
// engine would, and prints what the game and the push host receive.
@RunWith(RobolectricTestRunner.class)
public class ProgramBStartTest
{
	private static final String START = "[game] GameAppBase.NewPlayerOutFlowFromOnStart()";

	@Test
	public void launchesGameActivity() throws Exception
	{
		GameServer server = GameServer.start(); // the game server stand-in: the engine's config settings point at it
		NativeCalls.CALLS.clear();
		AppsFlyerLib.EVENTS.clear();
		Application app = RuntimeEnvironment.getApplication();
		// Opened from the game's day-7 reminder notification.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
				new Intent(app, GameActivity.class).putExtra("DESC", "reminder").putExtra("KEY", "7")).setup();
		GameActivity activity = controller.get();
		ShadowLooper.idleMainLooper();

		// Storage is asked for first; the game's start waits for the grant.
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		assertFalse(NativeCalls.CALLS.contains(START));
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(NativeCalls.CALLS.contains(START));
		assertTrue(AppsFlyerLib.EVENTS.stream().anyMatch(e -> e.getKey().equals("LOST_SEVEN_DAY")));

		// The game's settings: MobileAppTracker is set up, and push registers with GCM in the background; after
		// login the game hands its account to the push host.
		assertEquals("standin-mat-key", MobileAppTracker.getInstance().conversionKey);
		SharedPreferences push = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
		ProgramB.await(() -> !push.getString(PushNotifications.PROPERTY_REG_ID, "").isEmpty());
		PushNotifications.Register(6, "amy", 99);
		ProgramB.await(() -> List.copyOf(server.received).stream().anyMatch(ProgramBStartTest::amyRegistered));
		System.out.println("[start] MobileAppTracker: key " + MobileAppTracker.getInstance().conversionKey + ", sessions " + MobileAppTracker.getInstance().sessions);

		// The lobby's auto-login: blank values are ignored, a name and key log the game in anew.
		controller.newIntent(new Intent().putExtra("userName", " ").putExtra("checkKey", "k1"));
		assertFalse(NativeCalls.CALLS.contains("[game] UrlConnect.ForceLogout()"));
		controller.newIntent(new Intent().putExtra("userName", "amy").putExtra("checkKey", "k1"));
		assertTrue(NativeCalls.CALLS.contains("[game] UrlConnect.ForceLogout()"));
		assertTrue(NativeCalls.CALLS.contains("[game] UrlConnect.SetIsAutoLoginFromLobby(amy, k1)"));

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(NativeCalls.CALLS.contains("[game] CPlusConnect.ClickBackBtn()"));
		System.out.println("[start] program B: " + activity.getLocalClassName() + " running; game received " + NativeCalls.CALLS);

		assertTrue(hasNetworkReceiver(app));
		controller.pause().stop().destroy();
		assertFalse(hasNetworkReceiver(app));
	}

	private static boolean amyRegistered(GameServer.Request r)
	{
		return r.path.endsWith("/AddRegistrationV3") && r.body.contains("&accountId=6&nickname=amy&deviceId=99");
	}

	private static boolean hasNetworkReceiver(Application app)
	{
		return Shadows.shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ConnectionChangeReceiver);
	}
}
