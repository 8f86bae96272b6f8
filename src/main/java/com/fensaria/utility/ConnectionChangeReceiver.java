/*
 * Reacts to connectivity broadcasts by checking every network the system reports and telling
 * native code whether at least one is connected.
 */
package com.fensaria.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
    
        LogMgr.LogDebug("ConnectionChangeReceiver", "onReceive");
        
        ConnectivityManager connectMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
                
        boolean bConnected = false;
        
        if (connectMgr != null) {
        
            NetworkInfo[] infoArray = connectMgr.getAllNetworkInfo();
            
            if (infoArray != null) {
            
                // The loop does not stop at the first match; one connected network is enough to
                // report true.
                for (int i = 0; i < infoArray.length; i++) {
                
                    if (infoArray[i].getState() == NetworkInfo.State.CONNECTED) {
                    
                        bConnected = true;
                    }
                    
                }
            }
        }
        
        LogMgr.LogDebug("ConnectionChangeReceiver", "[network]" + bConnected);
        
        // The native side gets false when the connectivity service or its network list is
        // unavailable.
        CPlusConnect.GetInstance().SetNetWorkState(bConnected);
    }
    
}
