/*
 * Schedules and cancels local notifications through AlarmManager, each firing a broadcast to
 * PushNotificationReceiver, and wraps Firebase Messaging setup, token and topic calls for script.
 * The notification key goes into the intent's data URI, so AddLocalNotification and
 * RemoveLocalNotification can rebuild a matching PendingIntent from the key alone. The token is
 * cached in fcmToken: Initialize fetches it asynchronously, and UpdateToken stores it and tells
 * script through PushNotificationBridge when it changes. Failures are logged and not passed on.
 */
package com.fensaria;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cocos.lib.GlobalObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushNotification {

    // ── 常數 ─────────────────────────────────────────────────────────────────
    private static final String TAG = "PushNotification";
    /**
     * The key is appended to this prefix. PendingIntent matching compares the data URI but not
     * extras, so different keys get separate alarms.
     */
    private static final String ALARM_DATA_PREFIX = "star371://localnotification/";
    private static final int PERMISSION_REQUEST_CODE = 5371;
    private static final long MILLIS_PER_SECOND = 1000L;

    // ── 靜態狀態 ─────────────────────────────────────────────────────────────
    private static volatile String fcmToken = "";

    // ─────────────────────────────────────────────────────────────────────────
    // AddLocalNotification — 排程本地通知
    // imageUrl 一併存入 Intent Extra 傳至 Receiver 下載
    // ─────────────────────────────────────────────────────────────────────────
    public static void AddLocalNotification(String title, String content,
                                            String key, int time,
                                            int mode, String backgroundColor,
                                            String imageUrl) {
        try {
            Context context = GlobalObject.getContext();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // time is in seconds from now and is widened to long before multiplying, so large
            // values do not overflow int: 3600 gives now plus 3,600,000 ms. A zero or negative
            // time puts the trigger in the past, and AlarmManager then delivers it right away.
            long triggerAt = System.currentTimeMillis() + (time * MILLIS_PER_SECOND);
            PendingIntent pi = CreateAlarmIntent(context, title, content, key, mode, backgroundColor, imageUrl);
            // set replaces any alarm already scheduled for the same PendingIntent, so adding a key
            // again reschedules it. The alarm is not exact, so delivery can come later than
            // triggerAt.
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            Log.d(TAG, "[PUSH] AddLocalNotification key: " + key
                    + " time: " + time + " mode: " + mode);
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] AddLocalNotification fail: " + e.getMessage());
        }
    }

    // ── 建立本地通知的 PendingIntent（Add / Remove 共用） ────────────────────
    private static PendingIntent CreateAlarmIntent(Context context,
                                                   String title, String content,
                                                   String key, int mode,
                                                   String backgroundColor,
                                                   String imageUrl) {
        Intent intent = new Intent(context, PushNotificationReceiver.class);
        // 以 key 作為 Data URI，使每個 key 對應不同的 PendingIntent
        intent.setData(Uri.parse(ALARM_DATA_PREFIX + key));
        intent.putExtra(PushNotificationReceiver.EXTRA_TITLE, title);
        intent.putExtra(PushNotificationReceiver.EXTRA_CONTENT, content);
        intent.putExtra(PushNotificationReceiver.EXTRA_KEY, key);
        intent.putExtra(PushNotificationReceiver.EXTRA_MODE, mode);
        intent.putExtra(PushNotificationReceiver.EXTRA_BACKGROUND_COLOR, backgroundColor);
        intent.putExtra(PushNotificationReceiver.EXTRA_IMAGE_URL, imageUrl);

        // All keys share request code 0, since the data URI tells them apart. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing intent for the same key, and FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GetFCMToken — 取得目前 FCM Token
    // ─────────────────────────────────────────────────────────────────────────
    public static String GetFCMToken() {
        return fcmToken;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Initialize — 初始化 Firebase 並取得 FCM Token
    // ─────────────────────────────────────────────────────────────────────────
    public static void Initialize() {
        try {
            Context context = GlobalObject.getContext();
            // Firebase must be initialized before the FirebaseMessaging.getInstance call below.
            FirebaseApp.initializeApp(context);
            boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            Log.d(TAG, "[PUSH] notificationsEnabled: " + enabled);

            // The token arrives later in the listener. Until then GetFCMToken returns the cached
            // value, which is empty on a fresh start.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "[PUSH] getToken fail: " + task.getException());
                            return;
                        }
                        UpdateToken(task.getResult());
                    });
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] Initialize fail: " + e.getMessage());
        }
    }

    // ── 通知 JS Token 變更 ───────────────────────────────────────────────────
    private static void NotifyTokenChanged(String token) {
        // Guarded by typeof so the call is skipped when the bridge is not defined in script.
        String js = "typeof PushNotificationBridge != 'undefined'"
                + " && PushNotificationBridge.NotifyTokenChanged('" + token + "');";
        JsCall.EvalString(js);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // RemoveLocalNotification — 以 key 取消排程
    // ─────────────────────────────────────────────────────────────────────────
    public static void RemoveLocalNotification(String key) {
        try {
            Context context = GlobalObject.getContext();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Extras are left empty because matching ignores them. Only the key in the data URI
            // has to equal the one used when the alarm was added.
            PendingIntent pi = CreateAlarmIntent(context, "", "", key, 0, "", "");
            am.cancel(pi);
            Log.d(TAG, "[PUSH] RemoveLocalNotification key: " + key);
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] RemoveLocalNotification fail: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // RequestNotificationPermission — Android 13+，發出系統通知授權 dialog
    // ─────────────────────────────────────────────────────────────────────────
    public static void RequestNotificationPermission() {
        // Below Android 13 POST_NOTIFICATIONS is not a runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // The grant result goes back to the activity under PERMISSION_REQUEST_CODE, and nothing in
        // this class reads it.
        try {
            Activity activity = GlobalObject.getActivity();
            activity.requestPermissions(
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    PERMISSION_REQUEST_CODE
            );
            Log.d(TAG, "[PUSH] requestPermissions sent");
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] RequestNotificationPermission fail: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SubscribeToTopic — 訂閱 FCM Topic
    // ─────────────────────────────────────────────────────────────────────────
    public static void SubscribeToTopic(String topic) {
        try {
            // The returned task is not observed, so this log only means the request was issued,
            // not that it succeeded.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Log.d(TAG, "[PUSH] SubscribeToTopic: " + topic);
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] SubscribeToTopic fail: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // UnsubscribeFromTopic — 取消訂閱 FCM Topic
    // ─────────────────────────────────────────────────────────────────────────
    public static void UnsubscribeFromTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            Log.d(TAG, "[PUSH] UnsubscribeFromTopic: " + topic);
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] UnsubscribeFromTopic fail: " + e.getMessage());
        }
    }

    // ── 更新 FCM Token，Token 變更時通知 JS ──────────────────────────────────
    static void UpdateToken(String token) {
        // Null is stored as empty, and script is told only when the token changes to a non-empty
        // value. Example: "" to "abc" notifies, "abc" again does not, and "abc" to "" stores empty
        // without notifying.
        if (token == null) token = "";
        boolean same = token.equals(fcmToken);
        fcmToken = token;
        Log.d(TAG, "[PUSH] UpdateToken: " + fcmToken);
        if (!same && !token.isEmpty()) {
            NotifyTokenChanged(token);
        }
    }
}
