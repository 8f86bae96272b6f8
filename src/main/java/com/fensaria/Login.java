/*
 * Runs third-party sign-in for LINE, Google, Facebook and WeChat and reports each outcome as one
 * JSON string that the caller polls. Start clears the stored result, opens the accept window and
 * dispatches to a per-platform starter. Each platform's completion path (activity result for LINE,
 * Credential Manager callback for Google, static callbacks for Facebook and WeChat) ends in
 * SetResult, which writes one JSON object into s_result. PollResult hands that string over once
 * and clears it. Logout closes the accept window, so late callbacks are dropped, and then signs
 * out of Facebook, Google and LINE.
 */
package com.fensaria;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.cocos.lib.GlobalObject;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Login {
    private static final String TAG = "Login";
    private static final String PLATFORM_LINE = "LINE";
    private static final String PLATFORM_GOOGLE = "GOOGLE";
    private static final String PLATFORM_WECHAT = "WECHAT";
    private static final String PLATFORM_FACEBOOK = "FACEBOOK";
    /**
     * Values written to the status field of each result JSON.
     */
    private static final String STATUS_SUCCESS = "SUCCESS";
    private static final String STATUS_CANCEL = "CANCEL";
    private static final String STATUS_FAIL = "FAIL";
    /**
     * Codes for failures found by this class itself rather than reported by an SDK.
     */
    private static final String CODE_NO_RESULT = "NO_RESULT";
    private static final String CODE_NOT_INSTALLED = "NOT_INSTALLED";
    private static final String CODE_SEND_FAILED = "SEND_FAILED";
    /**
     * OnActivityResult matches this request code to send the LINE login screen's result to
     * OnLineResult.
     */
    private static final int REQUEST_CODE_LINE = 601;
    /**
     * When the running app's package name equals this value, the _OFFICIAL LINE channel id and
     * WeChat app id are used; any other package gets the plain ones.
     */
    private static final String OFFICIAL_PACKAGE_NAME = "com.fensaria.mjstar31official";
    private static final String LINE_CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";
    private static final String LINE_CHANNEL_ID_OFFICIAL = "YOUR_LINE_CHANNEL_ID_OFFICIAL";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_APP_ID_OFFICIAL = "YOUR_WECHAT_APP_ID_OFFICIAL";
    private static final String GOOGLE_SERVER_CLIENT_ID =
            "YOUR_GOOGLE_SERVER_CLIENT_ID";
    /**
     * Scope and state sent in the WeChat SendAuth request; the auth code for it comes back through
     * OnWechatResult.
     */
    private static final String WECHAT_SCOPE = "snsapi_userinfo";
    private static final String WECHAT_STATE = "authorization_code";
    /**
     * A single background thread runs the Google Credential Manager callbacks and the LINE logout
     * call, so these tasks run one at a time, off the UI thread.
     */
    private static final Executor GOOGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    // Results are only stored between Start and Logout.
    private static boolean s_acceptResults = false;
    /**
     * Latest result as a JSON string, or empty when none is pending; it is read and written only
     * under the Login.class lock, which the synchronized blocks, SetResult and PollResult all
     * share.
     */
    private static String s_result = "";

    /**
     * Closes the accept window first, under the lock, so a callback still in flight from an
     * earlier Start is discarded by SetResult and does not surface after logout. The sign-outs
     * then run on the UI thread, each in its own try so that one failing does not stop the others;
     * failures are only logged and no result is reported.
     */
    public static void Logout() {
        synchronized (Login.class) {
            s_acceptResults = false;
            s_result = "";
        }
        Activity activity = GlobalObject.getActivity();
        if (activity == null) {
            Log.e(TAG, "Logout failed: Activity is unavailable");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    Log.e(TAG, "Facebook logout failed: " + e);
                }

                try {
                    // The clear call's callback runs on GOOGLE_EXECUTOR and only logs an error.
                    CredentialManager.Companion.create(activity.getApplicationContext())
                            .clearCredentialStateAsync(
                                    new ClearCredentialStateRequest(),
                                    null,
                                    GOOGLE_EXECUTOR,
                                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                                        @Override
                                        public void onResult(Void result) {
                                        }

                                        @Override
                                        public void onError(ClearCredentialException e) {
                                            Log.e(TAG, "Google clearCredentialState failed: " + e);
                                        }
                                    });
                } catch (Exception e) {
                    Log.e(TAG, "Google logout failed: " + e);
                }

                // Same package-name test as StartLine, so logout targets the channel that login
                // used.
                final String channelId = OFFICIAL_PACKAGE_NAME.equals(activity.getApplication().getPackageName())
                        ? LINE_CHANNEL_ID_OFFICIAL
                        : LINE_CHANNEL_ID;
                // The LINE client's logout returns its response directly, so the call is handed to
                // the background executor instead of running on the UI thread.
                GOOGLE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LineApiResponse<?> result = new LineApiClientBuilder(
                                    activity.getApplicationContext(),
                                    channelId).build().logout();
                            if (!result.isSuccess()) {
                                Log.e(TAG, "LINE logout failed: " + result.getErrorData());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "LINE logout failed: " + e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true as soon as the request is posted to the UI thread; the outcome arrives later
     * through OnGoogleResult or onError on GOOGLE_EXECUTOR. False only means there was no
     * activity.
     */
    private static boolean StartGoogle() {
        Activity activity = GlobalObject.getActivity();
        if (activity == null) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CredentialManager credentialManager =
                            CredentialManager.Companion.create(activity.getApplicationContext());
                    // Lists all Google accounts on the device, not only ones used before, and
                    // always shows the picker instead of choosing an account automatically; the
                    // server client id is the one the ID token is requested for.
                    GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                            .setFilterByAuthorizedAccounts(false)
                            .setAutoSelectEnabled(false)
                            .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
                            .build();
                    GetCredentialRequest request = new GetCredentialRequest.Builder()
                            .addCredentialOption(googleIdOption)
                            .build();
                    credentialManager.getCredentialAsync(
                            activity,
                            request,
                            new CancellationSignal(),
                            GOOGLE_EXECUTOR,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override
                                public void onResult(GetCredentialResponse result) {
                                    OnGoogleResult(result);
                                }

                                @Override
                                public void onError(GetCredentialException e) {
                                    Log.e(TAG, "Google getCredential failed: " + e);
                                    // Dismissing the picker maps to CANCEL; any other
                                    // GetCredentialException is FAIL, with the exception's type
                                    // string as code.
                                    SetResult(
                                            PLATFORM_GOOGLE,
                                            e instanceof GetCredentialCancellationException
                                                    ? STATUS_CANCEL : STATUS_FAIL,
                                            "",
                                            "",
                                            e.getType(),
                                            String.valueOf(e.getMessage()));
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, "StartGoogle failed: " + e);
                    // Because Start has already returned true, errors while building or sending
                    // the request are reported as FAIL with code INTERNAL_ERROR.
                    SetResult(PLATFORM_GOOGLE, STATUS_FAIL, "", "",
                            "INTERNAL_ERROR", String.valueOf(e));
                }
            }
        });
        return true;
    }

    /**
     * Runs on the calling thread rather than posting to the UI thread. The login screen's result
     * returns as an activity result with REQUEST_CODE_LINE and reaches OnLineResult only through
     * OnActivityResult. An exception here returns false and records no result.
     */
    private static boolean StartLine() {
        Activity activity = GlobalObject.getActivity();
        if (activity == null) {
            return false;
        }
        String channelId = activity.getApplication().getPackageName().equals(OFFICIAL_PACKAGE_NAME)
                ? LINE_CHANNEL_ID_OFFICIAL
                : LINE_CHANNEL_ID;
        try {
            // Requests profile, OpenID Connect and email scopes; OnLineResult reads the ID token
            // if LINE returns one.
            LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                    .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT, Scope.OC_EMAIL))
                    .build();
            Intent loginIntent = LineLoginApi.getLoginIntent(
                    activity.getApplicationContext(),
                    channelId,
                    params);
            activity.startActivityForResult(loginIntent, REQUEST_CODE_LINE);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "StartLine failed: " + e);
            return false;
        }
    }

    /**
     * Returns true even when WeChat is missing or sendReq fails, because those cases are already
     * recorded through SetResult. It returns false only when there is no activity or an exception
     * is thrown. After a sent request the outcome arrives through OnWechatResult.
     */
    private static boolean StartWechat() {
        Activity activity = GlobalObject.getActivity();
        if (activity == null) {
            return false;
        }
        try {
            String wechatAppId = GetWechatAppId(activity);
            IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, wechatAppId, false);
            // The app id is registered with the SDK before the install check and the request are
            // made.
            wxApi.registerApp(wechatAppId);
            if (!wxApi.isWXAppInstalled()) {
                SetResult(PLATFORM_WECHAT, STATUS_FAIL, "", "", CODE_NOT_INSTALLED,
                        "WeChat is not installed");
                return true;
            }
            SendAuth.Req request = new SendAuth.Req();
            request.scope = WECHAT_SCOPE;
            request.state = WECHAT_STATE;
            if (!wxApi.sendReq(request)) {
                SetResult(PLATFORM_WECHAT, STATUS_FAIL, "", "", CODE_SEND_FAILED,
                        "WXAPI sendReq failed");
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "StartWechat failed: " + e);
            return false;
        }
    }

    /**
     * A null intent means the login screen returned no data; it counts as CANCEL with code
     * NO_RESULT.
     */
    private static void OnLineResult(Intent data) {
        if (data == null) {
            SetResult(PLATFORM_LINE, STATUS_CANCEL, "", "", CODE_NO_RESULT, "");
            return;
        }
        try {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            switch (result.getResponseCode()) {
                case SUCCESS:
                    // The access token goes in token and the raw ID token in idToken, or an empty
                    // string when LINE returned no ID token.
                    SetResult(PLATFORM_LINE, STATUS_SUCCESS,
                            result.getLineCredential().getAccessToken().getTokenString(),
                            result.getLineIdToken() != null ? result.getLineIdToken().getRawString() : "",
                            "", "");
                    return;
                case CANCEL:
                    SetResult(PLATFORM_LINE, STATUS_CANCEL, "", "",
                            result.getResponseCode().name(), result.getErrorData().toString());
                    return;
                // Every other response code is FAIL, with the enum constant's name as code and the
                // error data as message.
                default:
                    SetResult(PLATFORM_LINE, STATUS_FAIL, "", "",
                            result.getResponseCode().name(), result.getErrorData().toString());
            }
        } catch (Exception e) {
            // Exceptions while reading the intent or the credential fields become FAIL with code
            // INTERNAL_ERROR.
            Log.e(TAG, "OnLineResult failed: " + e);
            SetResult(PLATFORM_LINE, STATUS_FAIL, "", "",
                    "INTERNAL_ERROR", String.valueOf(e));
        }
    }

    /**
     * Accepts only a CustomCredential whose type is the Google ID token type. Its data bundle is
     * parsed into a GoogleIdTokenCredential, and the ID token is reported in the token field while
     * idToken stays empty.
     */
    private static void OnGoogleResult(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential
                && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                        .equals(credential.getType())) {
            GoogleIdTokenCredential googleCredential =
                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            SetResult(PLATFORM_GOOGLE, STATUS_SUCCESS, googleCredential.getIdToken(), "",
                    "", "");
            return;
        }
        // Any other credential is FAIL with code UNEXPECTED_CREDENTIAL and the credential type as
        // message.
        SetResult(PLATFORM_GOOGLE, STATUS_FAIL, "", "", "UNEXPECTED_CREDENTIAL",
                String.valueOf(credential.getType()));
    }

    /**
     * Clears any stale result and opens the accept window before dispatching, so a result left
     * from an earlier attempt cannot be polled after a new start. Platform names must match
     * exactly, including case; an unknown name or null returns false and leaves the window open.
     * Otherwise the starter's value is returned as is.
     */
    public static boolean Start(String platform) {
        synchronized (Login.class) {
            s_result = "";
            s_acceptResults = true;
        }
        if (PLATFORM_LINE.equals(platform)) {
            return StartLine();
        } else if (PLATFORM_GOOGLE.equals(platform)) {
            return StartGoogle();
        } else if (PLATFORM_FACEBOOK.equals(platform)) {
            return StartFacebook();
        } else if (PLATFORM_WECHAT.equals(platform)) {
            return StartWechat();
        }
        return false;
    }

    /**
     * Only launches FacebookLoginActivity. Within this class, Facebook outcomes are recorded by
     * OnFacebookSuccess, OnFacebookCancel and OnFacebookError, which are package-private so
     * classes in this package can call them.
     */
    private static boolean StartFacebook() {
        Activity activity = GlobalObject.getActivity();
        if (activity == null) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(activity, FacebookLoginActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "StartFacebook failed: " + e);
                    SetResult(PLATFORM_FACEBOOK, STATUS_FAIL, "", "",
                            "INTERNAL_ERROR", String.valueOf(e));
                }
            }
        });
        return true;
    }

    /**
     * Uses the same package-name choice as StartWechat. The activity is used without a null check,
     * so the caller must pass a non-null one.
     */
    public static String GetWechatAppId(Activity activity) {
        return OFFICIAL_PACKAGE_NAME.equals(activity.getApplication().getPackageName())
                ? WECHAT_APP_ID_OFFICIAL
                : WECHAT_APP_ID;
    }

    /**
     * Returns true only for REQUEST_CODE_LINE, meaning the result was handled. resultCode is not
     * examined, because the LINE outcome is read from the intent.
     */
    public static boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LINE) {
            OnLineResult(data);
            return true;
        }
        return false;
    }

    public static void OnWechatResult(int errorCode, String authCode, String errorMessage) {
        // Both user cancel and auth denial count as CANCEL. On ERR_OK the authCode is stored in
        // the token field.
        if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL
                || errorCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            SetResult(PLATFORM_WECHAT, STATUS_CANCEL, "", "", String.valueOf(errorCode),
                    String.valueOf(errorMessage));
        } else if (errorCode != BaseResp.ErrCode.ERR_OK) {
            // Any other non-OK code is FAIL; the numeric code is stored as text, and a null
            // message becomes the string "null".
            SetResult(PLATFORM_WECHAT, STATUS_FAIL, "", "", String.valueOf(errorCode),
                    String.valueOf(errorMessage));
        } else {
            // authCode is stored as given; if it is null, JSONObject.put removes the token key
            // instead of storing a value.
            SetResult(PLATFORM_WECHAT, STATUS_SUCCESS, authCode, "", "", "");
        }
    }

    /**
     * Read-and-clear under the class lock, so each result is returned once and later calls return
     * an empty string until SetResult stores another. Clearing leaves the accept window open, so a
     * later callback for the same attempt can still store a result.
     */
    public static synchronized String PollResult() {
        String result = s_result;
        s_result = "";
        return result;
    }

    /**
     * Overload for every platform that reports no user id; it passes an empty userId.
     */
    private static void SetResult(String platform, String status, String token, String idToken,
                                  String code, String message) {
        SetResult(platform, status, token, idToken, "", code, message);
    }

    /**
     * Drops the result while the window is closed, that is, before the first Start or after
     * Logout. Otherwise the new JSON replaces any unpolled result, so only the latest outcome is
     * kept. Unknown fields are written as empty strings; for example, a Google success gives
     * platform GOOGLE, status SUCCESS, the ID token in token, and empty idToken, userId, code and
     * message.
     */
    private static synchronized void SetResult(String platform, String status, String token,
                                               String idToken, String userId, String code,
                                               String message) {
        if (!s_acceptResults) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("platform", platform);
            result.put("status", status);
            result.put("token", token);
            result.put("idToken", idToken);
            result.put("userId", userId);
            result.put("code", code);
            result.put("message", message);
            s_result = result.toString();
        } catch (Exception e) {
            Log.e(TAG, "SetResult failed: " + e);
        }
    }

    static void OnFacebookCancel() {
        // CANCEL serves as both status and code.
        SetResult(PLATFORM_FACEBOOK, STATUS_CANCEL, "", "", STATUS_CANCEL, "");
    }

    static void OnFacebookError(FacebookException error) {
        Log.e(TAG, "Facebook login failed: " + error);
        // Every Facebook error shares code FACEBOOK_ERROR; only the message tells them apart.
        SetResult(PLATFORM_FACEBOOK, STATUS_FAIL, "", "", "FACEBOOK_ERROR",
                String.valueOf(error.getMessage()));
    }

    static void OnFacebookSuccess(AccessToken accessToken) {
        // This is the only path that fills userId, which is taken from the access token; idToken
        // stays empty.
        SetResult(PLATFORM_FACEBOOK, STATUS_SUCCESS, accessToken.getToken(), "",
                accessToken.getUserId(), "", "");
    }
}
