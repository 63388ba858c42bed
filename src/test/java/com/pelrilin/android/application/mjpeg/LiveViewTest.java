package com.pelrilin.android.application.mjpeg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.pelrilin.android.application.cameraportal.AppRun;
import com.pelrilin.android.application.cameraportal.CamerasActivity;
import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.R;
import com.pelrilin.android.application.cameraportal.SettingsActivity;
import com.pelrilin.android.iportal.json.CameraGroup;
import com.pelrilin.android.portal.rest.PortalFactory;

import host.HostShadows.BitmapSurfaceView;

/** Jobs 4 and 5: one camera live, and a grid of several, from the Cameras tab. */
public class LiveViewTest extends AppRun {

	LoginActivity tabs;
	CamerasActivity cams;

	/** Anna's password saved and the given Settings boxes ticked, then the tab screen opens on Cameras. */
	void openCamerasTab(String... boxes) throws Exception {
		savedCredentials("anna", "anna-pass");
		SharedPreferences.Editor edit = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", 0).edit();
		for (String box : boxes)
			edit.putBoolean(box, true);
		edit.commit();
		// Push registration is the Settings/Push jobs' business; count it as done in this process.
		ReflectionHelpers.setStaticField(SettingsActivity.class, "_pushEnabled", true);
		tabs = launch();
		cams = (CamerasActivity) tabs.getCurrentActivity();
		waitFor("camera list", () -> cams.getListAdapter() != null && cams.getListAdapter().getCount() > 0);
	}

