/*
 * WebView client that keeps link navigation inside the same WebView, logs the environment string
 * when a TLS certificate error occurs, and otherwise keeps the default WebViewClient behaviour.
 */
package com.fensaria.utility;

import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient{
	private final static String LogTag = "MyWebViewClient";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL into this view and returning true keeps navigation in this WebView
		// instead of handing the link to another app.
		view.loadUrl(url);
		return true;
	}

	@Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		String environmentStr=UrlConnect.GetEnvironmentStr();
		LogMgr.LogDebug(LogTag,"EnvironmentStr"+environmentStr);

		// Only the log line is added here; the base class's handling decides what happens to the
		// page.
		super.onReceivedSslError(view, handler, error);
    }

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}
}
