package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.AppActivity;
import com.fensaria.mjstar31.wxapi.WXEntryActivity;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    private AppActivity m_activity;

    @After
    public void signedOutUsers()
    {
        System.clearProperty("line.account");
        System.clearProperty("facebook.account");
    }

    @Test
    public void signsInOnEachPlatform() throws Exception
    {
        // No credential service (and no Play services provider) here: GOOGLE must report that failure.
        ShadowServiceManager.setServiceAvailability("credential", false);
        m_activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.setProperty("line.account", "U42");
        System.setProperty("facebook.account", "F7");

        assertTrue(Login.Start("LINE"));
        Intent line = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        assertEquals("com.linecorp.linesdk.LOGIN", line.getAction());
        shadowOf(m_activity).receiveResult(line, Activity.RESULT_OK, new Intent());
        assertEquals(json("LINE", "SUCCESS", "line-token-U42", "line-id-token-U42", "", "", ""), Login.PollResult());
        assertEquals("", Login.PollResult());

        assertTrue(Login.Start("FACEBOOK"));
        FacebookLoginActivity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, shadowOf(m_activity).getNextStartedActivity()).setup().get();
        shadowOf(facebook).receiveResult(shadowOf(facebook).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(facebook.isFinishing());
        assertEquals(json("FACEBOOK", "SUCCESS", "fb-token-F7", "", "F7", "", ""), Login.PollResult());

        assertTrue(Login.Start("GOOGLE"));
        String google = "";
        for (int i = 0; i < 200 && google.isEmpty(); i++)
        {
            Thread.sleep(10);
            google = Login.PollResult();
        }
        JSONObject result = new JSONObject(google);
        assertEquals("GOOGLE FAIL androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION",
            result.get("platform") + " " + result.get("status") + " " + result.get("code"));

        assertTrue(Login.Start("WECHAT"));
        assertEquals(json("WECHAT", "FAIL", "", "", "", "NOT_INSTALLED", "WeChat is not installed"), Login.PollResult());
        assertTrue(WechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-9").isFinishing());
        assertEquals(json("WECHAT", "SUCCESS", "wx-code-9", "", "", "", ""), Login.PollResult());
    }

    @Test
    public void cancelsLogoutAndUnknownPlatform() throws Exception
    {
        m_activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertFalse(Login.Start("line"));

        Login.Start("LINE");
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(json("LINE", "CANCEL", "", "", "", "CANCEL", "LineApiError{message='cancelled by the user'}"), Login.PollResult());

        Login.Start("FACEBOOK");
        FacebookLoginActivity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, shadowOf(m_activity).getNextStartedActivity()).setup().get();
        shadowOf(facebook).receiveResult(shadowOf(facebook).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(json("FACEBOOK", "CANCEL", "", "", "", "CANCEL", ""), Login.PollResult());

        Login.Start("WECHAT");
        WechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(json("WECHAT", "CANCEL", "", "", "", "-2", "null"), Login.PollResult());

        // Signed in on LINE, another LINE sign-in pending: Logout signs out and drops the late result.
        System.setProperty("line.account", "U42");
        Login.Start("LINE");
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(LineLoginApi.signedIn != null);
        Login.Start("LINE");
        Intent late = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        Login.Logout();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && LineLoginApi.signedIn != null; i++) Thread.sleep(10);
        assertNull(LineLoginApi.signedIn);
        shadowOf(m_activity).receiveResult(late, Activity.RESULT_OK, new Intent());
        assertEquals("", Login.PollResult());
    }

    // Plays the WeChat app: its sign-in answer reaches WXEntryActivity as the SDK sends it.
    private WXEntryActivity WechatAnswers(int errCode, String code)
    {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = m_activity.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(m_activity, args));
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(m_activity).getNextStartedActivity()).setup().get();
    }

    private static String json(String platform, String status, String token, String idToken, String userId, String code, String message)
    {
        return "{\"platform\":\"" + platform + "\",\"status\":\"" + status + "\",\"token\":\"" + token + "\",\"idToken\":\"" + idToken
            + "\",\"userId\":\"" + userId + "\",\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }
}
