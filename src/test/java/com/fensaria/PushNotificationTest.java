/*
 * Tests local and remote notifications from PushNotification. Local notifications are scheduled as
 * AlarmManager alarms. FireAlarms triggers them, and the test then inspects what
 * NotificationManager shows, through shadows taken when each test instance is built. InBackground
 * marks the process as cached, because nothing is shown while the app is in the foreground.
 * CustomView inflates a notification's RemoteViews to read its title, message, background colour
 * and image. The remote test feeds PushNotificationService FCM intents and checks the token
 * scripts in Engine.JS, the subscribed topic set and the notification channel.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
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
import com.fensaria.mjstar31.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    /**
     * JUnit builds a new instance for each test, so every test starts the engine and takes fresh
     * shadows.
     */
    private final AppActivity m_activity = Engine.Start();
    private final ShadowAlarmManager m_alarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager m_shown = shadowOf((NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE));

    private void InBackground()
    {
        // A process entry with this package and pid at IMPORTANCE_CACHED makes the app count as in
        // the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(m_activity.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void FireAlarms()
    {
        // Fires every scheduled alarm, then idles the main looper so the work the alarms post runs
        // before the test inspects notifications.
        for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarms.getScheduledAlarms()) m_alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    private View CustomView(int id)
    {
        // Each call inflates a new view into a throwaway FrameLayout, so a later call sees changes
        // applied since; the Await below depends on that.
        return m_shown.getNotification(id).contentView.apply(m_activity, new FrameLayout(m_activity));
    }

    @Test
    public void localNotificationShowsCustomViewWithImage() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back when the image URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) { out.write(png.toByteArray()); }
        });
        server.start();
        try
        {
            InBackground();
            // Title, message, id "7", a delay of 3600 s, 1 for the custom view (0 gives the plain
            // notification tested later), an ARGB colour and an image URL.
            PushNotification.AddLocalNotification("Daily bonus", "Come back for 500 coins", "7", 3600, 1, "#FF336699",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
            // 3600 s is 3,600,000 ms from now, with 1000 ms of tolerance for the time spent
            // scheduling.
            assertEquals(System.currentTimeMillis() + 3600_000, m_alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
            FireAlarms();
            assertEquals("local_notification", m_shown.getNotification(7).getChannelId());
            // The image is downloaded from the local server asynchronously, so the test waits
            // until the ImageView holds a BitmapDrawable.
            Engine.Await(() -> ((ImageView) CustomView(7).findViewById(R.id.imageBg)).getDrawable() instanceof BitmapDrawable);
            View view = CustomView(7);
            assertTrue(((ImageView) view.findViewById(R.id.imageBg)).getDrawable() instanceof BitmapDrawable);
            assertEquals("Daily bonus", ((TextView) view.findViewById(R.id.title)).getText().toString());
            assertEquals("Come back for 500 coins", ((TextView) view.findViewById(R.id.message)).getText().toString());
            assertEquals(0xFF336699, ((ColorDrawable) view.findViewById(R.id.bg).getBackground()).getColor());
        }
        finally
        {
            // stop(0) shuts the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void removedForegroundAndPlainNotifications()
    {
        // The app is still in the foreground here, so the alarm fires with a 0 delay and nothing
        // is shown.
        PushNotification.AddLocalNotification("Hidden", "While playing", "1", 0, 0, "", "");
        FireAlarms();
        assertTrue(m_shown.getAllNotifications().isEmpty());

        InBackground();
        PushNotification.AddLocalNotification("Removed", "Never shown", "2", 60, 1, "", "");
        // The non-numeric id "daily" ends up as notification 0, as the check on getNotification(0)
        // below relies on.
        PushNotification.AddLocalNotification("Plain", "Text only", "daily", 120, 0, "", "");
        // "dark blue" is not a parseable colour; the notification is still shown with its custom
        // view, but with no background set.
        PushNotification.AddLocalNotification("Styled", "Bad colour", "3", 180, 1, "dark blue", "");
        // Removing "2" before the alarms fire leaves two shown: the plain one and "3".
        PushNotification.RemoveLocalNotification("2");
        FireAlarms();
        assertEquals(2, m_shown.getAllNotifications().size());
        assertNull(m_shown.getNotification(0).contentView);
        assertNull(CustomView(3).findViewById(R.id.bg).getBackground());
    }

    @Test
    public void remotePushTokenTopicsAndMessages()
    {
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        // onNewToken stores the token, so GetFCMToken returns it at once.
        service.onNewToken("fcm-rotated");
        assertEquals("fcm-rotated", PushNotification.GetFCMToken());
        // Initialize fetches a fresh token on the main looper. The expected scripts are one for
        // the rotated token and one for the fetched token, so the second Initialize with an
        // unchanged token adds none.
        PushNotification.Initialize();
        ShadowLooper.idleMainLooper();
        String token = PushNotification.GetFCMToken();
        assertTrue(token.startsWith("fcm-") && !token.equals("fcm-rotated"));
        PushNotification.Initialize();
        ShadowLooper.idleMainLooper();
        String js = "typeof PushNotificationBridge != 'undefined' && PushNotificationBridge.NotifyTokenChanged('%s');";
        assertEquals(Arrays.asList(String.format(js, "fcm-rotated"), String.format(js, token)), Engine.JS);

        PushNotification.SubscribeToTopic("news");
        // "bad topic!" has a space and "!", outside the characters FCM allows in topic names, so
        // it is not subscribed.
        PushNotification.SubscribeToTopic("bad topic!");
        PushNotification.SubscribeToTopic("events");
        PushNotification.UnsubscribeFromTopic("events");
        assertEquals(Collections.singleton("news"), FirebaseMessaging.TOPICS);
        PushNotification.UnsubscribeFromTopic("news");
        PushNotification.RequestNotificationPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(m_activity).getLastRequestedPermission().requestedPermissions));

        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(m_activity.getPackageName());
        // Checks that the manifest registers PushNotificationService for the FCM messaging action.
        assertEquals(PushNotificationService.class.getName(), m_activity.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        // m1 arrives while in the foreground, and m3 carries only data fields; neither is shown,
        // so m2 is the one notification.
        service.handleIntent(new Intent(event).putExtra("gcm.n.title", "Tournament").putExtra("google.message_id", "m1"));
        InBackground();
        service.handleIntent(new Intent(event).putExtra("gcm.n.body", "Final table starts").putExtra("google.message_id", "m2")
            .putExtra("gcm.notification.image", "#FF8800"));
        service.handleIntent(new Intent(event).putExtra("score", "12").putExtra("google.message_id", "m3"));
        assertEquals(1, m_shown.getAllNotifications().size());
        assertEquals("remote_notification", m_shown.getNotification("m2".hashCode()).getChannelId());
        // A six-digit colour sent under gcm.notification.image becomes the opaque background
        // 0xFFFF8800, and m2's notification id is "m2".hashCode().
        assertEquals(0xFFFF8800, ((ColorDrawable) CustomView("m2".hashCode()).findViewById(R.id.bg).getBackground()).getColor());
    }
}
