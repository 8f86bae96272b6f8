/*
 * Hosts the Cocos engine and passes Android callbacks on: AppsFlyer is prepared after the engine's
 * own onCreate, and activity and permission results reach Picture and Login.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.fensaria.AppsFlyerManager;
import com.fensaria.Login;
import com.fensaria.Picture;

public class AppActivity extends CocosActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppsFlyerManager.Prepare(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Picture gets the first claim on every result; Login sees one only when
        // Picture.OnActivityResult returns false for it.
        if (!Picture.OnActivityResult(requestCode, resultCode, data))
        {
            Login.OnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Picture.OnRequestPermissionsResult(requestCode, grantResults);
    }
}
