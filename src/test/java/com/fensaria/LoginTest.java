/*
 * Plays each sign-in platform against Login from a started AppActivity and reads each outcome as
 * the JSON string Login.PollResult returns, which is empty when nothing waits. LINE answers arrive
 * through AppActivity's onActivityResult, Facebook's through FacebookLoginActivity, Google's
 * asynchronously and WeChat's through WXEntryActivity. The line.account and facebook.account
 * system properties pick the account a sign-in returns and are cleared after each test.
 */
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
        // No credential service here, and no Play services provider: GOOGLE reports that failure.
        ShadowServiceManager.setServiceAvailability("credential", false);
        m_activity = Engine.Start();
        // These properties decide the ids inside the tokens below; for example, U42 gives
        // line-token-U42.
        System.setProperty("line.account", "U42");
        System.setProperty("facebook.account", "F7");

        assertTrue(Login.Start("LINE"));
        Intent line = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        assertEquals("com.linecorp.linesdk.LOGIN", line.getAction());
        // RESULT_OK with an empty data intent still counts as success while an account is set.
        shadowOf(m_activity).receiveResult(line, Activity.RESULT_OK, new Intent());
        assertEquals(Json("LINE", "SUCCESS", "line-token-U42", "line-id-token-U42", "", "", ""), Login.PollResult());
        // A result is handed out once, and the second poll is empty.
        assertEquals("", Login.PollResult());

        assertTrue(Login.Start("FACEBOOK"));
        // The helper runs FacebookLoginActivity to its answer, after which the activity must be
        // finishing.
        assertTrue(FacebookAnswers(Activity.RESULT_OK).isFinishing());
        assertEquals(Json("FACEBOOK", "SUCCESS", "fb-token-F7", "", "F7", "", ""), Login.PollResult());

        assertTrue(Login.Start("GOOGLE"));
        String[] google = {""};
        // The Google answer comes from another thread; the one-slot array keeps the result the
        // lambda polled, since polling again would return "".
        Engine.Await(() -> !(google[0] = Login.PollResult()).isEmpty());
        assertEquals(Json("GOOGLE", "FAIL", "", "", "", "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION",
            "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"), google[0]);

        assertTrue(Login.Start("WECHAT"));
        // Start still returns true while reporting NOT_INSTALLED at once; the WeChat answer
        // delivered afterwards is a second, separate result.
        assertEquals(Json("WECHAT", "FAIL", "", "", "", "NOT_INSTALLED", "WeChat is not installed"), Login.PollResult());
        assertTrue(WechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-9").isFinishing());
        assertEquals(Json("WECHAT", "SUCCESS", "wx-code-9", "", "", "", ""), Login.PollResult());
    }

    @Test
    public void cancelsLogoutAndUnknownPlatform() throws Exception
    {
        m_activity = Engine.Start();
        // Platform names are matched case-sensitively, so "line" is refused.
        assertFalse(Login.Start("line"));
        Login.Start("LINE");
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Json("LINE", "CANCEL", "", "", "", "CANCEL", "LineApiError{message='cancelled by the user'}"), Login.PollResult());
        Login.Start("FACEBOOK");
        FacebookAnswers(Activity.RESULT_CANCELED);
        assertEquals(Json("FACEBOOK", "CANCEL", "", "", "", "CANCEL", ""), Login.PollResult());
        Login.Start("WECHAT");
        WechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        // A WeChat cancel keeps the raw error code -2 and reports the null error text as "null".
        assertEquals(Json("WECHAT", "CANCEL", "", "", "", "-2", "null"), Login.PollResult());

        // Signed in on LINE with another sign-in pending: Logout signs out and drops the late result.
        System.setProperty("line.account", "U42");
        Login.Start("LINE");
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Login.Start("LINE");
        Intent late = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        // Logout signs out of LINE asynchronously, hence the wait on signedIn.
        Login.Logout();
        Engine.Await(() -> LineLoginApi.signedIn == null);
        assertNull(LineLoginApi.signedIn);
        shadowOf(m_activity).receiveResult(late, Activity.RESULT_OK, new Intent());
        // Empty: neither the first sign-in's unpolled success nor the late answer is left to poll.
        assertEquals("", Login.PollResult());
    }

    private FacebookLoginActivity FacebookAnswers(int resultCode)
    {
        // Builds FacebookLoginActivity from the intent Login started, then answers the login
        // activity it opened with the given code and no data.
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class, shadowOf(m_activity).getNextStartedActivity()).setup().get();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, resultCode, null);
        return login;
    }

    // Plays the WeChat app: its sign-in answer reaches WXEntryActivity as the SDK sends one.
    private WXEntryActivity WechatAnswers(int errCode, String code)
    {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // Wraps the response the way the SDK's channel does, so WXEntryActivity's handleIntent
        // accepts it.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = m_activity.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(m_activity, args));
        // Built from the intent that send started, so onCreate handles the response and finishes.
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(m_activity).getNextStartedActivity()).setup().get();
    }

    private static String Json(String platform, String status, String token, String idToken, String userId, String code, String message)
    {
        // Fields follow the order of Login's result string; values are inserted unescaped, so they
        // must not contain quotes or backslashes.
        return String.format("{\"platform\":\"%s\",\"status\":\"%s\",\"token\":\"%s\",\"idToken\":\"%s\",\"userId\":\"%s\",\"code\":\"%s\",\"message\":\"%s\"}",
            platform, status, token, idToken, userId, code, message);
    }
}
