/*
 * Schedules a one-shot wake-up alarm per zone and, when it fires, posts the notification carried
 * inside the alarm's intent. setAlarm and cancelAlarm both build the broadcast PendingIntent
 * through createPendingIntent, so the intent used to cancel matches the one that was scheduled.
 * The alarm delivers that intent back to onReceive of this receiver class.
 */
package com.pelrilin.android.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;

public class ZoneAlarmNotifier extends BroadcastReceiver {

	private static int _id = 0;
	private static final int ZONEALARM_NOTIFICATION_ID = 1;
	private Context _context;
	private final String REMINDER_BUNDLE = "ZoneAlarmNotificationBundle";

	public ZoneAlarmNotifier() {
		super();
	}

	public void setAlarm(Context context, Bundle extras, int timeoutInSeconds, Notification notification, String zoneId) {
		_context = context;
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// create the pending intent
		PendingIntent pIntent = createPendingIntent(context, extras, notification, zoneId);

		// fire after the given number of seconds
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis());
		// The fire time is the current clock plus the timeout, so 90 fires 90 seconds from now;
		// RTC_WAKEUP wakes the device if it is asleep.
		time.add(Calendar.SECOND, timeoutInSeconds);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pIntent);
	}

	private PendingIntent createPendingIntent(Context context, Bundle extras, Notification notification, String zoneId ) {
		Intent intent = new Intent(context, ZoneAlarmNotifier.class);
		
		// Data and action both hold the zone id, and intents that differ only in extras count as
		// the same PendingIntent, so each zone has its own alarm and cancelAlarm can find it by
		// zone id alone.
		intent.setData(Uri.parse("custom://" + zoneId));
		intent.setAction("" + zoneId);
		intent.putExtra("notification", notification);
		intent.putExtra(REMINDER_BUNDLE, extras);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		return pendingIntent;
	}

	public void cancelAlarm(Context context, Bundle extras, Notification notification, String zoneId ) {
		PendingIntent intent = createPendingIntent(context, extras, notification, zoneId); 
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = intent.getParcelableExtra( "notification" );
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id, so a later alarm's notification replaces any earlier one still shown.
		notificationManager.notify(ZONEALARM_NOTIFICATION_ID, notification);
	}
	
}
