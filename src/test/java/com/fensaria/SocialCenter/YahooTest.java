/*
 * Opens the game activity's Yahoo login page. System properties supply the login URL template, a
 * product URL and four device values. The test steers the WebViewClient through ordinary links and
 * the game's callback URLs, then compares the Yahoo.* native calls in NativeCalls.CALLS. The page
 * is reopened on the same WebView, CloseWeb is called from a non-UI thread, and Logout must clear
 * cookies. The properties are removed in finally so later tests don't see them.
 */
package com.fensaria.SocialCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.gtmobile.GameActivity;
import com.fensaria.gtmobile.R;
import com.fensaria.utility.GameAppBase;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.stream.Collectors;

// The Yahoo login page the game opens on the running GameAppBase.
@RunWith(RobolectricTestRunner.class)
public class YahooTest
{
	@Test
	public void yahooLoginPage() throws InterruptedException
	{
		// The template's four %s are filled in order from WebDeviceID,
		// WebAppStorageInstallationID, WebDeviceStorageInstallationID and WebDeviceNo, giving
		// d=D1&a=A2&s=S3&n=N4.
		String[][] settings = {{"game.config.YahooUrlV3", "https://login.example/?d=%s&a=%s&s=%s&n=%s"}, {"game.config.WindowsProductUrl", "https://product.example/"},
				{"game.userdefault.WebDeviceID", "D1"}, {"game.userdefault.WebAppStorageInstallationID", "A2"},
				{"game.userdefault.WebDeviceStorageInstallationID", "S3"}, {"game.userdefault.WebDeviceNo", "N4"}};
		for (String[] setting : settings)
			System.setProperty(setting[0], setting[1]);
		try {
			GameAppBase activity = Robolectric.buildActivity(GameActivity.class).setup().get();
			ShadowLooper.idleMainLooper();
			// Clears the calls made during startup, so the final list holds only those from this
			// test.
			NativeCalls.CALLS.clear();
			CookieSyncManager.createInstance(activity); // Android allows getInstance once a WebView exists; Robolectric's stand-in asks for this
			Yahoo.Init(activity);
			Yahoo.OpenWeb();
			WebView web = activity.findViewById(R.id.webView1);
			// The WebView's parent is the page container, whose visibility shows whether the page
			// is open.
			View page = (View) web.getParent();
			assertEquals("https://login.example/?d=D1&a=A2&s=S3&n=N4", shadowOf(web).getLastLoadedUrl());
			WebViewClient client = shadowOf(web).getWebViewClient();
			// A link on the login host returns true and is loaded in the same WebView.
			assertTrue(client.shouldOverrideUrlLoading(web, "https://login.example/step2"));
			assertEquals("https://login.example/step2", shadowOf(web).getLastLoadedUrl());
			// A callback carrying ret_message=abc reports LoginFinish(abc) and hides the page.
			client.shouldOverrideUrlLoading(web, "igsappgameid501306812://login.studio.example/?ret_message=abc&x=1");
			ShadowLooper.idleMainLooper();
			assertEquals(View.GONE, page.getVisibility());

			// Opened again: the same page, shown and loaded anew.
			Yahoo.OpenWeb();
			assertSame(web, activity.findViewById(R.id.webView1));
			assertEquals(View.VISIBLE, page.getVisibility());
			// A callback with no ret_message and one with an empty ret_message each report
			// LoginFinish() with nothing inside.
			client.shouldOverrideUrlLoading(web, "igsappgameid501306812://login.studio.example/?x=1");
			client.shouldOverrideUrlLoading(web, "igsappgameid501306812://login.studio.example/?ret_message=&x=1");
			// The game closes the page from its own thread.
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			ShadowLooper.idleMainLooper();
			// A one-slot array lets the thread's handler record any exception for the assertion
			// after join.
			Throwable[] thrown = {null};
			// CloseWeb("t1") reports LoginFinish(t1); running it on another thread checks that
			// this works off the UI thread without throwing.
			Thread game = new Thread(() -> Yahoo.CloseWeb("t1"));
			game.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
			game.start();
			game.join();
			ShadowLooper.idleMainLooper();
			assertNull(thrown[0]);
			// The game URL and the product URL each report LoginFinish(), and the close button
			// then reports SetConnectionState(2).
			client.shouldOverrideUrlLoading(web, "https://m.example/webs/yahoo/game/371/");
			client.shouldOverrideUrlLoading(web, "https://product.example/play");
			activity.findViewById(R.id.imageButton1).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(Arrays.asList("[game] Yahoo.LoginFinish(abc)", "[game] Yahoo.LoginFinish()", "[game] Yahoo.LoginFinish()", "[game] Yahoo.LoginFinish(t1)", "[game] Yahoo.LoginFinish()",
					"[game] Yahoo.LoginFinish()", "[game] Yahoo.SetConnectionState(2)"),
					NativeCalls.CALLS.stream().filter(c -> c.startsWith("[game] Yahoo.")).collect(Collectors.toList()));

			// A cookie set for the login host must be gone after Logout.
			CookieManager.getInstance().setCookie("https://login.example", "s=1");
			Yahoo.Logout();
			assertNull(CookieManager.getInstance().getCookie("https://login.example"));
		} finally {
			for (String[] setting : settings)
				System.clearProperty(setting[0]);
		}
	}
}
