/*
 * Debug logging that stays silent until Init turns it on; the one-argument LogDebug uses the tag
 * Init set, or "LogMgr" before Init is called.
 */
package com.fensaria.utility;

import android.util.Log;

public class LogMgr {
	private static String m_tag = "LogMgr";
	private static boolean m_debuggable = false;

	public static void Init(String tag, boolean debuggable) {
		m_tag = tag;
		m_debuggable = debuggable;
	}

	public static void LogDebug(String message) {
		LogDebug(m_tag, message);
	}

	public static void LogDebug(String tag, String message) {
		if (m_debuggable)
			Log.d(tag, message);
	}
}
