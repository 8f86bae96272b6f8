/*
 * Bridges Facebook login to a game-server session code kept in m_lc, and also sends app events and
 * link shares. InitFacebook must run first, because every static entry point goes through the
 * singleton g_fbLogin. The flow runs in this order: LoginToFB starts a read-permission login. On
 * success, GetGraphUser fetches the user's Graph profile asynchronously, and
 * setUserDataAndReceiveLC then calls the server on a worker thread, registering the user when
 * needed. Callers poll GetFBConnectState and GetFacebookLc for the outcome. The Facebook SDK
 * delivers login results only through a CallbackManager that receives the activity's results, and
 * GetCallBackManager exposes the shared one for that.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FacebookAdapter
{
	//enum global
	public static enum FbConnectionState
	{
		FACEBOOK_CONNECT_STATE_INIT,	  //初始狀態
	    FACEBOOK_CONNECT_STATE_CONNECTING,//正在跟伺服器連線
	    FACEBOOK_CONNECT_STATE_FAILED, 	  //連線狀態異常
	    FACEBOOK_CONNECT_STATE_CONNECTED  //完全與伺服器可連線
	};
	
	/**
	 * Static and created only once, so every instance and the login callback registered in
	 * loginToFB share the same manager.
	 */
	private static CallbackManager m_callbackMgr;
	
	//variable
	private static final String LogTag = "FacebookAdapter"; 
	
	/**
	 * Volatile because the worker thread in setUserDataAndReceiveLC writes it while GetFacebookLc
	 * reads it from another thread.
	 */
	private volatile String m_lc = "";
	private String m_fbAppId = "";
	
	/**
	 * Filled from the login response in GetLcWithFbHttpsLogin and sent as the Cookie header by
	 * GetFbHttpsRegister, so registration depends on the login request having run first.
	 */
	private String m_fbCookie = "";
	
	/**
	 * Stays null until the Graph request completes; getUserId dereferences it without a check.
	 */
	private JSONObject m_graphUser = null;
	private boolean m_isLogin = false;
	private boolean m_isfbLoginCancelled = false;
	
	/**
	 * Volatile because the worker thread assigns it directly, without going through
	 * SetFbConnectionState and its logging.
	 */
	private volatile FbConnectionState m_fbConnectionState;
	
	private int mapIndex;
	private SparseArray<String> sparseArray;
	
	/**
	 * Set only by the first InitFacebook call; the static methods dereference it.
	 */
	public static FacebookAdapter g_fbLogin;
	private static Activity m_currentActivity;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private boolean pendingPublishReauthorization = false;
	public String m_publishName = "";
	public String m_publishDesc = "";
	public String m_publishPic = "";
	public String m_publishLink = "";
	private int replay = 5;


	/**
	 * Only ensures the shared CallbackManager exists; InitFacebook applies the activity, app id
	 * and initial state afterwards.
	 */
	public FacebookAdapter(Activity myActivity, Bundle savedInstanceState, String fbAppId)
	{
		if ( m_callbackMgr == null ){
			m_callbackMgr  = CallbackManager.Factory.create();
		}

	}

    public static CallbackManager GetCallBackManager(){
            return m_callbackMgr;
    }
	
	
	/**
	 * A second call does nothing, so the first activity and app id stay in effect.
	 */
	public static void InitFacebook(Activity myActivity, Bundle savedInstanceState, String fbAppId)
	{
		if(g_fbLogin == null)
		{
			LogMgr.LogDebug(LogTag, "InitFacebook");
			g_fbLogin = new FacebookAdapter(myActivity, savedInstanceState, fbAppId);
			
			//保留main activity
			g_fbLogin.SetCurrentActivity(myActivity);
			
			//一開始設定狀態為INIT
			g_fbLogin.SetFbConnectionState(FbConnectionState.FACEBOOK_CONNECT_STATE_INIT);
			
			g_fbLogin.SetFbAppId(fbAppId);
			
			//尚未登入
			g_fbLogin.SetFbIsLogin(false);
		
		}
	}
	public static void LoginToFB()
	{
		g_fbLogin.loginToFB();
	}
	
	/**
	 * An existing session is logged out first, so each call performs a fresh login; the state
	 * shows CONNECTING until the callback or the worker thread changes it.
	 */
	public void loginToFB(){
		if(g_fbLogin.GetFbIsLogin())
		{
			//將FB登出, 重新登入
			g_fbLogin.logoutFromFB();
			g_fbLogin.SetFbIsLogin(false);
		}

		g_fbLogin.SetFbConnectionState(FbConnectionState.FACEBOOK_CONNECT_STATE_CONNECTING);
		LoginManager.getInstance().registerCallback(m_callbackMgr,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {

						Log.d("Facebook login", "Facebook login onSuccess ");
						g_fbLogin.SetFbIsLogin(true);
						LogMgr.LogDebug(LogTag, "session.isOpened(): token:" + AccessToken.getCurrentAccessToken());
						// The state is not set here; it stays CONNECTING until the worker started
						// by the Graph callback sets CONNECTED or FAILED.
						GetGraphUser();

					}
					@Override
					public void onCancel() {
						Log.d("Facebook login", "Facebook login onCancel ");
						g_fbLogin.SetFbConnectionState(FbConnectionState.FACEBOOK_CONNECT_STATE_FAILED);
					}
					@Override
					public void onError(FacebookException exception) {
						Log.d("Facebook login", "Facebook login onError : " + exception.getMessage() );
						g_fbLogin.SetFbConnectionState(FbConnectionState.FACEBOOK_CONNECT_STATE_FAILED);
					}
				});

		// Opens the login UI; the outcome arrives through m_callbackMgr to the callback registered
		// above.
		LoginManager.getInstance().logInWithReadPermissions(m_currentActivity,
				Arrays.asList("public_profile"));
	}

	public static void LogoutFromFB()
	{
		if(g_fbLogin.GetCurrentActivity() == null) return;

		// Logout from Facebook
		g_fbLogin.logoutFromFB();

		// Resets to INIT rather than FAILED, so GetFBConnectState reports 0 after a logout.
		g_fbLogin.SetFbConnectionState(FbConnectionState.FACEBOOK_CONNECT_STATE_INIT);
		g_fbLogin.SetFbIsLogin(false);
	}

	public void logoutFromFB(){
		LoginManager.getInstance().logOut();
	}

	private void GetGraphUser()
	{
		// The callback stores whatever object arrives, possibly null, and always starts the server
		// exchange, which treats a null user as a failure.
		GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback()
				{
					@Override
					public void onCompleted(JSONObject object,GraphResponse response) {
						LogMgr.LogDebug(LogTag, "onComplete: ");
						m_graphUser = object;
						setUserDataAndReceiveLC();
					}
				}
		).executeAsync();

	}
     
	public static String GetSelfFacebookID()
	{
		return g_fbLogin.getUserId();
	}
	
	public String getUserId()
	{
		// optString yields an empty string when the profile has no "id" key.
		return m_graphUser.optString("id");
	}
	
	/**
	 * The HTTPS calls block, so they run on a new thread, and results come back only through the
	 * volatile fields.
	 */
	private void setUserDataAndReceiveLC()
    {
		new Thread(
				new Runnable() { 
		            public void run() {
			   
		            if (m_fbAppId == null || m_graphUser == null )
		            {
		                m_fbConnectionState = FbConnectionState.FACEBOOK_CONNECT_STATE_FAILED;
		                return;
		            }
		            
		            String lc = null;

		            // Returns the raw server reply, or "-101" when any exception occurs during the
		            // request.
		            lc = GetLcWithFbHttpsLogin(m_fbAppId, m_graphUser.optString("id") , AccessToken.getCurrentAccessToken().getToken());
		    		
		    		LogMgr.LogDebug(LogTag, "setUserDataAndReceiveLC lc:" + lc);
		    		
		    		if(lc.equals("0"))
		    		{
		    			//尚未註冊
		    			LogMgr.LogDebug(LogTag, "User Haven't Register: " + lc);
			    		
		    			//註冊
			    		String registerRequest = GetFbHttpsRegister(); 
			    		
			    		LogMgr.LogDebug(LogTag, "registerRequest: " + registerRequest);
			    		
			    		// Worked example: for "<LC>123</LC>", indexOf("<LC>") is 0, so the start
			    		// is 4, the end is 7, and the extracted code is "123".
			    		int lcStartIndex = registerRequest.indexOf("<LC>") + 4;
			    		int lcEndIndex = registerRequest.indexOf("</LC>");
			    		int messageStartIndex = registerRequest.indexOf("<MESSAGE>") + 9;
			    		int messageEndIndex = registerRequest.indexOf("</MESSAGE>");
			    		
			    		if(lcStartIndex > 0 && lcEndIndex > 0)
			    		{
			    			String registerRequestLc = registerRequest.substring(lcStartIndex,lcEndIndex);
			    			
			    			LogMgr.LogDebug(LogTag, "registerRequestLc: " + registerRequestLc);
			    			
			    			m_lc = registerRequestLc;
					    	m_fbConnectionState = FbConnectionState.FACEBOOK_CONNECT_STATE_CONNECTED;
			    		}
			    		else if(messageStartIndex > 0 && messageEndIndex > 0)
			    		{
			    			String errorMessage = registerRequest.substring(messageStartIndex,messageEndIndex);
			    			// The server message is stripped of its CDATA wrapper and tags before
			    			// the alert shows it.
			    			errorMessage = dealTheMessage(errorMessage);
			    			UrlConnect.ShowAlert(errorMessage, "註冊錯誤");
					    	m_fbConnectionState = FbConnectionState.FACEBOOK_CONNECT_STATE_FAILED;
			    		}
			    		else
			    		{
			    			UrlConnect.ShowAlert("ERROR", "註冊錯誤");
					    	m_fbConnectionState = FbConnectionState.FACEBOOK_CONNECT_STATE_FAILED;
			    		}
		    		}
		    		else if(lc.equals("-99") || lc.equals("-100") || lc.equals("-101"))
		    		{
		    			m_fbConnectionState = FbConnectionState.FACEBOOK_CONNECT_STATE_FAILED;
		    			return;
		    		}
		    		else
		    		{
		    			// Any other reply is taken as the session code itself.
		    			m_fbConnectionState = FbConnectionState.FACEBOOK_CONNECT_STATE_CONNECTED;
		    			
		    			SetLc(lc);
		    			
		    			return;
		    		}
		            }  
		        }  
		   ).start();     
    }
	
	private String GetLcWithFbHttpsLogin(String appId, String userId, String token)
	{	
			// The configured login URL receives the app id, user id and access token in that
			// placeholder order.
			String request = String.format(DefaultConfig.GetInstance().FACEBOOK_LOGIN_URL,appId,userId,token);			
            
			try
			{
				// the request URL carries the access token, so it is not logged
				LogMgr.LogDebug(LogTag, "DoFbHttpsLogin");
      
                URL url = new URL(request);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                     
	            //read the result from the server  
	            conn.setConnectTimeout(20000);
	            
	            // make sure the url is used for input and output
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.connect();    
	            
	             // The body is read before the cookies are taken, and those cookies are kept for
	             // the register request.
	             String returnStr = ConnectHttps.GetReturnStringFromHttp(request ,conn);	             	           
	            
	            m_fbCookie = ConnectHttps.getCookies(conn);
	            
	            return returnStr;
			}
			catch (Exception e)
			{
				return "-101";
			}
	}
	
	private String GetFbHttpsRegister()
	{
			// The register URLs come from GameConfig, while the login URL comes from
			// DefaultConfig.
			String registerUrl = GameConfig.GetInstance().FACEBOOK_REGISTER_URL;
			String registerCountInfo = GameConfig.GetInstance().FACEBOOK_REGISTER_COUNT_URL;
		
			try
			{
                URL url = new URL(registerUrl);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                     
                // The register-count URL is sent as the Referer header.
                conn.addRequestProperty("Referer", registerCountInfo);
	            //read the result from the server  
	            conn.setConnectTimeout(20000);
	            
	            // make sure the url is used for input and output
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            
	            // If no login request has run, this sends an empty cookie string.
	            conn.setRequestProperty("Cookie", m_fbCookie);
	            
	            conn.connect();
	            

		        return ConnectHttps.GetReturnStringFromHttp(registerUrl, conn);

			}
			catch (Exception e)
			{
				return "-101";
			}
	}
	
	// strips the CDATA wrapper and any markup tags from a server message
	private String dealTheMessage(String message)
	{
		// Worked example: for "<![CDATA[Hi <b>x</b>]]>", the marker is at 1 so the start is 9, and
		// the text becomes "Hi <b>x</b>". The loop below then removes "<b>" and "</b>", leaving
		// "Hi x".
		int startIndex = message.indexOf("![CDATA[") + 8;
		int endIndex = message.indexOf("]]");
		
		if(startIndex > -1 && endIndex > -1)
		{
			message = message.substring(startIndex,endIndex);
		}
		
		startIndex = message.indexOf("<");
		endIndex = message.indexOf(">");
		
		// The loop ends once no '<' comes before a '>'. replace removes every copy of the matched
		// tag at once.
		while(startIndex > -1 && endIndex > -1 && endIndex > startIndex && message.length() > endIndex)
		{
			String removeString = message.substring(startIndex,endIndex + 1);
			
			message = message.replace(removeString, "");
			
			startIndex = message.indexOf("<");
			endIndex = message.indexOf(">");
		}
		
		return message;
	}
	
	/**
	 * The worker thread writes m_fbConnectionState directly, so only changes made through this
	 * setter are logged.
	 */
	public void SetFbConnectionState(FbConnectionState state)
	{
		m_fbConnectionState = state;
		LogMgr.LogDebug(LogTag, "ChangeStateTo:" + m_fbConnectionState);
	}
	
	public FbConnectionState GetFbConnectionState()
	{
		return m_fbConnectionState;
	}
	
	/// 0:NOT_INIT, 1:Connecting,  2:Failed, 3:Success
	public static int GetFBConnectState()
	{
		// INIT falls through the switch and keeps the default 0.
		int state_code = 0;
		
		switch (g_fbLogin.GetFbConnectionState())
		{
			case FACEBOOK_CONNECT_STATE_CONNECTING:
				state_code = 1;
				break;
			case FACEBOOK_CONNECT_STATE_FAILED:
				state_code = 2;
				break;
			case FACEBOOK_CONNECT_STATE_CONNECTED:
				state_code = 3;
				break;
		}
		
		return state_code;
	}
	
	
	public void SetFbIsLogin(boolean isLogin)
	{
		m_isLogin = isLogin;
	}
	
	public boolean GetFbIsLogin()
	{
		return m_isLogin;
	}
	
	public void SetLc(String lc)
	{
		m_lc = lc;
	}
	
	public String GetLc()
	{
		return m_lc;
	}
	
	public static String GetFacebookLc()
	{
		LogMgr.LogDebug(LogTag, "C++ call GetFacebookLc:" + g_fbLogin.GetLc());
		return g_fbLogin.GetLc();
	}
	
	public void SetFbAppId(String fbAppId)
	{
		m_fbAppId= fbAppId;
	}
	
	public String GetFbAppId()
	{
		return m_fbAppId;
	}
	
	public void SetFbIsCancel(boolean isCancel)
	{
		m_isfbLoginCancelled = isCancel;
	}
	
	public boolean GetFbIsCancel()
	{
		// The cancel flag is reported only while logged in; when logged out this is always false.
		if(m_isLogin)
		{
			return m_isfbLoginCancelled;
		}
		else
		{
			return false;
		}
	}
	
	public void SetCurrentActivity(Activity activity)
	{
		m_currentActivity = activity;
	}
	
	public Activity GetCurrentActivity()
	{
		return m_currentActivity;
	}
	
	/**
	 * Returns true for an empty subset, because the loop never runs.
	 */
	private boolean isSubsetOf(Collection<String> subset,
            Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

	public static void LoadNextFBData()
	{
		LogMgr.LogDebug(LogTag, "LoadNextFBData");
	}
	
	/**
	 * Sends a standard purchase event with these parameters; nothing is sent until an activity is
	 * set, and flush pushes the event out immediately rather than waiting for the SDK's batching.
	 */
	public static void SendFBPurchaseEvent(String currency, String contentType, String contentID, float numItems)
	{
		Bundle params = new Bundle();
		params.putString("fb_content_type", contentType);
		params.putString("fb_content_id", contentID);
		params.putFloat("fb_num_items", numItems);
		params.putString("fb_currency", currency );

		if(m_currentActivity != null)
		{
			AppEventsLogger logger = AppEventsLogger.newLogger(m_currentActivity.getApplicationContext());
			logger.logEvent("fb_mobile_purchase", params);
			logger.flush();
		}
	}
	
	/**
	 * complete is passed as the event's numeric value to sum.
	 */
	public static void SendFBEvent(String eventName, float complete){
		if(m_currentActivity != null)
		{
			AppEventsLogger logger = AppEventsLogger.newLogger(m_currentActivity.getApplicationContext());
			logger.logEvent(eventName, complete);
			logger.flush();
		}
	}
	
	/**
	 * Nothing is shown when the dialog cannot handle link content; otherwise the link is shown in
	 * FEED mode.
	 */
	public static void ShareLinkToFB(String link){
		Log.d("FacebookAdapter","ShareLinkToFB");
		ShareDialog shareDialog = new ShareDialog(m_currentActivity);
		if (shareDialog.canShow(ShareLinkContent.class)) {
		    ShareLinkContent linkContent = new ShareLinkContent.Builder()
		            .setContentUrl(Uri.parse(link))
		            .build();
		    shareDialog.show(linkContent, ShareDialog.Mode.FEED);
		}


	}
	
	public static void PublishToFacebook(String name, String description, String picture, String link)
	{
	}
}
