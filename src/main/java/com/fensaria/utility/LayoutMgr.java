/*
 * Keeps the current activity in a static field and hands it to the language, loading-view,
 * keyboard, webview and nickname-register singletons each time setCurrentActivity is called. It
 * also forwards activity results to WebviewMgr and hides the soft keyboard for whatever view has
 * focus.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

public class LayoutMgr {

	private static LayoutMgr g_layoutMgr = null;
	private static Activity m_activity;
	
	public static LayoutMgr GetInstance() {

		if (g_layoutMgr == null) {
			synchronized (LayoutMgr.class) {
				if (g_layoutMgr == null) {
					g_layoutMgr = new LayoutMgr();
					g_layoutMgr.Init();
				}
			}
		}

		return g_layoutMgr;
	}
	
	private void Init() {}
	
	// 避免被採用Instance模式，建構子為private type
	private LayoutMgr() {}
	
	/** 更新現在目前需要用到的activity變數 */
	public void setCurrentActivity(Activity activity) {
		// set current activity
		m_activity = activity;
		
		// set current activity for different manager
		MultiLanguage.GetInstance().SetActivity(m_activity);
		LoadingView.GetInstance().SetActivity(m_activity);
		KeyboardMgr.GetInstance().SetActivity(m_activity);
		WebviewMgr.GetInstance().SetActivity(m_activity);
		NicknameRegister.GetInstance().SetActivity(m_activity);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		WebviewMgr.GetInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	public static void closeKeyBoard(){ 
		// closeKeyBoard reads the static activity, so setCurrentActivity must have run first.
		// HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
		InputMethodManager imm = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (m_activity.getCurrentFocus() != null) // with no focused view there is no keyboard to close
			imm.hideSoftInputFromWindow(m_activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
}
