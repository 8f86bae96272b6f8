package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.fensaria.mjstar31.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    private AppActivity m_activity;
    private AlarmManager m_alarms;
    private NotificationManager m_notifications;

    private void Start()
    {
        m_activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        m_alarms = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
        m_notifications = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void InBackground()
    {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(m_activity.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void FireAlarms()
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(m_alarms).getScheduledAlarms()) shadowOf(m_alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void localNotificationShowsCustomViewWithImage() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) { out.write(png.toByteArray()); }
        });
        server.start();
        try
        {
            Start();
            InBackground();
            long now = System.currentTimeMillis();
            PushNotification.AddLocalNotification("Daily bonus", "Come back for 500 coins", "7", 3600, 1, "#FF336699",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(m_alarms).peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(now + 3600_000, alarm.getTriggerAtMs(), 1000);
            FireAlarms();
            Notification notification = shadowOf(m_notifications).getNotification(7);
            assertEquals("local_notification", notification.getChannelId());
            ImageView image = null;
            for (int i = 0; i < 300 && image == null; i++)
            {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                View view = shadowOf(m_notifications).getNotification(7).contentView.apply(m_activity, new FrameLayout(m_activity));
                assertEquals("Daily bonus", ((TextView) view.findViewById(R.id.title)).getText().toString());
                assertEquals("Come back for 500 coins", ((TextView) view.findViewById(R.id.message)).getText().toString());
                assertEquals(0xFF336699, ((ColorDrawable) view.findViewById(R.id.bg).getBackground()).getColor());
                ImageView candidate = view.findViewById(R.id.imageBg);
                if (candidate.getDrawable() instanceof BitmapDrawable) image = candidate;
            }
            assertNotNull(image);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void removedForegroundAndPlainNotifications()
    {
        Start();
        PushNotification.AddLocalNotification("Hidden", "While playing", "1", 0, 0, "", "");
        FireAlarms();
        assertTrue(shadowOf(m_notifications).getAllNotifications().isEmpty());

        InBackground();
        PushNotification.AddLocalNotification("Removed", "Never shown", "2", 60, 1, "", "");
        PushNotification.AddLocalNotification("Plain", "Text only", "daily", 120, 0, "", "");
        PushNotification.AddLocalNotification("Styled", "Bad colour", "3", 180, 1, "dark blue", "");
        PushNotification.RemoveLocalNotification("2");
        assertEquals(2, shadowOf(m_alarms).getScheduledAlarms().size());
        FireAlarms();
        assertEquals(2, shadowOf(m_notifications).getAllNotifications().size());
        assertNull(shadowOf(m_notifications).getNotification(0).contentView);
        View styled = shadowOf(m_notifications).getNotification(3).contentView.apply(m_activity, new FrameLayout(m_activity));
        assertNull(styled.findViewById(R.id.bg).getBackground());
    }

    @Test
    public void remotePushTokenTopicsAndMessages()
    {
        Start();
        CocosJavascriptJavaBridge.EVALUATED.clear();
        ServiceController<PushNotificationService> service = Robolectric.buildService(PushNotificationService.class).create();
        service.get().onNewToken("fcm-rotated");
        assertEquals("fcm-rotated", PushNotification.GetFCMToken());
        PushNotification.Initialize();
        ShadowLooper.idleMainLooper();
        String token = PushNotification.GetFCMToken();
        assertTrue(token.startsWith("fcm-") && !token.equals("fcm-rotated"));
        PushNotification.Initialize();
        ShadowLooper.idleMainLooper();
        String js = "typeof PushNotificationBridge != 'undefined' && PushNotificationBridge.NotifyTokenChanged('%s');";
        assertEquals(Arrays.asList(String.format(js, "fcm-rotated"), String.format(js, token)), CocosJavascriptJavaBridge.EVALUATED);

        PushNotification.SubscribeToTopic("news");
        PushNotification.SubscribeToTopic("bad topic!");
        PushNotification.SubscribeToTopic("events");
        PushNotification.UnsubscribeFromTopic("events");
        assertEquals(Collections.singleton("news"), FirebaseMessaging.TOPICS);
        PushNotification.UnsubscribeFromTopic("news");

        PushNotification.RequestNotificationPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(m_activity).getLastRequestedPermission().requestedPermissions));

        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(m_activity.getPackageName());
        assertEquals(PushNotificationService.class.getName(), m_activity.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        service.get().handleIntent(new Intent(event).putExtra("gcm.n.title", "Tournament").putExtra("google.message_id", "m1"));
        InBackground();
        service.get().handleIntent(new Intent(event).putExtra("gcm.n.body", "Final table starts").putExtra("google.message_id", "m2")
            .putExtra("gcm.notification.image", "#FF8800"));
        service.get().handleIntent(new Intent(event).putExtra("score", "12").putExtra("google.message_id", "m3"));
        assertEquals(1, shadowOf(m_notifications).getAllNotifications().size());
        Notification notification = shadowOf(m_notifications).getNotification("m2".hashCode());
        assertEquals("remote_notification", notification.getChannelId());
        View view = notification.contentView.apply(m_activity, new FrameLayout(m_activity));
        assertEquals(0xFFFF8800, ((ColorDrawable) view.findViewById(R.id.bg).getBackground()).getColor());
    }
}
