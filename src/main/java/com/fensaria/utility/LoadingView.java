/*
 * Shows and hides a single "Loading" progress dialog over a stored activity, posting both actions
 * to that activity's UI thread. SetActivity must be called before Loading or Unloading, which go
 * through the lazily created shared instance.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.app.ProgressDialog;

public class LoadingView {
	private final static String LogTag = "LoadingView";
	private Activity m_activity = null;
	private static LoadingView g_loadingView;
	private ProgressDialog m_LoadingDialog = null;

	private LoadingView()
	{
	}

	/**
	 * Created once under a lock on the class; later calls skip the lock when the instance already
	 * exists.
	 */
	static public LoadingView GetInstance() {
		if (g_loadingView == null) {
			synchronized (LoadingView.class) {
				if (g_loadingView == null) {
					g_loadingView = new LoadingView();
					g_loadingView.Init();
				}
			}
		}
		return g_loadingView;
	}

	public void SetActivity(Activity activity) {
		m_activity = activity;
	}

	private void Init()
	{

	}

	public void LoadingDialog() {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// A new dialog is shown only when none exists yet or the last one is no longer
				// showing, so repeated Loading calls do not stack dialogs.
				if(m_LoadingDialog==null  ||  !m_LoadingDialog.isShowing())
				{
					LogMgr.LogDebug(LogTag, "Loading->");
					m_LoadingDialog = ProgressDialog.show(m_activity, "", "Loading... Please wait.");
				}
			}
		});
	}

	public void UnloadingDialog() {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// Dismisses only a dialog that is showing; calling this with nothing on screen
				// does nothing.
				if(m_LoadingDialog!=null  &&  m_LoadingDialog.isShowing())
				{
					LogMgr.LogDebug(LogTag, "Unloading->");
					m_LoadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Static wrappers that route through the shared instance.
	 */
	public static void Loading() {
		LoadingView.GetInstance().LoadingDialog();
	}

	public static void Unloading() {
		LoadingView.GetInstance().UnloadingDialog();
	}

}
