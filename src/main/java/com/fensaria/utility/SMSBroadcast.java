/*
 * Listens for the sent and delivered broadcasts of top-up SMS messages. Creating an instance
 * registers two receivers on the given activity, marked not exported. When the sent result
 * arrives, the code shows an alert and loads a pay web page whose URL is read from the config key
 * SMSSuccess or SMSFail. The delivered receiver only logs.
 */
package com.fensaria.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class SMSBroadcast {
	/**
	 * The sending side's PendingIntents must use these exact action strings to reach the receivers
	 * below.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	private final String LogTag = "SMSBroadcast";
	private BroadcastReceiver sentReceiver;
	private BroadcastReceiver deliveredReceiver;

	public SMSBroadcast(final Activity activity) {
		sentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultCode carries the SMS send status, and any value other than RESULT_OK is
				// treated as a failure.
				if (getResultCode() != Activity.RESULT_OK) {
					UrlConnect.ShowAlert("請確認手機功能是否正常", "SMS儲值簡訊發送失敗");
					Log.d(LogTag, "SMS儲值簡訊發送失敗");
					// The failure page URL comes from the config value "SMSFail" and is loaded
					// through CPlusConnect.
					CPlusConnect.GetInstance().CallLoadPayWebWithUrl(
							CPlusConnect.GetInstance().CallGetConfigValue(
									"SMSFail"));
				} else {
					UrlConnect.ShowAlert("SMS儲值簡訊發送成功", "SMS儲值簡訊發送成功");
					Log.d(LogTag, "SMS儲值簡訊發送成功");
					CPlusConnect.GetInstance().CallLoadPayWebWithUrl(
							CPlusConnect.GetInstance().CallGetConfigValue(
									"SMSSuccess"));
				}
			}
		};

		deliveredReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(LogTag, "SMS儲值成功");
			}
		};
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		ContextCompat.registerReceiver(activity, sentReceiver, new IntentFilter(SENT_SMS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, deliveredReceiver, new IntentFilter(DELIVERED_SMS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public static SMSBroadcast CreateSMSBroadcast(Activity activity) {
		return new SMSBroadcast(activity);
	}

}
