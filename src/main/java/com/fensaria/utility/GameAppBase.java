/*
 * Hosts the native game library as the Android activity and sets up the platform services around
 * it. On creation it loads the "game" library and sets up logging, full-screen mode, networking,
 * social login, analytics, billing and rewarded video ads. It then asks for storage permission
 * before running native start-up through initUnique. Deep-link URIs whose last path segment is all
 * digits become a friend room id: a link read in onCreate is stored for native code to take once
 * via GetFriendThemeRoomIdByUrl, and one read in onResume is also sent to native code at once.
 * Static entry points reach the running instance through _appActivity, assigned in onCreate, and
 * ad events are forwarded to native code through the JavaCallC methods.
 */
package com.fensaria.utility;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.fensaria.AppsFlyerManager;
import com.fensaria.gtmobile.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameAppBase extends Cocos2dxActivity {
	static {
		// Runs when the class loads, so every native method declared below is bound before any
		// instance code can call it.
		System.loadLibrary("game");
	}
	/**
	 * Request codes let onRequestPermissionsResult tell the startup storage request (0) from the
	 * on-demand camera request (1).
	 */
	private final static int REQUEST_PERMISSION_CODE = 0;
	private final static int REQUEST_PERMISSION_CAMERA = 1;
	/**
	 * Mirrors the manifest debuggable flag; set in onCreate and returned by IsDebuggable().
	 */
	public boolean IsDebuggable = false;
	public MobileAppTracker mobileAppTracker = null;
	private BillingManager mBillingMgr = null;
	private ConnectionChangeReceiver m_connectReceiver;
	/**
	 * Single static handle that the static entry points use; until onCreate assigns it, the
	 * methods that dereference it without a null check would fail.
	 */
	private static GameAppBase _appActivity;
	/**
	 * Pending friend room id from a deep link; 0 means none, and GetFriendThemeRoomIdByUrl resets
	 * it to 0 after handing it out.
	 */
	private int m_friendRoomId = 0;

	private static String logTag = "GameAppBase";

	/**
	 * While true, showGADRewardBasedVideoAd returns false without posting anything.
	 */
	private boolean m_IsOpenAD = false;

	private final Object mLock = new Object();

	/**
	 * 如果是API 23以上的版本，动态获取权限
	 */
	String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Rebuilt in each onCreate with the entries of permissions that are not yet granted.
	 */
	List<String> mPermissionList = new ArrayList<>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tests the debuggable bit of the application flags; any nonzero masked value means the
		// build is debuggable.
		IsDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		LogMgr.Init(logTag, IsDebuggable);

		SetImmersiveMode();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Start UrlConnect
		UrlConnect.setCurrentActivity(this);
		UrlConnect.InitUrlConnect();
		LayoutMgr.GetInstance().setCurrentActivity(this);

		// Start Facebook Manager
		LogMgr.LogDebug("FACEBOOK_APP_ID " + GameConfig.GetInstance().FACEBOOK_APP_ID);
		FacebookAdapter.InitFacebook(this, savedInstanceState,
				GameConfig.GetInstance().FACEBOOK_APP_ID);

		// Regist reciever for network connecting
		m_connectReceiver = new ConnectionChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(m_connectReceiver, mFilter);

		// Handles lobby auto-login extras carried by the launching intent.
		SetCheckKey(getIntent());
		AppsFlyerManager.Prepare(this);
		AppsFlyerManager.Enable();

		// Start Fabric
		Fabric.with(this, new Crashlytics());

		// Initialize GA
		GaManager.initializeGa(this);

		// Initialize BillingManager.
		InitializeBillingManager();

		// Must be set before InitAdmobAds, because the LoadVideoAd call it makes reads the ad
		// through _appActivity.
		_appActivity = this;

		InitAdmobAds();

		Log.d(logTag, "uild.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

		// From API 23 storage access is a runtime grant, so initUnique runs at once only when
		// nothing is missing; otherwise it waits for onRequestPermissionsResult with
		// REQUEST_PERMISSION_CODE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//检测是否有写的权限
			mPermissionList.clear();
			for (int i = 0; i < permissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissions[i]);
					Log.d(logTag, "mPermissionList:" + permissions[i]);
				}
			}
			if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
				initUnique();
			} else {//请求权限方法
				String[] permissionsArr = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
				ActivityCompat.requestPermissions(this, permissionsArr, REQUEST_PERMISSION_CODE);
				Log.d(logTag, "requestPermissions");
			}
		} else {
			initUnique();
		}

		// Takes the text after the last '/' of the path as the room id when it is all digits, e.g.
		// path "/room/123" gives subPath "123" and room 123; a trailing '/' gives an empty
		// subPath, which fails the match and leaves the id at 0.
		Intent paramIntent = getIntent();
		Uri data = paramIntent.getData();
		Log.d(logTag, "GameAppBase Url Intent");
		if (data != null) {
			Log.d(logTag, "GameAppBase Url Intent2, " + data.toString());
			String url = data.toString();
			String schemes = data.getScheme();
			String host = data.getHost();
			String path = data.getPath();

			int room_id = 0;
			boolean isRoomIdExist = false;
			if (path != null) {
				int index = path.lastIndexOf('/');
				String subPath = path.substring(index + 1);
				isRoomIdExist = Pattern.matches("[0-9]+", subPath);
				if (isRoomIdExist) {
					Log.d(logTag, "GameAppBase Url Intent, roomId exists.");
					room_id = Integer.parseInt(subPath);

					Log.d(logTag, "GameAppBase url:" + url);
					Log.d(logTag, "GameAppBase schemes:" + schemes);
					Log.d(logTag, "GameAppBase host:" + host);
					Log.d(logTag, "GameAppBase path:" + path);
					Log.d(logTag, "GameAppBase room_id:" + room_id);

					_appActivity.m_friendRoomId = room_id;
				}
			}
			// Clears the URI so the onResume that follows does not handle the same link a second
			// time and send it to native code.
			paramIntent.setData(null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// A storage denial finishes the activity and ends the process; since System.exit does not
		// return, initUnique is reached only when the grant succeeded.
		if (requestCode == REQUEST_PERMISSION_CODE) {
			if (!checkPermissionResults(permissions, grantResults)) {
				// 權限未申請
				Log.d(logTag, "權限未申請");
				finish();
				System.exit(0);//APP关闭
			}
			initUnique();
		} else if (requestCode == REQUEST_PERMISSION_CAMERA) {
			if (checkPermissionResults(permissions, grantResults)) {
				UserPictureChangerAvatar.getInstance().OnClickCamera();
			} else {
				UserPictureChangerAvatar.getInstance().cancelCamera();
			}
		}
	}

	/**
	 * 檢查權限回傳的結果
	 *
	 * @param permissions  所有權限的清單
	 * @param grantResults 是否同意的結果
	 * @return 是否同意該權限
	 */
	private boolean checkPermissionResults(@NonNull String permissions[], @NonNull int grantResults[]) {
		// Only the first permission's result is examined; every path other than a grant returns
		// false, including an empty result array.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				//未同意授權並且勾選不再提醒
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {

					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the permission is already held or the device is below API 23; otherwise it
	 * starts a request with the given code and returns false, and the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	public boolean lacksPermission(String permissionString, int code) {
		Log.d(logTag, "lacksPermission" + permissionString + " code " + Integer.toString(code));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(_appActivity, permissionString) != PackageManager.PERMISSION_GRANTED) {
				Log.d(logTag, "mPermissionList:" + permissionString);
				String[] cameraPermissions = {permissionString};
				ActivityCompat.requestPermissions(_appActivity, cameraPermissions, code);
				Log.d(logTag, "lacksPermission permissions fail ");
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * True means the camera can be used now; false means a request is pending and its result is
	 * routed to OnClickCamera or cancelCamera.
	 */
	public static boolean checkCameraPermission() {
		return _appActivity.lacksPermission(Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA);
	}

	/**
	 * Runs only once storage access is settled; the native start-up call comes last, after the
	 * image cache and unique id are ready.
	 */
	private void initUnique() {
		CacheFile.ImageManager(this);
		UniqueIdManager.InitUniqueIdManager(this);
		NewPlayerOutFlowFromOnStart();
	}

	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * Any exception here is caught and ignored, which can leave mRewardedVideoAd null; the ad
	 * methods check for null before use.
	 */
	private void InitAdmobAds() {


		try {

			MobileAds.initialize(this);
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			mRewardedVideoAd.setRewardedVideoAdListener(mAdmobVideoAdsListener);
			LoadVideoAd();

		} catch (Exception e) {

		}
	}

	// ActivityCallbacks
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogMgr.LogDebug("DEBUG onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Each component that may have started an activity for a result gets the same callback.
		mBillingMgr.onActivityResult(requestCode, resultCode, data);
		LayoutMgr.GetInstance().onActivityResult(requestCode, resultCode, data);
		FacebookAdapter.GetCallBackManager().onActivityResult(requestCode, resultCode, data);

		if (UserPictureChangerAvatar.getInstance() != null) {
			UserPictureChangerAvatar.getInstance().OnActivityResult(requestCode, resultCode, data);
		}
		if (LineLoginController.getInstance() != null) {
			LineLoginController.getInstance().OnActivityResult(requestCode, resultCode, data);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Full-screen flags are applied again whenever the window regains focus.
		if (hasFocus) {
			SetImmersiveMode();
		}
	}

	private native void NewPlayerOutFlowFromOnStart();

	@Override
	protected void onStart() {
		LogMgr.LogDebug("onStart");
		super.onStart();

		UserPictureChangerAvatar.getInstance().Init(this);
		LineLoginController.getInstance().Init(this);

		// Both extras must be present; KEY picks the analytics event, e.g. "7" sends
		// LOST_SEVEN_DAY, and keys not listed send nothing. This runs on every onStart, so the
		// same intent can send its event more than once.
		String descName = getIntent().getStringExtra("DESC");
		String keyName = getIntent().getStringExtra("KEY");
		if (descName != null && keyName != null) {
			if (keyName.compareTo("1") == 0) {
				AppsFlyerManager.SendEvent("LOST_ONE_DAY", "");
			} else if (keyName.compareTo("3") == 0) {
				AppsFlyerManager.SendEvent("LOST_THREE_DAY", "");
			} else if (keyName.compareTo("7") == 0) {
				AppsFlyerManager.SendEvent("LOST_SEVEN_DAY", "");
			} else if (keyName.compareTo("11") == 0) {
				AppsFlyerManager.SendEvent("TREASURE_HUNT_1", "");
			} else if (keyName.compareTo("12") == 0) {
				AppsFlyerManager.SendEvent("TREASURE_HUNT_2", "");
			} else if (keyName.compareTo("13") == 0) {
				AppsFlyerManager.SendEvent("TREASURE_HUNT_3", "");
			} else if (keyName.compareTo("21") == 0) {
				AppsFlyerManager.SendEvent("WEEK_CARD", "");
			} else if (keyName.compareTo("22") == 0) {
				AppsFlyerManager.SendEvent("MONTH_CARD", "");
			}
		}
	}

	@Override
	protected void onPause() {
		LogMgr.LogDebug("onPause");
		// The ad is paused before super.onPause and resumed in onResume before super.onResume.
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.pause();
		}
		super.onPause();
		UrlConnect.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.resume();
		}
		LogMgr.LogDebug("onResume");
		super.onResume();
		System.gc();
		UrlConnect.setCurrentActivity(this);

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);

		// Stays null unless InitializeMAT has been called.
		if (mobileAppTracker != null) {
			mobileAppTracker.measureSession();
		}
		// Same parsing as onCreate, but the room id is also passed to native code immediately;
		// onNewIntent replaces the intent, so a new link reaches this path.
		Intent paramIntent = getIntent();
		Uri data = paramIntent.getData();

		Log.d(logTag, "GameAppBase onResume:Url Intent");
		if (data != null) {
			Log.d(logTag, "GameAppBase onResume:Url Intent2");
			String url = data.toString();
			String schemes = data.getScheme();
			String host = data.getHost();
			String path = data.getPath();

			int room_id = 0;
			boolean isRoomIdExist = false;
			if (path != null) {
				int index = path.lastIndexOf('/');
				String subPath = path.substring(index + 1);
				isRoomIdExist = Pattern.matches("[0-9]+", subPath);
				if (isRoomIdExist) {
					Log.d(logTag, "GameAppBase onResume:Url Intent roomId exists.");
					room_id = Integer.parseInt(subPath);

					Log.d(logTag, "GameAppBase onResume: url:" + url);
					Log.d(logTag, "GameAppBase onResume: schemes:" + schemes);
					Log.d(logTag, "GameAppBase onResume: host:" + host);
					Log.d(logTag, "GameAppBase onResume: path:" + path);
					Log.d(logTag, "GameAppBase onResume: room_id:" + room_id);

					_appActivity.m_friendRoomId = room_id;
					JavaCallOnResumeGoToFriendTheme(room_id);
				}
			}
			paramIntent.setData(null);
		}
	}

	@Override
	protected void onDestroy() {
		LogMgr.LogDebug("onDestroy");
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.destroy();
		}
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_connectReceiver);
		mBillingMgr.onDestroy();
	}

	/**
	 * super is not called, so nothing is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		int message;
		// Maps UrlConnect dialog ids to message strings; any other id falls back to the default
		// handling.
		switch (id) {
		case UrlConnect.DIALOG_CANNOT_CONNECT_ID:
			message = R.string.dialog_cannot_connect;
			break;
		case UrlConnect.DIALOG_BUY_SUCCESS:
			message = R.string.dialog_buy_success;
			break;
		case UrlConnect.DIALOG_BUY_FAILED:
			message = R.string.dialog_buy_failed;
			break;
		default:
			return super.onCreateDialog(id);
		}
		return new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Every context menu selection is reported as handled.
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogMgr.LogDebug(logTag, "onNewIntent");
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls in onStart and onResume see the new
		// extras and data.
		setIntent(intent);
		SetCheckKey(getIntent());
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The first back press goes to UrlConnect.ClickBackBtn and is consumed. A tracked,
			// uncancelled key-up is also consumed, so the default back handling does not run for
			// those events; all other events go to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				UrlConnect.ClickBackBtn();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP && event.isTracking() && !event.isCanceled()) {
				return true;
			} else
				return super.dispatchKeyEvent(event);
		} else
			return super.dispatchKeyEvent(event);
	}

	protected void RegisterPushNotifications(String projectNumber) {
		PushNotifications.register(this, projectNumber);
	}

	// Start Initializing Billing Manager.
	protected void InitializeBillingManager() {
		// The same instance is shared with UrlConnect, and onActivityResult and onDestroy rely on
		// it being created here.
		mBillingMgr = new BillingManager(this, "");
		UrlConnect.mBillingMgr = mBillingMgr;
	}

	protected void InitializeMAT(String adKey) {
		//=============MAT广告及数据分析平台start================================================//
		MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", adKey);
		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(this);
		File sdFile;
		// A user counts as existing when the directory is present on mounted external storage, or,
		// without it, when the cache directory exists.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();// 获取根目录
			sdFile = new File(sdDir, "data/IgsGames");
		} else {
			sdFile = getCacheDir();
		}
		if (sdFile.exists()) {
			mobileAppTracker.setExistingUser(true);
		}
		// The advertising id is read on a separate thread because that lookup blocks; on any of
		// the caught errors the id is simply not set.
		new Thread(new Runnable() {
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(getApplicationContext());
					mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(),
							adInfo.isLimitAdTrackingEnabled());
				} catch (IOException exception) {
				} catch (GooglePlayServicesNotAvailableException exception) {
				} catch (GooglePlayServicesRepairableException exception) {
				}
			}
		}).start();
	}

	private void SetCheckKey(Intent param_intent) {
		final String username = param_intent.getStringExtra("userName");
		final String key = param_intent.getStringExtra("checkKey");
		// Auto-login runs only when both extras are present and neither is blank; the current
		// session is logged out first.
		if (username != null && key != null) {
			LogMgr.LogDebug(logTag, "SetIsAutoLoginFromLobby:" + username);
			if (username.trim().equals("") || key.trim().equals("")) {
				return;
			}

			// Force logout, clear error messages.
			UrlConnect.ForceLogout();
			UrlConnect.SetIsAutoLoginFromLobby(username, key);
		}
	}

	private void SetImmersiveMode() {
		int version = Build.VERSION.SDK_INT;
		// API 19 and above get the combined flags value, API 14 to 18 only dim the bars, and older
		// versions keep the default.
		if (version > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getWindow().getDecorView().setSystemUiVisibility(5894);
		} else if (version > Build.VERSION_CODES.HONEYCOMB_MR2) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public boolean IsDebuggable() {
		return IsDebuggable;
	}

	public static void PickAndClipImage(int aWidth, int aHeight) {
		UserPictureChangerAvatar.getInstance().PickAndClipImage(aWidth, aHeight);
	}

	public static void PickImageFromGallery() {
		UserPictureChangerAvatar.getInstance().PickImageFromGallery();
	}

	public static void SaveImageToAlbum(String imagePath, String albumName) {
		UserPictureChangerAvatar.getInstance().SaveImageToAlbum(imagePath, albumName);
	}

	public static void FBShareImage(String imageName, String caption) {
		UserPictureChangerAvatar.getInstance().ShareImageToFB(imageName, caption);
	}

	public static void ShareLinkToFB(String link) {
		Log.d(logTag, "ShareLinkToFB");
		FacebookAdapter.ShareLinkToFB(link);
	}

	public static void LineLoginAppTpApp(String channelId) {
		LineLoginController.getInstance().DoLineLoginAppToApp(channelId);
	}

	private RewardedVideoAd mRewardedVideoAd;


	private RewardedVideoAd getRewardedVideoAd() {
		return mRewardedVideoAd;
	}


	/**
	 * Blocks the calling thread, polling every 50 ms, until the UI-thread task has read isLoaded
	 * and cleared waitCallBack. When no ad is loaded, that task also starts a new load.
	 */
	public static boolean AdmobAdsIsReady() {

		if (_appActivity.getRewardedVideoAd() == null) {
			return false;
		}

		waitCallBack = true;

		// isLoaded must be queried on the UI thread; block until it answers
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adHasLoaded = _appActivity.getRewardedVideoAd().isLoaded();
				waitCallBack = false;
				if (!adHasLoaded) {
					LoadVideoAd();
				}
			}
		});

		while (waitCallBack) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return adHasLoaded;
	}


	public static int GetFriendThemeRoomIdByUrl() {
		LogMgr.LogDebug(logTag, "GetFriendThemeRoomIdByUrl");

		// Hands out the pending id once, e.g. after link ".../42" the first call returns 42 and
		// the next returns 0.
		if (_appActivity == null || _appActivity.m_friendRoomId == 0) {
			return 0;
		}

		LogMgr.LogDebug(logTag, "_appActivity.m_friendRoomId:" + _appActivity.m_friendRoomId);

		int roomId = _appActivity.m_friendRoomId;

		_appActivity.m_friendRoomId = 0;
		LogMgr.LogDebug(logTag, "roomId:" + roomId);
		LogMgr.LogDebug(logTag, "_appActivity.m_friendRoomId_2:" + _appActivity.m_friendRoomId);
		return roomId;
	}

	private static void LoadVideoAd() {
		// A load is started only when no ad is loaded, so repeated calls do not request again
		// while one is ready.
		if (_appActivity.getRewardedVideoAd() != null && !_appActivity.getRewardedVideoAd().isLoaded()) {
			_appActivity.getRewardedVideoAd().loadAd(AD_UNIT_ID,
					new AdRequest.Builder().build());
		}

	}

	/**
	 * Returns true as soon as the show attempt is posted; whether an ad was actually shown reaches
	 * native code later through JavaCallCHaveAdReturn.
	 */
	public static boolean showGADRewardBasedVideoAd() {

		if (_appActivity == null || _appActivity.m_IsOpenAD) {
			return false;
		}

		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_appActivity.getRewardedVideoAd() != null && _appActivity.getRewardedVideoAd().isLoaded()) {
					Log.d(logTag, "run: show ad now");
					_appActivity.getRewardedVideoAd().show();
					JavaCallCHaveAdReturn(true);
				} else {
					LoadVideoAd();
					JavaCallCHaveAdReturn(false);
				}
			}
		});

		LogMgr.LogDebug(logTag, "showGADRewardBasedVideoAd");
		return true;

	}

	public static boolean ShareFriendThemeLinkToLine(String msgText, String friend_theme_link) {
		try {
			LogMgr.LogDebug("GameAppBase:ShareFriendThemeLinkToLine");
			LogMgr.LogDebug("GameAppBase:msgText = " + msgText + ", friendThemeLink = " + friend_theme_link);
			String targetUlr = "line://msg/text/" + URLEncoder.encode(msgText + "\n" + friend_theme_link, "UTF-8");
			Uri uri = Uri.parse(targetUlr);
			PackageManager packageManager = _appActivity.getPackageManager();
			Intent lineIntent = new Intent(Intent.ACTION_VIEW, uri);
			List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(lineIntent, 0);
			boolean isValid = !resolveInfoList.isEmpty();
			LogMgr.LogDebug("GameAppBase:tell me is Valid");
			if (isValid) {
				LogMgr.LogDebug("GameAppBase:Valid");
				_appActivity.startActivity(lineIntent);
				return true;
			} else {
				LogMgr.LogDebug("GameAppBase:NOT Valid");
			}
		} catch (Exception e) {
			LogMgr.LogDebug("GameAppBase:ShareFriendThemeLinkToLine:Exception");
			e.printStackTrace();
			LogMgr.LogDebug("GameAppBase:ShareFriendThemeLinkToLine:Exception2");
		}
		return false;
	}

	/**
	 * The lookup throws NameNotFoundException for an unknown package, which becomes false.
	 */
	public static boolean IsAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	/**
	 * Needs an activity for the target package and a framed bitmap; either missing returns false.
	 */
	public static boolean LineShareImage(String shareImagePath) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/png");
		i.setPackage("jp.naver.line.android");
		if (_appActivity.getPackageManager().queryIntentActivities(i, 0).isEmpty())
			return false;

		Bitmap framed = UserPictureChangerAvatar.getInstance().ImageAddFrame(shareImagePath, "");
		if (framed == null)
			return false;
		try {
			// The same cache file name is rewritten on each share.
			File shareFile = new File(_appActivity.getCacheDir(), "line_share.png");
			FileOutputStream out = new FileOutputStream(shareFile);
			framed.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The authority is the package name plus ".provider" and must match the FileProvider
			// declared for the app; the read grant lets the receiving app open the URI.
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(_appActivity,
					_appActivity.getPackageName() + ".provider", shareFile));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		_appActivity.startActivity(i);
		return true;
	}

	/**
	 * Forwards ad lifecycle events to native code; onRewardedVideoCompleted only logs.
	 */
	protected RewardedVideoAdListener mAdmobVideoAdsListener = new RewardedVideoAdListener() {

		@Override
		public void onRewardedVideoAdLoaded() {
			Log.d(logTag, "onRewardedVideoAdLoaded: ");

			JavaCallConRewardedVideoAdLoaded();
		}

		@Override
		public void onRewardedVideoAdOpened() {
			Log.d(logTag, "onRewardedVideoAdOpened: ");
			JavaCallConRewardedVideoAdOpened();
		}

		@Override
		public void onRewardedVideoStarted() {
			Log.d(logTag, "onRewardedVideoStarted: ");
			JavaCallConRewardedVideoStarted();
		}

		@Override
		public void onRewardedVideoCompleted() {
			Log.d(logTag, "onRewardVideoCompleted: ");

		}

		@Override
		public void onRewardedVideoAdClosed() {
			Log.d(logTag, "onRewardedVideoAdClosed: ");
			try {
				// The next ad starts loading as soon as one closes, before native code is told of
				// the close.
				LoadVideoAd();
			} catch (Exception e) {
				Log.d(logTag, "ADMOB ERROR: ");
			}
			JavaCallConRewardedVideoAdClosed();

		}

		@Override
		public void onRewarded(RewardItem reward) {
			Log.d(logTag, "onRewarded: ");
			// The reward amount is the only reward field passed to native code.
			JavaCallConRewarded(reward.getAmount());
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			Log.d(logTag, "onRewardedVideoAdLeftApplication: ");

			JavaCallConRewardedVideoAdLeftApplication();
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int errorCode) {
			Log.d(logTag, "onRewardedVideoAdFailedToLoad: ");
			JavaCallConRewardedVideoAdFailedToLoad();
		}
	};


	/**
	 * Volatile because the UI-thread task writes these fields while AdmobAdsIsReady polls them
	 * from the calling thread.
	 */
	static volatile boolean adHasLoaded = false;
	static volatile boolean waitCallBack = false;

	private static native void JavaCallCHaveAdReturn(boolean isHaveAd);

	private native void JavaCallConRewardedVideoAdLoaded();

	private native void JavaCallConRewardedVideoAdOpened();

	private native void JavaCallConRewardedVideoStarted();

	private native void JavaCallConRewarded(int rewipAmount);

	private native void JavaCallConRewardedVideoAdLeftApplication();

	private native void JavaCallConRewardedVideoAdClosed();

	private native void JavaCallConRewardedVideoAdFailedToLoad();

	private native void JavaCallOnResumeGoToFriendTheme(int roomIdIn);

}
