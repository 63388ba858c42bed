/*
 * Drives the Zones tab of the tab screen under Robolectric and checks both what the screen shows
 * from the portal and what it sends back. Each test first calls openZones, which saves
 * credentials, launches LoginActivity, clicks tab 1 and keeps the activity that tab shows in
 * zones. The row, text and toggle helpers read the list's child views, so they only work once
 * waitForRows has seen all three rows. switchOffOffice drives the buy-time dialog for the first
 * row, and buy builds the command map the portal should have recorded. The tests cover the
 * listing, buying time with a reminder alarm, switching back on, a pushed zone message, an empty
 * list and two kinds of refused login.
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ZonesTest extends AppRun {

	/**
	 * The tab screen returned by launch; later tests click its tab widget and read its current
	 * tab.
	 */
	private LoginActivity tabs;
	/**
	 * The activity behind tab 1. openZones sets it, and every helper below reads through it.
	 */
	private FacilityAndAlarmActivity zones;

	/** Launches the tab screen for the saved user and taps the Zones tab. */
	private void openZones(String user, String password, Intent launch) throws Exception {
		savedCredentials(user, password);
		// With a null launch a plain LoginActivity intent is used; zoneMessageIsFetchedAndShown
		// passes a notification intent with extras instead.
		tabs = launch(launch != null ? launch : new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// The cast holds only after the click above has switched tabs; before that
		// getCurrentActivity is the first tab's activity.
		zones = (FacilityAndAlarmActivity) tabs.getCurrentActivity();
		idle();
	}

	/**
	 * The list's empty view shows "Connecting..." until the portal answers, and a message if the
	 * answer has no zones or fails.
	 */
	private String empty() {
		return ((TextView) zones.findViewById(android.R.id.empty)).getText().toString();
	}

	/**
	 * getChildAt counts views laid out in the ListView, not adapter positions.
	 */
	private View row(int i) {
		return zones.getListView().getChildAt(i);
	}

	private String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private ToggleButton toggle(int i) {
		return (ToggleButton) row(i).findViewById(R.id.toggleButton);
	}

	private void waitForRows() {
		// Anna's account has three zones, so three laid-out rows mean the portal's answer has been
		// bound.
		waitFor("the zone list", () -> zones.getListView().getChildCount() == 3);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work posted by the button's listener before the caller asserts anything.
		idle();
	}

	/** Switches Office off in the buy-time dialog, recording the row's texts, until the portal's answer shows. */
	private void switchOffOffice(String message, int hoursButton, List<String> descriptions) {
		// Clicking an enabled, checked toggle opens the buy-time dialog rather than sending a
		// command at once.
		toggle(0).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(hoursButton)).setChecked(true);
		((EditText) dialog.findViewById(R.id.notificationMessage)).setText(message);
		((TextView) row(0).findViewById(R.id.description)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Records every text the description takes, including interim ones that are replaced
			// before waitFor returns.
			public void onTextChanged(CharSequence s, int start, int before, int count) { descriptions.add(s.toString()); }
			public void afterTextChanged(Editable s) {}
		});
		// The watcher is attached before this click, so descriptions also catches the text shown
		// while the request is pending.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The answer is recognised by the message plus a newline at the start of the description;
		// the caller checks that it ends with "\nBy: anna".
		waitFor("the bought time shown", () -> text(0, R.id.description).startsWith(message + "\n"));
	}

	private AlarmManager alarms() {
		return (AlarmManager) zones.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Builds the command map the portal is expected to have recorded; minutes is a string, "480"
	 * for 8 hours and "0" for switching on.
	 */
	private Map<String, String> buy(String zoneId, String message, String minutes) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("zoneId", zoneId);
		m.put("message", message);
		m.put("minutes", minutes);
		// The user is fixed, since every test that compares commands logs in as anna.
		m.put("user", "anna");
		return m;
	}

	@Test
	public void zonesTabListsTheZoneAlarmsFromThePortal() throws Exception {
		openZones("anna", "anna-pass", null);
		// Read before waitForRows, so this checks the text shown while the request is still out.
		assertEquals("Connecting...", empty());
		waitForRows();
		String[][] expected = { { "Office", "Weekdays 18-07" }, { "Warehouse", "Always" }, { "Server room", "Always" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], text(i, R.id.zoneName));
			assertEquals(expected[i][1], text(i, R.id.description));
			assertTrue(toggle(i).isChecked());
		}
		assertTrue(toggle(0).isEnabled());
		// Server room's toggle is checked but disabled, because the user has no write permission
		// for that zone.
		assertFalse("no write permission", toggle(2).isEnabled());
	}

	@Test
	public void switchingOffBuysTimeAndRemindsFifteenMinutesBeforeItEnds() throws Exception {
		openZones("anna", "anna-pass", null);
		waitForRows();
		toggle(0).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's message box is pre-filled with this default text.
		assertEquals("Alarm switched off", ((EditText) dialog.findViewById(R.id.notificationMessage)).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Cancel sends nothing and flips the toggle back to on.
		assertTrue("Cancel puts the toggle back", toggle(0).isChecked());

		List<String> descriptions = new ArrayList<String>();
		// Taken before the click, so triggerAtTime minus start is never less than the real delay.
		long start = System.currentTimeMillis();
		switchOffOffice("Cleaning \"crew\"", R.id.radioButton8Hour, descriptions);
		// 8 hours is sent as 8 × 60 = "480" minutes, with the quotes in the message kept as typed.
		assertEquals(List.of(buy("21", "Cleaning \"crew\"", "480")), portal.buyTimeCommands());
		// The first text shown after the click, before the portal answers.
		assertEquals("Waiting for response...", descriptions.get(0));
		assertTrue(text(0, R.id.description).endsWith("\nBy: anna"));
		assertFalse(toggle(0).isChecked());
		assertTrue("time bought: can be switched on", toggle(0).isEnabled());
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		long in = alarm.triggerAtTime - start;
		// 8 h less 15 min = 465 min × 60,000 = 27,900,000 ms; the upper bound leaves 10 s for the
		// time the test takes.
		assertTrue("fires 7 h 45 min from now, was " + in, in >= 27900000 && in < 27910000);

		// Tab 4 is made current so that opening the notification has to bring the Zones tab back.
		tabs.getTabWidget().getChildTabViewAt(4).performClick();
		// Fires the reminder by broadcasting the alarm's saved intent, without moving the clock
		// forward.
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		idle();
		Notification n = shadowOf((NotificationManager) zones.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("The alarm for zone Office switches on again in 15 minutes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification reaches the running single-top tab screen, as on the device.
		controller.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
		idle();
		// Tab 1 is current again after the notification's intent is delivered.
		assertEquals(1, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void switchingOnAsksThenSendsZeroMinutesAndCancelsTheReminder() throws Exception {
		openZones("anna", "anna-pass", null);
		waitForRows();
		switchOffOffice("Alarm switched off", R.id.radioButton1Hour, new ArrayList<String>());
		// 1 hour less 15 minutes is 45 × 60,000 = 2,700,000 ms, within 10,000 ms of now.
		assertEquals("1 h less 15 min", 45 * 60000L, shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 10000);

		toggle(0).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Switch the alarm on again?", shadowOf(ask).getMessage().toString());
		// Declining the question leaves the zone off: no second command, and the reminder stays
		// scheduled.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(toggle(0).isChecked());
		assertEquals(1, portal.buyTimeCommands().size());
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

		toggle(0).performClick();
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The description returns to the schedule text once the portal has answered.
		waitFor("the alarm on again", () -> text(0, R.id.description).equals("Weekdays 18-07") && toggle(0).isChecked());
		// Switching on is a buy-time command with "0" minutes and this fixed message.
		assertEquals(buy("21", "Larm switched on", "0"), portal.buyTimeCommands().get(1));
		// The reminder is cancelled only after the answer, so this is waited for rather than
		// checked at once.
		waitFor("the reminder cancelled", () -> shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void zoneMessageIsFetchedAndShown() throws Exception {
		// The intent of a pushed zone message's notification.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// openZones passes this intent in place of the plain launch intent.
		push.putExtra("selecttab", 1).putExtra("type", 2).putExtra("id", "106");
		openZones("anna", "anna-pass", push);
		waitFor("the message screen", () -> shadowOf(zones).peekNextStartedActivity() != null);
		MessageReceivedActivity shown = startedActivity(zones, MessageReceivedActivity.class);
		// The message screen gets the same id as the notification.
		assertEquals("106", shown.getIntent().getStringExtra("id"));
		EditText text = (EditText) shown.findViewById(R.id.result);
		waitFor("the message text", () -> text.getText().toString().equals("Intrusion alarm in zone Warehouse."));
	}

	@Test
	public void userWithoutZonesIsTold() throws Exception {
		openZones("nils", "nils-pass", null);
		waitFor("the answer", () -> zones.getListAdapter() != null);
		// Matched exactly, trailing space included.
		assertEquals("No zones available ", empty());
		assertEquals(View.VISIBLE, zones.findViewById(android.R.id.empty).getVisibility());
	}

	/**
	 * The overridden put stores nothing, so every session the portal hands out is unknown when the
	 * app uses it.
	 */
	@Test
	public void refusedWebsocketSessionShowsLoginFailed() throws Exception {
		// The portal has forgotten every websocket session it hands out.
		ReflectionHelpers.setField(portal, "wsSessions", new HashMap<String, Object>() {
			public Object put(String key, Object value) {
				// Returns null without storing, as for a key that had no earlier value.
				return null;
			}
		});
		openZones("anna", "anna-pass", null);
		// Waits for any text other than the connecting text, then checks which one it is.
		waitFor("the answer", () -> !empty().equals("Connecting..."));
		assertEquals("Login failed. Check user name and password in Settings.", empty());
	}

	@Test
	public void unauthorizedSendsTheUserToSettings() throws Exception {
		// Wrong password, so the portal answers 401.
		savedCredentials("anna", "wrong");
		tabs = launch();
		// The first tab (Cameras) is refused with a toast and the screen switches to tab 4.
		waitFor("the Cameras tab's 401", () -> ShadowToast.shownToastCount() == 1 && tabs.getTabHost().getCurrentTab() == 4);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// The Zones activity is created before its own 401 sends the user back to tab 4 with a
		// second toast.
		assertTrue(tabs.getCurrentActivity() instanceof FacilityAndAlarmActivity);
		waitFor("Settings", () -> tabs.getTabHost().getCurrentTab() == 4);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Wrong user name or password. Check them in Settings.", ShadowToast.getTextOfLatestToast());
	}
}
