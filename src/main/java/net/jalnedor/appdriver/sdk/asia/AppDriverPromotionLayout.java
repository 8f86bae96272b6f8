/*
 * Hosts a full-size WebView inside a vertical LinearLayout and shows a promotion page in it, or,
 * for a click campaign, hands the page URL to whatever activity handles ACTION_VIEW. Setters
 * supply the configuration. showPromotionView turns that state into a signed URL through
 * buildPromotionUrl, where the cross-wall and interstitial flags choose the action, the path
 * version and which media id key is sent. Construction and display both first consult
 * isSdkAvailable, which may block on a PromotionAvailabilityTask. Public static helpers give code
 * outside the class the private parameter builders, the stored context and a server health check.
 */
package net.jalnedor.appdriver.sdk.asia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.jalnedor.appdriver.sdk.asia.compress.PromotionHostActivity;
import net.jalnedor.appdriver.sdk.asia.compress.PromotionWebViewClient;
import net.jalnedor.appdriver.sdk.asia.compress.PromotionAvailabilityTask;
import net.jalnedor.appdriver.sdk.asia.compress.ServerReachabilityTask;
import net.jalnedor.appdriver.sdk.asia.compress.SdkConfig;
import net.jalnedor.appdriver.sdk.asia.compress.SdkLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppDriverPromotionLayout extends LinearLayout {

	/**
	 * crossWall and interstitial each make isCrossPromoAdvertisement true, and crossWall wins in
	 * loadPage when both are set; clickCampaign switches showPromotionView from loading the
	 * WebView to launching an external intent.
	 */
	private boolean crossWall, interstitial, clickCampaign;
	/**
	 * Stays null, as does webView, when initView returns early because the SDK is unavailable;
	 * close and showPromotionView read it.
	 */
	private Context context;
	private int                  mediaId;
	private int crossMediaId, campaignId, itemPrice;
	/**
	 * The item fields are sent only when itemIdentifier is non-empty and itemPrice is positive;
	 * isOrientationVal defaults to null and is sent only for cross promotions.
	 */
	private String identifier, itemIdentifier, itemName, itemImage, isOrientationVal;
	private WebView webView;

	/**
	 * Both constructors reset every option to the same defaults before initView, and mediaId keeps
	 * Java's default of 0 until setMediaId.
	 */
	public AppDriverPromotionLayout( Context context ) {
		super( context );
		this.crossWall = false;
		this.interstitial = false;
		this.isOrientationVal = null;
		this.crossMediaId = 0;
		this.identifier = "";
		this.itemIdentifier = "";
		this.itemPrice = 0;
		this.itemName = "";
		this.itemImage = "";
		this.campaignId = 0;
		this.clickCampaign = false;
		this.initView( context );
	}
	
	public AppDriverPromotionLayout( Context context, AttributeSet atr ) {
		super( context, atr );
		this.crossWall = false;
		this.interstitial = false;
		this.isOrientationVal = null;
		this.crossMediaId = 0;
		this.identifier = "";
		this.itemIdentifier = "";
		this.itemPrice = 0;
		this.itemName = "";
		this.itemImage = "";
		this.campaignId = 0;
		this.clickCampaign = false;
		this.initView( context );
	}
	
	/**
	 *  共通のAdditionalParameterをセットする.
	 * @param m SortedMap
	 */
	private void addUserParams(SortedMap m) {
		// The keys are lowercased literals, so this puts "identifier", "user", "mac" and
		// "androidid"; identifier is "" unless a setter replaced it.
		m.put( "IDENTIFIER".toLowerCase(), this.identifier );
		m.put( "user", SdkConfig.getUser() );
		m.put( "mac", SdkConfig.getMacAddress() );
		m.put( "androidid", SdkConfig.getAndroidId() );
	}
	
	/**
	 * Mediaのパラメーターをセットする.
	 * @param m パラメーターを付与するSortedMap
	 */
	private void addMediaParams( SortedMap m ) {
		// Exactly one id key is sent: cross_media_id for cross-wall or interstitial views,
		// media_id for the rest.
		if( this.isCrossPromoAdvertisement() ) {
			m.put( "CROSS_MEDIA_ID".toLowerCase(), String.valueOf( this.getCrossMediaId() ) );
		} else {
			m.put( "MEDIA_ID".toLowerCase(), String.valueOf( this.mediaId ) );
		}
	}
	
	/**
	 * 広告のURLを生成する.
	 * @return 作成された広告のURL
	 */
	private String buildPromotionUrl( String action ) {
		// A TreeMap keeps its keys sorted, so the map handed to buildSignedQuery lists parameters
		// alphabetically whatever order they were put in.
		SortedMap<String, String> m = new TreeMap<>();
		addMediaParams(m);
		addUserParams(m);
		m.put( "model", Build.MODEL );
		m.put( "system", Build.VERSION.RELEASE );
		m.put( "sdk", "1.0.3" );
		m.put( "app", SdkConfig.app );
		// The four item keys go in together and only when both conditions hold; an identifier with
		// price 0 sends none of them.
		if (this.itemIdentifier.length() != 0 && this.itemPrice > 0) {
			m.put( "ITEM_IDENTIFIER".toLowerCase(), this.itemIdentifier );
			m.put( "ITEM_PRICE".toLowerCase(), String.valueOf(this.itemPrice) );
			m.put( "ITEM_NAME".toLowerCase(), this.itemName );
			m.put( "ITEM_IMAGE".toLowerCase(), this.itemImage );
			
		}
		if (this.campaignId != 0) {
			// A non-zero campaign id is always sent for cross promotions, but for plain views only
			// with action "c" or "i". For example, campaignId 5 with action "i" on a plain view
			// adds campaign_id=5 and rewrites the action to "r", so the path ends in "r?".
			if (this.isCrossPromoAdvertisement() || action.equals("c") || action.equals("i")) {
				m.put( "CAMPAIGN_ID".toLowerCase(), String.valueOf(this.campaignId) );
				if (action.equals("i"))
					action = "r";
			}
		}
		if( SdkConfig.privileged ) {
			m.put( "privileged", "1" );
		}
		if( this.isCrossPromoAdvertisement() ) {
			m.put( "ORIENTATION".toLowerCase(), this.getISOrientationVal() );
		}
		// Signing happens after every key is in place, so a parameter added after this point would
		// be absent from the URL.
		String param = SdkLogger.buildSignedQuery( m, SdkConfig.signatureKey );
		
		String url;
		// Click URLs and all cross promotions use the "3.0." path, other views "3.1.". For
		// example, "xi" on a cross wall gives base + "3.0." + pathPrefix + "xi?" + query, while a
		// plain view's "r" or "i" goes under "3.1.".
		if (action.equals("c"))
			url = SdkLogger.getBaseUrl() + "3.0." + SdkConfig.pathPrefix + action + "?" + param;
		else if (this.isCrossPromoAdvertisement())
			url = SdkLogger.getBaseUrl() + "3.0." + SdkConfig.pathPrefix + action + "?" + param;
		else
			url = SdkLogger.getBaseUrl() + "3.1." + SdkConfig.pathPrefix + action + "?" + param;
		return url;
	}
	
	
	/**
	 * 共通のビューを作成する.
	 * @param context コンテキスト
	 */
	private void initView( Context context ) {
		// When the SDK is unavailable the view gets no WebView, no layout params and no stored
		// context.
		if( !this.isSdkAvailable() ) {
			return;
		}
		this.setOrientation( LinearLayout.VERTICAL );
		this.context = context;

		// The layout fills its parent and the WebView fills the layout, so the page takes the
		// whole area.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams( 
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		this.setLayoutParams( layout );
		this.webView = new WebView( context );
		LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams( 
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		this.addView( webView, webViewLayout );
	}
	
	/**
	 * 広告を表示する.
	 * @param mediaId Mediaのパラメーター
	 * @param identifier Identifierのパラメーター
	 */
	public void showPromotionView( int mediaId, String identifier ) {
		// Both values are set before showing and overwrite any earlier setMediaId or
		// setIdentifier.
		this.setMediaId( mediaId );
		this.setIdentifier( identifier );
		this.showPromotionView();
	}
	
	/**
	 * アニメーションを指定して広告を表示する.
	 * @param animation アニメーション
	 */
	public void showPromotionView( Animation animation ) {
		// The animation starts after loading begins, and it also runs when showPromotionView
		// returned early because the SDK is unavailable.
		this.showPromotionView();
		this.startAnimation( animation );
	}
	
	/**
	 * 広告を表示する.
	 */
	public void showPromotionView() {
		if( !this.isSdkAvailable() ) {
			return;
		}
		PromotionWebViewClient webViewClient;
		
		this.setVisibility( View.VISIBLE );
		// Click campaigns never use the WebView: the "c" URL goes out as an ACTION_VIEW intent
		// through the stored context, and the layout is still made visible.
		if (this.clickCampaign) {
			String url = this.buildPromotionUrl("c");
			SdkLogger.debug("clickUrl: ", url);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			this.context.startActivity(intent);
		} else {						
			// A new PromotionWebViewClient, constructed with this layout, is attached on each
			// call.
			webViewClient = new PromotionWebViewClient( this );
			this.webView.setWebViewClient( webViewClient );
			this.loadPage();
		}
	}


	/**
	 * 広告のURLをWebViewに読み込ませる.
	 */
	private void loadPage() {
		// The task runs asynchronously, but get() waits here for its Boolean, so the page loads
		// only after the server check answers; false shows a short toast and loads nothing.
		ServerReachabilityTask reachabilityTask = new ServerReachabilityTask( this );
		reachabilityTask.execute();
		
		String builtUrl;
		try {
			// サーバの死活監視
			if ((boolean) reachabilityTask.get()) {
				
				// ズームコントローラの設定
				this.webView.getSettings().setBuiltInZoomControls(true);
				// javascriptの有効化
				this.webView.getSettings().setJavaScriptEnabled(true);
				// Cross wall is checked first, so a view with both flags loads "xi". Interstitials
				// use "si", and plain views use "i", which buildPromotionUrl may turn into "r".
				if (this.isCrossWall()) {
					builtUrl = this.buildPromotionUrl("xi");
					this.webView.getSettings().setLoadWithOverviewMode(true);
			 	    this.webView.getSettings().setUseWideViewPort(true);
				} else {
					if (!this.isInterstitial()) {
						builtUrl = this.buildPromotionUrl("i");
					} else {
						// Interstitial pages get a transparent background, since Color.alpha(0) is
						// 0, a fully transparent color; overview mode with a wide viewport scales
						// the page to the view width.
						builtUrl = this.buildPromotionUrl("si");
						// 背景を透過
						this.webView.setBackgroundColor(Color.alpha(0));
						// WebViewのスケール
						this.webView.getSettings().setLoadWithOverviewMode(true);
						this.webView.getSettings().setUseWideViewPort(true);
					}
				}
				SdkLogger.debug("promotionUrl: ", builtUrl);
				this.webView.loadUrl( builtUrl );
				this.webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
			} else {
				Toast.makeText(this.context, "connection　failed.", Toast.LENGTH_SHORT).show();
			}
		} catch (InterruptedException | ExecutionException e) {
			// Interruption or a failed task is only logged; nothing is loaded and no toast
			// appears.
			SdkLogger.warn("AppDriverPromotionLayout", "connection　failed." + e);
		}
	}

	/**
	 * アプリが起動可能かを調べる.
	 * @param uri 調べたいアプリのURI
	 * @return 起動可能なアプリなら true
	 */
	public static boolean isUriAvailable( Context context, String uri ) {
		
		// True when any installed activity resolves ACTION_VIEW for this URI, for example a custom
		// scheme registered by another app.
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) );
		return context.getPackageManager().resolveActivity( intent,  0 ) != null;
	}
	
	/**
	 * AppDriverPromotionActivityでのインスタンスなら閉じる、そうでなければビューを削除する.
	 * @param adpv 閉じる広告ビュー
	 */
	public static void close( AppDriverPromotionLayout adpv ) {
		// Inside either host activity the whole activity finishes; elsewhere only the child views
		// are removed, leaving this empty layout in its parent.
		if (adpv.context instanceof AppDriverPromotionActivity) {
			((AppDriverPromotionActivity) adpv.context).finish();
		} else if (adpv.context instanceof PromotionHostActivity) {
			((PromotionHostActivity) adpv.context).finish();
		} else {
			adpv.removeAllViews();
		}
	}
	
	/**
	 * 指定したSortedMapにMediaのパラメーターをセットする.
	 * @param adpv パラメーターをセットする広告ビュー
	 * @param m パラメーターを付与するSortedMap
	 */
	public static void addMediaParamsTo( AppDriverPromotionLayout adpv, SortedMap m ) {
		adpv.addMediaParams( m );
	}
	
	/**
	 * 広告用サーバーのヘルスチェック行う.
	 * @return 利用可能なら true
	 */
	private static boolean pingServer( ) {
		int              statusCode;
		HttpClient       client;
		HttpParams       httpParameters;
		HttpGet          httpGet;
		HttpResponse     response;

		// Sends a plain GET to the base URL with 5000 ms connect and read timeouts. Only status
		// 200 counts as reachable; other statuses are logged as warnings and IOException as an
		// error, and both return false.
		client = new DefaultHttpClient();
		httpParameters = client.getParams();
		HttpConnectionParams.setConnectionTimeout( httpParameters, 5000 );
		HttpConnectionParams.setSoTimeout( httpParameters, 5000 );
		httpGet = new HttpGet( SdkLogger.getBaseUrl() );
		try {
			// サーバー通信の開始
			response = client.execute( httpGet );
			statusCode = response.getStatusLine().getStatusCode();
			if ( statusCode != HttpStatus.SC_OK ) {
				SdkLogger.warn( "AppDriverPromotionLayout", "connection　failed. status: " + statusCode );
			} else {
				return true;
			}
		} catch ( IOException e ) {
			SdkLogger.error( "AppDriverPromotionLayout", "connection　failed.", e );
		}
		return false;
	}
	
	/**
	 * 指定した広告ビューの広告用サーバーの死活を確認する.
	 * @param adpv 死活を確認する広告ビュー
	 * @return 利用可能なら true
	 */
	public static boolean pingServerFor( AppDriverPromotionLayout adpv ) {
		return AppDriverPromotionLayout.pingServer();
	}
	
	/**
	 * 指定したSortedMapに共通のAdditionalParameterをセットする.
	 * @param adpv このコンテキストが属する広告ビュー
	 * @param m パラメーターを付与するSortedMap
	 */
	public static void addUserParamsTo( AppDriverPromotionLayout adpv, SortedMap m ) {
		adpv.addUserParams( m );
	}
	
	/**
	 * Starts a PromotionAvailabilityTask and blocks until it returns; interruption or a failed
	 * task is logged and treated as unavailable.
	 */
	private boolean runAvailabilityCheck() {
		PromotionAvailabilityTask promotionAvailabilityTask;
		
		promotionAvailabilityTask = new PromotionAvailabilityTask( this );
		promotionAvailabilityTask.execute();
		try {
			return (Boolean) promotionAvailabilityTask.get();
		} catch ( InterruptedException e ) {
			e.printStackTrace();
			SdkLogger.debug( "AppDriverPromotionLayout", "InterruptedException " + e );
		} catch ( ExecutionException e ) {
			e.printStackTrace();
			SdkLogger.debug( "AppDriverPromotionLayout", "ExecutionException " + e );
		}
		return false;
	}
	
	private boolean isSdkAvailable() {
		// A non-null SdkConfig.sdkAvailable decides at once. While it is null, each call starts a
		// fresh PromotionAvailabilityTask and waits for it, and both the constructor and
		// showPromotionView make such a call.
		if( SdkConfig.sdkAvailable != null ) {
			return SdkConfig.sdkAvailable;
		} else {
			return this.runAvailabilityCheck();
		}
	}

	public static Context contextOf( AppDriverPromotionLayout adpv ) {
		return adpv.context;
	}

	public void setMediaId( int mediaId ) {
		this.mediaId = mediaId;
	};
	
	public void setIdentifier( String identifier ) {
		this.identifier = identifier;
	}
	
	public void setCrossMediaId( int crossMediaId ) {
		this.crossMediaId = crossMediaId;
	}
	
	public int getCrossMediaId( ) {
		return this.crossMediaId;
	}
	
	public boolean isInterstitial( ) {
		return this.interstitial;
	}
	
	public void setInterstitial( Boolean interflag ) {
		this.interstitial = interflag;
	}
	
	public boolean isCrossWall( ) {
		return this.crossWall;
	}
	
	public void setCrossWall( Boolean crossFlag ) {
		this.crossWall = crossFlag;
	}

	/**
	 * Either flag makes this a cross promotion, which switches the media id key, adds orientation,
	 * always sends a non-zero campaign id and selects the "3.0." path.
	 */
	public boolean isCrossPromoAdvertisement() {
		return ( this.isCrossWall() || this.isInterstitial() );
	}
	
	public String getISOrientationVal() {
		return this.isOrientationVal;
	}
	
	public void setISOrientationVal( String val ) {
		this.isOrientationVal = val;
	}
	
	/**
	 * Writes the same field as setCampaignId.
	 */
	public void setPromotionId( int campaignId ) {
		this.campaignId = campaignId;
	}
	
	public void setCampaignId( int campaignId ) {
		this.campaignId = campaignId;
	}
	
	public final void setClickCampaign( boolean clickCampaign ) {
		this.clickCampaign = clickCampaign;
	}
	
	public boolean getClickCampaign( ) {
		return this.clickCampaign;
	}
	
	public void setItemIdentifier( String itemIdentifier ) {
		this.itemIdentifier = itemIdentifier;
	}
	
	public void setItemName( String itemName ) {
		this.itemName = itemName;
	}
	
	public void setItemPrice( int itemPrice ) {
		this.itemPrice = itemPrice;
	}
	
	public void setItemImage( String itemImage ) {
		this.itemImage = itemImage;
	}
	
	/**
	 * Only apps with a launcher activity can match, because the query lists
	 * ACTION_MAIN/CATEGORY_LAUNCHER activities, and the name must equal a package name exactly.
	 */
	public boolean isInstalledApp(Context context, String application) {
		// 指定したアプリケーションがインストールされているかどうかを確認する。
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<ResolveInfo> list =  (ArrayList<ResolveInfo>) packageManager.queryIntentActivities(intent, 0);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				String packageName =  list.get(i).activityInfo.packageName;
				if (application.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
