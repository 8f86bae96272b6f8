/*
 * Sends form data over HTTP or HTTPS POST and returns the server's reply as one Big5-decoded
 * string, with line breaks removed. On failure each request method returns a sentinel instead of
 * throwing: "-101" for the nickname registration, "-100" for the generic helper, and "" for the
 * receipt post. The public cookies field supplies the Cookie header for igsPostAndGetFromServer.
 * getCookies can build that value from the Set-Cookie headers of an earlier connection.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * 以HTTPS連接服務
 * 
 */
public class ConnectHttps extends Activity {
    
    private String LogTag = "ConnectHttps";
    public String cookies;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * 註冊伺服器端 Post傳值(申請暱稱)
     * 
     * @param strParam_C
     *            ,lc參數
     * @param strNickname
     *            ,暱稱
     * @param nAvatarNo
     *            ,頭像編號
     * @return
     */
    public String GetHttpNicknameForRegister(String strParam_C, String strNickname, int nAvatarNo) {
        String strNickNameUrl = GameConfig.GetInstance().NICKNAME_REGISTER_URL;
        // Language code 0 adds an explicit English parameter; every other language sends none.
        if (MultiLanguage.GetInstance().GetLanguage() == 0)
            strNickNameUrl += "&lang=EN";
        
        strNickNameUrl += "&lc=";
        strNickNameUrl += strParam_C;
        
        String referer = GameConfig.GetInstance().NICKNAME_REFERER_URL;
        LogMgr.LogDebug(LogTag, "GetHttpNicknameForRegister-> : " + referer);
        try {
            URL url = new URL(strNickNameUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);// 設置逾時20秒
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // A redirect is not followed, so a 3xx reply body is read and returned as if it were
            // the answer.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Referer", referer);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();// 送出請求
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // The nickname is percent-encoded in Big5 to match the charset the reply is decoded
            // with; the avatar number goes in as a plain decimal.
            out.writeBytes("f_strNickname=" + URLEncoder.encode(strNickname, "Big5") + "&" + "f_nAvatraNo=" + nAvatarNo);
            out.flush();// 清空緩衝区的数据流
            out.close();// 关闭数据流
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "Big5"));
            String line;
            String returnLine = "";
            while ((line = in.readLine()) != null) {
                // Lines are joined with no separator, so a two-line reply "a" and "b" comes back
                // as "ab".
                returnLine += line;
            }
            in.close();
            return returnLine;
        }
        catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
            // Any failure, whether in the URL, the connection, the encoding or the read, collapses
            // into this one code, and the exception message is logged.
            return "-101";
        }
    }
    
    /**
     * 以POST送出內容並讀取回應
     * 
     * @param strURL
     *            ,POST內容
     * @return
     */
    public static String GetReturnStringFromHttp(String strURL, HttpsURLConnection conn) {
        // The caller must pass a connection that is already opened, set for output and given its
        // method; this helper only writes the body and reads the reply.
        try {
            // getBytes with no argument uses the platform default charset, while the reply is
            // decoded as Big5.
            byte[] bytes = strURL.getBytes(); // 編碼轉換byte陣列
            OutputStream outStream = conn.getOutputStream();
            outStream.write(bytes);// 開始傳值
            outStream.flush();
            outStream.close();// 關閉資料流
            // ///////接收回來的Data資料//////////
            // BufferedReader是讀取字節緩沖區小工具
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "Big5"));
            String line;
            String returnLine = "";
            while ((line = in.readLine()) != null) {
                returnLine += line;
            }
            
            in.close();
            return returnLine;
        }
        catch (Exception ignored) {}
        
        return "-100";
    }
    
    public static String getCookies(HttpsURLConnection conn) {
        StringBuffer sb = new StringBuffer();
        
        // Header fields are walked by index until the first null value. The status line has a null
        // key and is skipped by the key check. Two Set-Cookie headers "a=1" and "b=2" give
        // "a=1;b=2;".
        for (int i = 0;; i++) {
            String header_value = conn.getHeaderField(i);
            if (header_value == null) {
                break;
            }
            String header_key = conn.getHeaderFieldKey(i);
            if (header_key != null) {
                if (header_key.equalsIgnoreCase("set-cookie")) {
                    sb.append(header_value + ";");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * 
     * @param strUrl
     *            ,URL
     * @param strSignedData
     *            ,iAP單據資料
     * @param strSignature
     *            ,iAP密碼資料
     * @param strStartID
     *            ,StartID
     * @param strUserID
     *            ,使用者編碼
     * @return
     */
    public String igsPostAndGetFromServer(String strUrl, String strSignedData, String strSignature, String strStartID,
            String strUserID) {
        try {
            // 設置POST 參數
            // 連接字串
            
            String strSystemInfo = "f_strSignedData=" + strSignedData + "&" + "f_strSignature=" + strSignature + "&"
                    + "f_strStartID=" + strStartID + "&" + "f_strUserID=" + strUserID;
            
            URL url = new URL(strUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);// 設置逾時20秒
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The Cookie header takes whatever the cookies field holds at call time, so it must be
            // set before this method runs.
            conn.setRequestProperty("Cookie", cookies);
            conn.connect();// 送出請求
            
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(strSystemInfo);
            out.flush();// 清空緩衝区的數據流
            out.close();// 關閉資料流
            
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "Big5"));
            String line;
            String returnLine = "";
            
            while ((line = in.readLine()) != null) {
                returnLine += line;
            }
            in.close();
            return returnLine;
        }
        catch (Exception ignored) {
            // Failures are logged under a fixed tag, and the empty string below is the only
            // failure signal callers get.
            Log.e("$$$ iAP $$$", "iAP connect server error ");
        }
        return "";
    }
}
