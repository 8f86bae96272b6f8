/*
 * Starts a GameActivity and asks it, through LineLoginAppTpApp, to open the LINE login for a
 * channel id. It then feeds login results back through the activity's shadow and checks the token
 * callbacks recorded for the game.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

// LINE app-to-app login, as the game's C++ starts it.
@RunWith(RobolectricTestRunner.class)
public class LineLoginTest
{
	@Test
	public void loginReportsTokenOrFailure()
	{
		GameAppBase activity = ProgramB.start().get();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		GameAppBase.LineLoginAppTpApp("1650000001");
		Intent login = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.linecorp.linesdk.LOGIN", login.getAction());
		assertEquals("1650000001", login.getStringExtra("channelId"));
		NativeCalls.CALLS.clear();
		// The property names the account the successful result reports; its token comes back as
		// line-token-U42.
		System.setProperty("line.account", "U42");
		try
		{
			shadow.receiveResult(login, Activity.RESULT_OK, new Intent());
		}
		finally
		{
			System.clearProperty("line.account");
		}
		// A cancel, an OK without data and a result under request code 2 follow. Only the first
		// two report failure, so exactly three callbacks are recorded.
		shadow.receiveResult(login, Activity.RESULT_CANCELED, new Intent());
		shadow.receiveResult(login, Activity.RESULT_OK, null);
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList("[game] LineLoginController.getLineLoginaccessToken(true, line-token-U42)",
				"[game] LineLoginController.getLineLoginaccessToken(false, )", "[game] LineLoginController.getLineLoginaccessToken(false, )"),
				NativeCalls.CALLS);
	}
}
