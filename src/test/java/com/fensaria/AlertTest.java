package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertTest
{
    @Test
    public void showReportsEachButtonAndBackKey()
    {
        Robolectric.buildActivity(AppActivity.class).setup();
        CocosJavascriptJavaBridge.EVALUATED.clear();
        int yes = Alert.Show("Leave the table?", "Leave", "Stay");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Leave the table?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int no = Alert.Show("Retry?", "Retry", "Cancel");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        int back = Alert.Show("Offline", "OK", null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("NativeAlert.OnResult(" + yes + ",0);", "NativeAlert.OnResult(" + no + ",1);",
            "NativeAlert.OnResult(" + back + ",2);"), CocosJavascriptJavaBridge.EVALUATED);
    }

    @Test
    public void dismissClosesWithoutReport()
    {
        Robolectric.buildActivity(AppActivity.class).setup();
        CocosJavascriptJavaBridge.EVALUATED.clear();
        int handle = Alert.Show("Update ready", "OK", null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Alert.Dismiss(handle + 1000);
        assertTrue(dialog.isShowing());
        Alert.Dismiss(handle);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(CocosJavascriptJavaBridge.EVALUATED.isEmpty());
    }
}
