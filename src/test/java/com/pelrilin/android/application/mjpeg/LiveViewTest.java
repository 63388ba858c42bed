/*
 * Tests live viewing of MJPEG cameras under Robolectric: the single-camera Mjpeg screen, the
 * LiveViewActivity grid, MjpegInputStream parsing, and PTZ and relay commands sent to the portal
 * over websocket and HTTP. touch turns (x, y) pairs into one multi-pointer MotionEvent; pinch and
 * press build gestures from it, and pass moves the main looper's clock so long-press and
 * double-tap timings happen without real waiting. What the app drew is read back through the
 * BitmapSurfaceView shadow's last posted frame and checked by pixel colour. ptz flattens the
 * portal's recorded PTZ commands into strings, so whole command sequences compare as one list.
 */
package com.pelrilin.android.application.mjpeg;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import com.pelrilin.android.application.cameraportal.*;
import com.pelrilin.android.iportal.json.*;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import host.HostShadows.BitmapSurfaceView;

/** Live view of one camera and of several from the Cameras tab, and the rules under them. */
public class LiveViewTest extends AppRun {
	/**
	 * Pointer index 1 shifted into the action's index bits, so ACTION_POINTER_DOWN | POINTER_1
	 * names the second finger.
	 */
	static final int POINTER_1 = 1 << ACTION_POINTER_INDEX_SHIFT;
	/**
	 * Used both to fetch stream info directly and to check the cookies left behind after a screen
	 * closes.
	 */
	final IPortalControl ctrl = PortalFactory.getControl("1");
	LoginActivity tabs;
	CamerasActivity cams;

	/** Anna's password saved and the given Settings boxes ticked; the tab screen opens on Cameras. */
	void openCamerasTab(String... boxes) throws Exception {
		savedCredentials("anna", "anna-pass");
		// Each box name is stored as true in the "SettingsActivity" preferences; commit happens
		// before launch, so the screen reads them at start.
		SharedPreferences.Editor edit = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit();
		for (String box : boxes)
			edit.putBoolean(box, true);
		edit.commit();
		tabs = launch();
		cams = (CamerasActivity) tabs.getCurrentActivity();
		// Waits until the list has rows, since tap fails when no row matches.
		waitFor("camera list", () -> cams.getListAdapter() != null && cams.getListAdapter().getCount() > 0);
	}

