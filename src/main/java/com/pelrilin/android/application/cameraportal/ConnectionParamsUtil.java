/*
 * Finds the user name and password to connect with, preferring the saved encrypted password and
 * falling back to the in-memory one; if neither gives credentials it opens a dialog. The response
 * is returned at once, so with the dialog open the caller gets it unfilled, and
 * profileSettingsDone fills the same object later with status 0 for entered credentials or 1 for a
 * cancel.
 */
package com.pelrilin.android.application.cameraportal;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrilin.android.application.dialog.ProfileCredentialsDialog;
import com.pelrilin.android.security.SimpleCrypto;

public class ConnectionParamsUtil implements ProfileCredentialsDialog.ReadyListener {

	
	UserAndPassResponse _resp = new UserAndPassResponse();
	
	public static class UserAndPassResponse {
		public String _username;
		public String _password;
		public int _status;
	}
	
	public UserAndPassResponse getUserNameAndPassword(Context context) {
		SharedPreferences settingsPrefs = context.getApplicationContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE); 
		_resp._username  = settingsPrefs.getString("USERNAME", "");

		String cryptedPass  = settingsPrefs.getString("PASSWORD", "");
		if ((cryptedPass == null) || (cryptedPass.length() == 0)) {
			_resp._password = SettingsActivity._currPassword;
		}
		// && binds before ||: a saved user and password, or any non-empty password already in the
		// response, skip the dialog; with no saved password but an in-memory "abc", "abc" is used
		// as is.
		if ((_resp._username != null) && (cryptedPass != null) && (_resp._username.length() != 0) && (cryptedPass.length() != 0) || 
				(_resp._password != null) && (_resp._password.length() != 0)) {
			if ((_resp._password == null) || (_resp._password.length() == 0))  {
				try {
				_resp._password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
				}catch (Exception e) {}
			}
		}else {
			ProfileCredentialsDialog dlg = new ProfileCredentialsDialog( context, this, _resp._username, _resp._password);  
			dlg.show();
		}
		return _resp;
	}

	@Override
	public boolean profileSettingsDone(String username, String password,
			boolean cancelled) {
		if (!cancelled) {
			// The entered credentials go into the response that getUserNameAndPassword returned.
			_resp._username = username;
			_resp._password = password;
			_resp._status = 0;
		} else
			_resp._status = 1;
		// Nothing to try again here, so the dialog closes.
		return true;
	}
}
