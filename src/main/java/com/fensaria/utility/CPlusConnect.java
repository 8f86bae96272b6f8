package com.fensaria.utility;

public class CPlusConnect {
    private static String logTag = "CPlusConnect";
    private static CPlusConnect g_cPlusConnect;
    
    public static CPlusConnect GetInstance() {
    
        if (g_cPlusConnect == null) {
            synchronized (CPlusConnect.class) {
                if (g_cPlusConnect == null) {
                    g_cPlusConnect = new CPlusConnect();
                    g_cPlusConnect.Init();
                }
            }
        }
        return g_cPlusConnect;
    }
    
    private CPlusConnect() {
    
    }
    
    private void Init() {
    
    }
    
    // register delegate access start
    public void CallRegisterSuccess(String strNickName) {
    
        RegisterSuccess(strNickName);
    }
    
    private native void RegisterSuccess(String strNickName);
    
    public void CallRegisterCancel() {
    
        RegisterCancel();
    }
    
    private native void RegisterCancel();
    
    // register delegate access end
    
    // Pay delegate access start
    public void CallLoadPayWebWithUrl(String urlString) {
    
        LoadPayWebWithUrl(urlString);
        
    }
    
    private native void LoadPayWebWithUrl(String strPayWebUrl);
    
    // Pay delegate access end
    
    // Pay delegate access start
    
    public void CallPostPayWebData(String strPayWebUrl, String strPostData) {
        LogMgr.LogDebug(logTag, "CallPostPayWebData:( " + strPayWebUrl + ", " + strPostData + " )");
        PostPayWebData(strPayWebUrl, strPostData);
        
    }
    
    private native void PostPayWebData(String strPayWebUrl, String strPostData);
    
    // Pay delegate access end
    
    // Network delegate access start
    public native void SetNetWorkState(boolean bConnected);
    
    // Network delegate access end
    
    // GameConfig delegate access start
    public String CallGetConfigValue(String strConfigKey) {
        return GetConfigValue(strConfigKey);
    }
    
    private native String GetConfigValue(String strConfigKey);
    
    // GameConfig delegate access end
    
    // UserDefaultKeys delegate access start
    public String CallGetUserDefaultValue(String strKey) {
        return GetUserDefaultValue(strKey);
    }
    
    private native String GetUserDefaultValue(String strKey);
    
    // UserDefaultKeys delegate access end
    
    // Pay delegate access start
    public void CallClickBackBtn() {

        ClickBackBtn();
        
    }
    
    private native void ClickBackBtn();

}
