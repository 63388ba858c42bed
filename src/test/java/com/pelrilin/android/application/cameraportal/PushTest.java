/*
 * Tests push messaging by sending broadcasts with the c2dm intent actions and checking what the
 * app does with them. A registration id goes to the portal and into the prefs only once
 * credentials are saved, and an error leaves the stored id alone. Rotating the tab screen keeps
 * the device registered, while destroying it removes the device and its notification. A received
 * message posts a notification whose content intent opens the tab chosen by the message type. The
 * helpers share the Robolectric application, and deviceId runs before each test so the portal keys
 * the device as "device-1".
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;

import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppRun {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sends a broadcast as the C2DM service would. */
	static void c2dm(String action, String... extras) {
		// The action is the given suffix after the c2dm intent prefix; for example, "RECEIVE"
		// gives com.google.android.c2dm.intent.RECEIVE. The category is the package name, which
		// lets the app's own receiver match the broadcast.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app().getPackageName());
		// Extras come as key/value pairs, so callers pass an even count, as in ("registration_id",
		// "reg-1").
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app().sendBroadcast(intent);
		// Running the looper lets the receiver handle the broadcast before the caller asserts on
		// its effects.
		idle();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static Notification notification() {
		// This is the notification posted under id 0, or null when none is shown; each new message
		// replaces the one before it.
		return shadowOf(notifications()).getNotification(0);
	}

	/** The device's id, which the portal keeps its registration under. */
	@Before
	public void deviceId() {
		// The portal stores its registration under this id, and the tests look the device up as
		// "device-1".
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@Test
	public void registrationIdIsSentForTheSavedUserAndStored() throws Exception {
		// With no credentials saved yet, the id is neither sent to the portal nor stored under
		// AUTH.
		c2dm("REGISTRATION", "registration_id", "reg-0");
		assertTrue(portal.devices().isEmpty());
		assertNull(SettingsTest.prefs().getString(SettingsActivity.AUTH, null));

		savedCredentials("anna", "anna-pass");
		c2dm("REGISTRATION", "registration_id", "reg-1");
		// Sending the id happens off the main thread, so the test polls the portal instead of
		// asserting at once.
		waitFor("the device on the portal", () -> !portal.devices().isEmpty());
		Map<String, String> device = portal.devices().get("device-1");
		assertEquals("anna", device.get("user"));
		assertEquals("reg-1", device.get("registrationid"));
		assertEquals("reg-1", SettingsTest.prefs().getString(SettingsActivity.AUTH, null));

		// An error comes without an id: the id stays, here and in the other package's receiver.
		c2dm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("reg-1", SettingsTest.prefs().getString(SettingsActivity.AUTH, null));
		// The receiver of the eyeguardcameraportal package is called directly, because the
		// broadcast reaches only this package's receiver.
		new com.pelrilin.android.application.eyeguardcameraportal.C2DMRegistrationReceiver().onReceive(app(),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("reg-1", SettingsTest.prefs().getString(SettingsActivity.AUTH, null));
	}

	@Test
	public void closingWithoutSavedPasswordUnregistersButTurningDoesNot() {
		LoginActivity tabs = launch();
		Dialog dialog = SettingsTest.profileDialog((SettingsActivity) tabs.getCurrentActivity(), "erik", "erik-pass");
		// Pressing OK in the profile dialog saves the user with the save-password box left
		// unchecked, and this starts the REGISTER service.
		SettingsTest.click(dialog, R.id.okButton);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app()).getNextStartedService().getAction());
		c2dm("REGISTRATION", "registration_id", "reg-2");
		waitFor("the device on the portal", () -> !portal.devices().isEmpty());
		assertEquals("erik", portal.devices().get("device-1").get("user"));
		// A message of type 3 posts the notification that must still be there after the rotation
		// below.
		c2dm("RECEIVE", "type", "3", "message", "Hello", "id", "201", "ack_required", "0");

		Configuration landscape = new Configuration(tabs.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A configuration change recreates the activity, which the following assert checks; the
		// device must stay on the portal and the notification must stay shown.
		controller.configurationChange(landscape);
		idle();
		assertTrue(controller.get() != tabs);
		assertEquals(1, portal.devices().size());
		assertTrue(notification() != null);

		// Running the lifecycle to destroy outside a configuration change unregisters the device,
		// since no password is saved, and cancels the notification.
		controller.pause().stop().destroy();
		idle();
		assertTrue(portal.devices().isEmpty());
		assertNull(notification());
	}

	@Test
	public void messageNotificationOpensTheTabOfItsType() throws Exception {
		// Each pair is a message type and the tab it must select: type 1 opens tab 0, type 2 opens
		// tab 1, and type 3 opens tab 3.
		String[][] cases = { { "1", "0" }, { "2", "1" }, { "3", "3" } };
		for (String[] c : cases) {
			// The id is "10" plus the type, so type 2 gives id "102".
			c2dm("RECEIVE", "type", c[0], "message", "Alarm " + c[0], "id", "10" + c[0], "ack_required", "1");
			Intent open = shadowOf(notification().contentIntent).getSavedIntent();
			assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(Integer.parseInt(c[1]), open.getIntExtra("selecttab", -1));
			assertEquals("10" + c[0], open.getStringExtra("id"));
			assertEquals(Integer.parseInt(c[0]), open.getIntExtra("type", -1));
		}
		// The layout is inflated from the remote views; the text is "Alarm 3" because the last
		// message replaced the earlier ones.
		View shown = notification().contentView.apply(app(), null);
		assertEquals("Alarm 3", ((TextView) shown.findViewById(R.id.notification_text)).getText().toString());
		savedCredentials("anna", "anna-pass");
		// Launching with the notification's saved intent must select tab 3 and then open message
		// 103.
		LoginActivity tabs = launch(shadowOf(notification().contentIntent).getSavedIntent());
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		waitFor("message 103 opened", () -> {
			Intent message = shadowOf(app()).peekNextStartedActivity();
			return message != null && "103".equals(message.getStringExtra("id"));
		});

		notifications().cancelAll();
		// A type that is not a number posts no notification; cancelAll first makes sure no older
		// notification is left over.
		c2dm("RECEIVE", "type", "x", "message", "Broken", "id", "109", "ack_required", "0");
		assertNull(notification());
	}
}
