/*
 * Drives the Cameras tab end to end against the test portal: folder navigation, the filter box,
 * back handling, live view starts, the camera picker used by Recordings, multi-select, saved
 * camera views and restoring state after recreation. Each test logs in through savedCredentials
 * and launch, then waits for background loads with waitFor before asserting. Started activities
 * are only read from their intents, never built. The last test works directly on
 * cloneCameraGroupList and CameraListArrayAdapter with a tree parsed from JSON.
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.resting.component.impl.BasicRequestParams;
import com.pelrilin.android.application.mjpeg.LiveViewActivity;
import com.pelrilin.android.application.mjpeg.Mjpeg;
import com.pelrilin.android.iportal.json.CameraGroup;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

public class CamerasTest extends AppRun {

	/**
	 * Set by cameras() or a test's own launch; the helpers that read started activities and the
	 * result code go through it.
	 */
	private LoginActivity tabs;

	/** Launches with saved credentials, which opens the Cameras tab; waits for the tree. */
	private CamerasActivity cameras(String user, String password) throws Exception {
		// With a saved password the app logs in at start and selects tab 0, so the Cameras tab is
		// already created here.
		savedCredentials(user, password);
		tabs = launch();
		// The Cameras tab is an embedded activity, looked up in the tab host's
		// LocalActivityManager by its tag "cameras".
		CamerasActivity cams = (CamerasActivity) tabs.getLocalActivityManager().getActivity("cameras");
		// The adapter appears only after the background tree load; an adapter with no rows still
		// counts as not loaded.
		waitFor("camera tree", () -> cams.getListAdapter() != null && cams.getListAdapter().getCount() > 0);
		return cams;
	}

	/**
	 * Joins the row names with "|", e.g. "Head office|Shop"; each row is cast to CameraGroup, so
	 * this only suits the tree and filter lists.
	 */
	private static String shown(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(names.length() > 0 ? "|" : "").append(((CameraGroup) list.getAdapter().getItem(i)).name);
		return names.toString();
	}

	private static void tap(ListView list, int position) {
		// A null view is enough for performItemClick to run the list's item click listener; idle
		// then runs what the tap queued on the main looper.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		idle();
	}

	private static ShadowActivity shadow(Activity activity) {
		return Shadow.extract(activity);
	}

	private Intent startedLive() {
		// Starts from the embedded tab are recorded on the tab screen, so the check is on tabs,
		// not on the Cameras activity.
		waitFor("live view started", () -> shadow(tabs).peekNextStartedActivity() != null);
		// getNextStartedActivity takes the intent off the queue, so a later call waits for a new
		// start.
		return shadow(tabs).getNextStartedActivity();
	}

	/** The options menu as the user opens it: "view selected" title and enabled, "save" enabled. */
	private static String menu(CamerasActivity cams) {
		// A fresh RoboMenu on each call, created and then prepared as when the user opens the
		// menu, so the text shows the selection at that moment, e.g. "View selected (0) false
		// false".
		Menu menu = new RoboMenu(cams);
		cams.onCreateOptionsMenu(menu);
		cams.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.cameras_menu_view_selected).getTitle() + " " + menu.findItem(R.id.cameras_menu_view_selected).isEnabled()
				+ " " + menu.findItem(R.id.cameras_menu_save_cameraview).isEnabled();
	}

	private static ListView viewsList(CamerasActivity cams) {
		// Opens the saved camera views dialog through the menu; its list fills in the background,
		// hence the wait.
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_show_cameraviews);
		idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listViewCamViews);
		waitFor("camera views", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/**
	 * viewsOnPortal is the count the portal must reach; the portal holds three views in all, so
	 * with none deleted one save gives 4. Waiting on tasksDone as well keeps the reload of the
	 * views inside the test.
	 */
	private void saveView(CamerasActivity cams, String name, int viewsOnPortal) {
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_save_cameraview);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.newCameraViewName)).setText(name);
		// The positive button saves the cameras that are currently selected under the typed name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saved on the portal, and the app's task (which then reloads the views) has finished.
		waitFor("view saved", () -> portal.cameraViews().size() == viewsOnPortal
				&& tasksDone());
		// One more idle so the reloaded views posted by the task reach the list.
		idle();
	}

	@Test
	public void treeFiltersOpensFoldersAndGoesBack() throws Exception {
		// anna's tree: two top folders; Head office holds three entries, and Warehouse, its third,
		// holds two cameras.
		CamerasActivity cams = cameras("anna", "anna-pass");
		ListView list = cams.getListView();
		assertEquals("Head office|Shop", shown(list));
		ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
		// getCreatedFromResId tells which drawable resource the row's icon was made from; folders
		// get the group icon.
		assertEquals(R.drawable.group_58x58, shadowOf(icon.getDrawable()).getCreatedFromResId());

		tap(cams.getListView(), 0);
		assertEquals("Entrance|Loading dock|Warehouse", shown(cams.getListView()));
		tap(cams.getListView(), 2);
		assertEquals("Warehouse aisle|Back door", shown(cams.getListView()));
		// Back door is a camera, not a folder, so the tap starts single-camera live view instead
		// of opening a level.
		tap(cams.getListView(), 1);
		Intent live = startedLive();
		assertEquals(Mjpeg.class.getName(), live.getComponent().getClassName());
		// Back door has id 6 on the test portal; Mjpeg gets the camera's id and name under these
		// extra keys.
		assertEquals("6", live.getStringExtra("com.nyx.se.cameraID"));
		assertEquals("Back door", live.getStringExtra("com.nyx.se.cameraName"));

		// Each back press goes up one folder level, and returning to the top level does not finish
		// the tab.
		cams.onBackPressed();
		assertEquals("Entrance|Loading dock|Warehouse", shown(cams.getListView()));
		cams.onBackPressed();
		assertEquals("Head office|Shop", shown(cams.getListView()));
		assertFalse(cams.isFinishing());

		// Once the filter is cleared, back closes the top level as if none had been typed.
		EditText filter = cams.findViewById(R.id.filterText);
		filter.setText("entr");
		// Filtering is asynchronous, so the wait is for the top-level rows to be replaced.
		waitFor("filtered", () -> !shown(cams.getListView()).startsWith("Head office"));
		// The match lies below the top level, inside Head office, so the filter searches the whole
		// tree.
		assertEquals("Entrance", shown(cams.getListView()));
		filter.setText("");
		waitFor("top level again", () -> shown(cams.getListView()).equals("Head office|Shop"));
		cams.onBackPressed();
		assertTrue(cams.isFinishing());
		// Closing the top level leaves result code 2 on the tab screen.
		assertEquals(2, shadow(tabs).getResultCode());
	}

	@Test
	public void wrongPasswordShowsToastAndSettings() throws Exception {
		savedCredentials("anna", "wrong");
		// The login at start fails with 401 for the wrong password.
		tabs = launch();
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(tabs.getString(R.string.unauthorized_message), ShadowToast.getTextOfLatestToast());
		// The tab screen stays on Settings (4) instead of moving to Cameras.
		assertEquals(4, tabs.getTabHost().getCurrentTab());

		// A status probe answered 401 leaves the shared session store empty, not gone.
		IPortalControl ctrl = PortalFactory.getControl("1");
		ReferenceHolder<Integer> status = new ReferenceHolder<Integer>(0);
		// setupCookieStore returns 0 for the refused probe and passes the HTTP status out through
		// the holder.
		assertEquals(0, ctrl.setupCookieStore(new ArrayList<Header>(), new BasicRequestParams(), LoginActivity.portalHostURL + "/api/ncp/status", status, null));
		assertEquals(401, (int) status.value);
		ctrl.clearCookieStore();
		// The store is still there after clearing: getCookies is called on it and is empty.
		assertTrue(ctrl.getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void cameraMessageOpensItsCameraWhenTheTreeCannotBeLoaded() throws Exception {
		// With the camera tree path dropped from the test portal, the tree load at start fails.
		portal.drop("/api/ncp/cameras");
		savedCredentials("anna", "anna-pass");
		// selecttab 0, type 1 and id 104 are the extras of a camera message; message 104 concerns
		// camera 3, as MessagesTest also shows.
		tabs = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("selecttab", 0).putExtra("type", 1).putExtra("id", "104"));
		Intent live = startedLive();
		assertEquals(Mjpeg.class.getName(), live.getComponent().getClassName());
		// The camera is still found from the message even though the tree never loaded.
		assertEquals("3", live.getStringExtra("com.nyx.se.cameraID"));
	}

	@Test
	public void aLiveRequestThatFailsClosesTheLoadingDialog() throws Exception {
		CamerasActivity cams = cameras("anna", "anna-pass");
		// Opens the Shop folder, whose first entry is the camera tapped below.
		tap(cams.getListView(), 1);
		// As after a live view closed with back, the session is asked for again, and that fails.
		PortalFactory.getControl("1").clearCookieStore();
		portal.drop("/api/ncp/status");
		tap(cams.getListView(), 0);
		// The loading dialog shown for the tap must close even though the status request failed.
		waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Nothing is started when the live request fails.
		assertNull(shadow(tabs).peekNextStartedActivity());
	}

	@Test
	public void pickerHandsCameraToRecordings() throws Exception {
		CamerasActivity cams = cameras("anna", "anna-pass");
		// switchTab(2) shows Recordings; its select camera button sends the user to the Cameras
		// tab to pick one.
		tabs.switchTab(2);
		idle();
		RecordingsActivity recordings = (RecordingsActivity) tabs.getLocalActivityManager().getActivity("recordings");
		recordings.findViewById(R.id.button_select_camera).performClick();
		idle();
		assertEquals(0, tabs.getTabHost().getCurrentTab());

		tap(cams.getListView(), 1);
		// Shop > Shop floor (id 7); in picker mode this tap returns to Recordings instead of
		// opening live view.
		tap(cams.getListView(), 0);
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		assertEquals("Shop floor", ((TextView) recordings.findViewById(R.id.cameraNameText)).getText().toString());
		// The pick travels in the static recordingsIntent; its description is Counter, which
		// differs from the row name Shop floor shown on screen.
		assertEquals("7", LoginActivity.recordingsIntent.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.camera_id"));
		assertEquals("Counter", LoginActivity.recordingsIntent.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.description"));
		assertNull(shadow(tabs).peekNextStartedActivity());

		// Back on the Cameras tab the top level shows, and a tap opens the camera live again.
		tabs.switchTab(0);
		idle();
		// Switching back shows the top level although Shop was the open folder when the pick was
		// made.
		assertEquals("Head office|Shop", shown(cams.getListView()));
		tap(cams.getListView(), 1);
		tap(cams.getListView(), 0);
		assertEquals("7", startedLive().getStringExtra("com.nyx.se.cameraID"));
	}

	@Test
	public void cameraViewsOpenDeleteAndSave() throws Exception {
		CamerasActivity cams = cameras("anna", "anna-pass");
		// Nothing selected yet: the count is 0 and both menu items are disabled.
		assertEquals("View selected (0) false false", menu(cams));
		ListView views = viewsList(cams);
		// anna sees 2 of the portal's 3 views.
		assertEquals(2, views.getAdapter().getCount());
		tap(views, 0);
		Intent live = startedLive();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		// The view starts LiveViewActivity with its camera ids joined by commas, and ticks those
		// cameras in the tree.
		assertEquals("3,7", live.getStringExtra("com.nyx.se.cameraID"));
		// Entrance is in two folders: its two rows count once.
		assertEquals("View selected (2) true true", menu(cams));

		views = viewsList(cams);
		// Delete is a button inside the row, so the row view is built here in order to click it.
		views.getAdapter().getView(1, null, views).findViewById(R.id.buttonDeleteView).performClick();
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete camera view \"Warehouse\"?", shadowOf(ask).getMessage().toString());
		// Delete is tapped on the other row while the first delete is still under way.
		List<Runnable> underWay = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(underWay::add);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		views.getAdapter().getView(0, null, views).findViewById(R.id.buttonDeleteView).performClick();
		idle();
		// The held tasks run only after the executor is restored, so both taps happened before any
		// delete work.
		ShadowPausedAsyncTask.overrideExecutor(null);
		underWay.forEach(Runnable::run);
		// Only Warehouse goes, 3 views to 2 on the portal; the second tap only opened a new
		// confirm, cancelled below, so Entrances stays in both places.
		waitFor("view deleted on the portal", () -> portal.cameraViews().size() == 2);
		ListView list = views;
		waitFor("view dropped from the list", () -> list.getAdapter().getCount() == 1);
		assertEquals("Entrances", ((com.pelrilin.android.iportal.json.CameraView) list.getAdapter().getItem(0)).name);
		assertEquals("Entrances", portal.cameraViews().get(0).get("name").getAsString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Entrance (3) and Shop floor (7) are still ticked from the opened view, so they are what
		// gets saved; 2 views + 1 = 3.
		saveView(cams, "Front", 3);
		assertEquals("[{\"id\":\"3\"},{\"id\":\"7\"}]", portal.cameraViews().get(2).get("cameras").toString());
		// The reload after the save brings the views list back to two rows.
		waitFor("saved view listed", () -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void aTapAfterAOneCameraViewOpensTheTappedCamera() throws Exception {
		CamerasActivity cams = cameras("erik", "erik-pass");
		// erik's first view holds only camera 7, yet it opens LiveViewActivity, not Mjpeg.
		tap(viewsList(cams), 0);
		Intent live = startedLive();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("7", live.getStringExtra("com.nyx.se.cameraID"));
		tap(cams.getListView(), 0);
		// A tap in the tree afterwards opens the tapped camera, 4, alone in Mjpeg rather than the
		// view's camera.
		tap(cams.getListView(), 1);
		live = startedLive();
		assertEquals(Mjpeg.class.getName(), live.getComponent().getClassName());
		assertEquals("4", live.getStringExtra("com.nyx.se.cameraID"));
	}

	@Test
	public void camerasTickedInTreeAndFilterOpenAndAreSavedBeforeTheListWasOpened() throws Exception {
		CamerasActivity cams = cameras("anna", "anna-pass");
		// In multi-select mode a camera tap ticks it instead of opening live view; nothing is
		// ticked yet.
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_multiselect);
		assertEquals("View selected (0) false false", menu(cams));
		tap(cams.getListView(), 1);
		// Shop > Shop floor (id 7) is ticked.
		tap(cams.getListView(), 0);
		assertEquals("View selected (1) true true", menu(cams));
		// Entrance ticked in the filtered list counts once, beside Shop floor ticked in the tree.
		((EditText) cams.findViewById(R.id.filterText)).setText("entr");
		waitFor("filtered", () -> shown(cams.getListView()).equals("Entrance"));
		tap(cams.getListView(), 0);
		assertEquals("View selected (2) true true", menu(cams));
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_view_selected);
		// Ids follow tick order: 7 from the tree, then 3 from the filtered list.
		assertEquals("7,3", startedLive().getStringExtra("com.nyx.se.cameraID"));
		// 4 = the portal's 3 views + this one; the views dialog has not been opened before this
		// save.
		saveView(cams, "Shop only", 4);
		assertEquals("[{\"id\":\"7\"},{\"id\":\"3\"}]", portal.cameraViews().get(3).get("cameras").toString());
		ListView views = viewsList(cams);
		waitFor("three views", () -> views.getAdapter().getCount() == 3);
		// The new view is listed last, after anna's two.
		assertEquals("Shop only", ((com.pelrilin.android.iportal.json.CameraView) views.getAdapter().getItem(2)).name);
	}

	@Test
	public void savedStateRestoresFolderAndMultiSelect() throws Exception {
		CamerasActivity cams = cameras("anna", "anna-pass");
		shadowOf(cams).clickMenuItem(R.id.cameras_menu_multiselect);
		tap(cams.getListView(), 1);
		tap(cams.getListView(), 0);
		// Inside Shop, Shop floor and then Entrance are ticked, so two cameras are selected and
		// Shop stays open.
		tap(cams.getListView(), 1);
		// recreate rebuilds the tab screen from its saved instance state, which gives new embedded
		// activities.
		controller.recreate();
		idle();
		CamerasActivity again = (CamerasActivity) controller.get().getLocalActivityManager().getActivity("cameras");
		assertNotSame(cams, again);
		// The open folder survives recreation, together with both ticks and multi-select mode.
		assertEquals("Shop floor|Entrance", shown(again.getListView()));
		assertEquals("View selected (2) true true", menu(again));
		again.onBackPressed();
		assertEquals("Head office|Shop", shown(again.getListView()));
		again.onBackPressed();
		// Two backs finish: one leaves Shop, the next closes the top level.
		assertTrue(again.isFinishing());
	}

	private static List<CameraGroup> tree(String json) {
		// Single quotes in the literal are swapped for double quotes, so test data cannot contain
		// a literal apostrophe.
		return new Gson().fromJson(json.replace('\'', '"'), new TypeToken<List<CameraGroup>>() {}.getType());
	}

	@Test
	public void cloneIsDeepAndFilterKeepsEachMacOnce() throws Exception {
		// A bare Activity serves as the adapter's context; no Cameras tab is launched.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Door, id 3 with mac m3, is in both folders A and B; Dock, m4, only in A.
		List<CameraGroup> top = tree("[{'id':'1','type':'folder','name':'A','children':[{'id':'3','type':'camera','name':'Door','mac':'m3'},"
				+ "{'id':'4','type':'camera','name':'Dock','mac':'m4'}]},{'id':'2','type':'folder','name':'B','children':[{'id':'3','type':'camera','name':'Door','mac':'m3'}]}]");

		// cloneCameraGroupList is an instance method; an unlaunched CamerasActivity is enough to
		// call it.
		List<CameraGroup> copy = new CamerasActivity().cloneCameraGroupList(top);
		assertNotSame(top.get(0).children, copy.get(0).children);
		copy.get(0).children.get(0).selected = true;
		// A change to the copy's child leaves the original's child alone, so children are copied,
		// not shared.
		assertFalse(top.get(0).children.get(0).selected);

		List<CameraGroup> folderA = top.get(0).children;
		List<CameraGroup> before = new ArrayList<CameraGroup>(folderA);
		CameraListArrayAdapter adapter = new CameraListArrayAdapter(activity, folderA, top, false);
		// "do" matches Door and Dock; Door appears in A and in B with the same mac but is listed
		// once.
		adapter.getFilter().filter("do");
		// Filter results are published through the main looper, so waitFor's idle lets them
		// arrive; getSearchGroups is null until then.
		waitFor("filtered", () -> adapter.getSearchGroups() != null);
		assertEquals(2, adapter.getCount());
		assertEquals(Arrays.asList("m3", "m4"), Arrays.asList(adapter.getItem(0).mac, adapter.getItem(1).mac));
		// The shown list is part of the tree: filtering leaves it alone.
		assertEquals(before, folderA);
	}
}
