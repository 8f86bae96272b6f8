/*
 * Starts install tracking: it initialises SdkConfig with the media id, identifier and application
 * context, records a click_id from the launching activity's intent, and starts an
 * InstallReportThread. The other static methods pass mode settings straight to SdkConfig.
 */
package net.jalnedor.appdriver.sdk.asia;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;

import net.jalnedor.appdriver.sdk.asia.compress.InstallReportThread;
import net.jalnedor.appdriver.sdk.asia.compress.SdkConfig;
import net.jalnedor.appdriver.sdk.asia.compress.SdkLogger;

/**
 * AppDriver Tracker Class.
 * @version 1.0.3
 */
public final class AppDriverTracker {

	private static boolean initialized = false;

	/**
	 * AppDriverのトラッキングを開始する.
	 * @param context コンテキスト
	 * @param mediaId MediaId
	 * @param identifier IdentifierValue
	 */
	public static void requestAppDriver( Context context, int mediaId, String identifier ) {
		// Uses interval 0 with no referer and no custom parameter.
		startTracking(context, mediaId, identifier, 0, null, null);
	}
	
	private static void deleteSendCompleteFiles () {
		
		// As a regex this needs "install" later followed by "sendComplete", and the negative
		// lookahead rejects any "cid" after "install". For example, "install_sendComplete" matches
		// but "install_cid_sendComplete" does not.
		String sendCompletePattern  = ".*install(?!.*cid).*sendComplete";
		FilenameFilter sendCompleteFilenamefilter = SdkLogger.filenameFilter(sendCompletePattern);
		File[] sendCompleteFiles = SdkConfig.appContext.getFilesDir().listFiles(sendCompleteFilenamefilter);
		// listFiles returns null if the files directory can't be listed; the resulting
		// NullPointerException ends up in startTracking's catch.
		for(int j=0; j<sendCompleteFiles.length; j++) {
			SdkConfig.appContext.deleteFile(sendCompleteFiles[j].getName());
		}
	}
	
	private static void startTracking( Context context, int mediaId, String identifier, int interval, String referer, String customParam ) {

		SdkConfig.init( mediaId, identifier, context.getApplicationContext() );

		SdkConfig.setReferer( referer );
		// Any NullPointerException, ClassCastException or UnsupportedOperationException in this
		// block ends it silently, so the report thread may never start.
		try {
			// Only an Activity's launch intent is read. A click_id found there first deletes the
			// matching sendComplete files and is then saved under appdriver_click_id.
			if ( context instanceof Activity ) {
				Uri intentUri = ( (Activity) context ).getIntent().getData();
				if ( intentUri != null ) {
					String clickId = intentUri.getQueryParameter( "click_id" ) ;
					if ( clickId != null ) {
						SdkLogger.debug( "AppDriverTracker", "click_id: " + clickId );
						deleteSendCompleteFiles();
						SdkLogger.saveValue( "appdriver_click_id", clickId );
					} 
				}
			}
			// The new Handler binds to the calling thread's Looper, and the thread receives the
			// caller's interval.
			InstallReportThread irt = new InstallReportThread( context, new Handler(), interval, null );
			irt.start();
		} catch ( NullPointerException | ClassCastException | UnsupportedOperationException e ) {}
	}

	/**
	 * 開発モードの可否を設定する.
	 * @param flag 開発モード
	 */
	public static void setDevMode( boolean flag ) {
		SdkConfig.setDevMode( flag );
	}
	
	/**
	 * Refreshの可否を設定値と間隔を設定する.
	 * @param flag Refreshの可否
	 * @param refreshFrequency Refreshの間隔
	 */
	public static void setRefresh( int flag, String refreshFrequency ) {
		SdkConfig.setRefresh( flag, refreshFrequency );
	}
	
	/**
	 * テストモードの可否を設定する.
	 * @param flag テストモード
	 */
	public static void setTestMode( boolean flag ) {
		SdkConfig.setTestMode( flag );
	}
	
	/**
	 * 詳細ログ出力モードの可否を設定する.
	 * @param flag 詳細ログ出力モード
	 */
	public static void setVerboseMode( boolean flag ) {
		SdkConfig.setVerboseMode( flag );
	}
}
