/*
 * Robolectric tests that build AppActivity through its full lifecycle and check what reaches the
 * engine. Launch must register the activity with GlobalObject and give the AppsFlyer SDK the dev
 * key from resources. Activity and permission results must reach Login and Picture through
 * AppActivity's overrides. Outcomes are read from Login.PollResult and from the scripts recorded
 * in CocosJavascriptJavaBridge.EVALUATED.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerLib;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GlobalObject;
import com.fensaria.Login;
import com.fensaria.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

// Program A's start: launches AppActivity as the Cocos Creator engine would, and prints what the engine receives.
@RunWith(RobolectricTestRunner.class)
public class ProgramAStartTest
{
    @Test
    public void launchesAppActivity()
    {
        // Cleared before setup, so the printed list holds only what this launch sent.
        CocosJavascriptJavaBridge.EVALUATED.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets work posted to the main looper during start-up run before the checks.
        ShadowLooper.idleMainLooper();
        assertSame(activity, GlobalObject.getActivity());
        // AppsFlyerManager.Prepare, called from onCreate, must have handed the resource's dev key
        // to the SDK.
        assertEquals(activity.getString(com.fensaria.mjstar31.R.string.appsflyer_dev_key), AppsFlyerLib.getInstance().devKey);
        System.out.println("[start] program A: " + activity.getLocalClassName() + " running; engine received " + CocosJavascriptJavaBridge.EVALUATED);
    }

    @Test
    public void forwardsActivityAndPermissionResults()
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Cleared after setup, so start-up scripts do not count in the equality at the end.
        CocosJavascriptJavaBridge.EVALUATED.clear();
        // A LINE sign-in answered without data reaches Login.
        Login.Start("LINE");
        // The intent Login started is fed back to the activity, so the result travels through
        // AppActivity.onActivityResult and past Picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"platform\":\"LINE\",\"status\":\"CANCEL\",\"token\":\"\",\"idToken\":\"\",\"userId\":\"\",\"code\":\"NO_RESULT\",\"message\":\"\"}",
            Login.PollResult());

        // A cancelled album pick and a refused camera permission reach Picture.
        Picture.PickAndClipImage(256, 256);
        // Item 1 of the chooser starts an activity for result, which is then cancelled to produce
        // the first failed pick.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Picture.PickAndClipImage(256, 256);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // Answering with the request code Picture used makes AppActivity pass the denial on to
        // Picture.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Lets queued work run before the scripts are compared.
        ShadowLooper.idleMainLooper();
        String failed = "typeof PictureBridge != 'undefined' && PictureBridge.OnPickResult(false,'');";
        // Exactly two failures, one for the cancelled pick and one for the refused permission, in
        // that order.
        assertEquals(Arrays.asList(failed, failed), CocosJavascriptJavaBridge.EVALUATED);
        // Empty, so neither picture result leaked into Login.
        assertEquals("", Login.PollResult());
    }
}
