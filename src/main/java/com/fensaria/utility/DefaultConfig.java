/*
 * Holds environment-dependent settings in a lazily created singleton. All of the values are filled
 * by native getters during Init. The native library must therefore be loaded before the first
 * GetInstance call. Init also reads the MultiLanguage and GameConfig singletons, so those must
 * work by then too.
 */
package com.fensaria.utility;

public class DefaultConfig {
    
    public enum SystemEnvironment {
        SYSTEM_INTERNAL_TEST_ENVIRONMENT, SYSTEM_EXTERNAL_TEST_ENVIRONMENT, SYSTEM_EXTERNAL_ENVIRONMENT
    }
    
    private static final String LogTag = "DefaultConfig";
    
    /**
     * volatile, together with the double-checked lock in GetInstance, lets other threads see a
     * fully initialised instance without locking on every call.
     */
    private static volatile DefaultConfig g_config;
    
    public SystemEnvironment SYSTEM_ENVIRONMENT = SystemEnvironment.SYSTEM_EXTERNAL_ENVIRONMENT;
    
    public final String PAYWEB_URL_LEFT = "https://www.pay-portal.example/common/al.aspx?lc=";
    public final String PAYWEB_URL_RIGHT = "&re=https%3a%2f%2fwww.pay-portal.example%2fGames%2fMobile%2fFreeplay%2fAndroid%2fBank%2findex.aspx%3fq_strAppID%3d";
    public final String PAYWEB_URL_BANKRUPTCY = "&re=http%3a%2f%2fwww.pay-portal.example/Games/Mobile/FreePlay/Android/Bank/Sms/explain.aspx?bk=1";
    
    public String GT_BOARD_CONTENT_URL = "";
    public String FACEBOOK_LOGIN_URL = "";
    public String CDN_CONFIG_DOMAIN = "";
    public String GT_CONFIG_URL = "";
    public String GAME_CONFIG_URL = "";
    
    public String NICKNAME_REGISTER_URL = "";
    public String NICKNAME_REGISTER_URL_REF = "";
    
    private DefaultConfig() {
    
    }
    
    public static DefaultConfig GetInstance() {
    
        if (g_config == null) {
            synchronized (DefaultConfig.class) {
                if (g_config == null) {
                    DefaultConfig config = new DefaultConfig();
                    config.Init();
                    g_config = config; // published only once Init has run
                }
            }
        }
        return g_config;
    }
    
    private void Init() {
    
        // Native codes 0, 1 and 2 select internal test, external test and external; any other
        // value keeps the external default set in the field initialiser.
        int nSysEnv = GetSystemEnvironment();
        if (nSysEnv == 0) {
            SYSTEM_ENVIRONMENT = SystemEnvironment.SYSTEM_INTERNAL_TEST_ENVIRONMENT;
        }
        else {
            if (nSysEnv == 1) {
                SYSTEM_ENVIRONMENT = SystemEnvironment.SYSTEM_EXTERNAL_TEST_ENVIRONMENT;
            }
            else {
                if (nSysEnv == 2) {
                    SYSTEM_ENVIRONMENT = SystemEnvironment.SYSTEM_EXTERNAL_ENVIRONMENT;
                }
            }
        }
        
        LogMgr.LogDebug(LogTag, "SYSTEM_ENVIRONMENT: " + SYSTEM_ENVIRONMENT);
        
        if (MultiLanguage.GetInstance().GetLanguage() != 2) {
            MultiLanguage.GetInstance().GetLanguage();
        }
        
        CDN_CONFIG_DOMAIN = GetCdnConfigDomain();
        LogMgr.LogDebug(LogTag, "CDN_CONFIG_DOMAIN: " + CDN_CONFIG_DOMAIN);
        
        GT_CONFIG_URL = GetGtConfigUrl();
        LogMgr.LogDebug(LogTag, "GT_CONFIG_URL: " + GT_CONFIG_URL);
        
        GAME_CONFIG_URL = GetGameConfigUrl();
        // The native template is run through String.format with the bundle identifier. For
        // example, a template ending in "%s.json" and the identifier "com.x" gives "com.x.json".
        GAME_CONFIG_URL = String.format(GAME_CONFIG_URL, GameConfig.GetInstance().BUNDLE_IDENTIFIER);
        LogMgr.LogDebug(LogTag, "GAME_CONFIG_URL: " + GAME_CONFIG_URL);
        
        FACEBOOK_LOGIN_URL = GetFacebookLoginUrl();
        LogMgr.LogDebug(LogTag, "FACEBOOK_LOGIN_URL: " + FACEBOOK_LOGIN_URL);
        
        // Both nickname fields are filled from the same native getter as FACEBOOK_LOGIN_URL, and
        // the logs that follow print FACEBOOK_LOGIN_URL.
        NICKNAME_REGISTER_URL = GetFacebookLoginUrl();
        LogMgr.LogDebug(LogTag, "FACEBOOK_LOGIN_URL: " + FACEBOOK_LOGIN_URL);
        
        NICKNAME_REGISTER_URL_REF = GetFacebookLoginUrl();
        LogMgr.LogDebug(LogTag, "FACEBOOK_LOGIN_URL: " + FACEBOOK_LOGIN_URL);
    }
    
    private native int GetSystemEnvironment();
    
    private native String GetGtBoardContentUrl();
    
    private native String GetGtBoardAdUrl();
    
    private native String GetFacebookLoginUrl();
    
    private native String GetCdnConfigDomain();
    
    private native String GetGtConfigUrl();
    
    private native String GetGameConfigUrl();
    
}
