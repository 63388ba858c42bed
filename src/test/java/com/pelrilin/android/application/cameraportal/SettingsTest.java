/*
 * Tests the Settings tab. The profile dialog saves the user and, when asked, the encrypted
 * password, and it hands the credentials to the tab intents and starts push registration. Checking
 * save-password raises a security warning, and refusing it or leaving the box unchecked clears the
 * stored password. The PTZ and FPS checkboxes go to the prefs and to the camera intent, and
 * ConnectionParamsUtil returns the stored credentials or opens a dialog when there are none.
 * PushTest reuses prefs, profileDialog and click.
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.pelrilin.android.security.SimpleCrypto;

public class SettingsTest extends AppRun {

	/**
	 * These are the private "SettingsActivity" prefs, which hold USERNAME, PASSWORD, SAVEPASSWORD,
	 * the checkbox flags and the AUTH registration id.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
	}

	/** Opens the profile dialog from the Settings tab and types a user and password. */
	static Dialog profileDialog(SettingsActivity settings, String user, String password) {
		// The dialog is returned with the fields filled but no button pressed, so each caller
		// chooses OK, Cancel or the checkbox.
		settings.findViewById(R.id.profileSettingsButton).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.userNameEdit)).setText(user);
		((EditText) dialog.findViewById(R.id.passwordEdit)).setText(password);
		return dialog;
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	@Test
	public void profileWithSavedPasswordStoresItEncryptedAndAsksForPush() throws Exception {
		LoginActivity tabs = launch();
		SettingsActivity settings = (SettingsActivity) tabs.getCurrentActivity();
		Dialog dialog = profileDialog(settings, "anna", "anna-pass");
		// Checking save-password opens the security warning, and the positive button keeps the box
		// checked.
		click(dialog, R.id.savePassCheckBox);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Security warning", shadowOf(warning).getTitle().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(dialog, R.id.okButton);

		assertEquals("anna", prefs().getString("USERNAME", ""));
		assertTrue(prefs().getBoolean("SAVEPASSWORD", false));
		// The password is stored encrypted with SettingsActivity._cryptKey, so decrypting it gives
		// back the typed text.
		assertEquals("anna-pass", SimpleCrypto.decrypt(SettingsActivity._cryptKey, prefs().getString("PASSWORD", "")));
		assertEquals("anna", ((Button) settings.findViewById(R.id.profileSettingsButton)).getText().toString());
		// OK puts the user and password on all four tab intents.
		for (Intent tab : new Intent[] { LoginActivity.cameraIntent, LoginActivity.facilityIntent, LoginActivity.recordingsIntent, LoginActivity.messagesIntent }) {
			assertEquals("anna", tab.getStringExtra("com.pelrilin.portal.username"));
			assertEquals("anna-pass", tab.getStringExtra("com.pelrilin.portal.password"));
		}
		// Saving the profile also starts the REGISTER service with the sender id from the
		// resources.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(settings.getString(R.string.push_sender_id), register.getStringExtra("sender"));
		// The unread count arrives asynchronously, and the portal reports 5 messages for anna.
		waitFor("the unread badge", () -> LoginActivity._badgeMessages.getVisibility() == View.VISIBLE);
		assertEquals("5", LoginActivity._badgeMessages.getText().toString());
	}

	@Test
	public void cancelChangesNothingAndSaveUncheckedOrRefusedClearsThePassword() throws Exception {
		savedCredentials("anna", "anna-pass");
		LoginActivity tabs = launch();
		// Tab 4 is the Settings tab.
		tabs.switchTab(4);
		SettingsActivity settings = (SettingsActivity) tabs.getCurrentActivity();
		// Clearing the started services lets the check after Cancel see only what Cancel started.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		click(profileDialog(settings, "erik", "erik-pass"), R.id.cancelButton);
		assertEquals("anna", prefs().getString("USERNAME", ""));
		assertEquals("anna-pass", LoginActivity.cameraIntent.getStringExtra("com.pelrilin.portal.password"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		Dialog dialog = profileDialog(settings, "erik", "erik-pass");
		// The box opens checked from the saved credentials, so this first click unchecks it.
		click(dialog, R.id.savePassCheckBox);
		assertFalse(((CheckBox) dialog.findViewById(R.id.savePassCheckBox)).isChecked());
		// Checked again, the warning asks; No unchecks the box.
		click(dialog, R.id.savePassCheckBox);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(((CheckBox) dialog.findViewById(R.id.savePassCheckBox)).isChecked());
		click(dialog, R.id.okButton);
		// Saving with the box unchecked stores an empty password and a false flag, while the tab
		// intents still get the typed password.
		assertFalse(prefs().getBoolean("SAVEPASSWORD", true));
		assertEquals("", prefs().getString("PASSWORD", "x"));
		assertEquals("erik", prefs().getString("USERNAME", ""));
		assertEquals("erik-pass", LoginActivity.messagesIntent.getStringExtra("com.pelrilin.portal.password"));
		// The badge changes to erik's unread count of 1.
		waitFor("erik's unread badge", () -> "1".equals(LoginActivity._badgeMessages.getText().toString()));
	}

	@Test
	public void invertPtzAndShowFpsAreSavedAndHandedToCameras() {
		LoginActivity tabs = launch();
		SettingsActivity settings = (SettingsActivity) tabs.getCurrentActivity();
		((CheckBox) settings.findViewById(R.id.invertPTZCheckbox)).performClick();
		((CheckBox) settings.findViewById(R.id.showFPSCheckbox)).performClick();
		assertTrue(prefs().getBoolean("INVERT_PTZ", false));
		assertTrue(prefs().getBoolean("SHOW_FPS", false));
		// Each checkbox click both saves its pref and sets the matching extra on the camera
		// intent.
		assertTrue(LoginActivity.cameraIntent.getBooleanExtra("com.pelrilin.portal.invertPTZ", false));
		assertTrue(LoginActivity.cameraIntent.getBooleanExtra("com.pelrilin.portal.showFPS", false));
	}

	@Test
	public void storedCredentialsAreGivenBackAndNoneOpensTheCredentialsDialog() throws Exception {
		LoginActivity tabs = launch();
		// With no stored user, the call returns an empty username and shows a dialog titled with
		// user_credentials_is_needed.
		ConnectionParamsUtil.UserAndPassResponse none = new ConnectionParamsUtil().getUserNameAndPassword(tabs);
		assertEquals("", none._username);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(tabs.getString(R.string.user_credentials_is_needed),
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.title)).getText().toString());

		savedCredentials("erik", "erik-pass");
		// The reset lets the null check below see only dialogs opened by the second call, which
		// must open none.
		ShadowDialog.reset();
		ConnectionParamsUtil.UserAndPassResponse stored = new ConnectionParamsUtil().getUserNameAndPassword(tabs);
		assertEquals("erik", stored._username);
		assertEquals("erik-pass", stored._password);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