	void tap(String name) {
		ListView list = cams.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((CameraGroup) adapter.getItem(i)).name.equals(name)) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				idle();
				return;
			}
		fail("no row " + name);
	}

	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		waitFor(type.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** A touch event with one pointer per (x, y) pair, given to the view. */
	static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	static BitmapSurfaceView surface(View view) {
		return (BitmapSurfaceView) Shadow.extract(view);
	}

	/** The PTZ frames the portal got over the websocket, as "Direction Speed ZoomSpeed". */
	List<String> ptz() {
		List<String> list = new ArrayList<String>();
		for (Map<String, String> c : portal.ptzCommands())
			list.add(c.get("Direction") + " " + c.get("Speed") + " " + c.get("ZoomSpeed"));
		return list;
	}

	static void save(Bitmap frame, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static int whitePixels(Bitmap b, int left, int top) {
		int n = 0;
		for (int x = left; x < b.getWidth(); x++)
			for (int y = top; y < b.getHeight(); y++)
				if (Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) > 200)
					n++;
		return n;
	}

	@Test
	public void oneCameraLiveWithRelaysAndPtz() throws Exception {
		openCamerasTab("SHOW_FPS");
		tap("Head office");
		tap("Entrance");
		ActivityController<Mjpeg> controller = started(tabs, Mjpeg.class);
		Mjpeg live = controller.get();
		assertEquals("Entrance - Front door", ((TextView) live.findViewById(R.id.cameraName)).getText().toString());

		MjpegView view = (MjpegView) live.findViewById(R.id.liveViewSurface);
		// The frame rate box is drawn over the bottom right corner once a second has passed.
		waitFor("frame with fps", () -> surface(view).lastFrame() != null && whitePixels(surface(view).lastFrame(), 280, 228) > 30);
		Bitmap frame = surface(view).lastFrame();
		save(frame, "target/live-one-camera.png");
		int sky = frame.getPixel(300, 20);
		assertTrue("camera picture", Math.abs(Color.red(sky) - 30) < 15 && Math.abs(Color.blue(sky) - 80) < 15);
		waitFor("progress dialog gone", () -> !ShadowDialog.getLatestDialog().isShowing());

		waitFor("relays", () -> live.getListAdapter() != null && live.getListAdapter().getCount() == 2);
		View gate = live.getListAdapter().getView(0, null, live.getListView());
		assertEquals("Gate", ((TextView) gate.findViewById(R.id.relayName)).getText().toString());
		assertFalse(((ToggleButton) gate.findViewById(R.id.toggleButton)).isChecked());
		gate.findViewById(R.id.toggleButton).performClick();
		waitFor("gate switched on", () -> ((ToggleButton) live.getListAdapter().getView(0, null, live.getListView()).findViewById(R.id.toggleButton)).isChecked());
		assertTrue(portal.relays("3").get(0).get("state").getAsBoolean());

		// Swipe up: the camera turns down (south); lifting the finger stops it. The first touch sends a stop.
		touch(view, MotionEvent.ACTION_DOWN, 160, 200);
		touch(view, MotionEvent.ACTION_MOVE, 160, 120);
		touch(view, MotionEvent.ACTION_MOVE, 160, 50);
		touch(view, MotionEvent.ACTION_MOVE, 160, 20);
		touch(view, MotionEvent.ACTION_UP, 160, 20);
		// Spreading two fingers zooms in; lifting one stops.
		touch(view, MotionEvent.ACTION_DOWN, 100, 120);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 120, 300, 120);
		touch(view, MotionEvent.ACTION_MOVE, 60, 120, 340, 120);
		touch(view, MotionEvent.ACTION_MOVE, 20, 120, 380, 120);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 120, 380, 120);
		touch(view, MotionEvent.ACTION_UP, 20, 120);
		waitFor("ptz frames", () -> ptz().size() >= 5);
		assertEquals(List.of("NONE 0 0", "SOUTH 0.7 0", "NONE 0 0", "NONE 0 0.85", "NONE 0 0"), ptz());

		live.onBackPressed();
		assertTrue(live.isFinishing());
		assertTrue(PortalFactory.getControl("1").getCookieStore().getCookies().isEmpty());
		controller.pause().stop().destroy();
	}

	@Test
	public void severalCamerasInAGrid() throws Exception {
		openCamerasTab("SHOW_FPS", "INVERT_PTZ");
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_multiselect);
		tap("Head office");
		tap("Entrance");
		tap("Loading dock");
		assertTrue(((CameraGroup) cams.getListAdapter().getItem(0)).selected);
		assertTrue(((CameraGroup) cams.getListAdapter().getItem(1)).selected);
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_view_selected);
		ActivityController<LiveViewActivity> controller = started(tabs, LiveViewActivity.class);
		LiveViewActivity grid = controller.get();
		LiveViewActivity.LiveViewSurface view = (LiveViewActivity.LiveViewSurface) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("both frames", () -> view._camPictures[0]._area != null && view._camPictures[1]._area != null);
		waitFor("both drawn", () -> whitePixels(surface(view).lastFrame(), 0, 0) > 100);
		save(surface(view).lastFrame(), "target/live-grid.png");
		// Two columns in portrait: the second camera sits right of the first.
		assertEquals(view.getWidth() / 2, view._camPictures[1]._area._containerArea.left);
		assertEquals(view._camPictures[0]._area._containerArea.top, view._camPictures[1]._area._containerArea.top);

		// A long press zooms the cell under the finger; a tap undoes it, and so does back.
		touch(view, MotionEvent.ACTION_DOWN, 240, 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(view, MotionEvent.ACTION_UP, 240, 90);
		assertTrue(view._camPictures[1]._longPressActivated);
		waitFor("zoomed", () -> view._camPictures[1]._tempArea._containerArea.width() > view.getWidth() / 2);
		touch(view, MotionEvent.ACTION_DOWN, 240, 90);
		touch(view, MotionEvent.ACTION_UP, 240, 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(view._camPictures[1]._longPressActivated);
		touch(view, MotionEvent.ACTION_DOWN, 240, 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(view, MotionEvent.ACTION_UP, 240, 90);
		assertTrue(view._camPictures[1]._longPressActivated);
		grid.onBackPressed();
		assertFalse(view._camPictures[1]._longPressActivated);
		assertFalse(grid.isFinishing());

		// A double tap opens that camera alone, with the settings and a websocket session for its relays.
		touch(view, MotionEvent.ACTION_DOWN, 80, 90);
		touch(view, MotionEvent.ACTION_UP, 80, 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(view, MotionEvent.ACTION_DOWN, 80, 90);
		touch(view, MotionEvent.ACTION_UP, 80, 90);
		ActivityController<Mjpeg> single = started(grid, Mjpeg.class);
		Intent intent = single.get().getIntent();
		assertEquals("3", intent.getStringExtra("com.nyx.se.cameraID"));
		assertTrue(intent.getBooleanExtra("com.nyx.se.showFPS", false));
		assertTrue(intent.getBooleanExtra("com.nyx.se.invertPTZ", false));
		waitFor("relays", () -> single.get().getListAdapter() != null && single.get().getListAdapter().getCount() == 2);
		waitFor("single frame", () -> surface(single.get().findViewById(R.id.liveViewSurface)).lastFrame() != null);
		single.get().onBackPressed();
		assertFalse(PortalFactory.getControl("1").getCookieStore().getCookies().isEmpty());
		single.pause().stop().destroy();
		grid.onBackPressed();
		assertTrue(grid.isFinishing());
		controller.pause().stop().destroy();
	}
}
