/*
 * Lets the user replace an avatar by taking a photo or picking one from the gallery, sends the
 * image to a system crop activity, and reports each outcome to native callbacks. It can also frame
 * a picture with a background and logo, then save it to the public Pictures album or share it to
 * Facebook. The single shared instance needs Init with the host Activity before any other call,
 * since every flow uses that Activity to start intents and read assets. The host must forward
 * activity results to OnActivityResult, which moves each flow on: camera or album, then crop, then
 * picSavedCallBack. Capture and crop reuse two fixed files in Pictures/TMD, so each run overwrites
 * the last.
 */
package com.fensaria.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.util.Log;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserPictureChangerAvatar {
	
	/**
	 * Created lazily by getInstance; destroyInstance clears it, so the next getInstance builds a
	 * fresh object that needs Init again.
	 */
	private static UserPictureChangerAvatar s_instance = null;

	private static final String LogTag = "UserPictureChangerAvatar";
	/**
	 * Crop output name under Pictures/TMD; after either crop finishes, picSavedCallBack receives
	 * the path of this file.
	 */
	private static final String IMAGE_FILE_NAME = "myPhoto.png";
	/**
	 * Shared scratch file: the camera writes its capture here, and a downscaled PICK_PICTURE image
	 * is written here too.
	 */
	private static final String IMAGE_FILE_CAPTURE_OUTPUT = "tempPhoto.png";
	
	/**
	 * Null until Init; every flow dereferences it.
	 */
	private Activity m_activity = null;
	private String m_fullFileName = null; 
	private final static String OUTPUT_DIR_NAME = "TMD";

	// REQ CODE
	public final static int PICK_PICTURE = 939;
	/**
	 * The camera flow uses CAMERA_REQCODE then CROP_CAMERA_REQCODE, and the album flow uses
	 * ALBUM_REQCODE then CROP_ALBUM_REQCODE; PICK_PICTURE is a single step. OnActivityResult
	 * switches on these values.
	 */
	public final static int CROP_CAMERA_REQCODE = 949;
	public final static int CROP_ALBUM_REQCODE = 959;
	public final static int CANCEL_REQCODE = 969;
	public final static int CLEAR_REQCODE = 979;
	public final static int CAMERA_REQCODE = 989;// 只是攝影
	public final static int ALBUM_REQCODE = 999;// 只是開相簿

	// 裁切大小.
	private int m_clipWidth = 150;
	/**
	 * Crop output size in pixels, sent as outputX/outputY. Each PickAndClipImage call overwrites
	 * it; before that it is 150.
	 */
	private int m_clipHeight = 150;
	private static final int AVATAR_MAX_SIZE = 150;

	/**
	 * A PICK_PICTURE image larger than this in either dimension is downscaled to fit within 512 by
	 * 512 before it is passed on.
	 */
	private static final int PIC_MAX_HEIGHT = 512;
	private static final int PIC_MAX_WIDTH = 512;	
	        
	// 儲存相片路徑 與相框外框路徑  
	private static final String SAVE_ALBUN_DIRECTORY = "Star371";
	/**
	 * Both paths are read from the app assets by ImageAddFrame; if either cannot be opened, it
	 * returns null.
	 */
	private static final String IMG_CONBINATION_BG = "CommonResource/CommonUI/PhotoFrame02.png";
	private static final String IMG_CONBINATION_LOGO = "CommonResource/Locale/IMG_LOCALE_LOGO.png";
	private static final int COMPRESS_QUALITY = 90;// 壓縮品質
	/**
	 * Margin in pixels: ImageAddFrame adds it to the photo's width and height (half on each side)
	 * and once more to the logo band height.
	 */
	private static final int ALBUM_SPACE = 40;// 相片外圈空間
	
	/**
	 * The null check and creation run under the class lock, so concurrent first calls share one
	 * instance.
	 */
	public static UserPictureChangerAvatar getInstance() {
		synchronized (UserPictureChangerAvatar.class) {
			if (s_instance == null) {
				s_instance = new UserPictureChangerAvatar();
			}
		}
		return s_instance;
	}

	public static void destroyInstance() {
		synchronized (UserPictureChangerAvatar.class) {
			s_instance = null;
		}
	}
	
	/**
	 * The mkdirs result is ignored, so a failure shows up only later, when a file in that folder
	 * is written.
	 */
	public void Init(Activity activity) {
		m_activity = activity;
		
		File outputDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				OUTPUT_DIR_NAME);
		// 暫存的資料夾不存在時建立
		if (!outputDir.exists() || !outputDir.isDirectory())
			outputDir.mkdirs();
	}
	
	/**
	 * The crop size is stored first because StartPhotoCrop reads it later, from a result callback.
	 * The dialog is built through runOnUiThread so this call works from any thread.
	 */
	public void PickAndClipImage(final int clipWidth, final int clipHeight) {
		Log.d(LogTag, "UserPictureChangerAvatar PickAndClipImage");
		m_clipWidth = clipWidth;
		m_clipHeight = clipHeight;

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(LogTag,
						"UserPictureChangerAvatar PickAndClipImage: runOnUiThread");
				AlertDialog.Builder changeChoice = new AlertDialog.Builder(
						m_activity);
				final String[] changeChoiceItems = { "拍照", "取用相片" };
				changeChoice
						.setTitle("更換頭像")
						.setCancelable(true)
						.setItems(changeChoiceItems,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Item 0 takes a photo and item 1 opens the album,
										// matching the order of changeChoiceItems.
										if (which == 0) {
											OnClickCamera();
										} else if (which == 1) {
											OnClickAlbum();
										}
										Log.d(LogTag,
												"UserPictureChangerAvatar PickAndClipImage: dismiss");
										dialog.dismiss();
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									// Cancelling the chooser only logs; unlike a cancelled camera
									// or crop, it sends no native cancel callback.
									public void onCancel(DialogInterface dialog) {
										Log.d(LogTag,
												"UserPictureChangerAvatar PickAndClipImage: onCancel");
									}
								}).show();
			}
		});
	}
	
	/**
	 * Returns true only when a crop activity was started or a crop finished and picSavedCallBack
	 * was sent. Cancels, missing data, unknown codes and exceptions all give false. PICK_PICTURE
	 * reports success through onImagePick but still returns false.
	 */
	public boolean OnActivityResult(int reqCode, int resCode, Intent data) { 
		Log.d(LogTag, "UserPictureChangerAvatar onActivityResult: " + reqCode + " " + resCode);
		
		try {
			switch (reqCode) {
			case PICK_PICTURE: {

				if (resCode != Activity.RESULT_OK) {
					onCancelPickImage();
					return false;
				}
				
				if (null != data) {
					String filename = getPathFromUri(data.getData());
					if (filename == null || filename.isEmpty()) {
						onCancelPickImage();
						return false;
					}
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// 1、設置為true  ,目的是避免內存超出
					options.inJustDecodeBounds = true; 
					// With inJustDecodeBounds set, no pixels are allocated and the returned bitmap
					// is null; only outWidth and outHeight are filled, so checking the size costs
					// no image memory.
					Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
					int imageHeight = options.outHeight;
					int imageWidth = options.outWidth;

					int outputWidth = imageWidth;
					int outputHeight = imageHeight;
					
					if (imageHeight > PIC_MAX_HEIGHT || imageWidth > PIC_MAX_WIDTH) {
						 
			            // Example: 3000x2000 gives max(ceil(5.86), ceil(3.91)) = 6, so the output
			            // is 500x333. The decoder samples by 4 to 750x500, and createScaledBitmap
			            // then brings it to 500x333.
			            int sampleSize = (int)Math.max(Math.ceil(imageWidth/(float)PIC_MAX_WIDTH), Math.ceil(imageHeight/(float)PIC_MAX_HEIGHT));
						
			            outputHeight = imageHeight / sampleSize; 
			            outputWidth = imageWidth / sampleSize; 
			             
			            options.inJustDecodeBounds = false;
			            options.inSampleSize = sampleSize;// 設置縮放比例
			            options.inPurgeable = true;
			            
			            bitmap = BitmapFactory.decodeFile(filename, options);
			            // The decoder rounds inSampleSize down to a power of two: scale to the reported size.
			            bitmap = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);
						// The resized copy goes to the shared temp file, so the native side gets a
						// path to an image within the 512 bound; a later camera capture overwrites
						// it.
						File tempFile = GetTempPhotoFile();
			            FileOutputStream out = new FileOutputStream(tempFile);
			            bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, out);
			            out.close();
			            bitmap.recycle();
			            
			            filename = tempFile.getAbsolutePath();
			            Log.d(LogTag, "UserPictureChangerAvatar onImagePick Path: " + filename); 
			            onImagePick(filename, outputWidth, outputHeight); 
			            return false;
					}
					
					// Images already within 512 by 512 are passed at their own path and size,
					// unchanged.
					Log.d(LogTag, "UserPictureChangerAvatar onImagePick Path: " + filename);
					onImagePick(filename, outputWidth, outputHeight); 
					return false;
				}
				onCancelPickImage();
				return false;	
			}
			case CROP_CAMERA_REQCODE:{
				if (resCode != Activity.RESULT_OK) { 
					cancelCapturePic();
					return false;
				}
				// With return-data false, the crop writes only to the EXTRA_OUTPUT file. The
				// result intent is therefore only checked for presence, and the path comes from
				// that fixed file.
				if (null != data) {
					Log.d(LogTag,
							"UserPictureChangerAvatar GetOutputPhotoFile().getAbsolutePath() Path: "
									+ GetOutputPhotoFile().getAbsolutePath());
					picSavedCallBack(GetOutputPhotoFile().getAbsolutePath());
					return true;
				}

				cancelCapturePic();
				return false;
			}
			case CROP_ALBUM_REQCODE:{
				if (Activity.RESULT_OK != resCode) {
					cancelCapturePic();
					return false;
				}

				if (null != data) {

					File outputFile = GetOutputPhotoFile();
					
					Log.d(LogTag,
							"UserPictureChangerAvatar GetOutputPhotoFile().getAbsolutePath() Path: "
									+ outputFile.getAbsolutePath());
					picSavedCallBack(outputFile.getAbsolutePath());
					return true;
				}

				cancelCapturePic();
				return false;
			}
			case CAMERA_REQCODE:{
				if (resCode != Activity.RESULT_OK) {
					cancelCapturePic();
					return false;
				}
				// The capture is in the temp file that OnClickCamera named as EXTRA_OUTPUT. From N
				// onward a FileProvider content URI is used, because file URIs cannot be shared
				// with other apps there.
				File tempFile = GetTempPhotoFile();
				Uri outputFileUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// New SDK
					outputFileUri = FileProvider.getUriForFile(
							m_activity,
							m_activity.getApplicationContext().getPackageName()
									+ ".provider", tempFile);
					StartPhotoCrop(outputFileUri, CROP_CAMERA_REQCODE);
				} else {
					// Old SDK
					StartPhotoCrop(Uri.fromFile(tempFile), CROP_CAMERA_REQCODE);
				}

				// True means the crop was started; the final path arrives later under
				// CROP_CAMERA_REQCODE.
				return true;
			}
			case ALBUM_REQCODE:{
				if (resCode != Activity.RESULT_OK) {
					cancelCapturePic();
					return false;
				}
				// The content URI returned by ACTION_PICK goes straight to the crop without being
				// copied to a file.
				Uri pathUri = data.getData();
				if (pathUri != null) {
					StartPhotoCrop(pathUri, CROP_ALBUM_REQCODE);
					return true;
				}
				
				cancelCapturePic();
				return false;
			}
		}
		return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 只是開相簿
	private void OnClickAlbum() {
		// The result returns as ALBUM_REQCODE, and OnActivityResult then starts the album crop.
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		m_activity.startActivityForResult(intent, ALBUM_REQCODE);
	}
 
	public void OnClickCamera() {
		// When the permission check fails, this returns without starting anything and sends no
		// cancel callback.
		if(GameAppBase.checkCameraPermission() == false)
			return;
		
		Intent cameraintent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// These extras go as they are to whichever camera app handles ACTION_IMAGE_CAPTURE; they
		// are not MediaStore keys, so a camera app may ignore them.
		if (HasBackCamera()) {
			cameraintent.putExtra("aspectX", 1);
			cameraintent.putExtra("aspectY", 1);
		} else {
			cameraintent.putExtra("cameraswnsensortype", 2);
			cameraintent.putExtra("fullScreen", false);
			cameraintent.putExtra("showActionIcons", false);
		}

		File tempFile = GetTempPhotoFile();
		Log.d(LogTag,
				"[UserPictureChangerAvatar] [onClickCamera] --> "
						+ tempFile.getAbsolutePath());
		Uri outputFileUri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// New SDK
			cameraintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			outputFileUri = FileProvider.getUriForFile(
					m_activity,
					m_activity.getApplicationContext().getPackageName()
							+ ".provider", tempFile);
		} else {
			// Old SDK
			outputFileUri = Uri.fromFile(tempFile);
		}
		cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		// The result returns as CAMERA_REQCODE, and the image is read from tempFile rather than
		// from the result intent.
		m_activity.startActivityForResult(cameraintent, CAMERA_REQCODE);

	}

	/**
	 * Checks cameras in index order and stops at the first back-facing one; with zero cameras the
	 * loop never runs and the result is false.
	 */
	private boolean HasBackCamera() {
		/* Get the number of cameras */
		int numberOfCameras = Camera.getNumberOfCameras();
		/* For every camera check which camera it is */
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);

			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return true;
			}
		}

		return false;
	}

	private boolean HasCamera() {
		return Camera.getNumberOfCameras() > 0;
	}
	
	/**
	 * Recreates Pictures/TMD if it was removed after Init; GetTempPhotoFile does the same and
	 * differs only in the file name.
	 */
	private File GetOutputPhotoFile() {
		File outputDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				OUTPUT_DIR_NAME);
		// 暫存的資料夾不存在時建立
		if (!outputDir.exists() || !outputDir.isDirectory())
			outputDir.mkdirs();
		return new File(outputDir, IMAGE_FILE_NAME);
	}

	private File GetTempPhotoFile() {
		File outputDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				OUTPUT_DIR_NAME);
		// 暫存的資料夾不存在時建立
		if (!outputDir.exists() || !outputDir.isDirectory())
			outputDir.mkdirs();
		return new File(outputDir, IMAGE_FILE_CAPTURE_OUTPUT);
	}
	
	/**
	 * Requests a square crop of m_clipWidth by m_clipHeight written to GetOutputPhotoFile.
	 * cropcodeType becomes the request code, so OnActivityResult can tell camera and album crops
	 * apart. If no activity handles this action, startActivityForResult throws
	 * ActivityNotFoundException, which OnActivityResult's catch turns into false.
	 */
	private void StartPhotoCrop(Uri uri, int cropcodeType) {
		Intent intent = new Intent("com.android.camera.action.CROP");
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    } 
	    intent.setDataAndType(uri, "image/*");
	    
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", m_clipWidth);
		intent.putExtra("outputY", m_clipHeight);
		
		File outputFile = GetOutputPhotoFile();
		Log.d(LogTag, "[UserPictureChangerAvatar] [StartPhotoCrop] --> "
				+ outputFile.getAbsolutePath()); 

		intent.putExtra("scale", true);
		
		// Only the camera crop on N and later gets a FileProvider output URI; the album crop on
		// any version, and either crop before N, gets a file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cropcodeType == CROP_CAMERA_REQCODE) {
			// New SDK
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(m_activity, m_activity.getApplicationContext().getPackageName()+".provider",
					outputFile));
		} else {
			// Old SDK 
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
		}
		
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);// 不要回傳值
	 	m_activity.startActivityForResult(intent, cropcodeType);
	}
	
	/**
	 * Public entry to the native cancel callback.
	 */
	public void cancelCamera() {
		cancelCapturePic();
	}

	// Handling for take picture ,pick image callback.
	private native void picSavedCallBack(String path);

	private native void cancelCapturePic();

	private native void onCancelPickImage();

	private native void onImagePick(String path, int outputImgWidth,
			int outputImgHeight);
	
	/* For Pick Image */
	public void PickImageFromGallery() {

		// Asks only for PNG content through a chooser; the result returns as PICK_PICTURE.
		Intent intent = new Intent();
		intent.setType("image/png");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		m_activity.startActivityForResult(Intent.createChooser(intent, "請選一張照片"),
				PICK_PICTURE);
	}

	/**
	 * 根據Uri獲取絕對路徑，解決Android4.4以上版本Uri轉換
	 * 
	 * @param imageUri
	 */
	@SuppressLint("NewApi")
	private String getPathFromUri(Uri imageUri) { 
		// A null URI gives an empty string, which the PICK_PICTURE handler treats as a cancel,
		// just as it treats null.
		if (null == imageUri) {
			return "";
		}
		String imagePath = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(m_activity, imageUri)) {
			// 如果是document類型的 uri, 則通过document id處理
			String docId = DocumentsContract.getDocumentId(imageUri);
			// Other document authorities fall through to the empty string returned at the end of
			// this branch.
			if ("com.android.externalstorage.documents".equals(imageUri
					.getAuthority())) {// ExternalStorageProvider
				// Example: a docId of "primary:DCIM/a.png" becomes the external storage root +
				// "/DCIM/a.png"; "1234-5678:DCIM/a.png" lies on that volume under /storage.
				String[] split = docId.split(":");
				String type = split[0];

				if ("primary".equals(type)) {
					return Environment.getExternalStorageDirectory() + "/"
							+ split[1];
				}
				return "/storage/" + type + "/" + split[1];

			} else if ("com.android.providers.downloads.documents"
					.equals(imageUri.getAuthority())) {// DownloadsProvider
				// A "raw:" docId is the file path itself; another non-numeric one ("msf:12") is
				// asked of the document itself.
				if (docId.startsWith("raw:"))
					return docId.substring(4);
				// A numeric id is looked up as a row of the public downloads table.
				if (!docId.matches("[0-9]+"))
					return queryAbsolutePath(m_activity, imageUri);
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.parseLong(docId));
				return queryAbsolutePath(m_activity, contentUri);
			} else if ("com.android.providers.media.documents"
					.equals(imageUri.getAuthority())) {// MediaProvider
				// Example: "image:42" becomes row 42 of the Images table; a type other than image,
				// video or audio returns null.
				String[] split = docId.split(":"); 
				String type = split[0];

				Uri contentUri = null;
				if ("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (null == contentUri) {
					return null;
				}
				contentUri = ContentUris.withAppendedId(contentUri,
						Long.parseLong(split[1]));
				return queryAbsolutePath(m_activity, contentUri);
			}
			return "";
		}
		
		// Non-document URIs: content URIs are resolved through the DATA column, file URIs give
		// their path directly, and any other scheme gives null.
		String
		scheme = imageUri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// 如果是 content 類型的 Uri
			imagePath = queryAbsolutePath(m_activity, imageUri);
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			// 如果是 file 類型的 Uri，直接取得文件的路徑
			imagePath = imageUri.getPath();
		}
		return imagePath;
	}

	/** 
	 * 根据Uri查询绝对路径 
	 * @param context
	 * @param uri
	 * @return
	 */ 
	public String queryAbsolutePath(Context context, Uri uri) {
		// Reads the DATA column of the first row. Null results when there is no cursor, no row, no
		// such column (getColumnIndexOrThrow throws and the catch swallows it), or any query
		// failure. The finally block closes the cursor on every path, including the early return.
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				return cursor.getString(column_index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	/* For Add image to Photo album */
	// 1.0 SD卡相簿目錄不存在，將其建立。 originalFile:指的是要存入相簿的圖檔路徑。 shareUserName: 指的是要畫在圖上的名稱
	// 2.0 用outputStream 儲存需要插入的相
	public void SaveImageToAlbum(String originalFile, final String shareUserName) {
		File sdcardDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File albumDir = new File(sdcardDir, SAVE_ALBUN_DIRECTORY);

		if (!albumDir.exists() || !albumDir.isDirectory())
			albumDir.mkdirs();

		final String outputImageName;
		final String outputImagePath;
		Boolean hasFile = false;

		// Example: "/x/TMD/myPhoto.png" gives the name myPhoto.png and the path
		// Pictures/Star371/myPhoto.png; a bare name is used as it is.
		final int lastIndex = originalFile.lastIndexOf("/");
		// 沒有抓到檔名
		if (lastIndex == -1) {
			outputImagePath = albumDir + "/" + originalFile;
			outputImageName = originalFile;
		} else {
			outputImageName = originalFile.substring(lastIndex + 1);
			outputImagePath = albumDir + "/" + outputImageName;
		}

		File testFile = new File(outputImagePath); 
		// An existing file with the same name counts as success and nothing is drawn or written,
		// so a new picture with that name never replaces it.
		if (testFile.exists() && !testFile.isDirectory()) {
			hasFile = true;
			onAddPhotoToAlbumResut(true);
		}

		if (!hasFile) {
			Bitmap drawBitmap = ImageAddFrame(originalFile, shareUserName);

			if (drawBitmap == null) {
				onAddPhotoToAlbumResut(false);
				return;
			}
			
			try {
				OutputStream fOut = null;
				File file = new File(outputImagePath);
				fOut = new FileOutputStream(file);
				drawBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fOut);

				fOut.flush();
				fOut.close();

				// Success is reported only from the scan callback. A null URI there reports
				// failure even though the file was written.
				MediaScannerConnection.scanFile(
						m_activity.getApplicationContext(),
						new String[] { outputImagePath },
						new String[] { "image/*" },
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {

								if (uri == null) {
									onAddPhotoToAlbumResut(false);
								} else {
									onAddPhotoToAlbumResut(true);
								}
							}
						});

			} catch (IOException e) {
				onAddPhotoToAlbumResut(false);
			}

		}
	}


	/**
	 * Returns null if the frame asset, the original file or the logo asset fails to load. Worked
	 * layout: a 150x150 photo and a logo halved to 100x40 give a band of 80 and an output of
	 * 190x270. The logo goes at (45, 20), the text baseline at (165, 40), and the photo at (20,
	 * 100), leaving a 20-pixel margin below it.
	 */
	public Bitmap ImageAddFrame(String originalFile, String shareUserName) {
		Bitmap outBitmap = null;

		Bitmap bmImgFrame = null;
		try (InputStream in = m_activity.getApplicationContext().getAssets().open(IMG_CONBINATION_BG)) {
			bmImgFrame = BitmapFactory.decodeStream(in);

		} catch (IOException e) {
			return outBitmap;
		}

		// 頭像
		final Bitmap profileBitmap = BitmapFactory.decodeFile(originalFile);
		if (profileBitmap == null)
			return outBitmap;
		
		Bitmap bmLogo = null;
		// logo 區域高度
		int logoBandHeight = ALBUM_SPACE;
		try (InputStream in = m_activity.getApplicationContext().getAssets().open(IMG_CONBINATION_LOGO)) {

			bmLogo = BitmapFactory.decodeStream(in);

			// 圖片縮放
			bmLogo = Bitmap.createScaledBitmap(bmLogo, bmLogo.getWidth() / 2,
					bmLogo.getHeight() / 2, false);
			logoBandHeight += bmLogo.getHeight();

		} catch (IOException e) {
			return outBitmap;
		}
		
		int outputWidth = ALBUM_SPACE + profileBitmap.getWidth();
		int outputHeight = ALBUM_SPACE + profileBitmap.getHeight() + logoBandHeight;
		// 圖片縮放
		bmImgFrame = Bitmap.createScaledBitmap(bmImgFrame,outputWidth, outputHeight,
				false); 
		// Drawing goes onto a new bitmap of the scaled frame's size and config, which is what the
		// method returns.
		outBitmap = Bitmap.createBitmap(bmImgFrame.getWidth(),
				bmImgFrame.getHeight(), bmImgFrame.getConfig());
		Canvas canvas = new Canvas(outBitmap);

		// 畫背景
		canvas.drawBitmap(bmImgFrame, 0, 0, null);
		
		// 畫logo
		int	x = (bmImgFrame.getWidth() - bmLogo.getWidth()) / 2;
		int	y = (logoBandHeight - bmLogo.getHeight()) / 2;
		
		canvas.drawBitmap(bmLogo, x, y, null);
		
		
		// 畫文字

		x = (bmImgFrame.getWidth() + bmLogo.getWidth()) / 2 + ALBUM_SPACE / 2;
		// y is the text baseline, so the text sits level with the bottom of the logo.
		y = bmLogo.getHeight();
		// 文字大小
		float txtSize = 32;
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(txtSize);

		canvas.drawText(shareUserName, x, y, paint);

		// 畫頭像
		x = ALBUM_SPACE / 2;
		y = logoBandHeight + ALBUM_SPACE / 2;
		canvas.drawBitmap(profileBitmap, x, y, null);
		return outBitmap; 
	}

	private native void onAddPhotoToAlbumResut(boolean isSuccess);

	
	/* For FB share image */
	// 1.0圖片分享到FB
	public void ShareImageToFB(String originalFile, String shareUserName) {

		// Fails fast unless the Facebook app package is installed, since the dialog below is shown
		// in NATIVE mode.
		if (!GameAppBase.IsAppInstalled(m_activity.getApplicationContext(),
				"com.facebook.katana")) {
			onShareResut(false);
			return;
		}

		Bitmap outBitmap = ImageAddFrame(originalFile, shareUserName);
		if (outBitmap == null) {
			onShareResut(false);
			return;
		}

		SharePhoto photo = new SharePhoto.Builder().setBitmap(outBitmap)
				.build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(
				photo).build();

		ShareDialog shareDialog = new ShareDialog(m_activity);
		shareDialog.show(content, ShareDialog.Mode.NATIVE);
		// Success is reported as soon as the dialog is shown, not when a post completes; no share
		// callback is registered.
		onShareResut(true);

	}

	private native void onShareResut(boolean isSuccess);

}
