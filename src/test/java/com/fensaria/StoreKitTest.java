/*
 * Calls each StoreKit entry point once with no store present and checks the three IabBridge
 * scripts posted to Engine.JS.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoreKitTest
{
    // No Play Store here: Play Billing answers BILLING_UNAVAILABLE (3) and nothing is ever granted.
    @Test
    public void unavailableBillingReportsFailuresAndGrantsNothing() throws Exception
    {
        Engine.Start();
        NativeCalls.CALLS.clear();
        assertTrue(StoreKit.Init(true));
        // Every call returns true, because each only starts an asynchronous request and failures
        // arrive later as scripts.
        assertTrue(StoreKit.BuyProduct("coins_100", "key-1", "acct12prof34"));
        assertTrue(StoreKit.QueryCurrency("coins_100"));
        assertTrue(StoreKit.Consume("not-a-token", false));
        assertTrue(StoreKit.Restore());
        // Five calls give three scripts: the failed purchase carries its key, product and code 3,
        // the currency query an empty code, and the restore a code of 3 with 0; Init and Consume
        // post none.
        Engine.Await(() -> Engine.JS.size() == 3);
        assertEquals(Arrays.asList("IabBridge.OnPurchaseFail(\"key-1\",\"coins_100\",3)", "IabBridge.OnCurrencyCode(\"\")",
            "IabBridge.OnRestoreFinish(3,0)"), Engine.JS);
        // Nothing is sent through NativeCalls; every answer goes through scripts.
        assertTrue(NativeCalls.CALLS.isEmpty());
    }
}
