/*
 * Exposes methods that a page loaded in a WebView can call from JavaScript and forwards each call
 * to a singleton. The calls hide the loading dialog, call CPlusConnect's register cancel and
 * success hooks, load an SMS through WebviewMgr, and pass purchase requests and purchase-state
 * callbacks on to UrlConnect.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

	private final String LogTag = "JavaScriptInterface";
	private Activity m_activity;
	
	public JavaScriptInterface(Activity activity) {
		m_activity = activity;
	}
	
	/**
	 * Only methods carrying this annotation are reachable from page script, and they run on a
	 * WebView thread rather than the UI thread.
	 */
	@JavascriptInterface
	public void reloadPayWebViewByJavaScript() {
		LogMgr.LogDebug(LogTag, "nativeCallReloadPayWebView");
	}
	
	@JavascriptInterface
	public void bevisiblePayWebViewByJavaScript() {
		LoadingView.GetInstance().UnloadingDialog();
	}

	
	@JavascriptInterface
	public void bevisibleWebViewByJavaScript() {
		LogMgr.LogDebug(LogTag, "bevisibleWebViewByJavaScript");
		
		LoadingView.GetInstance().UnloadingDialog();
	}
	
	@JavascriptInterface
	public void invisibleWebViewByJavaScript() {
		LogMgr.LogDebug(LogTag, "invisibleWebViewByJavaScript");
		 
		CPlusConnect.GetInstance().CallRegisterCancel();
	}
	
	@JavascriptInterface
	public void registerSuccessByJavaScript(String result) {
		LogMgr.LogDebug(LogTag, "DEBUG registerSuccessByJavaScript - start: " + result);
		
		CPlusConnect.GetInstance().CallRegisterSuccess(result);
	}
	
	@JavascriptInterface
	public void sentSMSByJavaScript(String phone, String message) {
		// An empty phone or message only adds an alert. The method does not return here, so
		// LoadSMS is still called with the same values.
		if("".equals(phone) || "".equals(message)){
			UrlConnect.ShowAlert("請確認手機功能是否正常", "SMS儲值簡訊發送失敗");
		}

		WebviewMgr.GetInstance().LoadSMS(phone, message);
	}
	
	@JavascriptInterface
	public void sendRequestPurchase(String productid) {
		LogMgr.LogDebug(LogTag, "$$$$$$$$$$$ 收到網頁組傳來的商品品項："+productid + " $$$$$$$$$$$$$");
		UrlConnect.sendRequestPurchase(productid);
	}
	
	
	@JavascriptInterface
	public void igsCallBackPurchaseStateChanged(int iState,String strStartID) {
		LogMgr.LogDebug(LogTag, "$$$$$$$$$$$ 收到網頁組傳來交易成功了耶！："+"pState="+iState+"### strStartID="+strStartID + " $$$$$$$$$$$$$");
		UrlConnect.igsCallBackPurchaseStateChanged(iState,strStartID);
	}
}
