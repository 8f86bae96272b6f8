/*
 * Reports the device's default locale either as a code string or as a small number, and forwards
 * localized string lookups to native code. The static WithJava methods go through a lazily created
 * shared instance.
 */
package com.fensaria.utility;

import android.app.Activity;

import java.util.Locale;

public class MultiLanguage {

	private final static String LogTag = "MultiLanguage";
	private Activity m_activity = null;
	private static MultiLanguage g_instance;

	private MultiLanguage()
	{

	}

	static public MultiLanguage GetInstance() {
		if (g_instance == null) {
			synchronized (MultiLanguage.class) {
				if (g_instance == null) {
					g_instance = new MultiLanguage();
					g_instance.Init();
				}
			}
		}
		return g_instance;
	}

	public void SetActivity(Activity activity) {
		m_activity = activity;
	}

	private void Init()
	{

	}

	public int GetLanguage()
	{
		// Locale.toString adds the script only when one is set, e.g. "zh_CN_#Hans" contains "Hans"
		// and yields 3, while "en_US" or "zh_TW_#Hant" yield 2.
		final String curLanguageStr=Locale.getDefault().toString();
		LogMgr.LogDebug(LogTag, curLanguageStr);
		if(curLanguageStr.indexOf("Hans")!=-1)
		{
			return 3;
		}
		else
		{
			return 2;
		}
	}

	public String GetLanguageCode() {
		return Locale.getDefault().toString();
	}

	public String GetLocalizedString(String key, String localizedsettings)
	{
		// The key and the settings path go straight to the native lookup.
		return GetLocalizedStringWithCPlus(key,localizedsettings);
	}

	 private native String GetLocalizedStringWithCPlus(String str, String localizedsettings);


	public static  int GetLanguageWithJava() {
		return GetInstance().GetLanguage();
	}

	public static String GetLanguageCodeWithJava() {
		return GetInstance().GetLanguageCode();
	}


}
