/*
 * Bridges the game's native layer and Android through static members. Native methods call into
 * native code, and the Java methods return device details (advertising ID, MAC address, memory,
 * model, SDK level, app version), check the network, vibrate, show toasts and dialogs, open apps
 * or store pages, and handle purchases. Most methods use the shared static curActivity without a
 * null check, so setCurrentActivity must run first. Purchases go through the static mBillingMgr,
 * and igsCallBackPurchaseStateChanged consumes items and can show a result dialog. Blocking work
 * runs on new threads, AsyncTask or AsyncHttpClient, and UI steps are posted with runOnUiThread.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlConnect {
	/**
	 * Shared activity used as the Context for system services, dialogs and intents; it is set by
	 * setCurrentActivity and read from both UI and background threads.
	 */
	public static Activity curActivity;

	public static void setCurrentActivity(Activity activity) {
		curActivity = activity;
	}

	// native function
	public static native void SetIsAutoLoginFromLobby(String account,
			String psw);

	public static native String GetEnvironmentStr();

	public static native void ShowAlert(String alertTitle, String alertString);

	public static native void SetLoginAccount(String loginAccount);

	public static native void ClickBackButton();

	public static native void CallExitGame();

	public static native void ForceLogout();

	public static native void ShowMessage(String message);

	private static final String TAG = "UrlConnect";

	public static void InitUrlConnect() {
		// getADID starts the background lookup on its first use, so this logs whatever is cached
		// at that moment, which is empty on the first call.
		LogMgr.LogDebug("InitUrlConnect Adid: " + getADID());
	}

	/**
	 * Cache for getADID, filled only by its background task, so it stays empty until that task
	 * succeeds.
	 */
	private static String advertisingId = "";

	public static ConnectHttps HttpsHandler = new ConnectHttps();
	public static String userlc = "";

	public static void setUserLC(String lang) {
		LogMgr.LogDebug("DEBUG setUserLC: " + lang);
		userlc = lang;
		// mBillingMgr must already be set when this runs, since it is dereferenced without a null
		// check.
		mBillingMgr.SetUserLc(userlc);
	}

	static String getWhichString(String str)
			throws UnsupportedEncodingException {
		byte[] encodedBytes = str.getBytes("");
		for (int i = 0; i < encodedBytes.length; i++) {
		}
		System.out.println("y.length: " + encodedBytes.length);

		byte[] utf8Bytes = str.getBytes("utf-8");
		for (int i = 0; i < utf8Bytes.length; i++)
			;
		System.out.println("z.length: " + utf8Bytes.length);

		return new String(encodedBytes);
	}

	public static String getUTF8FromBig5(byte[] b)
			throws UnsupportedEncodingException {
		return new String(b, "");
	}

	/**
	 * Returns the length of str in bytes under charsetName, or 0 when the charset is unsupported;
	 * for example "é" is 2 bytes in UTF-8 but 1 in ISO-8859-1.
	 */
	public static int getByteLength(String str, String charsetName) {
		byte[] bytes;
		try {
			bytes = str.getBytes(charsetName);
			return bytes.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Holds one of the STAGE_ values below and is only stored by SetGameStage; STAGE_MAX is one
	 * past the last stage, since 0 through 5 make six stages.
	 */
	public static int m_GameStage = 0;
	public final static int STAGE_LOADING = 0;
	public final static int STAGE_LOGIN = 1;
	public final static int STAGE_LOBBY = 2;
	public final static int STAGE_STORE = 3;
	public final static int STAGE_PLAY = 4;
	public final static int STAGE_TEST = 5;
	public final static int STAGE_MAX = 6;

	public static void SetGameStage(int stage) {
		m_GameStage = stage;
	}

	public static void ClickBackBtn() {
		CPlusConnect.GetInstance().CallClickBackBtn();
	}

	// / purchase
	static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

	/**
	 * These ids are passed to curActivity.showDialog by the purchase code, so the activity's
	 * dialog creation must handle them.
	 */
	static final int DIALOG_BUY_SUCCESS = 4;
	static final int DIALOG_BUY_FAILED = 5;

	private static String mPayloadContents = null;
	public static BillingManager mBillingMgr = null;

	/**
	 * Starts a purchase of item and returns whether it began. It returns false when there is no
	 * billing manager, when purchase() reports false (after queuing the cannot-connect dialog), or
	 * when the call throws; otherwise it returns true.
	 */
	public static boolean sendRequestPurchase(String item) {
		LogMgr.LogDebug(TAG, "######## webview callback Purchase ######### item :"
				+ item);

		if (mBillingMgr == null) {
			return false;
		}

		try {
			if (!mBillingMgr.purchase(item)) {
				LogMgr.LogDebug(TAG,
						"######## requestPurchase fail NOT_SUPPORTED ######### ");
				// Posted to the UI thread because showDialog must run there.
				curActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						curActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
					}
				});
				return false;
			} else {
				LogMgr.LogDebug(TAG, "######## requestPurchase ok ######### ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * When this is 1, the next positive purchase state resets it to 0 and may show a result
	 * dialog.
	 */
	public static int showPurchaseDialogFlag = 0;

	/**
	 * Handles the state on the UI thread and ignores states of 0 or below. State 1 consumes
	 * strStartID through mBillingMgr, and state 2 leaves billing alone. If the flag is 1, state 1
	 * shows the success dialog and state 2 the failure dialog; any other positive state, such as
	 * 3, clears the flag with no dialog.
	 */
	public static void igsCallBackPurchaseStateChanged(final int pState,
			final String strStartID) {
		curActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pState > 0) {
					LogMgr.LogDebug("$$$$$$$$$$ igsCallBackPurchaseStateChanged $$$$$$$$$ State:"
							+ pState);
					switch (pState) {
					case 1:
						mBillingMgr.ConsumeItem(strStartID);
						break;
					case 2:
						break;
					}
					if (showPurchaseDialogFlag == 1) {
						if (pState == 1)
							curActivity.showDialog(DIALOG_BUY_SUCCESS);
						else if (pState == 2)
							curActivity.showDialog(DIALOG_BUY_FAILED);
						showPurchaseDialogFlag = 0;
					}
				}
			}
		});
	}

	// !!!!getPacketName
	public static String getPackageName() {
		return curActivity.getApplication().getPackageName();
	}

	// !!!!getADID
	public static String getADID() {
		// Without an activity there is no Context for Play Services, so only the cached value can
		// be returned.
		if (curActivity == null) {
			return advertisingId;
		}

		// Below API 14 no lookup is tried, so the result stays empty.
		if (GetAndroidSDKVersionWithJava() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return advertisingId;
		}

		// Once filled, the cached ID is returned without starting another lookup.
		if (!advertisingId.isEmpty()) {
			return advertisingId;
		}

		// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on the
		// AsyncTask pool. This method returns before the task finishes, so the first call gets an
		// empty string. Each call made while the cache is still empty starts a new task.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final int isAvailable = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(curActivity);
				if (isAvailable == ConnectionResult.SUCCESS) {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(curActivity);
						// If an exception is caught, advertisingId keeps its old, empty value, and
						// a later call tries again.
						advertisingId = adInfo != null ? adInfo.getId() : "";
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}
				} else {
					LogMgr.LogDebug("GooglePlayServices not avaible: "
							+ isAvailable);
				}
			}
		});

		return advertisingId;
	}

	// !!!!macAddr
	public static String getMacAddr() {
		// Returns an empty string when the manager, the connection info or the address is null, or
		// when anything throws, including a null curActivity.
		String macAddr = "";

		try {
			WifiManager wifi = (WifiManager) curActivity
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null) {
					macAddr = info.getMacAddress();
				}
			}
		} catch (Exception e) {
			return "";
		}

		return macAddr == null ? "" : macAddr;
	}

	// !!!!memory
	public static String readMemUsage() {
		// Reports available memory, not used memory, in whole mebibytes with the remainder
		// dropped: an availMem of 1610612736 bytes gives 1536.
		MemoryInfo minfo = new MemoryInfo();
		ActivityManager am = (ActivityManager) curActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(minfo);

		long currentMem = minfo.availMem / (1024 * 1024);
		Log.e("Memory Log", "###memory usage=" + currentMem + "###");

		return String.valueOf(currentMem);
	}

	/**
	 * Returns the system's lowMemory flag. When the flag is set, it also logs the available memory
	 * in MB and requests a garbage collection, which the VM may ignore.
	 */
	public static boolean igsLowMemCanUse() {
		MemoryInfo minfo = new MemoryInfo();
		ActivityManager am = (ActivityManager) curActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(minfo);

		long currentMem = minfo.availMem / (1024 * 1024);
		if (minfo.lowMemory) {
			Log.e("Memory Log", "### lowMemory ###### memory usage="
					+ currentMem + "###");
			System.gc();
		}

		return minfo.lowMemory;
	}

	/**
	 * Sends the pairs as a form POST and throws IOException for any status other than 200. Keys
	 * and values are joined as given, without URL encoding, in the map's iteration order, so {a=1,
	 * b=2} becomes "a=1&b=2". A malformed URL becomes an IllegalArgumentException.
	 */
	private static void post(String url, Map<String, String> nameValuePairs)
			throws IOException {
		URL requestUrl;
		try {
			requestUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + url);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Entry<String, String>> iterator = nameValuePairs.entrySet()
				.iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		LogMgr.LogDebug("Posting '" + body + "" + url);
		// getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
		// declared content type. Fixed-length streaming then requires writing exactly bytes.length
		// bytes.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Runs whether or not the status check throws, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void VibrateMobile() {
		Vibrator vibrator = (Vibrator) curActivity.getApplication()
				.getSystemService(Service.VIBRATOR_SERVICE);
		// Vibrates for 300 milliseconds.
		vibrator.vibrate(300);
	}

	public static boolean HasVibrate() {
		Vibrator vibrator = (Vibrator) curActivity.getApplication()
				.getSystemService(Service.VIBRATOR_SERVICE);

		// hasVibrator only exists from API 11, so on older systems a present service is treated as
		// having a vibrator.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return vibrator != null;
		}

		return vibrator != null ? vibrator.hasVibrator() : false;
	}

	public static String getMacAddress() {
		// Unlike getMacAddr, this throws when curActivity, the manager or the connection info is
		// null; only a null address is turned into an empty string.
		String Address = "";
		WifiManager wifiManager = (WifiManager) curActivity
				.getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		Address = wInfo.getMacAddress();
		LogMgr.LogDebug("MacAddress:" + Address);
		return Address == null ? "" : Address;
	}

	/**
	 * Returns this app's versionName, or an empty string when the package manager cannot find the
	 * package.
	 */
	public static String getVersion() {
		String packageName = getPackageName();
		PackageInfo info;
		String versionName = "";
		try {
			info = curActivity.getPackageManager().getPackageInfo(packageName, 0);
			LogMgr.LogDebug("!!!!getVersion:" + info.versionName);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Opens url in a viewer app from a new thread, but only when a network is connected and an
	 * activity is set. Any exception, for example no app able to handle the URI, is printed and
	 * dropped.
	 */
	public static void connectUrl(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (isNetworkConnected() && curActivity != null) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						curActivity.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static boolean isNetworkConnected() {
		final ConnectivityManager con = (ConnectivityManager) curActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = con.getActiveNetworkInfo();
		// With no active network this returns false; otherwise it returns whether that network
		// reports connected.
		return ((ni == null) ? false : ni.isConnected());
	}

	public static boolean CheckAppIsInstalled(String pkgName) {
		LogMgr.LogDebug("CheckAppIsInstalled:" + pkgName);
		boolean exist = true;
		PackageManager mPackageManager = curActivity.getPackageManager();
		try {
			mPackageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			// A package counts as installed only when its package info can be found.
			exist = false;
		}
		return exist;
	}

	/**
	 * On a new thread and after a 500 ms pause, this launches an installed pkgName with the
	 * userName and checkKey extras, or else opens its store page. If no app handles the store URI,
	 * it falls back to the web store page.
	 */
	public static void openGooglePlay(final String pkgName,
			final String userName, final String checkKey) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
					if (CheckAppIsInstalled(pkgName)) {
						Intent LaunchIntent = curActivity
								.getPackageManager()
								.getLaunchIntentForPackage(pkgName);
						LaunchIntent.putExtra("userName", userName);
						LaunchIntent.putExtra("checkKey", checkKey);
						curActivity.startActivity(LaunchIntent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + pkgName));
						curActivity.startActivity(intent);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ pkgName));
					curActivity.startActivity(intent);
				}
			}
		}).start();
	}

	/**
	 * Opens appUrl from a new thread; if no app can handle it, the exception is printed and
	 * ignored.
	 */
	public static void openStore(final String appUrl) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(appUrl));
					curActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void exitGameChick() {
		// Builds the confirmation dialog on the UI thread. The negative button dismisses it and
		// calls the native CallExitGame, while the positive button only dismisses it.
		curActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder CleanAlert = new AlertDialog.Builder(curActivity);
				CleanAlert.setMessage("");
				CleanAlert.setNegativeButton("",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								CallExitGame();
							}
						});

				CleanAlert.setPositiveButton("",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				CleanAlert.create().show();
			}
		});
	}

	public static String getAndOpenMacAddress() {
		String Address = "";
		WifiManager wifiManager = (WifiManager) curActivity
				.getSystemService(android.content.Context.WIFI_SERVICE);

		int sdkVersion = GetAndroidSDKVersionWithJava();
		// From API 23 on, this returns an empty string without touching Wi-Fi.
		if (sdkVersion >= Build.VERSION_CODES.M) {
			return "";
		}

		if (wifiManager != null) {
			boolean AutoOnOff = false;
			try {
				if (wifiManager != null) {
					int WiFiState = wifiManager.getWifiState();
					if (WiFiState != WifiManager.WIFI_STATE_ENABLED
							&& WiFiState != WifiManager.WIFI_STATE_ENABLING) {
						// AutoOnOff records that Wi-Fi was switched on here, so it is switched
						// back off after polling; Wi-Fi that is already on or enabling is left as
						// it was.
						wifiManager.setWifiEnabled(true);
						AutoOnOff = true;
					}
				}

				// Polls up to 100 times with 100 ms sleeps between tries, about 9.9 s at most, and
				// stops at the first non-null address. Missing connection info sets an empty
				// address, which counts as found and ends the loop.
				for (int i = 0; i < 100; i++) {
					if (i != 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (wifiManager != null) {
						WifiInfo wInfo = wifiManager.getConnectionInfo();
						if (wInfo == null) {
							Address = "";
						} else {
							Address = wInfo.getMacAddress();
						}
					}

					if (Address != null) {
						LogMgr.LogDebug("getMacAddress timecount i=" + i);
						break;
					}
				}

				if (AutoOnOff == true && wifiManager != null) {
					wifiManager.setWifiEnabled(false);
				}
			} catch (SecurityException e) {
				return "";
			}
		}

		return Address == null ? "" : Address;
	}

	public static void setToast(final String message) {
		curActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(curActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String GetModel() {
		return android.os.Build.MODEL;
	}

	public static String GetSystemVersion() {
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}

	public static int GetAndroidSDKVersionWithJava() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Server-assigned device ID; it stays 0 until requestDeviceID gets a successful response.
	 */
	private static long deviceID = 0;

	public static long getDeviceID() {
		return deviceID;
	}

	/**
	 * Posts {"MAC": address} as JSON to urlStr, with colons removed and letters upper-cased, so
	 * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". The calling thread blocks while
	 * getAndOpenMacAddress polls.
	 */
	public static void requestDeviceID(String urlStr) {
		// create the parameter.
		final JSONObject params = new JSONObject();
		try {
			params.put(
					"MAC",
					getAndOpenMacAddress().replaceAll(":", "").toUpperCase(
							Locale.US));
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		StringEntity strEnt = null;
		try {
			strEnt = new StringEntity(params.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		// Sends the default locale, for example en_US, as Accept-Language.
		client.addHeader("Accept-Language", Locale.getDefault().toString());
		client.post(curActivity.getApplicationContext(), urlStr, strEnt,
				"application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						String errMessage = "(" + error.getLocalizedMessage()
								+ ") " + content;
						Log.e(TAG, "request failure " + errMessage);
						Toast.makeText(curActivity.getApplicationContext(),
								errMessage, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(String content) {
						try {
							final JSONObject response = new JSONObject(content);
							// optLong gives 0 when DD is missing or is not a number.
							deviceID = response.optLong("DD");
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "[requestSToekn] invalid response : "
									+ content);
						}
					}
				});
	}
}
