package com.fensaria;

import android.app.NotificationManager;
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
  private static String GetNotificationValue(Bundle bundle, String key)
  {
    // Looks up the "gcm.n." key first and falls back to the "gcm.notification." key. A null bundle
    // yields null.
    return bundle == null ? null : bundle.getString("gcm.n." + key) != null ? bundle.getString("gcm.n." + key) : bundle.getString("gcm.notification." + key);
  }

  private static int ParseNotifyId(Bundle local)
  {
    String msgid = local.getString("google.message_id");
    // Hashing the message id makes a redelivered message reuse the same notification id. Without
    // an id, the current time truncated to int is used.
    return msgid != null ? msgid.hashCode() : (int) System.currentTimeMillis();
  }

  private void ShowNotification(Bundle local, String title, String body)
  {
    try
    {
      NotificationManager nm = (NotificationManager) getSystemService("notification");
      String chid = GetNotificationValue(local, "android_channel_id");
      if(chid == null || chid.isEmpty())
      {
        chid = DEFAULT_CHANNEL_ID;
      }
      NotificationHelper.createChannel(this, nm, chid);
      int msgId = ParseNotifyId(local);
      NotificationCompat.Builder builder = NotificationHelper.createBuilder(this, chid, title, body, msgId);
      String imageUri = GetNotificationValue(local, "image");
      if(imageUri != null && !imageUri.isEmpty())
      {
        // A value starting with "#" is passed to the custom view as is and nothing is downloaded.
        // Any other value is fetched as an image.
        boolean isimage = !imageUri.startsWith("#");
        RemoteViews rv = NotificationHelper.buildCustomView(this, builder, title, body, isimage ? null : imageUri);
        // Posts before the download so the notification appears at once. Posting again with the
        // same msgId updates it once the bitmap arrives.
        NotificationHelper.postNotification(nm, msgId, builder);
        if(isimage)
        {
          Bitmap bitmap = NotificationHelper.downloadBitmap(imageUri);
          if(bitmap != null)
          {
            rv.setImageViewBitmap(R.id.imageBg, bitmap);
            NotificationHelper.postNotification(nm, msgId, builder);
          }
        }
      }
      else
      {
        NotificationHelper.postNotification(nm, msgId, builder);
      }
    }
    catch (Exception e)
    {
      Log.w(TAG, "[PUSH] ShowNotification fail: " + e.getMessage());
    }
  }

  @Override
  public void handleIntent(Intent intent)
  {
    Bundle local = intent.getExtras();
    String title = GetNotificationValue(local, "title");
    String body = GetNotificationValue(local, "body");
    Log.d(TAG, "[PUSH] handleIntent action: " + intent.getAction() + " messageId: " + ((local == null) ? null : local.getString("google.message_id")) + " title: " + title);

    // Only messages with a title or body are shown here. Others go to the base class handling.
    if(title != null || body != null)
    {
      // While the app is in the foreground nothing is shown.
      if(NotificationHelper.isAppInForeground(this))
      {
        Log.d(TAG, "[PUSH] handleIntent 略過：App 在前景");
      }
      else
      {
        ShowNotification(local, title, body);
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
    for(Map.Entry<String,String> i : dataMap.entrySet())
    {
      Log.d(TAG, "[PUSH] onMessageReceived data, " + i.getKey() + "=" + i.getValue());
    }
  }

  @Override
  public void onNewToken(String token)
  {
    super.onNewToken(token);
    PushNotification.UpdateToken(token);
  }

  private static final String DEFAULT_CHANNEL_ID = "remote_notification";
  private static final String TAG = "PushNotification";
}
