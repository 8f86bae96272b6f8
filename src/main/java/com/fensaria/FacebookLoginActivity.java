/*
 * A short-lived activity that runs one Facebook login. onCreate registers a callback on the shared
 * LoginManager through this activity's own CallbackManager and then asks for public_profile. The
 * SDK's answer comes back through onActivityResult. Each outcome goes to the matching Login
 * handler, and then the activity finishes.
 */
package com.fensaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Runs the Facebook login for Login.StartFacebook, reports the outcome to Login and finishes.
 */
public class FacebookLoginActivity extends Activity {
    /**
     * Created together with the activity, so the callback registered in onCreate and the result
     * forwarded in onActivityResult share one manager.
     */
    private final CallbackManager m_callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, including a recreated activity that skips the login below,
        // so the pending answer still finds a callback.
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Login.OnFacebookSuccess(result.getAccessToken());
                finish();
            }

            @Override
            public void onCancel() {
                Login.OnFacebookCancel();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Login.OnFacebookError(error);
                finish();
            }
        });
        // A recreated activity is still waiting for the result of the first login.
        if (savedInstanceState == null) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK hears the login result only through this forwarding, and none of the
        // callbacks above can run without it.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
