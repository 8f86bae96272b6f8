package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Program B's device, input, web and config jobs, called as the game's C++ calls them on the running GameAppBase.
@RunWith(RobolectricTestRunner.class)
public class ProgramBShellTest
{
	private static ActivityController<GameAppBase> launch(Intent intent)
	{
		NativeCalls.CALLS.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<GameAppBase> controller = Robolectric.buildActivity(GameAppBase.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static Intent view(String url)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	// Waits for an activity that a bridge call starts from its own thread.
	private static Intent started(GameAppBase activity) throws InterruptedException
	{
		for (int i = 0; i < 150; i++) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(20);
		}
		return null;
	}

	private static void addApp(GameAppBase activity, String pkg, IntentFilter filter)
	{
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void friendRoomLink()
	{
		// Cold start from a link: the game asks for the room once.
		ActivityController<GameAppBase> controller = launch(view("https://game.example/theme/1234"));
		assertEquals(1234, GameAppBase.GetFriendThemeRoomIdByUrl());
		assertEquals(0, GameAppBase.GetFriendThemeRoomIdByUrl());
		// While running: a link whose path does not end in digits sets nothing, one that does goes to the game on resume.
		controller.pause().newIntent(view("https://game.example/theme/abc")).resume();
		assertEquals(0, GameAppBase.GetFriendThemeRoomIdByUrl());
		controller.pause().newIntent(view("https://game.example/theme/5678")).resume();
		assertEquals(1, NativeCalls.CALLS.stream().filter(c -> c.contains("GoToFriendTheme")).count());
		assertTrue(NativeCalls.CALLS.contains("[game] GameAppBase.JavaCallOnResumeGoToFriendTheme(5678)"));
	}

	@Test
	public void lineShare()
	{
		GameAppBase activity = launch(null).get();
		String line = "jp.naver.line.android";
		assertFalse(GameAppBase.IsAppInstalled(activity, line));
		assertFalse(GameAppBase.ShareFriendThemeLinkToLine("Join me", "https://game.example/theme/1234"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("line");
		addApp(activity, line, filter);
		assertTrue(GameAppBase.IsAppInstalled(activity, line));
		assertTrue(GameAppBase.ShareFriendThemeLinkToLine("Join me", "https://game.example/theme/1234"));
		assertEquals("line://msg/text/Join+me%0Ahttps%3A%2F%2Fgame.example%2Ftheme%2F1234", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void deviceUtilities() throws Exception
	{
		GameAppBase activity = launch(null).get();
		assertEquals("com.fensaria.mjstar31", UrlConnect.getPackageName());
		assertEquals("1.0", UrlConnect.getVersion());
		assertEquals("35", UrlConnect.GetSystemVersion());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 300L << 20;
		memory.lowMemory = true;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals("300", UrlConnect.readMemUsage());
		assertTrue(UrlConnect.igsLowMemCanUse());
		assertTrue(UrlConnect.HasVibrate());
		UrlConnect.VibrateMobile();
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("", UrlConnect.getAndOpenMacAddress());
		assertEquals(7, UrlConnect.getByteLength("中文a", "UTF-8"));
		assertEquals(5, UrlConnect.getByteLength("中文a", "Big5"));
		assertEquals(0, UrlConnect.getByteLength("中文a", "no-such-charset"));

		System.setProperty("gms.adid", "ad-42");
		try {
			for (int i = 0; i < 150 && UrlConnect.getADID().isEmpty(); i++)
				Thread.sleep(20);
			assertFalse(UrlConnect.getADID().isEmpty());
		} finally {
			System.clearProperty("gms.adid");
		}

		UrlConnect.connectUrl("https://news.example/a");
		assertEquals("https://news.example/a", started(activity).getDataString());
		UrlConnect.openStore("market://details?id=com.other.game");
		assertEquals("market://details?id=com.other.game", started(activity).getDataString());
		UrlConnect.openGooglePlay("com.other.game", "amy", "k1");
		assertEquals("market://details?id=com.other.game", started(activity).getDataString());
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		addApp(activity, "com.other.game", launcher);
		assertTrue(UrlConnect.CheckAppIsInstalled("com.other.game"));
		UrlConnect.openGooglePlay("com.other.game", "amy", "k1");
		Intent game = started(activity);
		assertEquals("com.other.game", game.getPackage());
		assertEquals("amy", game.getStringExtra("userName"));
		assertEquals("k1", game.getStringExtra("checkKey"));

		UrlConnect.setToast("Saved");
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// The exit dialog: the positive button only closes it, the negative one exits the game.
		UrlConnect.exitGameChick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(NativeCalls.CALLS.contains("[game] UrlConnect.CallExitGame()"));
		UrlConnect.exitGameChick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.CALLS.contains("[game] UrlConnect.CallExitGame()"));

		// Offline, a link is not opened.
		assertTrue(UrlConnect.isNetworkConnected());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(UrlConnect.isNetworkConnected());
		UrlConnect.connectUrl("https://news.example/b");
		assertNull(started(activity));
	}
}
