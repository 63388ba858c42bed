/*
 * Turns incoming cloud push messages into a status-bar notification that opens LoginActivity on a
 * tab chosen by the message type. onReceive reads the type, message text, acknowledgement flag and
 * id from the intent extras and hands them to createNotification. createNotification packs them
 * into the launch intent and shows the text in a custom layout.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class C2DMMessageReceiver  extends  BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String scmdtype = intent.getStringExtra("type");
			try {
				String title, msg;
				
				// A missing or non-numeric type throws here; this and any failure inside
				// createNotification, such as a missing ack_required extra, is swallowed by the
				// empty catch and no notification appears.
				int cmdtype = Integer.parseInt(scmdtype);
				msg = intent.getStringExtra("message");
				title = msg;
				String ack = intent.getStringExtra("ack_required");
				String id = intent.getStringExtra("id");
				
				createNotification(context,title,cmdtype, ack, id);				
			} catch (Exception e) {			}
		}
	}

	public void createNotification(Context content, String alarmmsg, int cmdtype, String ackrequired, String id)   {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) content.getSystemService(ns);
		Intent intent = new Intent(content, LoginActivity.class);
		
		// Type 3 opens tab 3, type 2 opens tab 1, and every other type opens tab 0.
		if (cmdtype == 3) {
			intent.putExtra("selecttab", 3);
		}else if (cmdtype == 2) {		
			intent.putExtra("selecttab", 1);
		}else {
			intent.putExtra("selecttab", 0);
		}
		intent.putExtra("type",cmdtype);
		intent.putExtra("id",id);
		// Only the exact string "1" means an acknowledgement is required; any other value gives
		// false.
		if (ackrequired.compareTo("1") == 0) {
			intent.putExtra("ack_required",true);
		}else {
			intent.putExtra("ack_required",false);			
		}
		
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
		// whose extras are replaced by those of the newest message.
		PendingIntent contentIntent = 
			PendingIntent.getActivity(content, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		CharSequence contentTitle = "Camera Portal";


		RemoteViews notificationView = new RemoteViews(content.getPackageName(),R.layout.custom_notification);
		notificationView.setImageViewResource(R.id.notification_image, R.drawable.nyxapp_icon);


		int icon = R.drawable.nyxapp_icon;        // icon from resources        
		CharSequence tickerText = "" + contentTitle;  // ticker-text

		
		long when = System.currentTimeMillis();         // notification time
		Notification notification = new Notification(icon,tickerText,when);
		
		// the custom view carries the title and the message
		notification.setLatestEventInfo(content, "", "", contentIntent);
		notificationView.setTextViewText(R.id.notification_title, contentTitle);
		notificationView.setTextViewText(R.id.notification_text, alarmmsg);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Replaces the default layout that setLatestEventInfo built; that call still supplies the
		// content intent opened on tap.
		notification.contentView = notificationView;
		final int HELLO_ID = 0;
		// Always id 0, so each new message replaces the previous notification.
		mNotificationManager.notify(HELLO_ID, notification);

	}
}