	/**
	 * Finds the first row whose CameraGroup.name matches and clicks it with a null view and its
	 * position as id; a group tap followed by a camera tap drills down through the list. Fails the
	 * test when nothing matches.
	 */
	void tap(String name) {
		ListView list = cams.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CameraGroup) list.getAdapter().getItem(i)).name.equals(name)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		fail("no row " + name);
	}

	/** A touch with one pointer per (x, y) pair. */
	static void touch(View view, int action, float... xy) {
		// One pointer per (x, y) pair; an odd trailing value is dropped by the integer division.
		// For example, touch(v, ACTION_MOVE, 10, 20, 30, 40) makes pointers 0 and 1 at (10, 20)
		// and (30, 40).
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so the second pointer matches POINTER_1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// downTime and eventTime are both now, so a gesture's timing comes only from clock moves
		// between calls, as in press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers on one row, each moved out by step twice (in, for a negative step), then lifted. */
	static void pinch(View view, int left, int right, int step) {
		// For pinch(view, 100, 300, 40) the fingers start at 100 and 300, move to 60/340 and then
		// 20/380, and lift there; pinch(view, 20, 380, -40) then brings them back the same way.
		touch(view, ACTION_DOWN, left, 120);
		touch(view, ACTION_POINTER_DOWN | POINTER_1, left, 120, right, 120);
		for (int i = 1; i <= 2; i++)
			touch(view, ACTION_MOVE, left - i * step, 120, right + i * step, 120);
		// The second finger lifts first, then the first finger goes up where it stopped.
		touch(view, ACTION_POINTER_UP | POINTER_1, left - 2 * step, 120, right + 2 * step, 120);
		touch(view, ACTION_UP, left - 2 * step, 120);
	}

	static void pass(int millis) {
		// Advances the main looper's clock and runs the tasks that become due, so timed touch
		// handling fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * millis is the hold time: the tests use 0 for a tap and 700 for a long press.
	 */
	static void press(View view, int x, int y, int millis) {
		touch(view, ACTION_DOWN, x, y);
		pass(millis);
		touch(view, ACTION_UP, x, y);
	}

	static Bitmap frame(View view) {
		// Null until the view's holder has posted a frame.
		return ((BitmapSurfaceView) Shadow.extract(view)).lastFrame();
	}

	static boolean white(Bitmap b, int x, int y) {
		// Alpha is masked off, so only RGB must be white; a null bitmap counts as not white.
		return b != null && (b.getPixel(x, y) & 0xffffff) == 0xffffff;
	}

	/** The stand-in camera picture's background. */
	static boolean sky(Bitmap b, int x, int y) {
		// Each channel must be within 14 of (30, 50, 80); a null bitmap uses colour 0, which fails
		// the test.
		int c = b == null ? 0 : b.getPixel(x, y);
		return Math.abs(Color.red(c) - 30) < 15 && Math.abs(Color.green(c) - 50) < 15 && Math.abs(Color.blue(c) - 80) < 15;
	}

	static LiveViewActivity.LiveViewSurface grid(Activity activity) {
		// The grid surface is taken as the first child of the content view.
		return (LiveViewActivity.LiveViewSurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	LiveStreaming liveStream(String camera) {
		// The cookie store is cleared before each fetch of stream info, and a stream opened later
		// uses the info returned here.
		ctrl.clearCookieStore();
		return ctrl.getCameraLiveStreamInfo(LoginActivity.portalHostURL, camera, "anna", "anna-pass", true, new ReferenceHolder<Integer>(200));
	}

	Intent intent(Class<?> type, String cameras) {
		// cameras is a comma-separated id list such as "3,99"; host and credentials are the same
		// as the tab screen's.
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("com.nyx.se.cameraID", cameras).putExtra("com.nyx.se.username", "anna")
				.putExtra("com.nyx.se.password", "anna-pass").putExtra("com.nyx.se.portalHostName", LoginActivity.portalHostURL);
	}

	/** Websocket PTZ frames the portal got, as "Direction Speed ZoomSpeed". */
	List<String> ptz() {
		List<String> list = new ArrayList<String>();
		for (Map<String, String> c : portal.ptzCommands())
			list.add(c.get("Direction") + " " + c.get("Speed") + " " + c.get("ZoomSpeed"));
		return list;
	}

	@Test
	public void oneCameraLiveWithRelaysAndPtz() throws Exception {
		// SHOW_FPS makes the live view draw a frame rate box.
		openCamerasTab("SHOW_FPS");
		tap("Head office");
		tap("Entrance");
		// Takes the Mjpeg activity that the tab screen started in response to the taps.
		ActivityController<Mjpeg> controller = startedController(tabs, Mjpeg.class);
		Mjpeg live = controller.get();
		assertEquals("Entrance - Front door", ((TextView) live.findViewById(R.id.cameraName)).getText().toString());
		View view = live.findViewById(R.id.liveViewSurface);
		// After a second the frame rate box covers the bottom right corner.
		waitFor("frame with fps", () -> white(frame(view), 319, 239));
		assertTrue(sky(frame(view), 300, 20));
		// Writes the frame to a PNG under target, which a person can open to look at it.
		frame(view).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/live-one-camera.png"));
		waitFor("progress dialog gone", () -> !ShadowDialog.getLatestDialog().isShowing());

		waitFor("relays", () -> live.getListAdapter() != null && live.getListAdapter().getCount() == 2);
		View gate = live.getListAdapter().getView(0, null, live.getListView());
		assertEquals("Gate", ((TextView) gate.findViewById(R.id.relayName)).getText().toString());
		// The first relay starts off.
		assertFalse(((ToggleButton) gate.findViewById(R.id.toggleButton)).isChecked());
		gate.findViewById(R.id.toggleButton).performClick();
		// Redrawn before the portal answers, the row shows the state just sent.
		assertTrue(((ToggleButton) live.getListAdapter().getView(0, null, live.getListView()).findViewById(R.id.toggleButton)).isChecked());
		// The portal's relay list for camera "3" records the new state.
		waitFor("gate on at the portal", () -> portal.relays("3").get(0).get("state").getAsBoolean());

		// The first touch sends a stop; a swipe up turns the camera south until the finger lifts.
		touch(view, ACTION_DOWN, 160, 200);
		touch(view, ACTION_MOVE, 160, 120);
		touch(view, ACTION_MOVE, 160, 50);
		touch(view, ACTION_MOVE, 160, 20);
		touch(view, ACTION_UP, 160, 20);
		// Spreading two fingers zooms in until one lifts; pinching them together zooms out, and never in first.
		pinch(view, 100, 300, 40);
		pinch(view, 20, 380, -40);
		waitFor("ptz", () -> ptz().size() >= 7);
		// One stop at the first touch, the swipe's start at speed 0.7 and its stop, then a zoom-in
		// start (0.85) and stop and a zoom-out start (−0.85) and stop: seven frames, and equality
		// proves no eighth.
		assertEquals(List.of("NONE 0 0", "SOUTH 0.7 0", "NONE 0 0", "NONE 0 0.85", "NONE 0 0", "NONE 0 -0.85", "NONE 0 0"), ptz());

		// Home and back again: the picture goes on.
		controller.pause().stop().restart().start().resume();
		waitFor("picture again", () -> !ShadowDialog.getLatestDialog().isShowing());

		live.onBackPressed();
		assertTrue(live.isFinishing());
		// Back from the screen the tab started leaves ctrl with no cookies.
		assertTrue(ctrl.getCookieStore().getCookies().isEmpty());
		controller.pause().stop().destroy();
	}

	@Test
	public void severalCamerasInAGrid() throws Exception {
		// INVERT_PTZ is ticked so the check at 435 sees it passed to the single view.
		openCamerasTab("SHOW_FPS", "INVERT_PTZ");
		// In multi-select mode the camera taps mark rows instead of opening them.
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_multiselect);
		tap("Head office");
		tap("Entrance");
		tap("Loading dock");
		assertTrue(((CameraGroup) cams.getListAdapter().getItem(1)).selected);
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_view_selected);
		ActivityController<LiveViewActivity> controller = startedController(tabs, LiveViewActivity.class);
		LiveViewActivity grid = controller.get();
		LiveViewActivity.LiveViewSurface view = grid(grid);
		// Cells at x 150 and x 310 on the same row show the grid's two columns.
		waitFor("both cameras drawn", () -> sky(frame(view), 150, 40) && sky(frame(view), 310, 40));

		// A long press zooms the cell; a tap undoes it, and so does the first back.
		press(view, 240, 90, 700);
		// The press at x 240 lies in the right cell, index 1.
		assertTrue(view._camPictures[1]._longPressActivated);
		// A cell is 160 wide, so a container wider than 200 means the cell has been zoomed.
		waitFor("zoomed", () -> view._camPictures[1]._tempArea._containerArea.width() > 200);
		press(view, 240, 90, 0);
		// Waits 400 ms after the tap before the flag is checked.
		pass(400);
		assertFalse(view._camPictures[1]._longPressActivated);
		press(view, 240, 90, 700);
		grid.onBackPressed();
		assertFalse(view._camPictures[1]._longPressActivated);
		// The first back only undoes the zoom; the grid stays open.
		assertFalse(grid.isFinishing());

		// A double tap opens that camera alone, with the settings and a websocket session for its relays.
		press(view, 80, 90, 0);
		// A second tap 100 ms after the first makes a double tap on the left cell.
		pass(100);
		press(view, 80, 90, 0);
		ActivityController<Mjpeg> single = startedController(grid, Mjpeg.class);
		Intent intent = single.get().getIntent();
		// The left cell shows camera "3", and the settings travel as extras.
		assertEquals("3", intent.getStringExtra("com.nyx.se.cameraID"));
		assertTrue(intent.getBooleanExtra("com.nyx.se.showFPS", false));
		assertTrue(intent.getBooleanExtra("com.nyx.se.invertPTZ", false));
		waitFor("relays", () -> single.get().getListAdapter() != null && single.get().getListAdapter().getCount() == 2);
		waitFor("single frame", () -> sky(frame(single.get().findViewById(R.id.liveViewSurface)), 300, 20));
		single.get().onBackPressed();
		// Unlike the screen the tabs opened, closing one the grid started leaves ctrl's cookies in
		// place.
		assertFalse(ctrl.getCookieStore().getCookies().isEmpty());
		single.pause().stop().destroy();
		grid.onBackPressed();
		// With nothing zoomed, back closes the grid.
		assertTrue(grid.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void gridWithACameraWithoutStreamZoomsOpensAndGivesWayToAnotherList() {
		// The portal has no camera 99: its cell keeps the wait picture.
		ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, intent(LiveViewActivity.class, "3,99")).setup();
		LiveViewActivity.LiveViewSurface view = grid(controller.get());
		// Camera 3's cell has an area and has drawn the sky colour.
		waitFor("first cell drawn", () -> view._camPictures[0]._area != null && sky(frame(view), 150, 40));
		press(view, 80, 90, 700);
		// A long press sets the flag on both the cell and the surface.
		assertTrue(view._camPictures[0]._longPressActivated && view._longPressMode);
		press(view, 80, 90, 0);
		pass(400);
		assertFalse(view._camPictures[0]._longPressActivated);
		// Camera 99 never gets a bitmap.
		assertNull(view._camPictures[1]._bm);

		// Without a websocket session the camera still opens alone.
		portal.drop("/api/ncp/websocket");
		press(view, 80, 90, 0);
		pass(100);
		press(view, 80, 90, 0);
		waitFor("single view", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		// The double tap still starts the single view for camera "3".
		assertEquals("3", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("com.nyx.se.cameraID"));
		controller.pause().stop().destroy();

		// A later screen with more cameras gets streams of its own.
		ActivityController<LiveViewActivity> other = Robolectric.buildActivity(LiveViewActivity.class, intent(LiveViewActivity.class, "4,5,6")).setup();
		LiveViewActivity.CameraPicture[] pictures = grid(other.get())._camPictures;
		waitFor("three frames", () -> pictures[0]._area != null && pictures[1]._area != null && pictures[2]._area != null);
		other.pause().stop().destroy();
	}

	@Test
	public void streamReadsFramesWithAndWithoutContentLengthAndReconnects() throws Exception {
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		// Two parts with the same JPEG: the first has a Content-Length header and the second does
		// not, so the reader has to find the second frame's end without a length.
		for (String length : new String[] { "Content-Length: " + jpeg.size() + "\r\n", "" }) {
			parts.write(("--frame\r\nContent-Type: image/jpeg\r\n" + length + "\r\n").getBytes("ISO-8859-1"));
			jpeg.writeTo(parts);
			parts.write("\r\n".getBytes("ISO-8859-1"));
		}
		// The URL and credentials are given, but both frames come from the byte array.
		MjpegInputStream stream = new MjpegInputStream(new ByteArrayInputStream(parts.toByteArray()), "http://localhost/none", "anna", "anna-pass", "3");
		for (int i = 0; i < 2; i++) {
			Bitmap frame = stream.readMjpegFrame();
			assertEquals(40, frame.getWidth());
			// JPEG is lossy, so the check uses thresholds rather than exact red.
			assertTrue(Color.red(frame.getPixel(20, 15)) > 200 && Color.green(frame.getPixel(20, 15)) < 50);
		}
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		stream = new MjpegInputStream(broken, liveStream("3").url, "anna", "anna-pass", "3");
		// A read that fails gives null rather than an exception.
		assertNull(stream.readMjpegFrame());
		// The next read returns a 160-wide frame from the real stream URL, so the stream has
		// reconnected.
		assertEquals(160, stream.readMjpegFrame().getWidth());
	}

	@Test
	public void swipeAnglesAndPtzFrames() throws Exception {
		// The stream info is set on the static before the activity is built.
		Mjpeg._liveStream = liveStream("3");
		ActivityController<Mjpeg> controller = Robolectric.buildActivity(Mjpeg.class, intent(Mjpeg.class, "3")).setup();
		waitFor("relays", () -> controller.get().getListAdapter() != null && controller.get().getListAdapter().getCount() > 0);
		MjpegView view = (MjpegView) controller.get().findViewById(R.id.liveViewSurface);
		// Eight directions at 150 px (diagonals 110, 110 ≈ 156 px) and one 80, 80 swipe of about
		// 113 px.
		int[][] swipes = { { 0, -150 }, { 110, -110 }, { 150, 0 }, { 110, 110 }, { 0, 150 }, { -110, 110 }, { -150, 0 }, { -110, -110 }, { 80, 80 } };
		// The same swipes run without inversion and then with it.
		for (boolean invert : new boolean[] { false, true }) {
			view.setInvertPTZ(invert);
			for (int[] s : swipes) {
				touch(view, ACTION_DOWN, 160, 120);
				touch(view, ACTION_MOVE, 160 + s[0], 120 + s[1]);
				touch(view, ACTION_UP, 160 + s[0], 120 + s[1]);
			}
		}
		// One stop at the first touch, then a start and a stop per swipe; the 113 px swipes send nothing.
		waitFor("33 frames", () -> ptz().size() == 33);
		// Starts carry speed 0.7; every other frame must be a plain stop.
		List<String> starts = new ArrayList<String>();
		for (String c : ptz())
			if (c.contains(" 0.7 "))
				starts.add(c.split(" ")[0]);
			else
				assertEquals("NONE 0 0", c);
		// A swipe up gives SOUTH; with inversion each swipe gives the opposite direction, so (0,
		// −150) gives NORTH.
		assertEquals(List.of("SOUTH", "SOUTHWEST", "WEST", "NORTHWEST", "NORTH", "NORTHEAST", "EAST", "SOUTHEAST",
				"NORTH", "NORTHEAST", "EAST", "SOUTHEAST", "SOUTH", "SOUTHWEST", "WEST", "NORTHWEST"), starts);

		// Zoom "out" with "start" is sent as zoom speed −0.85, and "stop" sends a stop whatever
		// the direction.
		ctrl.moveCameraWebSocket(Mjpeg._relaysWebsocket, "7", "axis", "2", "out", "start");
		ctrl.moveCameraWebSocket(Mjpeg._relaysWebsocket, "7", "axis", "2", "EAST", "stop");
		waitFor("35 frames", () -> ptz().size() == 35);
		assertEquals(List.of("NONE 0 -0.85", "NONE 0 0"), ptz().subList(33, 35));
		Map<String, String> last = portal.ptzCommands().get(34);
		// The last frame keeps the camera id, number and type, with empty controller name and
		// duration.
		assertEquals(List.of("7", "2", "axis", "", ""), List.of(last.get("CameraID"), last.get("Num"), last.get("Type"), last.get("ControllerName"), last.get("Duration")));
		ctrl.moveCameraHttp(LoginActivity.portalHostURL, "7", "WEST", "start");
		// The HTTP move is recorded with lower-case keys and "via" set to "http".
		assertEquals(Map.of("cameraid", "7", "direction", "WEST", "command", "start", "via", "http"), portal.ptzCommands().get(35));
		controller.pause().stop().destroy();
	}

	/** Three cameras with 160x120 frames: two columns in portrait (320 wide), three in landscape (470 wide). */
	@Test
	public void gridPlacesCellsInPortraitAndLandscape() {
		// In portrait 320/2 = 160-wide cells, 120 high, with rows at y 30 and 210. In landscape
		// 470/3 = 156 wide, and 156 × 120 / 160 = 117 high (31 to 148), which keeps the 4:3 shape.
		Rect[][] expected = { { new Rect(0, 30, 160, 150), new Rect(160, 30, 320, 150), new Rect(0, 210, 160, 330) },
				{ new Rect(0, 31, 156, 148), new Rect(156, 31, 312, 148), new Rect(312, 31, 468, 148) } };
		for (Rect[] cells : expected) {
			if (cells == expected[1]) {
				// The second pass runs in landscape.
				RuntimeEnvironment.setQualifiers("+land");
				// The static stream info is cleared so the landscape screen does not reuse what
				// the portrait run stored.
				LiveViewActivity._streaminfos = null;
			}
			ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, intent(LiveViewActivity.class, "3,4,5")).setup();
			LiveViewActivity.CameraPicture[] pictures = grid(controller.get())._camPictures;
			waitFor("three frames", () -> pictures[0]._area != null && pictures[1]._area != null && pictures[2]._area != null);
			for (int i = 0; i < 3; i++)
				assertEquals(cells[i], pictures[i]._area._pictureArea);
			controller.pause().stop().destroy();
		}
	}
}
