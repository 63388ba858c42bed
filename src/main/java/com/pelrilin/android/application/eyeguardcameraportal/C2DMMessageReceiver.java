/*
 * Turns C2DM push messages into a status-bar notification. onReceive accepts only the RECEIVE
 * action, parses the numeric type and passes the message, acknowledgement flag and id to
 * createNotification. createNotification builds a custom-layout notification whose tap opens
 * LoginActivity with the tab, type, id and acknowledgement extras.
 */
package com.pelrilin.android.application.eyeguardcameraportal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.R;

public class C2DMMessageReceiver extends BroadcastReceiver { 
	 
	@Override 
	public void onReceive(Context context, Intent intent) { 
		String action = intent.getAction(); 

		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) { 
			String type = intent.getStringExtra("type"); 
			try {
				// A missing or non-numeric type makes parseInt throw, and the empty catch then
				// drops the message; any exception thrown inside createNotification is dropped the
				// same way.
				int type_int = Integer.parseInt(type);
				String message = intent.getStringExtra("message");
				String ack_required = intent.getStringExtra("ack_required");
				String id = intent.getStringExtra("id");
				createNotification(context, message,type_int,ack_required,id); 
			}
			catch (Exception ex) {	}
		} 
	} 

	public void createNotification(Context context, String text,int type,String ack_required_str,String id) { 
	    NotificationManager notificationManager = (NotificationManager) 
	            context.getSystemService(Context.NOTIFICATION_SERVICE); 
	 
	  
	    Intent notificationIntent = new Intent(context, LoginActivity.class); 
	    // Maps the push type to the tab LoginActivity opens: type 3 selects tab 3, type 2 selects
	    // tab 1, and any other type selects tab 0.
	    if (type == 3) notificationIntent.putExtra("selecttab", 3);
	    else if( type == 2) notificationIntent.putExtra("selecttab",1);
	    else notificationIntent.putExtra("selecttab", 0);
	    notificationIntent.putExtra("type", type);
	    notificationIntent.putExtra("id", id);
	    // Only the exact string "1" means an acknowledgement is required; a null string throws
	    // here, and the caller's catch then drops the message.
	    if (ack_required_str.compareTo("1") == 0)
	    	notificationIntent.putExtra("ack_required", true);
	    else
	    	notificationIntent.putExtra("ack_required", false);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
	    // extras, so a tap opens with the data of the latest message.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
	 
	    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
	    contentView.setImageViewResource(R.id.notification_image, R.drawable.nyxapp_icon);
	    
	    int icon = R.drawable.nyxapp_icon; 
	    CharSequence tickerText = "Camera Portal";  
	 
	     
	    Notification notification = new Notification(icon, tickerText, System.currentTimeMillis()); 
	     
	    // setLatestEventInfo supplies the tap intent; its empty title and text are not shown
	    // because the custom contentView is set below.
	    notification.setLatestEventInfo(context, "", "", contentIntent); 
	    contentView.setTextViewText(R.id.notification_title, tickerText);
	    contentView.setTextViewText(R.id.notification_text, text);
	    notification.flags |= Notification.FLAG_AUTO_CANCEL; 
	     
	    notification.contentView = contentView;
	    // Notification id 0 replaces any notification posted earlier under id 0, including the
	    // registration notification from the other receiver; FLAG_AUTO_CANCEL removes it when
	    // tapped.
	    notificationManager.notify(0, notification); 
	} 
}
