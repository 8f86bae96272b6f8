/*
 * Each launch or new intent goes to a WeChat API built with Login's app id, and the API calls
 * onReq or onResp back on this handler. Only SendAuth responses are passed on, as error code, auth
 * code and error text. Any response finishes the activity, and so does an intent the API cannot
 * handle.
 */
package com.fensaria.mjstar31.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensaria.Login;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The WeChat SDK delivers its responses here; a sign-in response goes to Login.OnWechatResult.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI m_api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set only here, so onNewIntent depends on onCreate having already run for this
        // instance.
        m_api = WXAPIFactory.createWXAPI(this, Login.GetWechatAppId(this), false);
        if (!m_api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!m_api.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * Requests from WeChat are ignored and, unlike responses, leave the activity open.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            Login.OnWechatResult(resp.errCode, ((SendAuth.Resp) resp).code, resp.errStr);
        }
        finish();
    }
}
