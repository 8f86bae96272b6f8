package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PictureTest
{
    private static final String FAILED = "typeof PictureBridge != 'undefined' && PictureBridge.OnPickResult(false,'');";

    // Each test has its own data directory here, but FileProvider keeps the roots of the first it saw.
    @Before
    public void freshFileProviderRoots() throws Exception
    {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void albumPictureIsClippedToSize() throws Exception
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Picture.PickAndClipImage(300, 200);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Choose a picture", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("Camera", "Album"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        File photo = Jpeg(new File(activity.getFilesDir(), "photo.jpg"), 400, 200);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap avatar = BitmapFactory.decodeFile(SavedPath(activity));
        assertEquals(300, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
    }

    @Test
    public void cameraAsksPermissionThenCapturesThroughFileProvider() throws Exception
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Picture.PickAndClipImage(5000, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fensaria.mjstar31.fileprovider", output.getAuthority());
        // The camera app writes its photo where the FileProvider URI points.
        File shot = Jpeg(new File(activity.getCacheDir(), output.getPath().substring("/cache/".length())), 640, 480);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Bitmap avatar = BitmapFactory.decodeFile(SavedPath(activity));
        assertEquals(2048, avatar.getWidth());
        assertEquals(1, avatar.getHeight());
        for (int i = 0; i < 100 && shot.exists(); i++) Thread.sleep(10);
        assertFalse(shot.exists());
    }

    @Test
    public void cancelAndBadResultsReportFailure() throws Exception
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        CocosJavascriptJavaBridge.EVALUATED.clear();
        Picture.PickAndClipImage(128, 128);
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        assertEquals(FAILED, NextResult());

        Picture.PickAndClipImage(128, 128);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // A picker that answers OK without a picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(FAILED, NextResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Picture.PickAndClipImage(128, 128);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(FAILED, NextResult());
    }

    private static File Jpeg(File file, int width, int height) throws Exception
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String NextResult() throws Exception
    {
        for (int i = 0; i < 300 && CocosJavascriptJavaBridge.EVALUATED.isEmpty(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return CocosJavascriptJavaBridge.EVALUATED.remove(0);
    }

    private static String SavedPath(Activity activity) throws Exception
    {
        CocosJavascriptJavaBridge.EVALUATED.clear();
        String js = NextResult();
        String prefix = "typeof PictureBridge != 'undefined' && PictureBridge.OnPickResult(true,'" + new File(activity.getCacheDir(), "picture/avatar_");
        assertTrue(js, js.startsWith(prefix) && js.endsWith(".jpg');"));
        return js.substring(js.indexOf(",'") + 2, js.length() - 3);
    }
}
