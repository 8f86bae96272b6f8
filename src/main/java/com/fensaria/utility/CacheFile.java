/*
 * Maps image URLs to files in one cache directory, naming each file by the MD5 digest of its URL
 * plus a fixed extension, and reports through a native callback where a downloaded image sits.
 * ImageManager sets the shared static cacheDir that both getImagePath overloads read, so it is
 * expected to run before them. One overload only checks whether the file exists. The other also
 * downloads the image on a cache miss and passes the path on to native code.
 */
package com.fensaria.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheFile {
    private static final String LogTag = "CacheFile";
    private static File cacheDir;
    
    // Returns "1" or "0" (cached or not) followed by the cache file path
    public static String getImagePath(String strUrl) throws Exception {
    
        // The same URL always yields the same file name, so a later call finds what an earlier
        // download saved.
        String strSaveFileName = MD5.getMD5(strUrl);
        if (strUrl.indexOf("facebook") != -1)
            strSaveFileName += ".jpg.igs";
        else
            strSaveFileName += ".png.igs";
        File cacheFile = new File(cacheDir, strSaveFileName);
        // The result is a one-character cached flag followed directly by the path, for example "0"
        // plus "/cache/ab12.png.igs" when nothing is stored yet.
        String strCached = cacheFile.exists() ? "1" : "0";
        return strCached + cacheFile.getAbsolutePath();
        
    }
    
    public static void getImagePath(String strUrl, String strOrder) throws Exception {
        LogMgr.LogDebug(LogTag, "ImgURL=>" + strUrl);
        String strFile_Name = MD5.getMD5(strUrl);
        strFile_Name += ".jpg.igs";
        LogMgr.LogDebug(LogTag, "ImgName=>" + strFile_Name);
        File cacheFile = new File(cacheDir, strFile_Name);
        String strRalLocation = "";
        // This path always uses the ".jpg.igs" suffix, so it matches the file from the other
        // overload only for URLs containing "facebook".
        if (cacheFile.exists()) {
            LogMgr.LogDebug(LogTag, "getAbsolutePath=>" + cacheFile.getAbsolutePath());
            strRalLocation = cacheFile.getAbsolutePath();
        }
        else {
            URL myFileUrl = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // On any other response code nothing is written and the callback still runs, with an
            // empty location.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(cacheFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                try {
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // a broken download leaves no file that would later pass as cached
                    fos.close();
                    cacheFile.delete();
                    throw e;
                } finally {
                    is.close();
                    fos.close();
                }
                LogMgr.LogDebug(LogTag, "getAbsolutePath=>" + cacheFile.getAbsolutePath());
                strRalLocation = cacheFile.getAbsolutePath();
            }
        }
        // Native code receives either the absolute file path or an empty string, and gets strOrder
        // back unchanged so it can match the reply to its request.
        nativeCallGetImageLocation(strRalLocation, strOrder);
    }
    
    public static void ImageManager(Context context) {
        String storageState = Environment.getExternalStorageState();
        // External storage is used only while it is mounted; otherwise the app's private cache
        // directory takes over.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            cacheDir = new File(sdcardDir, "data/IgsGames");
        }
        else {
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }
    
    public static native void nativeCallGetImageLocation(String strParam, String strOrder);
}
