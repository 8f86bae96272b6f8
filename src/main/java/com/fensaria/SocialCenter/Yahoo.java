/*
 * Shows a login web page over the current activity and reports the outcome to native code. Init
 * must run first, because OpenWeb, Logout and CloseWeb all post their work to the UI thread of the
 * stored activity. OpenWeb fills the configured URL format with four stored device identifiers. On
 * first use it inflates and attaches the web view; after that it only reshows and reloads it. The
 * close button reports connection state 2, while CloseWeb, reached from YahooWeb on a return
 * redirect, passes the session string to LoginFinish; both hide the keyboard and re-hide the
 * system navigation.
 */
package com.fensaria.SocialCenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fensaria.gtmobile.R;
import com.fensaria.utility.CPlusConnect;

public class Yahoo{
	/**
	 * Holds the last URL that OpenWeb built; it stays empty until OpenWeb has run.
	 */
	static public String YAHOO_URL = "";
	/**
	 * Inflated layout holding the web view and close button; it is created once, then reused, and
	 * is null before the first OpenWeb.
	 */
	static private View				web = null;
	static private Activity 		m_currentActivity = null;

	static public void Init(Activity currActivity){
		m_currentActivity = currActivity;	
	}
	
	static public void OpenWeb(){
		m_currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				YAHOO_URL = CPlusConnect.GetInstance().CallGetConfigValue("YahooUrlV3");
				String deviceID = CPlusConnect.GetInstance().CallGetUserDefaultValue("WebDeviceID");
				String AppStorageInstallationID = CPlusConnect.GetInstance().CallGetUserDefaultValue("WebAppStorageInstallationID");
				String DeviceStorageInstallationID = CPlusConnect.GetInstance().CallGetUserDefaultValue("WebDeviceStorageInstallationID");
				String DeviceNo = CPlusConnect.GetInstance().CallGetUserDefaultValue("WebDeviceNo");
				// String.format fills the config value's placeholders with the device ID, then
				// both installation IDs, then DeviceNo; arguments beyond its placeholders are
				// ignored.
				YAHOO_URL = String.format(YAHOO_URL, deviceID, AppStorageInstallationID, DeviceStorageInstallationID, DeviceNo);

				if (web == null)
				{

					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieManager.acceptCookie();
					web = m_currentActivity.getLayoutInflater().inflate(R.layout.yahoo, null); 
					WebView webView = ((WebView)web.findViewById(R.id.webView1));
					webView.setWebViewClient(new YahooWeb());
					webView.loadUrl(YAHOO_URL);
					webView.getSettings().setJavaScriptEnabled(true);

					ImageButton img_btn = ((ImageButton)web.findViewById(R.id.imageButton1));
					img_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							m_currentActivity.runOnUiThread(new Runnable() 
							{
								@Override
								public void run()
								{
									InputMethodManager mgr = (InputMethodManager)m_currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.hideSoftInputFromWindow(web.getWindowToken(), 0);
									// The view stays attached so the next OpenWeb can reuse it.
									web.setVisibility(View.GONE);
									SetConnectionState(2);
									hideNavigation();
								}
							});

						}
					});

					// Added over the activity's content at full size, so later calls take the else
					// branch and reuse this view instead of stacking another.
					m_currentActivity.addContentView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				}
				else
				{
					web.setVisibility(View.VISIBLE);
					WebView webView = ((WebView)web.findViewById(R.id.webView1));
					webView.loadUrl(YAHOO_URL);
				}
			}
		});		
	}

	static public void Logout() 
	{
		m_currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				// Cookies are cleared only after OpenWeb has created the web view at least once.
				if(web != null){
					CookieManager cookieManager = CookieManager.getInstance();

					cookieManager.removeAllCookie();
					// Pushes the removal through the sync manager so it also reaches persistent
					// cookie storage.
					CookieSyncManager.getInstance().sync();
				}
			} 
		});
	}

	@SuppressLint("NewApi")
	static public void CloseWeb(final String SessionID)
	{
		m_currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				InputMethodManager mgr = (InputMethodManager)m_currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Relies on OpenWeb having created web, which holds when YahooWeb calls this from
				// that view's page.
				mgr.hideSoftInputFromWindow(web.getWindowToken(), 0);
				web.setVisibility(View.GONE);
				Yahoo.LoginFinish(SessionID);
				hideNavigation();
			}
		});
	}

	@SuppressLint("NewApi")
	static private void hideNavigation()
	{
		// Above API 18 it uses sticky immersive full screen, and on API 14 to 18 it can only dim
		// the bars with low profile. Older versions are left unchanged.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 )
			m_currentActivity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
		else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
			m_currentActivity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}


	// Implemented in native code
	static native void LoginFinish(String SessionID);
	static native void SetConnectionState(int State);
}
