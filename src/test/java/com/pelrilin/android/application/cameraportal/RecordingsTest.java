/*
 * Tests the Recordings tab and the search screen it starts. The tab shows a default one-hour range
 * ending now, refuses to search without a camera, and turns the slider and quick-range times from
 * local time into UTC search extras. SearchActivity lists motion and contact events, plays a
 * tapped clip through MediaPlayerActivity, recolors played rows and deletes the clip after use. A
 * stopped portal or a broken-off download leaves nothing listed or played. The Stockholm zone is
 * set before each test and restored after it, together with the Joda clock, because the expected
 * UTC strings depend on a two-hour offset.
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.pelrilin.android.portal.rest.PortalFactory;

public class RecordingsTest extends AppRun {

	/**
	 * This is the JVM default zone saved before each test, since setting the default zone changes
	 * it for the whole process until restoreClock puts it back.
	 */
	private TimeZone zone;

	/** Local time is UTC+2 in May, so local and UTC times differ. */
	@Before
	public void localZone() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		// Both the java.util default and the Joda default are set, so either time API sees the
		// same zone.
		DateTimeZone.setDefault(DateTimeZone.forID("Europe/Stockholm"));
	}

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
		// This undoes the fixed clock that quickRangesAreSentInUtc sets.
		DateTimeUtils.setCurrentMillisSystem();
	}

	/** The Recordings tab of a launched tab screen with the user's saved credentials. */
	private RecordingsActivity recordingsTab(String user, String password) throws Exception {
		savedCredentials(user, password);
		LoginActivity tabs = launch();
		// Tab index 2 is the Recordings tab, which is why the current activity can be cast to
		// RecordingsActivity.
		tabs.switchTab(2);
		idle();
		return (RecordingsActivity) tabs.getCurrentActivity();
	}

	/** Hands a camera back as the camera picker does, and returns to the Recordings tab. */
	private static void pickCamera(RecordingsActivity recordings, String id, String name) {
		// The picker's result goes onto the static tab intents. Switching to tab 0 and back to tab
		// 2 is what makes the Recordings tab show the new camera, as the camera-name check shows.
		LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker.name", name);
		LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker.camera_id", id);
		LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker.description", "");
		LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker", true);
		LoginActivity tabs = (LoginActivity) recordings.getParent();
		tabs.switchTab(0);
		idle();
		tabs.switchTab(2);
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * This searches the tree depth-first and returns the first view of the type whose text equals
	 * text; a null text matches any view of that type. A non-null text needs a TextView type such
	 * as Button, because of the cast. The result is null if nothing matches.
	 */
	private static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Sets the slider that the button opens to the local time and presses OK. */
	private static void slide(RecordingsActivity recordings, int button, int y, int m, int d, int h, int min) {
		recordings.findViewById(button).performClick();
		idle();
		Dialog slider = ShadowDialog.getLatestDialog();
		// The button must have opened a DateTimeSlider as the latest dialog, or the lookups below
		// would search the wrong window.
		assertTrue(slider instanceof DateTimeSlider && slider.isShowing());
		View root = slider.getWindow().getDecorView();
		find(root, DatePicker.class, null).updateDate(y, m, d);
		find(root, TimePicker.class, null).setHour(h);
		find(root, TimePicker.class, null).setMinute(min);
		find(root, Button.class, "OK").performClick();
		idle();
	}

	@Test
	public void rangeFromSlidersAndCameraWarning() throws Exception {
		RecordingsActivity recordings = recordingsTab("anna", "anna-pass");
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The default "to" time is now, so parsing the shown text must land within two minutes of
		// the clock, and "from" is exactly one hour earlier.
		long to = local.parse(text(recordings, R.id.toDateText)).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - to) < 120000);
		assertEquals(local.format(new Date(to - 3600000)), text(recordings, R.id.fromDateText));

		// All four search buttons need a camera: each shows the same toast and starts nothing,
		// which gives four toasts in all.
		for (int button : new int[] { R.id.button_search, R.id.button_today, R.id.button_last_24_hours, R.id.button_last_7_days }) {
			recordings.findViewById(button).performClick();
			idle();
			assertEquals("Select a camera first", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(recordings).getNextStartedActivity());
		}
		assertEquals(4, ShadowToast.shownToastCount());

		// The date 2024, month 4, day 3 is 3 May, shown as "2024-05-03".
		slide(recordings, R.id.button_select_from_date, 2024, 4, 3, 0, 15);
		slide(recordings, R.id.button_select_to_date, 2024, 4, 3, 2, 40);
		assertEquals("2024-05-03 00:15", text(recordings, R.id.fromDateText));
		assertEquals("2024-05-03 02:40", text(recordings, R.id.toDateText));

		pickCamera(recordings, "3", "Entrance");
		assertEquals("Entrance", text(recordings, R.id.cameraNameText));
		recordings.findViewById(R.id.button_search).performClick();
		Intent search = shadowOf(recordings).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("3", search.getStringExtra("com.pelrilin.portal.search.cameraid"));
		assertEquals("anna", search.getStringExtra("com.pelrilin.portal.username"));
		// At UTC+2, local 00:15 on 3 May is 22:15 on 2 May in UTC, and local 02:40 becomes 00:40.
		assertEquals("2024-05-02T22:15:00", search.getStringExtra("com.pelrilin.portal.search.utcfrom"));
		assertEquals("2024-05-03T00:40:00", search.getStringExtra("com.pelrilin.portal.search.utcto"));
	}

	@Test
	public void quickRangesAreSentInUtc() throws Exception {
		RecordingsActivity recordings = recordingsTab("anna", "anna-pass");
		pickCamera(recordings, "3", "Entrance");
		// 02:30 local, 00:30 UTC: the edges of all three ranges fall in the first UTC hour.
		DateTimeUtils.setCurrentMillisFixed(1714696200000L);
		// "Today" starts at local midnight, which is 22:00 UTC the day before. The last 24 hours
		// and last 7 days end at now (00:30 UTC) and start one or seven days earlier, on 2 May and
		// 26 April.
		String[][] ranges = { { "2024-05-02T22:00:00", "2024-05-03T00:30:00" },
				{ "2024-05-02T00:30:00", "2024-05-03T00:30:00" }, { "2024-04-26T00:30:00", "2024-05-03T00:30:00" } };
		int[] buttons = { R.id.button_today, R.id.button_last_24_hours, R.id.button_last_7_days };
		for (int i = 0; i < 3; i++) {
			recordings.findViewById(buttons[i]).performClick();
			Intent search = shadowOf(recordings).getNextStartedActivity();
			assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
			assertEquals(ranges[i][0], search.getStringExtra("com.pelrilin.portal.search.utcfrom"));
			assertEquals(ranges[i][1], search.getStringExtra("com.pelrilin.portal.search.utcto"));
		}
	}

	private SearchActivity lastSevenDays(RecordingsActivity recordings) {
		pickCamera(recordings, "3", "Entrance");
		recordings.findViewById(R.id.button_last_7_days).performClick();
		// This returns the SearchActivity that the 7-day button started, for camera "3".
		return startedActivity(recordings, SearchActivity.class);
	}

	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	/**
	 * The start-time color marks played rows: it is white before a clip is played and Color.rgb(0,
	 * 100, 0) after.
	 */
	private static int color(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.start_time)).getCurrentTextColor();
	}

	/** Plays the clip of the row that the user taps, returns the player's result to the list, and gives the clip's text. */
	private static String play(SearchActivity search, int position, boolean playable, String toast) throws Exception {
		ListView list = search.getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		// The clip is downloaded in the background, so the test polls until the player intent is
		// started.
		waitFor("the clip", () -> shadowOf(search).peekNextStartedActivity() != null);
		Intent intent = shadowOf(search).peekNextStartedActivity();
		File clip = new File(intent.getStringExtra("source"));
		String text = new String(Files.readAllBytes(clip.toPath()), StandardCharsets.UTF_8);
		// The registered media info gives the clip a duration of 3000 ms. Without it, the player
		// takes the clip as unplayable, and the test then expects the error toast.
		if (playable)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayerActivity player = startedActivity(search, MediaPlayerActivity.class);
		if (playable) {
			assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "_player")).isPlaying());
			// Idling for the full 3 seconds lets playback complete, after which the player
			// finishes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
		assertEquals(clip.getPath(), shadowOf(player).getResultIntent().getStringExtra("source"));
		// Handing the player's result back to the search screen is what makes it delete the clip
		// file and recolor the row.
		shadowOf(search).receiveResult(intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		idle();
		assertFalse(clip.exists());
		return text;
	}

	@Test
	public void searchListsMotionAndContactAndPlaysClips() throws Exception {
		SearchActivity search = lastSevenDays(recordingsTab("anna", "anna-pass"));
		ListView list = search.getListView();
		waitFor("the results", () -> list.getChildCount() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		List<JsonObject> events = new ArrayList<JsonObject>();
		// Only MotionRecording and Contact events are listed, in the portal's order, so there must
		// be three of them and three rows.
		for (JsonObject ev : portal.recordings("3"))
			if (ev.get("eventType").getAsString().matches("MotionRecording|Contact"))
				events.add(ev);
		assertEquals(3, events.size());
		assertEquals(3, list.getChildCount());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Rows 0 and 2 start at preAlarmTime and row 1 at startTime; each duration runs from that
		// start to endTime.
		String[] from = { "preAlarmTime", "startTime", "preAlarmTime" };
		String[] duration = { "00:00:50", "00:00:30", "00:01:40" };
		for (int i = 0; i < 3; i++) {
			JsonObject ev = events.get(i);
			// Times are parsed as UTC and shown in the local zone.
			assertEquals("From: " + local.format(utc.parse(ev.get(from[i]).getAsString())), row(list, i, R.id.start_time));
			assertEquals("To: " + local.format(utc.parse(ev.get("endTime").getAsString())), row(list, i, R.id.stop_time));
			assertEquals("Duration: " + duration[i], row(list, i, R.id.length));
			assertEquals(Color.WHITE, color(list, i));
		}

		// The downloaded clip's text names the camera and the UTC range, and the range starts at
		// the same time as the row.
		assertEquals("clip of camera 3 (Entrance) from " + events.get(0).get("preAlarmTime").getAsString() + " to "
				+ events.get(0).get("endTime").getAsString() + " UTC\n", play(search, 0, true, null));
		assertEquals(Color.rgb(0, 100, 0), color(list, 0));
		assertEquals(Color.WHITE, color(list, 1));

		assertTrue(play(search, 1, false, "The recording could not be played").startsWith("clip of camera 3 (Entrance) from "
				+ events.get(1).get("startTime").getAsString()));
		assertEquals(Color.rgb(0, 100, 0), color(list, 1));
		assertEquals(Color.WHITE, color(list, 2));

		// A download that the network breaks off plays nothing.
		portal.drop("/clips/");
		list.performItemClick(list.getChildAt(2), 2, 2);
		// The loading dialog must close after the failed download while no player is started.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading dialog to close", () -> !loading.isShowing());
		assertNull(shadowOf(search).peekNextStartedActivity());
	}

	@Test
	public void failingSearchLeavesListEmpty() throws Exception {
		RecordingsActivity recordings = recordingsTab("anna", "anna-pass");
		// The portal is stopped before the search starts, so the request fails.
		portal.stop();
		SearchActivity search = lastSevenDays(recordings);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitFor("the progress dialog to close", () -> !progress.isShowing());
		assertEquals(0, search.getListView().getCount());
		// A direct search against the stopped portal returns null, the case the screen handles by
		// listing nothing.
		assertNull(PortalFactory.getControl("1").searchRecordings(LoginActivity.portalHostURL, "3", "2024-05-01T00:00:00", "2024-05-02T00:00:00", "anna", "anna-pass"));
	}
}
