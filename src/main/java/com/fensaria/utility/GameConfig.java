/*
 * Loads server URLs, ad identifiers, an app id, a bundle identifier and two integer codes from
 * native methods into one shared instance and hands them out. GetInstance builds the instance
 * under double-checked locking on the class and runs Init. Init calls each native getter in turn,
 * stores the result in a public field and logs it. The static WithJava accessors go through
 * GetInstance, so the first of them to run also triggers the native loading.
 * ReloadGameConfigWithJava re-runs Init on the same instance and overwrites every field in place.
 */
package com.fensaria.utility;

public class GameConfig {

	private static final String LogTag = "GameConfig";

	/**
	 * Each field keeps its empty or zero default only until Init assigns it, and Init runs before
	 * the instance is published, so a reader going through GetInstance sees the fields already
	 * filled.
	 */
	public String IAP_POST_URL = "";
	public String IAP_CHECK_POST_URL = "";
	public String BANNER_AD_IDENTIFIER = "";
	public String BANNER_AD_NEWS_IDENTIFIER = "";
	public String BANNER_AD_IDENTIFIER_EN = "";
	public String BANNER_AD_NEWS_IDENTIFIER_EN = "";

	public String FACEBOOK_APP_ID = "";
	public String FACEBOOK_REGISTER_URL = "";
	public String FACEBOOK_REGISTER_COUNT_URL = "";

	public String REGISTER_URL = "";
	public String NICKNAME_REGISTER_URL = "";
	public String NICKNAME_REFERER_URL = "";
	
	public String BUNDLE_IDENTIFIER = "";
	public int GAME_KIND = 0;
	public int GAME_CLIENT_TYPE = 0;
	
	/**
	 * volatile, so a thread that reads a non-null reference outside the lock also sees every field
	 * Init wrote before the reference was stored.
	 */
	private static volatile GameConfig g_config = null;
	
	public static GameConfig GetInstance() {
		if(g_config == null) {
			synchronized (GameConfig.class) {
				if(g_config == null) {
					GameConfig config = new GameConfig();
					config.Init();
					g_config = config; // published only once Init has run
				}
			}
		}
		
		return g_config;
	}

	/**
	 * Fills every public field from its native getter and logs each value. Running it again, as
	 * ReloadGameConfigWithJava does, repeats the same sequence and replaces the values on the
	 * shared instance without creating a new one.
	 */
	private void Init() {

		// IAP Post URL
		LogMgr.LogDebug(LogTag, "GameConfig.java  Init()");
		IAP_POST_URL = GetIAPPostUrl();
		IAP_CHECK_POST_URL = GetIAPCheckPostUrl();

		LogMgr.LogDebug(LogTag, "IAP_POST_URL: " + IAP_POST_URL);
		LogMgr.LogDebug(LogTag, "IAP_CHECK_POST_URL: " + IAP_CHECK_POST_URL);

		// Facebook Register
		FACEBOOK_REGISTER_URL = GetFacebookRegisterUrl();
		FACEBOOK_REGISTER_COUNT_URL = GetFacebookRegisterCountUrl();

		LogMgr.LogDebug(LogTag, "FACEBOOK_REGISTER_URL: " + FACEBOOK_REGISTER_URL);
		LogMgr.LogDebug(LogTag, "FACEBOOK_REGISTER_COUNT_URL: " + FACEBOOK_REGISTER_COUNT_URL);

		// Register
		REGISTER_URL = GetRegisterUrl();
		NICKNAME_REGISTER_URL = GetNickNameRegisterUrl();
		NICKNAME_REFERER_URL = GetNickNameRefererUrl();

		LogMgr.LogDebug(LogTag, "REGISTER_URL: " + REGISTER_URL);
		LogMgr.LogDebug(LogTag, "NICKNAME_REGISTER_URL: " + NICKNAME_REGISTER_URL);
		LogMgr.LogDebug(LogTag, "NICKNAME_REFERER_URL: " + NICKNAME_REFERER_URL);

		// Banner Ad
		BANNER_AD_NEWS_IDENTIFIER = GetBannerAdNewsIdentifier();
		LogMgr.LogDebug(LogTag, "BANNER_AD_NEWS_IDENTIFIER: " + BANNER_AD_NEWS_IDENTIFIER);

		BANNER_AD_NEWS_IDENTIFIER_EN = GetBannerAdNewsIdentifierEn();
		LogMgr.LogDebug(LogTag, "BANNER_AD_NEWS_IDENTIFIER_EN: " + BANNER_AD_NEWS_IDENTIFIER_EN);

		BANNER_AD_IDENTIFIER = GetBannerAdIdentifier();
		LogMgr.LogDebug(LogTag, "BANNER_AD_IDENTIFIER: " + BANNER_AD_IDENTIFIER);

		BANNER_AD_IDENTIFIER_EN = GetBannerAdIdentifierEn();
		LogMgr.LogDebug(LogTag, "BANNER_AD_IDENTIFIER_EN: " + BANNER_AD_IDENTIFIER_EN);

		// Facebook App Id
		FACEBOOK_APP_ID = GetFacebookAppId();
		LogMgr.LogDebug(LogTag, "FACEBOOK_APP_ID: " + FACEBOOK_APP_ID);
		
		// Bundle Identifier
		BUNDLE_IDENTIFIER = GetBundleIdentifier();
		LogMgr.LogDebug(LogTag, "BUNDLE_IDENTIFIER: " + BUNDLE_IDENTIFIER);
		
		// Game Kind
		GAME_KIND = GetGameKind();
		LogMgr.LogDebug(LogTag, "GAME_KIND: " + GAME_KIND);
		
		// Client Type
		GAME_CLIENT_TYPE = GetClientType();
		LogMgr.LogDebug(LogTag, "GAME_CLIENT_TYPE: " + GAME_CLIENT_TYPE);

	}

	public static String GetBundleIdentifierWithJava() {
		LogMgr.LogDebug(LogTag, "GetBundleIdentifierWithJava");
		return GetInstance().BUNDLE_IDENTIFIER;
	}
	
	public static int GetGameKindWithJava() {
		LogMgr.LogDebug(LogTag, "GetGameKindWithJava");
		return GetInstance().GAME_KIND;
	}
	
	public static int GetClientTypeWithJava() {
		LogMgr.LogDebug(LogTag, "GetClientTypeWithJava");
		return GetInstance().GAME_CLIENT_TYPE;
	}
	
	/**
	 * Reloads the instance that other callers already hold. Anyone who copied a field earlier
	 * keeps the old value, while later reads of the fields get the new one.
	 */
	public static void ReloadGameConfigWithJava() {
		LogMgr.LogDebug(LogTag, "ReloadGameConfigWithJava");
		GetInstance().Init();
	}
	
	/**
	 * Native Methods
	 */
	private native String GetIAPPostUrl();
	/**
	 * Each getter is implemented in native code through JNI and is called only from Init.
	 */
	private native String GetIAPCheckPostUrl();
	private native String GetFacebookRegisterUrl();
	private native String GetFacebookRegisterCountUrl();
	private native String GetRegisterUrl();
	private native String GetNickNameRegisterUrl();
	private native String GetNickNameRefererUrl();
	private native String GetBannerAdIdentifier();
	private native String GetBannerAdIdentifierEn();
	private native String GetBannerAdNewsIdentifier();
	private native String GetBannerAdNewsIdentifierEn();
	private native String GetFacebookAppId();
	private native String GetBundleIdentifier();
	private native int GetGameKind();
	private native int GetClientType();
	
}
