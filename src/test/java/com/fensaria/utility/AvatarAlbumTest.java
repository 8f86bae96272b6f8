/*
 * Drives GameAppBase's avatar and album statics. PickAndClipImage opens a two-item dialog (camera
 * or album), and the chosen picture goes to a crop activity. PickImageFromGallery reports picked
 * images, shrinking those over 512. SaveImageToAlbum frames a picture into Pictures/Star371, and
 * FBShareImage shares it through the Facebook dialog. start() points external storage at the
 * parent of Pictures, starts ProgramB and clears NativeCalls, and answer() feeds a result to the
 * last started activity. Results are checked as UserPictureChangerAvatar calls in
 * NativeCalls.CALLS.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

// Avatar (camera or album, then a square crop) and album pictures, through the GameAppBase statics.
@RunWith(RobolectricTestRunner.class)
public class AvatarAlbumTest
{
	/**
	 * Set by start(); dir is the TMD folder under Pictures where the temporary and cropped photos
	 * are written.
	 */
	GameAppBase activity;
	ShadowActivity shadow;
	String dir;

	void start()
	{
		// As on a device, the public Pictures folder lies in external storage (the FileProvider's external-path).
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Makes the parent of Pictures the external storage root, so Pictures/TMD maps to the
		// provider's external path.
		ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
		dir = pictures + "/TMD/";
		activity = ProgramB.start().get();
		shadow = Shadows.shadowOf(activity);
		NativeCalls.CALLS.clear();
	}

	static File image(String name, int width, int height) throws Exception
	{
		// Writes a blank PNG of the given size into the cache directory and returns it.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	// The result of the activity the code started last.
	Intent answer(int resultCode, Intent data)
	{
		// Taking the next started intent removes it from the queue; the intent is returned so
		// callers can check its action and extras.
		Intent started = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(started, resultCode, data);
		return started;
	}

	void choose(int item)
	{
		// Asks for 200x200, which reappears as the crop's outputX.
		GameAppBase.PickAndClipImage(200, 200);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 0 leads to the camera and item 1 to the album, as the tests use them.
		assertEquals(Arrays.asList("拍照", "取用相片"), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(item);
	}

	@Test
	public void avatarFromCameraOrAlbumThroughCrop()
	{
		start();
		choose(0);
		assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric records the permission request as a started activity; taking it here lets
		// the next answer() reach the camera intent.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		// The camera answers with an empty intent, because its photo goes to the EXTRA_OUTPUT URI.
		Intent camera = answer(Activity.RESULT_OK, new Intent());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The provider URI names the external root and the TMD folder path:
		// external/Pictures/TMD/tempPhoto.png.
		assertEquals("content://com.fensaria.mjstar31.provider/external/Pictures/TMD/tempPhoto.png",
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		Intent crop = answer(Activity.RESULT_OK, new Intent());
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop works on the camera's output URI, asks for a 200-wide result, and saves
		// myPhoto.png in dir.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		assertEquals(200, crop.getIntExtra("outputX", 0));
		choose(1);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// An album pick also goes through the crop, with the picked URI as its data, so
		// picSavedCallBack arrives twice in total.
		assertEquals(Intent.ACTION_PICK, answer(Activity.RESULT_OK, new Intent().setData(picked)).getAction());
		assertEquals(picked, answer(Activity.RESULT_OK, new Intent()).getData());
		String saved = "[game] UserPictureChangerAvatar.picSavedCallBack(" + dir + "myPhoto.png)";
		assertEquals(2, NativeCalls.CALLS.stream().filter(saved::equals).count());
		// The camera refused.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		NativeCalls.CALLS.clear();
		// A denied camera reports cancelCapturePic, and no capture activity is started.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("[game] UserPictureChangerAvatar.cancelCapturePic()", NativeCalls.CALLS.get(0));
		assertEquals(null, shadow.getNextStartedActivityForResult());
	}

	// An image over 512 is reduced into the temp file; one within 512 goes as it is, also as a downloads document
	// named by its path; a picture with no path, and cancel, report a cancel.
	@Test
	public void pickImageFromGallery() throws Exception
	{
		start();
		File big = image("big.png", 1300, 900), small = image("small.png", 300, 200);
		ResolveInfo downloads = new ResolveInfo();
		downloads.providerInfo = new ProviderInfo();
		downloads.providerInfo.authority = "com.android.providers.downloads.documents";
		// Registers a downloads documents provider so the "raw:" document URI below resolves to a
		// file path.
		Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
		GameAppBase.PickImageFromGallery();
		// 1300x900 is over 512, so it is reduced to a third, 433x300, into tempPhoto.png; 300x200
		// is reported as it is.
		Intent chooser = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		// Later results reuse the same request, so each goes through the same pick handling.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		// A downloads document with a "raw:" id resolves to the small file's path and gives the
		// same onImagePick.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + small)));
		// A media URI with no file behind it reports a cancel, as does a cancelled pick.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/999")));
		shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
		String pickSmall = "[game] UserPictureChangerAvatar.onImagePick(" + small + ", 300, 200)", cancel = "[game] UserPictureChangerAvatar.onCancelPickImage()";
		assertEquals(Arrays.asList("[game] UserPictureChangerAvatar.onImagePick(" + dir + "tempPhoto.png, 433, 300)", pickSmall, pickSmall, cancel, cancel),
				NativeCalls.CALLS);
		assertTrue(BitmapFactory.decodeFile(dir + "tempPhoto.png").getWidth() <= 512);
	}

	// Framed into the album (then once more: already there); the Facebook share needs the Facebook app.
	@Test
	public void saveToAlbumAndShareToFacebook() throws Exception
	{
		start();
		File photo = image("avatar.png", 120, 80);
		// Framed pictures are saved under Pictures/Star371, named like the source file.
		String saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Star371/avatar.png";
		GameAppBase.SaveImageToAlbum(photo.getPath(), "Player");
		Bitmap framed = BitmapFactory.decodeFile(saved);
		assertEquals(120 + 40, framed.getWidth());
		// The frame grows 120x80 to 160x176: 40 more in width, and 40 + 40 + 16 more in height.
		assertEquals(80 + 40 + 40 + 32 / 2, framed.getHeight());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
		// The first save reports nothing to the game; the second, finding the file already there,
		// reports onAddPhotoToAlbumResut(true).
		assertTrue(NativeCalls.CALLS.isEmpty());
		GameAppBase.SaveImageToAlbum(photo.getPath(), "Player");
		// Without the Facebook app installed, sharing reports onShareResut(false).
		GameAppBase.FBShareImage(photo.getPath(), "Player");
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		Shadows.shadowOf(activity.getPackageManager()).installPackage(facebook);
		// Cleared so that index 0 is the share made after the Facebook app is installed.
		ShareDialog.SHOWN.clear();
		GameAppBase.FBShareImage(photo.getPath(), "Player");
		assertEquals(Arrays.asList("[game] UserPictureChangerAvatar.onAddPhotoToAlbumResut(true)",
				"[game] UserPictureChangerAvatar.onShareResut(false)", "[game] UserPictureChangerAvatar.onShareResut(true)"), NativeCalls.CALLS);
		assertEquals(ShareDialog.Mode.NATIVE, ShareDialog.SHOWN.get(0)[1]);
		// The shared bitmap is 160 wide: the framed picture, not the 120-wide original.
		assertEquals(160, ((SharePhotoContent) ShareDialog.SHOWN.get(0)[0]).getPhotos().get(0).getBitmap().getWidth());
	}
}
