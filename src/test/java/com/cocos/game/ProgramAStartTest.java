package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.appsflyer.AppsFlyerLib;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GlobalObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// Program A's start: launches AppActivity as the Cocos Creator engine would, and prints what the engine receives.
@RunWith(RobolectricTestRunner.class)
public class ProgramAStartTest
{
    @Test
    public void launchesAppActivity()
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertSame(activity, GlobalObject.getActivity());
        assertEquals(activity.getString(com.fensaria.mjstar31.R.string.appsflyer_dev_key), AppsFlyerLib.getInstance().devKey);
        System.out.println("[start] program A: " + activity.getLocalClassName() + " running; engine received " + CocosJavascriptJavaBridge.EVALUATED);
    }
}
