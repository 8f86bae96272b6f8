/*
 * Drives Picture.PickAndClipImage under Robolectric. Each test opens the source dialog and answers
 * the camera or album activity it starts, using a JPEG the test writes itself. It then reads the
 * script the code posts to Engine.JS and decodes the saved file to check its size. The @Before
 * step empties FileProvider's cached roots and then starts the engine, so each test gets a fresh
 * AppActivity whose provider URIs match its own directories.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PictureTest
{
    /**
     * The first %s is the success flag printed as true or false, the second the saved path;
     * format(RESULT, false, "") gives "...OnPickResult(false,'');", the failure line the cancel
     * test expects.
     */
    private static final String RESULT = "typeof PictureBridge != 'undefined' && PictureBridge.OnPickResult(%s,'%s');";
    private AppActivity m_activity;

    // Each test has its own data directory here, but FileProvider keeps the roots of the first it saw.
    @Before
    public void freshFileProviderRoots() throws Exception
    {
        // sCache is a private static map, so reflection is needed; it must be cleared before
        // Engine.Start so URIs built for the new activity resolve against this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        m_activity = Engine.Start();
    }

    @Test
    public void albumPictureIsClippedToSize() throws Exception
    {
        // The request is 300x200 against a 400x200 photo; scaling by width alone would give
        // 300x150, so the asserted 300x200 shows the picture is clipped to the requested size.
        Picture.PickAndClipImage(300, 200);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Choose a picture", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("Camera", "Album"), Arrays.asList(shadowOf(dialog).getItems()));
        // Item 1 is "Album", by the item list asserted just above.
        Intent pick = Choose(1);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        File photo = Jpeg(new File(m_activity.getFilesDir(), "photo.jpg"), 400, 200);
        shadowOf(m_activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap avatar = BitmapFactory.decodeFile(SavedPath());
        assertEquals("300x200", avatar.getWidth() + "x" + avatar.getHeight());
    }

    @Test
    public void cameraAsksPermissionThenCapturesThroughFileProvider() throws Exception
    {
        // Width 5000 and height 0 are both out of range; the saved picture comes out 2048x1, so
        // the code holds the requested size to those bounds.
        Picture.PickAndClipImage(5000, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(m_activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric delivers no permission answer by itself, so the test calls
        // onRequestPermissionsResult with the request code the activity recorded.
        m_activity.onRequestPermissionsResult(shadowOf(m_activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fensaria.mjstar31.fileprovider", output.getAuthority());
        // The camera app writes its photo where the URI points.
        File shot = Jpeg(new File(m_activity.getCacheDir(), output.getPath().substring("/cache/".length())), 640, 480);
        // The data intent is null because the camera result lives in the EXTRA_OUTPUT file, not in
        // the returned intent.
        shadowOf(m_activity).receiveResult(capture, Activity.RESULT_OK, null);
        Bitmap avatar = BitmapFactory.decodeFile(SavedPath());
        assertEquals("2048x1", avatar.getWidth() + "x" + avatar.getHeight());
        // The temporary capture file is deleted after the result is handled and not at once, so
        // the test waits before asserting it is gone.
        Engine.Await(() -> !shot.exists());
        assertFalse(shot.exists());
    }

    @Test
    public void cancelAndEmptyResultsReportFailure() throws Exception
    {
        // Granting the camera beforehand means Choose(0) starts the capture activity directly,
        // with no permission round trip.
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Picture.PickAndClipImage(128, 128);
        // Dismissing the dialog with back is the first failure; an OK album result with no data
        // URI is the second, a cancelled capture the third.
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        Picture.PickAndClipImage(128, 128);
        shadowOf(m_activity).receiveResult(Choose(1), Activity.RESULT_OK, new Intent());
        Picture.PickAndClipImage(128, 128);
        shadowOf(m_activity).receiveResult(Choose(0), Activity.RESULT_CANCELED, null);
        // Each failure is posted asynchronously, so the test waits for all three scripts before
        // comparing them.
        Engine.Await(() -> Engine.JS.size() == 3);
        String failed = String.format(RESULT, false, "");
        assertEquals(Arrays.asList(failed, failed, failed), Engine.JS);
    }

    /**
     * Clicks a dialog item and returns the intent started for a result, removing it from the
     * shadow's queue.
     */
    private Intent Choose(int item)
    {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        return shadowOf(m_activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Creates the parent folders first, because the capture path's folder need not exist yet, then
     * writes a blank bitmap as a quality-90 JPEG.
     */
    private static File Jpeg(File file, int width, int height) throws Exception
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private String SavedPath() throws Exception
    {
        Engine.Await(() -> !Engine.JS.isEmpty());
        // The greedy .* runs to the last ",'", so the capture is the text between the final quotes
        // before ");".
        String path = Engine.JS.get(0).replaceAll(".*,'(.*)'\\);", "$1");
        // Rebuilding the whole line from the extracted path checks that the flag was true and that
        // nothing else differs.
        assertEquals(String.format(RESULT, true, path), Engine.JS.get(0));
        assertEquals(new File(m_activity.getCacheDir(), "picture"), new File(path).getParentFile());
        return path;
    }
}
