package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoreKitTest
{
    // No Play Store here: Play Billing answers BILLING_UNAVAILABLE (3) and nothing is ever granted.
    @Test
    public void unavailableBillingReportsFailuresAndGrantsNothing() throws Exception
    {
        Robolectric.buildActivity(AppActivity.class).setup();
        CocosJavascriptJavaBridge.EVALUATED.clear();
        NativeCalls.CALLS.clear();
        assertTrue(StoreKit.Init(true));
        assertTrue(StoreKit.BuyProduct("coins_100", "key-1", "acct12prof34"));
        assertTrue(StoreKit.QueryCurrency("coins_100"));
        assertTrue(StoreKit.Consume("not-a-token", false));
        assertTrue(StoreKit.Restore());
        for (int i = 0; i < 300 && CocosJavascriptJavaBridge.EVALUATED.size() < 3; i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("IabBridge.OnPurchaseFail(\"key-1\",\"coins_100\",3)", "IabBridge.OnCurrencyCode(\"\")",
            "IabBridge.OnRestoreFinish(3,0)"), CocosJavascriptJavaBridge.EVALUATED);
        assertTrue(NativeCalls.CALLS.isEmpty());
    }
}
