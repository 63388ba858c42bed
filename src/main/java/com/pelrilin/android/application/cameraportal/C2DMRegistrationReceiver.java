/*
 * Handles the push-service registration broadcast. When a registration id arrives and a user name
 * is known, it sends the id, the user's credentials and the device's Android id to the portal
 * server, then stores the id in the shared settings. Credentials come either from the saved,
 * encrypted settings or from the values SettingsActivity holds in memory. The server call runs in
 * SendRegistrationIDtask on a background thread, so onReceive returns before it finishes.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

public class C2DMRegistrationReceiver extends BroadcastReceiver {

	private Context _context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this._context = context;
		
		// An unregistered extra marks an unregistration, which is only logged.
		if (intent.getStringExtra("unregistered") == null) {
			String registrationid = intent.getStringExtra("registration_id");
			SharedPreferences prefs = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
			String username, password;
			boolean pass_saved = prefs.getBoolean("SAVEPASSWORD", false);
			// Saved passwords are stored encrypted; if decryption throws, the broadcast is dropped
			// with nothing sent or saved.
			if (pass_saved) {
				username = prefs.getString("USERNAME", "");			
				password = prefs.getString("PASSWORD", "");			
				try {			
					password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, password);			
				}catch (Exception e) {
					return;
				}					
			}else {
				username = SettingsActivity._currUserName;
				password = SettingsActivity._currPassword;
			}
			// Without a user name nothing is sent or saved, the registration id included.
			if (username.length() != 0) {
				// An error comes without a registration id: there is nothing to send or save.
				if (intent.getStringExtra("error") != null)
					return;
				String deviceid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
				sendRegistrationIdToServer(context, username, password, deviceid, registrationid);
				// Runs right after the task is started, so the id is saved whatever the server
				// later answers.
				saveRegistrationId(context, registrationid, prefs);
			}
		}else {
			Log.d("C2DM", "C2DM unregister");
		}
	}

	 private  void saveRegistrationId(Context context,  String registrationId, SharedPreferences settings) {
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString("c2dm_authentication",  registrationId);
		 // commit writes synchronously, so the id is stored when this method returns.
		 editor.commit();
	 }

	/**
	 * Builds a notification with sound and vibration that clears itself when tapped and opens
	 * RegistrationResultActivity with the registration id.
	 */
	public void createNotification(Context content, String registrationid)   {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) content.getSystemService(ns);

		int icon = R.drawable.nyxapp_icon;        // icon from resources
		CharSequence tickerText = "Registration successful";
		long when = System.currentTimeMillis();         // notification time

		Notification notification = new Notification(icon,tickerText,when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;


		Intent intent = new Intent(content, RegistrationResultActivity.class);
		intent.putExtra("registration_id", registrationid);
		PendingIntent launchIntent = PendingIntent.getActivity( content, 0, intent, 0 ) ;
		CharSequence contentTitle =  "Registration";
		CharSequence contentText = "Successfully registered";


		notification.setLatestEventInfo(content, contentTitle, contentText,launchIntent);	
		mNotificationManager.notify(0, notification);

	}
	
	public void sendRegistrationIdToServer(Context context,  String username, String password, String deviceid, String registrationid) {

		// The server address is the login screen's protocol and host name joined together.
		SendRegistrationIDtask regTask = new  SendRegistrationIDtask(context, username,  password, deviceid, registrationid, LoginActivity.proto + LoginActivity.hostname) {
			
		};				
		// The 0 argument is not read by doInBackground.
		regTask.execute(0);
	}
	
	private class SendRegistrationIDtask extends AsyncTask<Integer, Integer, Integer> {
		protected Context _context;
		protected String _deviceid, _registrationid,_hostname,_username,_password;
		SendRegistrationIDtask(Context context, String username,  String password, String deviceid, String registrationid,  String hostname) {		
			_context = context;
			_password = password;
			_username = username;
			_registrationid = registrationid;
			_deviceid = deviceid;
			_hostname = hostname;
		}
	
		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs on a worker thread; the portal call's outcome is not checked and the task
			// always returns 0.
			IPortalControl ctrl = PortalFactory.getControl("1");
			ctrl.sendPushRegistrationIdToServer(_context, _username, _password, _hostname, _deviceid,_registrationid);
			return 0;
		}
	}

}
