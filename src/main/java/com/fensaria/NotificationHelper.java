/*
 * Static helpers for posting local notifications: createChannel registers the channel on API 26
 * and later, createBuilder makes a builder whose tap opens AppActivity, buildCustomView can swap
 * in a small custom layout, and postNotification shows the result under a notification id. The
 * channel should exist before posting, because the builder refers to it only by id.
 * isAppInForeground and downloadBitmap stand alone; they log failures and return false or null
 * instead of throwing.
 */
package com.fensaria;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cocos.game.AppActivity;
import com.fensaria.mjstar31.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

abstract class NotificationHelper
{
    static RemoteViews buildCustomView(Context ctx, NotificationCompat.Builder builder,
                                       String title, String message, String bgColor)
    {
            RemoteViews customView = new RemoteViews(ctx.getPackageName(), R.layout.notification_small);
            customView.setTextViewText(R.id.title, title);
            customView.setTextViewText(R.id.message, message);
            ApplyBackgroundColor(customView, bgColor);

            // The decorated style keeps the system header and icon around the custom content.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(customView);
        return customView;
    }

    private static void ApplyBackgroundColor(RemoteViews customView, String bgColor)
    {
        // A null or empty colour leaves the layout's own background.
        if (bgColor == null || bgColor.isEmpty()) return;

        try
        {
            // For example, "#FF0000" parses to 0xFFFF0000; an unparseable string throws, which is
            // only logged.
            int color = Color.parseColor(bgColor);
            customView.setInt(R.id.bg, "setBackgroundColor", color);
        } catch (IllegalArgumentException ex)
        {
                Log.w("PushNotification", "[PUSH] ApplyBackgroundColor 解析失敗: " + bgColor);
        }
    }

    static boolean isAppInForeground(Context ctx)
    {
        try
        {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

            // A null process list counts as background.
            if (procs == null) return false;

            int myPid = android.os.Process.myPid();

            for (ActivityManager.RunningAppProcessInfo p : procs)
            {
                if (p.pid == myPid)
                {
                    // Only an exact FOREGROUND importance counts, so a visible but not foreground
                    // process returns false, as does a missing entry.
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception ex)
        {
                Log.w("PushNotification", "[PUSH] IsAppInForeground fail: " + ex.getMessage());
        }

        return false;
    }

    static void createChannel(Context ctx, NotificationManager nm, String channelId)
    {
        // Channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel ch = new NotificationChannel(channelId, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    static NotificationCompat.Builder createBuilder(Context ctx, String channelId, String title, String body, int notifyId)
    {
        Intent intent = new Intent(ctx, AppActivity.class);
        // NEW_TASK allows a non-activity context, and CLEAR_TOP reuses an existing AppActivity
        // instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        piFlags |= PendingIntent.FLAG_IMMUTABLE;
        // Using notifyId as the request code keeps each notification's PendingIntent distinct.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notifyId, intent, piFlags);

        return new NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setOnlyAlertOnce(true);
    }

    static void postNotification(NotificationManager nm, int notifyId, NotificationCompat.Builder builder)
    {
        // Posting again with the same notifyId replaces the shown notification. setOnlyAlertOnce
        // keeps that replacement silent.
        nm.notify(notifyId, builder.build());
        Log.d("PushNotification", "[PUSH] 已送進通知欄 notifyId: " + notifyId);
    }

    static Bitmap downloadBitmap(String urlStr)
    {
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Each of the connect and read timeouts is 3 seconds.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            // decodeStream returns null for data that is not an image, so null means either
            // failure or undecodable content.
            return BitmapFactory.decodeStream(is);
        } catch (Exception ex)
        {
                Log.w("PushNotification", "[PUSH] DownloadBitmap fail: " + ex.getMessage());
            return null;
        } finally
        {
            if (conn != null) conn.disconnect();
        }
    }
}
