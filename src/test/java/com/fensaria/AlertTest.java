/*
 * Shows native alerts from a started AppActivity and checks which outcomes reach the engine. The
 * positive button reports 0, the negative button 1 and the back key 2, each as
 * NativeAlert.OnResult with the id Show returned. A Dismiss by id closes the dialog without
 * reporting anything.
 */
package com.fensaria;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertTest
{
    @Test
    public void buttonsAndBackKeyReportDismissDoesNot()
    {
        Engine.Start();
        // Show returns the id that later appears in the result script and that Dismiss takes.
        int leave = Alert.Show("Leave the table?", "Leave", "Stay");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Leave the table?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Stay", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        int retry = Alert.Show("Retry?", "Retry", "Cancel");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        // A null negative label leaves that button hidden.
        int offline = Alert.Show("Offline", "OK", null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();

        int update = Alert.Show("Update ready", "OK", null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An id belonging to no shown alert leaves the dialog open.
        Alert.Dismiss(update + 1);
        assertTrue(dialog.isShowing());
        Alert.Dismiss(update);
        assertFalse(dialog.isShowing());
        // Idled before comparing, so all queued scripts are in the list.
        ShadowLooper.idleMainLooper();
        // Only three results: the dismissed "Update ready" alert sent none.
        assertEquals(Arrays.asList("NativeAlert.OnResult(" + leave + ",0);", "NativeAlert.OnResult(" + retry + ",1);",
            "NativeAlert.OnResult(" + offline + ",2);"), Engine.JS);
    }
}
