/*
 * Receives the broadcasts from alarms that PushNotification schedules and turns them into
 * notifications through NotificationHelper, unless the app is in the foreground. The key from the
 * extras becomes the notification id, so a later alarm with the same key replaces the one shown.
 * Mode 0 posts a plain notification. A higher mode posts a custom view at once and, when an image
 * URL is given, downloads the image on a background thread and posts again with it.
 */
package com.fensaria;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fensaria.mjstar31.R;

/**
 * AlarmManager 觸發後，由系統回呼 onReceive
 * 負責建立並顯示本地通知
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    // ── 常數 ─────────────────────────────────────────────────────────────────
    private static final String TAG = "PushNotificationReceiver";
    /**
     * One channel id for every local notification, created through NotificationHelper before each
     * post.
     */
    private static final String CHANNEL_ID = "local_notification";
    /**
     * Every key that is not an integer falls back to id 0, so such notifications replace one
     * another.
     */
    private static final int FALLBACK_NOTIFY_ID = 0;
    /**
     * Also the mode used when the extra is missing.
     */
    private static final int MODE_SYSTEM_DEFAULT = 0;

    // Intent extra key，與 PushNotification.CreateAlarmIntent() 對應
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_BACKGROUND_COLOR = "backgroundColor";
    public static final String EXTRA_IMAGE_URL = "imageUrl";

    // ─────────────────────────────────────────────────────────────────────────
    // onReceive
    // ─────────────────────────────────────────────────────────────────────────
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String key = intent.getStringExtra(EXTRA_KEY);
        int mode = intent.getIntExtra(EXTRA_MODE, MODE_SYSTEM_DEFAULT);
        String backgroundColor = intent.getStringExtra(EXTRA_BACKGROUND_COLOR);
        String imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL);

        Log.d(TAG, "[PUSH] onReceive key: " + key + " mode: " + mode);

        // A skipped alarm is not rescheduled, so its notification is dropped.
        if (NotificationHelper.isAppInForeground(context)) {
            Log.d(TAG, "[PUSH] onReceive 略過：App 在前景");
            return;
        }

        ShowNotification(context, title, content, key, mode, backgroundColor, imageUrl);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ShowNotification
    // ─────────────────────────────────────────────────────────────────────────
    private void ShowNotification(Context context,
                                  String title, String content,
                                  String key, int mode,
                                  String backgroundColor, String imageUrl) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper.createChannel(context, nm, CHANNEL_ID);

            int notifyId = ParseNotifyId(key);

            NotificationCompat.Builder nb = NotificationHelper.createBuilder(context, CHANNEL_ID, title, content, notifyId);

            if (mode > MODE_SYSTEM_DEFAULT) {
                RemoteViews rv = NotificationHelper.buildCustomView(context, nb, title, content, backgroundColor);
                // Posted before the download so the notification appears without waiting for the
                // image.
                NotificationHelper.postNotification(nm, notifyId, nb);

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    DownloadImageThenUpdate(imageUrl, rv, nb, nm, notifyId);
                }
            } else {
                NotificationHelper.postNotification(nm, notifyId, nb);
            }
        } catch (Exception e) {
            Log.w(TAG, "[PUSH] ShowNotification fail: " + e.getMessage());
        }
    }

    // ── 背景執行緒下載圖片，完成後透過 Handler 回主執行緒更新 RemoteViews ──
    // onReceive 在主執行緒執行，不可在此做網路 I/O
    // 使用 goAsync() 拿到 PendingResult，在背景執行緒完成後再呼叫 .finish()
    private void DownloadImageThenUpdate(String imageUrl,
                                         RemoteViews rv,
                                         NotificationCompat.Builder nb,
                                         NotificationManager nm,
                                         int notifyId) {
        // goAsync keeps the broadcast alive past onReceive until finish is called. finish runs
        // from the posted task whether or not the download succeeds, because the post sits in
        // finally.
        final PendingResult pendingResult = goAsync();

        new Thread(() -> {
            Bitmap bmp = null;
            try {
                bmp = NotificationHelper.downloadBitmap(imageUrl);
            } finally {
                final Bitmap image = bmp;
                // 切回主執行緒更新 RemoteViews 並重新發出通知
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Without an image, the notification already posted stays as it is. With one,
                    // it is posted again under the same id to update it.
                    if (image != null) {
                        rv.setImageViewBitmap(R.id.imageBg, image);
                        NotificationHelper.postNotification(nm, notifyId, nb);
                    }
                    pendingResult.finish();
                });
            }
        }).start();
    }

    // ── 解析通知 ID（Key 為數字字串）────────────────────────────────────────
    // 解析失敗只寫 log，並使用預設 ID
    private static int ParseNotifyId(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            Log.w(TAG, "[PUSH] ParseNotifyId 不是整數字串: " + key);
            return FALLBACK_NOTIFY_ID;
        }
    }

}
