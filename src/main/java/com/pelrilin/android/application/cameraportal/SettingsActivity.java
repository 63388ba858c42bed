/*
 * Edits the PTZ-inversion and FPS-display flags and the login profile. These are stored in private
 * preferences and copied as extras onto the shared LoginActivity intents, so screens started from
 * those intents get the current values. onCreate loads the saved flags, user name and decrypted
 * password into the intents and registers for push once per process. The profile dialog reports
 * back through profileSettingsDone, which saves the user name and, if asked, the encrypted
 * password. It then updates the intents again, registers for push and refreshes push messages in
 * the background. Static helpers register and unregister push from any context.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrilin.android.application.dialog.ProfileSettingsDialog;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

public class SettingsActivity extends Activity implements ProfileSettingsDialog.ReadyListener
{
	public static final String AUTH = "c2dm_authentication";

	/**
	 * Public and static, so the current credentials outlive this activity; the two-argument
	 * tearDownPush reads them.
	 */
	public static String _currUserName = "";
	public static String _currPassword = "";
	/**
	 * The same key is passed to SimpleCrypto both to encrypt the saved password and to decrypt it.
	 */
	public static String _cryptKey  = "CRYPT_KEY_PLACEHOLDER";
	public static boolean _savePassword = false;
	
	private CheckBox _savePasswordCheckbox = null;
	
	private SharedPreferences _prefs = null;

	private CheckBox _invertPTZCheckbox;
	private CheckBox _showFPSCheckbox;

	private Button _profButton;

	private EditText _userNameEdit;
	private EditText _passwordEdit;
	
	private static final int DIALOG_PROFILE_SETTINGS = 1;
	
	/**
	 * Static, so push registration is attempted only on the first onCreate in the process, not
	 * each time the screen is reopened.
	 */
	private static boolean _pushEnabled = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		
		_profButton = (Button) findViewById(R.id.profileSettingsButton);
		_profButton.setTypeface(LoginActivity._fontRegular);

		TextView tv = (TextView) findViewById(R.id.userNameLabel);
		tv.setTypeface(LoginActivity._fontRegular);

		tv = (TextView) findViewById(R.id.passwordLabel);
		tv.setTypeface(LoginActivity._fontRegular);

		_prefs = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		
		_invertPTZCheckbox = (CheckBox) findViewById(R.id.invertPTZCheckbox);
		_invertPTZCheckbox.setChecked(_prefs.getBoolean("INVERT_PTZ", false));
		_invertPTZCheckbox.setTypeface(LoginActivity._fontRegular);
		// The camera intent gets the stored value at once, before the user changes anything.
		LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.invertPTZ", _invertPTZCheckbox.isChecked());
		_invertPTZCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two branches differ only in the value, so the preference and the intent
				// extra always change together; commit writes the preference synchronously.
				if(buttonView.isChecked())
				{
					SharedPreferences.Editor edit = _prefs.edit();
					edit.putBoolean("INVERT_PTZ", true);
					LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.invertPTZ", true);
					edit.commit();
				}
				else			
				{
					SharedPreferences.Editor edit = _prefs.edit();
					edit.putBoolean("INVERT_PTZ", false);
					LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.invertPTZ", false);
					edit.commit();
				}
			}
		});
		
		_showFPSCheckbox = (CheckBox) findViewById(R.id.showFPSCheckbox);
		_showFPSCheckbox.setChecked(_prefs.getBoolean("SHOW_FPS", false));
		_showFPSCheckbox.setTypeface(LoginActivity._fontRegular);
		LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.showFPS", _showFPSCheckbox.isChecked());
		_showFPSCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked())
				{
					SharedPreferences.Editor edit = _prefs.edit();
					edit.putBoolean("SHOW_FPS", true);
					LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.showFPS", true);
					edit.commit();
				}
				else			
				{
					SharedPreferences.Editor edit = _prefs.edit();
					edit.putBoolean("SHOW_FPS", false);
					LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.showFPS", false);
					edit.commit();
				}
			}
		});

		// The user name goes onto all four shared intents, while the PTZ and FPS flags went only
		// onto the camera intent.
		_currUserName = _prefs.getString("USERNAME", "");
		LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.username", _currUserName);
		LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.username", _currUserName);
		LoginActivity.facilityIntent.putExtra("com.pelrilin.portal.username",  _currUserName);
		LoginActivity.messagesIntent.putExtra("com.pelrilin.portal.username",  _currUserName);

		_savePassword = _prefs.getBoolean("SAVEPASSWORD", false);
		
		String cryptedPass = _prefs.getString("PASSWORD", "");
		// An empty stored value or a failed decrypt leaves _currPassword as it was, which is empty
		// at process start.
		if (cryptedPass != null && cryptedPass.length() > 0) {
			try {
				_currPassword = SimpleCrypto.decrypt(_cryptKey, cryptedPass);
			} catch (Exception e) {
			}
		}
		LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.password", _currPassword);
		LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.password", _currPassword);
		LoginActivity.facilityIntent.putExtra("com.pelrilin.portal.password", _currPassword);
		LoginActivity.messagesIntent.putExtra("com.pelrilin.portal.password", _currPassword);
		_savePassword = _prefs.getBoolean("SAVEPASSWORD", false);
		
		if (!_pushEnabled) {
			setupPush();
			_pushEnabled = true;
		}

		// An empty user name keeps the button text from the layout.
		if (_currUserName.length() > 0)
			_profButton.setText(_currUserName);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupPush()
	{
		// Registers only when both credentials are non-empty. For example, a saved user name with
		// no saved password skips registration, yet onCreate still sets _pushEnabled, so it is not
		// tried again there.
		if (_currPassword.length() > 0 && _currUserName.length() > 0) {
			// This is a C2DM registration request: "app" carries a PendingIntent that identifies
			// this app, and "sender" carries the sender ID from resources.
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", getString(R.string.push_sender_id));
			startService(registrationIntent);
		}
	}
	
	/**
	 * Unlike the instance version, this registers without checking for credentials.
	 */
	public static void setupPush(Context context) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", context.getString(R.string.push_sender_id));
		context.startService(registrationIntent);
	}
	
	public static void tearDownPush(Context context) {
		// Unregisters on the portal server first, keyed by the device's ANDROID_ID and the
		// protocol joined to the host name, and only then sends the C2DM unregister intent.
		IPortalControl ctrl = PortalFactory.getControl("1");
		ctrl.unregisterPushRegistrationIdOnServer(_currUserName, _currPassword, LoginActivity.proto + LoginActivity.hostname, 
												  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(unregIntent);
	}

	/**
	 * Same steps as the other overload, but with the given credentials instead of the static ones.
	 */
	public static void tearDownPush(Context context, String username, String password) {
		IPortalControl ctrl = PortalFactory.getControl("1");
		ctrl.unregisterPushRegistrationIdOnServer(username, password, LoginActivity.proto + LoginActivity.hostname, 
	  			  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(unregIntent);
	}

	public void onProfileClick(View v)
	{
		Dialog dlg = new ProfileSettingsDialog(this, this, _currUserName, _currPassword, _savePassword);
		dlg.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(LoginActivity._googleTracker !=null) LoginActivity._googleTracker.trackPageView("/android.settings");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();		
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private SettingsActivity getThis()
	{
		return this;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// When the password is not saved, the in-memory one is copied onto the camera, recordings
		// and facility intents so they still carry it after this screen closes.
		if (!_savePassword) {
			LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.password", _currPassword);
			LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.password", _currPassword);
			LoginActivity.facilityIntent.putExtra("com.pelrilin.portal.password", _currPassword);
		}
	}
	
	@Override
	public void profileSettingsDone(String username, String password,  boolean savePassword, boolean cancelled) {

		// A cancelled dialog changes no preference, field or intent.
		if (cancelled)
		{
			System.out.println("Profile settings was cancelled");
		}
		else
		{
			SharedPreferences.Editor edit = _prefs.edit();

			_currPassword = password;
			_savePassword = savePassword;
			if (_savePassword)
			{
				edit.putBoolean("SAVEPASSWORD", true);
				String cryptedPass = "";
				try {
					// If encryption throws, an empty PASSWORD is stored, so the next onCreate
					// finds nothing to decrypt.
					cryptedPass = SimpleCrypto.encrypt(_cryptKey, password);
				} catch (Exception e) {
				}
				edit.putString("PASSWORD", cryptedPass);
			}
			else
			{
				edit.putBoolean("SAVEPASSWORD", false);
				edit.putString("PASSWORD", "");
			}
			
			_currUserName = username;
			// An empty user name resets the button to the default profile text.
			if (_currUserName.length() > 0)
				_profButton.setText(_currUserName);
			else
				_profButton.setText(R.string.profile_button_text);
			
			LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.username", _currUserName);
			LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.username", _currUserName);
			LoginActivity.facilityIntent.putExtra("com.pelrilin.portal.username",  _currUserName);
			LoginActivity.messagesIntent.putExtra("com.pelrilin.portal.username",  _currUserName);
			LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.password", _currPassword);
			LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.password", _currPassword);
			LoginActivity.facilityIntent.putExtra("com.pelrilin.portal.password", _currPassword);
			LoginActivity.messagesIntent.putExtra("com.pelrilin.portal.password", _currPassword);

			// The user name is saved whether or not the password is.
			edit.putString("USERNAME", _currUserName);
			edit.commit();		
			
			// Uses the instance setupPush, so registration again needs both credentials to be
			// non-empty.
			setupPush();
			new UpdateMessagesTask(this).execute(0);
		}
	}
	
	private class UpdateMessagesTask extends AsyncTask<Integer, Integer, Integer>
	{
		Activity _act = null;

		public UpdateMessagesTask(Activity act) {
			_act = act;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			// Runs on an AsyncTask worker thread, after the new credentials have been committed
			// and put on the intents.
			PushMessagesUtils.refreshPushMessages(_act, _act);
			return 0;
		}
	}
}
