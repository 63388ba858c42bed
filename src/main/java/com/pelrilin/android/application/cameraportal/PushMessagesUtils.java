package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

/**
 * Messages are cached as JSON in the "SettingsActivity" preferences. MESSAGES_ISDIRTY is set when
 * new JSON is stored and cleared when it is read back.
 */
public class PushMessagesUtils {
	private static final String PUSHMESSAGES_KEY = "PUSHMESSAGES";
	/**
	 * Reset and recounted on each UpdateMessageTab call. The UI runnables read this field when
	 * they run.
	 */
	private static Integer _noOfUnreadMessages = 0;

	public static PushMessages getPushMessages(Context context) {
		PushMessages pm = null;
		
		SharedPreferences prefs = context.getSharedPreferences("SettingsActivity",  Context.MODE_PRIVATE); 
		String password = "";
		String username = prefs.getString("USERNAME", ""); 
		String cryptPassword = prefs.getString("PASSWORD", "");
		// A stored encrypted password takes precedence, otherwise the in-memory current password
		// is used. A failed decrypt leaves the password empty, so no request is made.
		if(cryptPassword != null && cryptPassword.length() != 0) {
			try {
				password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptPassword);
			} catch (Exception e) {
			}
		} else {
			password = SettingsActivity._currPassword;
		}		

		// Only ask the portal when we have a password
		if(password != null && password.length() > 0) {
			// Any portal error yields null, which callers treat as no messages.
			try {
				IPortalControl ctrl = PortalFactory.getControl("1");
				pm = ctrl.getPushMessages(context,LoginActivity.portalHostURL, username, password);
			} catch(Exception e) {
				// Ignore for now, if something wrong we assume that there are no push messages to pick up
			}
		}
		
		return pm;		
	}

	/**
	 * Drops the stored messages and reloads them into the message tab
	 * @param context
	 * @param act
	 */
	public static void refreshPushMessages(Context context,Activity act) {
		// Clearing first forces UpdateMessageTab to fetch from the portal and store the result.
		clearPushMessages(context);
		UpdateMessageTab(context,act);
	}

	/**
	 * Whether the stored messages changed since they were last read
	 * @param context
	 * @return
	 */
	public static boolean storageIsDirty(Context context) {
		SharedPreferences settingsPrefs = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE); 
		boolean isDirty = settingsPrefs.getBoolean("MESSAGES_ISDIRTY", false);
		return isDirty;
	}
	
	/**
	 * Reflect update in message tab
	 * @param pm
	 * @param act
	 */
	public static void UpdateMessageTab(PushMessages pm, Activity act) {
		_noOfUnreadMessages = 0;
		if(pm != null && pm.pushmessages != null) {
			for(final PushMessageData pd : pm.pushmessages) {
				if(pd != null) {
					// Unread means time_received is null or empty. Null entries are skipped.
					if(pd.time_received == null || pd.time_received.length() == 0)
						_noOfUnreadMessages++;
				}
			}

			if(LoginActivity._badgeMessages != null) {
				// The badge is checked again when the runnable runs: the tab screen may have been
				// closed, and its badge dropped, in between.
				if(_noOfUnreadMessages > 0) {
					act.runOnUiThread(new Runnable() {
						public void run() {
							if(LoginActivity._badgeMessages != null) {
								LoginActivity._badgeMessages.setText(_noOfUnreadMessages.toString()); 
								LoginActivity._badgeMessages.show();
							}
						}
					});
				} else {
					act.runOnUiThread(new Runnable() {
						public void run() {
							if(LoginActivity._badgeMessages != null)
								LoginActivity._badgeMessages.hide(); 
						}
					});
				}
			}
		} else {
			act.runOnUiThread(new Runnable() {
				public void run() {
					if(LoginActivity._badgeMessages != null)
						LoginActivity._badgeMessages.hide(); 
				}
			});
		}
	}

	/**
	 * Gets the push messages from a given json string
	 * @param json
	 * @return
	 */
	public static PushMessages getPushMessages(String json) {
		// Deserialize info
		GsonBuilder gb = new GsonBuilder();
		Gson gs = gb.create();
		PushMessages pm = gs.fromJson(json, PushMessages.class);
		return pm;
	}
	
	/**
	 * Load messages from storage
	 * @param context
	 * @return
	 */
	public static PushMessages getStoredPushMessages(Context context) {
		SharedPreferences settingsPrefs = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE); 
		PushMessages pm = null;
		String json = settingsPrefs.getString(PUSHMESSAGES_KEY, "");
		// A missing or empty entry returns null.
		if(json != null && json.length() > 0) {
			pm = getPushMessages(json);
		}	

		// Mark the stored messages as read
		SharedPreferences.Editor edit = settingsPrefs.edit();
		// Reading always clears the dirty flag, even when nothing was stored.
		edit.putBoolean("MESSAGES_ISDIRTY", false);
		edit.commit();
		return pm;
	}

	/**
	 * Loads the messages from storage, or from the portal when none are stored, and updates the message tab
	 * @param context
	 * @param act
	 */
	public static void UpdateMessageTab(Context context, Activity act) {
		SharedPreferences settingsPrefs = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE); 
		PushMessages pm = null;
		String json = settingsPrefs.getString(PUSHMESSAGES_KEY, "");
		// Stored JSON is used as is. The portal is asked only when nothing is stored, and only a
		// result with a message list is saved and flagged dirty.
		if(json != null && json.length() > 0) {
			pm = getPushMessages(json);
		} else {
			pm = getPushMessages(context);
			if(pm != null && pm.pushmessages != null) {
				// Serialize info
				GsonBuilder gb = new GsonBuilder();
				Gson gs = gb.create();
				json = gs.toJson(pm);
				if(json != null && json.length() > 0) {
					// Store json in settings. We will pull out data on given views 
					SharedPreferences.Editor edit = settingsPrefs.edit();
					edit.putString(PUSHMESSAGES_KEY, json);
					edit.putBoolean("MESSAGES_ISDIRTY", true);
					edit.commit();
				}
			}
		}
		UpdateMessageTab(pm,act);
	}
	
	/**
	 * Remove any persisted messages
	 * @param context
	 */
	public static void clearPushMessages(Context context) {
		SharedPreferences settingsPrefs = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = settingsPrefs.edit();
		edit.remove(PUSHMESSAGES_KEY);
		edit.commit();
	}
	
}
