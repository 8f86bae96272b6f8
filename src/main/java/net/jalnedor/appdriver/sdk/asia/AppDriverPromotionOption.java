/*
 * Asks the promotion server for a campaign's action status under a media id. getActionStatus
 * stores both ids in fields, then runs an OptionAvailabilityTask and, if that passes and
 * SdkLogger.isEnabled() is true, an ActionStatusTask, waiting on each. requestActionStatus builds
 * the signed "la" request from the stored fields, and requestActionStatusFor exposes it to code
 * outside the class.
 */
package net.jalnedor.appdriver.sdk.asia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.jalnedor.appdriver.sdk.asia.compress.ActionStatusTask;
import net.jalnedor.appdriver.sdk.asia.compress.OptionAvailabilityTask;
import net.jalnedor.appdriver.sdk.asia.compress.SdkConfig;
import net.jalnedor.appdriver.sdk.asia.compress.SdkLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 広告で取得できるキャンペーンオプションを取得できるクラス.
 * @version 1.0.3
 */
public class AppDriverPromotionOption {
	
	/**
	 * Set only by getActionStatus and read by requestActionStatus, so a request made before that
	 * call sends media id 0 and campaign id 0.
	 */
	private int mediaId;
	private int campaignId = 0;
	
	/**
	 * Package-private, so instances can only be created inside this package.
	 */
	AppDriverPromotionOption( ) {
		super();
	}
			
	private Integer requestActionStatus() {
		// -1 is the failure value for non-200 responses, I/O errors and non-numeric bodies; an
		// empty body gives null instead.
		int          statusCode  = -1;
		HttpClient   client;
		HttpParams   httpParameters;
		HttpGet      httpGet;
		HttpResponse response;
		String       builtUrl;

		client = new DefaultHttpClient();
		httpParameters = client.getParams();
		// Allows 10000 ms to connect and 10000 ms between reads, twice the limits of the layout's
		// health check.
		HttpConnectionParams.setConnectionTimeout( httpParameters, 10000 );
		HttpConnectionParams.setSoTimeout( httpParameters, 10000 );
		SortedMap<String, String> m = new TreeMap<>();
		m.put( "MEDIA_ID".toLowerCase(), String.valueOf( this.mediaId ) );
		m.put( "user", SdkConfig.getUser() );
		m.put( "CAMPAIGN_ID".toLowerCase(), String.valueOf(this.campaignId) );
		m.put( "sdk", "1.0.3" );
		m.put( "app", SdkConfig.app );
		String param = SdkLogger.buildSignedQuery( m, SdkConfig.signatureKey );
		// Always the "3.0." path with action "la", whatever the campaign.
		builtUrl = SdkLogger.getBaseUrl() + "3.0." + SdkConfig.pathPrefix + "la?" + param;
		SdkLogger.debug( "actionStatusUrl: ", builtUrl );
		httpGet = new HttpGet( builtUrl );
		try {
			response = client.execute( httpGet );
			statusCode = response.getStatusLine().getStatusCode();
			SdkLogger.debug( "action status: ", String.valueOf( statusCode ) );
			if ( statusCode != HttpStatus.SC_OK ) {
				return -1;
			} else {
				// getContentLength() is -1 when the length is unknown, so a response without a
				// declared length returns null even if it carries a body.
				if ( response.getEntity().getContentLength() > 0 ) {
					InputStream inputStream = response.getEntity().getContent();
					InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
					BufferedReader bufferedReader = new BufferedReader( inputStreamReader );

					StringBuilder sb = new StringBuilder();

					String line = "";
					// Lines are joined without separators, so a body "12\n" parses as 12, while
					// text such as "1 2" makes Integer.valueOf fail and gives -1.
					while ( ( line = bufferedReader.readLine() ) != null ) {
					sb.append( line );
					}
					String body = sb.toString();
					try {
						return Integer.valueOf( body );
					} catch ( NumberFormatException e ) {
						SdkLogger.error( "AppDriverPromotionOption", "getActionStatus", e );
						return -1;
					}
				}
				// 本文が空のときは null を返す
				return null;
			}
		} catch ( IOException e ) {
			SdkLogger.error( "AppDriverPromotionOption", "getActionStatus", e );
		}
		return -1;
	}
	
	public static Integer requestActionStatusFor( AppDriverPromotionOption adpo ) {
		return adpo.requestActionStatus();
	}
	
	private boolean checkAvailability() {
		OptionAvailabilityTask optionAvailabilityTask;
		
		optionAvailabilityTask = new OptionAvailabilityTask( this );
		optionAvailabilityTask.execute();
		try {
			return (Boolean) optionAvailabilityTask.get();
		} catch ( InterruptedException e ) {
			e.printStackTrace();
			SdkLogger.debug( "AppDriverPromotionOption", "InterruptedException " + e );
		} catch ( ExecutionException e ) {
			e.printStackTrace();
			SdkLogger.debug( "AppDriverPromotionOption", "ExecutionException " + e );
		}
		return false;
	}

	/**
	 * キャンペーンアクションを取得する.
	 * @param mediaId 事前に取得したMediaのパラメーター
	 * @param campaignId 事前に取得したCampaignのパラメーター
	 * @return キャンペーンアクションのステータス、エラー時は-1
	 */
	public Integer getActionStatus( int mediaId, int campaignId ) {
		this.mediaId = mediaId;
		this.campaignId = campaignId;
		// Starts at -1, so a skipped request or an interrupted or failed task returns -1;
		// otherwise the task's own value, possibly null, is cast and returned.
		Object requestReturnValue = -1;
		if (this.checkAvailability() && SdkLogger.isEnabled()) {
			ActionStatusTask actionStatusTask = new ActionStatusTask( this );
			actionStatusTask.execute();
			try {
				requestReturnValue = actionStatusTask.get();
			} catch ( InterruptedException | ExecutionException e ) {
				SdkLogger.error( "AppDriverPromotionOption", "getActionStatus", e );
			}
		}
		return (Integer) requestReturnValue;
	}

}
