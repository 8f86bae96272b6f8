/*
 * Drives FacebookAdapter's static calls on a GameActivity started through ProgramB. Login results
 * are fed back through Robolectric's ShadowActivity, and the recorded AppEventsLogger and
 * ShareDialog lists are read back. The tests expect connect state 0 before login and after logout,
 * 1 while a login runs, and 2 after a cancelled or failed login.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

// Facebook login, app events and link share, as the game's C++ calls FacebookAdapter.
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * Returns the shadow rather than the activity, because each test reads the activity started
	 * for result and feeds its result back through the shadow.
	 */
	ShadowActivity start()
	{
		FacebookAdapter.g_fbLogin = null; // InitFacebook keeps the first activity of the process: let it be this test's
		return Shadows.shadowOf(ProgramB.start().get());
	}

	@Test
	public void loginGivesGraphUser() throws Exception
	{
		ShadowActivity shadow = start();
		assertEquals(0, FacebookAdapter.GetFBConnectState());
		FacebookAdapter.LoginToFB();
		assertEquals(1, FacebookAdapter.GetFBConnectState());
		Intent login = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LOGIN", login.getAction());
		// The login result carries the account named by this property, so 100042 comes back from
		// GetSelfFacebookID below. The property is cleared in finally so no later test inherits
		// it.
		System.setProperty("facebook.account", "100042");
		try
		{
			shadow.receiveResult(login, Activity.RESULT_OK, new Intent());
		}
		finally
		{
			System.clearProperty("facebook.account");
		}
		// Runs what the result handling posted to the main thread before the id is read.
		ShadowLooper.idleMainLooper();
		assertEquals("100042", FacebookAdapter.GetSelfFacebookID());
		// then the LC from the game server (not set up here) ends the connecting state
		for (long end = System.currentTimeMillis() + 10000; FacebookAdapter.GetFBConnectState() == 1 && System.currentTimeMillis() < end; )
			Thread.sleep(5);
		FacebookAdapter.LogoutFromFB();
		assertEquals(0, FacebookAdapter.GetFBConnectState());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	// Cancel and error fail the login; events reach app events; links are shared to the feed.
	@Test
	public void cancelErrorEventsAndShare()
	{
		ShadowActivity shadow = start();
		// RESULT_FIRST_USER serves as a result that is neither OK nor cancelled; both codes, with
		// null data, must end in state 2.
		for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER})
		{
			FacebookAdapter.LoginToFB();
			shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, null);
			assertEquals(2, FacebookAdapter.GetFBConnectState());
		}
		// Cleared so that indexes 0 and 1 are this test's two events; each entry holds the name,
		// the value and the parameters, in that order.
		AppEventsLogger.LOGGED.clear();
		FacebookAdapter.SendFBPurchaseEvent("TWD", "coins", "pack_100", 2f);
		FacebookAdapter.SendFBEvent("fb_mobile_level_achieved", 5f);
		assertEquals("fb_mobile_purchase", AppEventsLogger.LOGGED.get(0)[0]);
		Bundle params = (Bundle) AppEventsLogger.LOGGED.get(0)[2];
		// Joining the four parameters gives one string to compare; 2f prints as 2.0.
		assertEquals("TWD coins pack_100 2.0", params.getString("fb_currency") + " " + params.getString("fb_content_type") + " "
				+ params.getString("fb_content_id") + " " + params.getFloat("fb_num_items"));
		assertEquals("fb_mobile_level_achieved 5.0", AppEventsLogger.LOGGED.get(1)[0] + " " + AppEventsLogger.LOGGED.get(1)[1]);
		assertEquals(2, AppEventsLogger.FLUSHED);
		ShareDialog.SHOWN.clear();
		GameAppBase.ShareLinkToFB("https://example.com/room/7");
		assertEquals("https://example.com/room/7", ((ShareLinkContent) ShareDialog.SHOWN.get(0)[0]).getContentUrl().toString());
		assertEquals(ShareDialog.Mode.FEED, ShareDialog.SHOWN.get(0)[1]);
	}
}
