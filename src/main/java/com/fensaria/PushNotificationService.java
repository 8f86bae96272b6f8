/*
 * Shows Firebase Cloud Messaging notifications itself instead of leaving them to the base service.
 * handleIntent reads the title and body from the intent extras. When either is present and the app
 * is not in the foreground, ShowNotification picks a channel, posts through NotificationHelper,
 * and can refresh the post with a downloaded image. Messages with neither field go to the base
 * implementation, whose data payload onMessageReceived only logs. New registration tokens are
 * forwarded to PushNotification.UpdateToken.
 */
package com.fensaria;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fensaria.mjstar31.R;

import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService
{
  /**
   * Tries the short "gcm.n." key before the long "gcm.notification." key, so key "title" reads
   * "gcm.n.title" first. A null bundle yields null.
   */
  private static String GetNotificationValue(Bundle bundle, String key)
  {
    return bundle == null ? null : bundle.getString("gcm.n." + key) != null ? bundle.getString("gcm.n." + key) : bundle.getString("gcm.notification." + key);
  }

  private static int ParseNotifyId(Bundle extras)
  {
    String messageId = extras.getString("google.message_id");
    // Hashing the message id gives the same notification id each time a message is shown, so later
    // posts replace earlier ones. Without an id, the current time is truncated to an int.
    return messageId != null ? messageId.hashCode() : (int) System.currentTimeMillis();
  }

  private void ShowNotification(Bundle extras, String title, String body)
  {
    try
    {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      String channelId = GetNotificationValue(extras, "android_channel_id");
      if(channelId == null || channelId.isEmpty())
      {
        // A missing or empty channel id falls back to DEFAULT_CHANNEL_ID.
        channelId = DEFAULT_CHANNEL_ID;
      }
      NotificationHelper.createChannel(this, nm, channelId);
      int notifyId = ParseNotifyId(extras);
      NotificationCompat.Builder builder = NotificationHelper.createBuilder(this, channelId, title, body, notifyId);
      String imageUri = GetNotificationValue(extras, "image");
      if(imageUri != null && !imageUri.isEmpty())
      {
        // A value starting with "#" is passed to buildCustomView instead of being downloaded. Any
        // other value is treated as an image URI, and null is passed in its place.
        boolean isimage = !imageUri.startsWith("#");
        RemoteViews rv = NotificationHelper.buildCustomView(this, builder, title, body, isimage ? null : imageUri);
        // Posts before the download so the notification appears at once. Posting again with the
        // same notifyId updates it once the bitmap arrives.
        NotificationHelper.postNotification(nm, notifyId, builder);
        if(isimage)
        {
          // The download runs inline after the first post. A null bitmap leaves that first
          // notification unchanged.
          Bitmap bitmap = NotificationHelper.downloadBitmap(imageUri);
          if(bitmap != null)
          {
            rv.setImageViewBitmap(R.id.imageBg, bitmap);
            NotificationHelper.postNotification(nm, notifyId, builder);
          }
        }
      }
      else
      {
        NotificationHelper.postNotification(nm, notifyId, builder);
      }
    }
    catch (Exception e)
    {
      // Every failure is only logged, including one from the download, and nothing is retried.
      Log.w(TAG, "[PUSH] ShowNotification fail: " + e.getMessage());
    }
  }

  @Override
  public void handleIntent(Intent intent)
  {
    Bundle extras = intent.getExtras();
    String title = GetNotificationValue(extras, "title");
    String body = GetNotificationValue(extras, "body");
    Log.d(TAG, "[PUSH] handleIntent action: " + intent.getAction() + " messageId: " + ((extras == null) ? null : extras.getString("google.message_id")) + " title: " + title);

    // Only messages carrying a title or body get this handling. Everything else goes to the base
    // implementation.
    if(title != null || body != null)
    {
      if(NotificationHelper.isAppInForeground(this))
      {
        // In the foreground the message is dropped after this log line.
        Log.d(TAG, "[PUSH] handleIntent 略過：App 在前景");
      }
      else
      {
        ShowNotification(extras, title, body);
      }
    }
    else
    {
      super.handleIntent(intent);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    super.onMessageReceived(remoteMessage);
    Map<String,String> dataMap = remoteMessage.getData();
    for(Map.Entry<String,String> entry : dataMap.entrySet())
    {
      Log.d(TAG, "[PUSH] onMessageReceived data, " + entry.getKey() + "=" + entry.getValue());
    }
  }

  @Override
  public void onNewToken(String token)
  {
    super.onNewToken(token);
    // Every refreshed token is passed on, after the base class handles it.
    PushNotification.UpdateToken(token);
  }

  private static final String DEFAULT_CHANNEL_ID = "remote_notification";
  private static final String TAG = "PushNotification";
}
