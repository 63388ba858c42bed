/*
 * Handles C2DM registration results. When the intent carries no unregistered extra, it resolves
 * the account's credentials, either from saved preferences with the password decrypted or from the
 * current session in SettingsActivity. It then sends the registration id with the device's
 * ANDROID_ID to the portal on an AsyncTask and stores the id in preferences. Unregistration is
 * only logged. createNotification builds a separate "Registration successful" notification that
 * opens RegistrationResultActivity; onReceive does not call it.
 */
package com.pelrilin.android.application.eyeguardcameraportal;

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

import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.R;
import com.pelrilin.android.application.cameraportal.RegistrationResultActivity;
import com.pelrilin.android.application.cameraportal.SettingsActivity;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

public class C2DMRegistrationReceiver extends BroadcastReceiver 
{
    private Context _context;
	
	public C2DMRegistrationReceiver () {
		System.out.println("Hello from C2DMRegistrationReceiver");
	}

	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
		String action = intent.getAction();
		_context = context;
		String unregistered = intent.getStringExtra("unregistered");
		String registration = intent.getStringExtra("registration_id");
		// Any intent without the unregistered extra is treated as a registration result, including
		// error replies, which are filtered further down.
		if( unregistered == null )
		{	    	
			SharedPreferences prefs = context.getSharedPreferences( "SettingsActivity" , Context.MODE_PRIVATE );
			boolean save_password = prefs.getBoolean("SAVEPASSWORD", false);
			String username = "";
			String password = "";
			// With a saved password, the stored value is ciphertext under
			// SettingsActivity._cryptKey; if decryption throws, the whole registration is
			// abandoned without sending or saving anything.
			if ( save_password == true )
			{
				username = prefs.getString("USERNAME", "");
				password = prefs.getString("PASSWORD", "");
				String decryptedPassword = null;
				try {
					decryptedPassword = SimpleCrypto.decrypt(SettingsActivity._cryptKey, password);
				}
				catch(Exception ex) {
					return;
				}
				password = decryptedPassword;
			}
			else
			{
				// Without saved credentials, the in-memory session values are used instead.
				username = SettingsActivity._currUserName;
				password = SettingsActivity._currPassword;
			}
			// An empty username means there is no account to register against, so nothing is sent
			// or saved.
			if( username.length() == 0)
				return;
			// look for additional information
			String error = intent.getStringExtra("error");
			// An error comes without a registration id: there is nothing to send or save.
			if( error != null )
				return;
	
			// ANDROID_ID identifies this device to the server alongside the registration id.
			String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// send the registration id to the server
			sendRegistrationIdToServer(context, username, password, deviceid, registration);
			// save the registration id for later usage
			saveRegistrationId(context, registration, prefs);
		} else 	{
			Log.d("C2DM", "C2DM unregister");
		}
	}

    

    // save to preferences
    private void saveRegistrationId(Context context, String registration,
		SharedPreferences prefs)
    {
        // Stored under c2dm_authentication in the same SettingsActivity preferences file that
        // holds the credentials; commit writes synchronously before returning.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("c2dm_authentication", registration);
        editor.commit();
    }
    

    

	/**
	 * Posts under id 0, the same id C2DMMessageReceiver uses, so this notification and a
	 * push-message notification replace each other.
	 */
	public void createNotification(Context context, String registrationid){
	NotificationManager notificationManager = (NotificationManager) 
      context.getSystemService(Context.NOTIFICATION_SERVICE);

	  int icon = R.drawable.nyxapp_icon; 
	  CharSequence tickerText = "Registration successful";
	  long when = System.currentTimeMillis(); 

	  Notification notification = new Notification(icon, tickerText, when); 
	  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  notification.defaults|= Notification.DEFAULT_SOUND;
	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	  

	  Intent notificationIntent = new Intent(context, RegistrationResultActivity.class);
	  notificationIntent.putExtra(
	    "registration_id", registrationid);
	  // With flags 0, if a matching PendingIntent already exists it is returned as is, keeping its
	  // earlier registration_id extra.
	  PendingIntent contentIntent = PendingIntent.getActivity(context,
		0, notificationIntent, 0);

	  CharSequence contentTitle = "Registration";
	  CharSequence contentText = "Successfully registered";


	  notification.setLatestEventInfo(context, contentTitle, contentText,
		contentIntent);
	  notificationManager.notify(0, notification); 
	 }

    /**
	* Send the registration id to the server
	*/
    public void sendRegistrationIdToServer(Context context, String username, String password, String deviceid, final String registration)
    {
    	SendRegIdTask task = new SendRegIdTask(context,username, password, deviceid,registration);
    	// execute runs doInBackground off the main thread, so onReceive returns before the server
    	// call finishes; the argument 0 is not read.
    	task.execute(0);
    }
    /**
     * Carries the credentials and ids into the background thread as fields, because doInBackground
     * receives only the unused Integer parameters.
     */
    private class SendRegIdTask extends AsyncTask<Integer,Integer,Integer>
	{
    	private Context _context;
    	private String _username;
    	private String _password;
    	private String _deviceid;
    	private String _registrationid;
    	
    	SendRegIdTask(Context context, String username, String password, String deviceid, String registrationid)
    	{
    		_context = context;
    		_username = username;
    		_password = password;
    		_deviceid = deviceid;
    		_registrationid = registrationid;
    	}
    	
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			// Uses the portal control keyed "1", the same key Mjpeg uses; the server address is
			// LoginActivity.proto followed by LoginActivity.hostname.
			IPortalControl ctrl = PortalFactory.getControl("1");
			ctrl.sendPushRegistrationIdToServer(_context, _username, _password,LoginActivity.proto + LoginActivity.hostname, _deviceid, _registrationid);
			return 0;
		}
		
	}
}
