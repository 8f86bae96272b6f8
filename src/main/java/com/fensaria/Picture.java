/*
 * Lets the game ask the user for a photo from the camera or the gallery and turns it into a
 * square-cropped JPEG of a requested size in the app cache, then reports the result to script
 * through PictureBridge.OnPickResult. PickAndClipImage stores the target size and shows a chooser
 * on the UI thread. The camera branch may first request permission, and the host activity must
 * forward its results to OnRequestPermissionsResult and OnActivityResult. Decoding, EXIF rotation,
 * cropping, scaling and saving run on one background thread, and failures report false with an
 * empty path.
 */
package com.fensaria;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cocos.lib.GlobalObject;
import com.fensaria.mjstar31.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Picture
{
    private static final String TAG = "Picture";

    // ── Constants ────────────────────────────────────────────────────────────
    private static final String CACHE_DIR_NAME = "picture";
    /**
     * OnActivityResult and OnRequestPermissionsResult match on these request codes, so they must
     * differ from any other code the activity handles, including 5371 in PushNotification.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 5372;
    private static final int REQUEST_CODE_CAMERA = 5373;
    private static final int REQUEST_CODE_ALBUM = 5374;
    /**
     * Clamp applies this upper bound to each requested side, so both target sides stay within 1 to
     * 2048.
     */
    private static final int MAX_OUTPUT_SIZE = 2048;
    private static final int JPEG_QUALITY = 85;

    // ── Static state ─────────────────────────────────────────────────────────
    private static int s_targetWidth = 512;
    private static int s_targetHeight = 512;
    /**
     * One worker thread, so pick jobs run off the main thread and one after another.
     */
    private static final Executor PICTURE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set by LaunchCamera just before the camera starts, then taken and cleared by OnCameraResult.
     */
    private static File s_cameraOutputFile;

    // ── Constructor ──────────────────────────────────────────────────────────
    private Picture()
    {
    }

    /**
     * Returns the largest power of two that keeps the decoded shorter side at least targetSize.
     * Example: 4000x3000 with target 512 accepts 3000/2=1500 and 3000/4=750, stops at 3000/8=375
     * and returns 4, so the image decodes at about 1000x750. A zero size from a failed bounds read
     * returns 1. targetSize comes from clamped values and is at least 1, so the loop always ends.
     */
    private static int CalculateSampleSize(int width, int height, int targetSize)
    {
        int sampleSize = 1;
        int shorter = Math.min(width, height);
        while (shorter / (sampleSize * 2) >= targetSize)
        {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Maps any request into 1..MAX_OUTPUT_SIZE: zero or a negative value gives 1, and 5000 gives
     * 2048.
     */
    private static int Clamp(int value)
    {
        return Math.max(1, Math.min(value, MAX_OUTPUT_SIZE));
    }

    /**
     * Cuts the largest centered square out of src, then resizes it to the target, stretching it
     * when the target is not square. Example: 1000x750 gives side 750 at x 125, y 0, then a
     * 512x512 scale. Bitmap.createBitmap can return src itself when the crop covers it whole, so
     * the recycle below can free src.
     */
    private static Bitmap CropAndScale(Bitmap src)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        int x = (w - side) / 2;
        int y = (h - side) / 2;
        Bitmap cropped = Bitmap.createBitmap(src, x, y, side, side);

        if (cropped.getWidth() != s_targetWidth || cropped.getHeight() != s_targetHeight)
        {
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, s_targetWidth, s_targetHeight, true);
            if (scaled != cropped)
            {
                cropped.recycle();
            }
            return scaled;
        }
        return cropped;
    }

    /**
     * Decodes in two passes over the same Uri: the first reads only the dimensions, and the second
     * decodes with a power-of-two sample size. The result is then turned upright from its EXIF
     * orientation. Each pass opens a new stream because a decode consumes the stream it reads.
     */
    private static Bitmap DecodeBitmap(Uri uri) throws IOException
    {
        Context context = GlobalObject.getContext();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }

        // The larger target side is used so the centered square is still at least the target size
        // on both sides after sampling, when the source is that large.
        int requiredSize = Math.max(s_targetWidth, s_targetHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = CalculateSampleSize(bounds.outWidth, bounds.outHeight, requiredSize);

        Bitmap bitmap;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        if (bitmap == null)
        {
            return null;
        }

        int rotation = ReadExifRotation(context, uri);
        if (rotation == 0)
        {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap)
        {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Escapes text for a single-quoted JavaScript literal, and null becomes empty. Backslashes are
     * doubled first, otherwise the backslashes added for quotes and line breaks would be doubled
     * again. Example: a'b\c becomes a\'b\\c.
     */
    private static String EscapeJs(String raw)
    {
        if (raw == null)
        {
            return "";
        }
        return raw.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Runs on PICTURE_EXECUTOR. It decodes, crops and scales, saves, and then reports the saved
     * path or a failure. The bitmaps are only needed until the JPEG is written, so finally
     * recycles them.
     */
    private static void HandlePickedImage(Uri uri)
    {
        Bitmap original = null;
        Bitmap processed = null;
        try
        {
            original = DecodeBitmap(uri);
            if (original == null)
            {
                NotifyResult(false, "");
                return;
            }

            processed = CropAndScale(original);
            String savedPath = SaveAsJpeg(processed);
            if (savedPath != null)
            {
                NotifyResult(true, savedPath);
            }
            else
            {
                NotifyResult(false, "");
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "HandlePickedImage fail: " + e.getMessage());
            NotifyResult(false, "");
        }
        finally
        {
            // isRecycled covers the case where CropAndScale already recycled original because its
            // crop returned the same object. The identity check stops one bitmap from being
            // recycled twice.
            if (original != null && !original.isRecycled())
            {
                original.recycle();
            }
            if (processed != null && processed != original && !processed.isRecycled())
            {
                processed.recycle();
            }
        }
    }

    /**
     * Creates a unique capture file under cache/picture and gives the camera app a FileProvider
     * content Uri for it. The authority is the package name plus .fileprovider and must match a
     * provider the app declares.
     */
    private static void LaunchCamera(Activity activity)
    {
        try
        {
            File cacheDir = new File(activity.getCacheDir(), CACHE_DIR_NAME);
            if (!cacheDir.exists() && !cacheDir.mkdirs())
            {
                NotifyResult(false, "");
                return;
            }
            s_cameraOutputFile = new File(cacheDir, "capture_" + System.currentTimeMillis() + ".jpg");

            Uri photoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider",
                s_cameraOutputFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
        catch (Exception e)
        {
            Log.w(TAG, "LaunchCamera fail: " + e.getMessage());
            NotifyResult(false, "");
        }
    }

    /**
     * Calls PictureBridge.OnPickResult in script, guarded by typeof so nothing runs when the
     * bridge is undefined. Example: NotifyResult(true, "/cache/picture/a.jpg") ends in
     * OnPickResult(true,'/cache/picture/a.jpg');
     */
    private static void NotifyResult(boolean success, String data)
    {
        // 必須經 EscapeJs 跳脫，否則檔名若含單引號 / 反斜線會破壞生成的 JS 字面值
        String safe = EscapeJs(data);
        String js = "typeof PictureBridge != 'undefined' && PictureBridge.OnPickResult("
            + (success ? "true" : "false") + ",'" + safe + "');";
        JsCall.EvalString(js);
    }

    /**
     * The host activity must call this with its activity results. It returns true when the request
     * code belongs to this class.
     */
    public static boolean OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CAMERA)
        {
            OnCameraResult(resultCode);
            return true;
        }
        if (requestCode == REQUEST_CODE_ALBUM)
        {
            OnAlbumResult(resultCode, data);
            return true;
        }
        return false;
    }

    /**
     * A cancelled pick or a result without a Uri reports failure at once. Otherwise the Uri is
     * processed on the worker thread.
     */
    private static void OnAlbumResult(int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
        {
            NotifyResult(false, "");
            return;
        }
        final Uri uri = data.getData();
        PICTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run()
            {
                HandlePickedImage(uri);
            }
        });
    }

    private static void OnCameraResult(int resultCode)
    {
        File file = s_cameraOutputFile;
        s_cameraOutputFile = null;

        if (resultCode != Activity.RESULT_OK || file == null || !file.exists())
        {
            if (file != null)
            {
                file.delete();
            }
            NotifyResult(false, "");
            return;
        }

        PICTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run()
            {
                // The capture file is deleted after processing because HandlePickedImage saves its
                // output to a separate avatar file.
                HandlePickedImage(Uri.fromFile(file));
                file.delete();
            }
        });
    }

    /**
     * Only the first grant result is read, since only CAMERA is requested. An empty array, as for
     * an interrupted request, counts as denied.
     */
    public static void OnRequestPermissionsResult(int requestCode, int[] grantResults)
    {
        if (requestCode != REQUEST_CODE_CAMERA_PERMISSION)
        {
            return;
        }
        final Activity activity = GlobalObject.getActivity();
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (activity == null || !granted)
        {
            NotifyResult(false, "");
            return;
        }
        LaunchCamera(activity);
    }

    private static void OpenAlbum()
    {
        Activity activity = GlobalObject.getActivity();
        if (activity == null)
        {
            NotifyResult(false, "");
            return;
        }
        try
        {
            Intent intent;
            // Android 13 is where the system photo picker exists. Older versions pick from the
            // MediaStore image collection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            }
            else
            {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
        }
        catch (Exception e)
        {
            Log.w(TAG, "OpenAlbum fail: " + e.getMessage());
            NotifyResult(false, "");
        }
    }

    /**
     * Without the CAMERA permission this only requests it and returns. The camera is then started
     * from OnRequestPermissionsResult once permission is granted.
     */
    private static void OpenCamera()
    {
        Activity activity = GlobalObject.getActivity();
        if (activity == null)
        {
            NotifyResult(false, "");
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }

        LaunchCamera(activity);
    }

    /**
     * Public entry point that clamps and stores the output size, then shows a two-item chooser on
     * the UI thread. Item 0 opens the camera and any other item opens the album, while cancelling
     * the dialog reports failure.
     */
    public static void PickAndClipImage(int width, int height)
    {
        s_targetWidth = Clamp(width);
        s_targetHeight = Clamp(height);

        final Activity activity = GlobalObject.getActivity();
        if (activity == null)
        {
            NotifyResult(false, "");
            return;
        }

        JsCall.RunOnUI(new Runnable() {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.picture_dialog_title)).setCancelable(true)
                    .setItems(new String[]{
                        activity.getString(R.string.picture_dialog_camera), activity.getString(R.string.picture_dialog_album)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == 0)
                            {
                                OpenCamera();
                            }
                            else
                            {
                                OpenAlbum();
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            NotifyResult(false, "");
                        }
                    }).show();
            }
        });
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Before API 24 it returns 0, since the
     * ExifInterface stream constructor used here needs API 24. Mirrored orientations, a missing
     * tag and read errors also give 0.
     */
    private static int ReadExifRotation(Context context, Uri uri)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return 0;
        }
        try (InputStream exifInput = context.getContentResolver().openInputStream(uri))
        {
            if (exifInput == null)
            {
                return 0;
            }
            ExifInterface exif = new ExifInterface(exifInput);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    /**
     * Writes the bitmap at quality 85 to cache/picture/avatar_<millis>.jpg and returns its
     * absolute path. It returns null when the folder cannot be created or the write fails.
     */
    private static String SaveAsJpeg(Bitmap bitmap)
    {
        Context context = GlobalObject.getContext();
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists() && !cacheDir.mkdirs())
        {
            return null;
        }

        File file = new File(cacheDir, "avatar_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
            return file.getAbsolutePath();
        }
        catch (IOException e)
        {
            Log.w(TAG, "SaveAsJpeg fail: " + e.getMessage());
            return null;
        }
    }
}
