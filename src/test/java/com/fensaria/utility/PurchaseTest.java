package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

// Purchases from the pay web page through UrlConnect and BillingManager (Play Billing answers unavailable here).
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	ShadowActivity start()
	{
		ShadowActivity shadow = Shadows.shadowOf(ProgramB.start().get());
		ShadowLooper.idleMainLooper();
		NativeCalls.CALLS.clear();
		return shadow;
	}

	// The dialog UrlConnect shows by id says what happened; its OK button closes it.
	private static void assertDialog(ShadowActivity shadow, int id, String message)
	{
		AlertDialog dialog = (AlertDialog) shadow.getDialogById(id);
		assertTrue(dialog.isShowing());
		assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void purchaseWithoutBillingShowsCannotConnect() throws Exception
	{
		ShadowActivity shadow = start();
		assertFalse(ProgramB.fromGameThread(() -> UrlConnect.sendRequestPurchase("gold_100")));
		ShadowLooper.idleMainLooper();
		assertDialog(shadow, UrlConnect.DIALOG_CANNOT_CONNECT_ID, "Cannot connect to Google Play. Please try again later.");
		assertTrue(NativeCalls.CALLS.isEmpty());
	}

	// The page's purchase state: 1 consumes (nothing is held: none granted) and 2 fails; the dialog only when the
	// flag asks for it, once; 0 does nothing. The user's LC reaches BillingManager.
	@Test
	public void purchaseStateDialogsAndUserLc() throws Exception
	{
		ShadowActivity shadow = start();
		UrlConnect.showPurchaseDialogFlag = 1;
		UrlConnect.igsCallBackPurchaseStateChanged(1, "gold_100");
		ShadowLooper.idleMainLooper();
		assertDialog(shadow, UrlConnect.DIALOG_BUY_SUCCESS, "Purchase completed.");
		assertEquals(0, UrlConnect.showPurchaseDialogFlag);
		UrlConnect.igsCallBackPurchaseStateChanged(2, "gold_100");
		UrlConnect.showPurchaseDialogFlag = 1;
		UrlConnect.igsCallBackPurchaseStateChanged(0, "gold_100");
		ShadowLooper.idleMainLooper();
		assertNull(shadow.getDialogById(UrlConnect.DIALOG_BUY_FAILED));
		UrlConnect.igsCallBackPurchaseStateChanged(2, "gold_100");
		ShadowLooper.idleMainLooper();
		assertDialog(shadow, UrlConnect.DIALOG_BUY_FAILED, "Purchase failed.");
		UrlConnect.setUserLC("123456");
		Field lc = BillingManager.class.getDeclaredField("m_userLc");
		lc.setAccessible(true);
		assertEquals("123456", lc.get(UrlConnect.mBillingMgr));
	}
}
