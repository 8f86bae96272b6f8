/*
 * Records two directory paths once at init: a hidden folder on external storage, created if it is
 * absent, and the app's internal files directory, each ending with a separator. Before
 * InitUniqueIdManager both getters return "", and the device path also stays as it was when
 * external storage is not mounted.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class UniqueIdManager {
	private final static String LogTag = "UniqueIdManager";
	private static String m_devicePathStr="";
	private static String m_appPathStr="";
	private static Activity m_currentActivity;

	public static void InitUniqueIdManager(Activity activity)
	{
		m_currentActivity = activity;
		File root=null;

		// "mounted" is the value of Environment.MEDIA_MOUNTED; in any other state the device path
		// keeps its earlier value.
		if ("mounted".equalsIgnoreCase( Environment.getExternalStorageState() )) {
			root = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), ".igs.vigor" );
			m_devicePathStr = root.getAbsolutePath() + File.separator;
			if ( !root.exists() ) {
				root.mkdirs();
			}
		}
		// The internal path is always set, whatever the state of external storage.
		m_appPathStr = m_currentActivity.getFilesDir().getAbsolutePath() + File.separator;

	}

	public static String GetDevicePath()
	{
		return m_devicePathStr;
	}


	public static String GetAppPath()
	{
		return m_appPathStr;
	}



}
