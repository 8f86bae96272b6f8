/*
 * Intercepts every navigation in the login web view. A redirect to the app's custom scheme ends
 * login, using the ret_message query value as the session string. A page under the configured
 * product URL or ending in the mobile game path ends it with an empty string; anything else loads
 * in the same view.
 */
package com.fensaria.SocialCenter;

import android.net.http.SslError;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.utility.CPlusConnect;

/*
 * Handles navigation inside the Yahoo login web view.
 */

class YahooWeb extends WebViewClient {
	static final String url2Mobile = "webs/yahoo/game/371";

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String URL){

		URL.toLowerCase();

		String productUrl = CPlusConnect.GetInstance().CallGetConfigValue("WindowsProductUrl");
		if(URL.regionMatches(true, 0, "igsappgameid501306812://", 0, "igsappgameid501306812://".length())){
			String[] params = URL.replace("igsappgameid501306812://login.studio.example/?", "").split("&");

			String value = "";
			for (String param : params) {
				String[] keyValue = param.split("=");

				// A pair without '=' splits to length 1 and is skipped. With several ret_message
				// pairs the last one wins, and with none the session string stays empty.
				if(keyValue[0].equals("ret_message") && keyValue.length > 1){
					value = keyValue[1];
				}
			}

			CookieSyncManager.getInstance().sync();
			Yahoo.CloseWeb(value);
		} 
		else if(URL.toLowerCase().startsWith(productUrl) || 
				URL.toLowerCase().endsWith(url2Mobile) || 
				URL.toLowerCase().endsWith(url2Mobile + "/") || 
				URL.toLowerCase().endsWith(url2Mobile + "/index.aspx")){
			CookieSyncManager.getInstance().sync();
				Yahoo.CloseWeb("");
		}else{
			webView.loadUrl(URL);
		}
		// Returning true tells WebView that this method handled the URL itself, including the
		// loadUrl case.
		return true;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {   
		super.onReceivedSslError(view, handler, error);
	} 
}
