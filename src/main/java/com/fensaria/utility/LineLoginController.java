/*
 * Drives LINE Login from an Android activity and hands the outcome to native code. Init stores the
 * activity, then DoLineLoginAppToApp builds an API client and starts the LINE login screen under
 * REQUEST_CODE. The host activity must forward its onActivityResult to OnActivityResult, which
 * reads the login result and calls the native getLineLoginaccessToken with a success flag and
 * token. Init must come before DoLineLoginAppToApp, since that method dereferences the stored
 * activity. One shared instance is handed out by getInstance and dropped by destroyInstance.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

public class LineLoginController {
	/**
	 * Tags the login request so OnActivityResult can recognise its own result among the activity's
	 * results.
	 */
	private final static int REQUEST_CODE = 1;
	public String CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";	//在LINE Developers Console上取得
	private static LineLoginController s_instance = null;
	private Activity m_activity = null;
	private static LineApiClient lineApiClient;
	private LineProfile profile;
	private LineCredential credential;

	/**
	 * Created lazily under the class lock; after destroyInstance the next call builds a fresh
	 * instance with no activity set.
	 */
	public static LineLoginController getInstance() {
		synchronized (LineLoginController.class) {
			if (s_instance == null) {
				s_instance = new LineLoginController();
			}
		}
		return s_instance;
	}

	public static void destroyInstance() {
		synchronized (LineLoginController.class) {
			s_instance = null;
		}
	}

	public void Init(Activity activity) {
		m_activity = activity;

	}

	public void OnActivityResult(int requestCode, int resultCode, Intent data) {// 接收回傳的結果
		// Results from other request codes are logged and dropped, and the native side gets no
		// callback for them.
		if (requestCode != REQUEST_CODE) {
			Log.e("ERROR", "Unsupported Request");
			return;
		}

		final LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

		switch (result.getResponseCode()) {
		case SUCCESS:
			// Login successful
			credential = result.getLineCredential();
			profile = result.getLineProfile();
			// The native side receives true plus the raw access token string from the credential.
			getLineLoginaccessToken(true, result.getLineCredential().getAccessToken().getAccessToken());
			Log.e("SUCCESS", "LINE Login SUCCESS by user!!");
			break;

		case CANCEL:
			// Login canceled by user

			getLineLoginaccessToken(false, "");
			Log.e("ERROR", result.getErrorData().toString());
			Log.e("ERROR", "LINE Login Canceled by user!!");
			break;

		default:
			// Login canceled due to other error
			getLineLoginaccessToken(false, "");
			Log.e("ERROR", result.getErrorData().toString());
			Log.e("ERROR", "Login FAILED!");
			break;
		}
	}

	public void DoLineLoginAppToApp(String channelId) {
		// The caller's channel id replaces CHANNEL_ID before both the client and the login intent
		// are built from it.
		CHANNEL_ID = channelId;
		lineApiClient = new LineApiClientBuilder(m_activity.getApplicationContext(), CHANNEL_ID).build();
		try {
			final Intent loginIntent = LineLoginApi.getLoginIntent(m_activity.getApplicationContext(), CHANNEL_ID); // app2app
			// The result comes back through the host activity's onActivityResult, which must pass
			// it to OnActivityResult.
			m_activity.startActivityForResult(loginIntent, REQUEST_CODE);// 打開別的Activity執行結果，如果有結果就回傳REQUEST_CODE
		} catch (Exception e) {
			e.toString();
			Log.e("ERROR", e.toString());
		}
	}

	 /**
	  * Implemented in the native library; it receives every login outcome handled above.
	  */
	 private native void getLineLoginaccessToken(boolean isSuccess,String channelAccessToken);

}
