/*
 * Builds the notification from the broadcast's extra and posts it through NotificationManager;
 * setAutoCancel makes a tap dismiss it.
 */
package com.lormefen.swiftnav;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lormefen.nbc_2013.R;

/**
 * Fires the reminder that SessionDetailActivity schedules for a favourite session: a status bar
 * notification with the intent's "alarmMessage" text.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("alarmMessage");
		Log.d("EVENT_APP", "alarm: " + message);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.build();
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every reminder uses the same id, so a new one replaces one still showing instead of
		// appearing beside it.
		mgr.notify(1828636, notification);
	}
}
