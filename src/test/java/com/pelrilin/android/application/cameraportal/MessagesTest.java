/*
 * Drives the Messages tab and the message screen against the test portal's messages for anna: the
 * list and unread badge, opening text, camera and zone messages, pushed message ids, the
 * credentials dialog, context menu deletes and the stored copy of the list in PushMessagesUtils.
 * Rows are clicked by position, so the tests rest on the portal's order: 101 read, 102 service
 * window, 103 needing acknowledgement, 104 one camera, 105 two cameras, 106 zone. Portal state is
 * read back through portal.messages() via message(id).
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.pelrilin.android.application.mjpeg.LiveViewActivity;
import com.pelrilin.android.application.mjpeg.Mjpeg;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.pelrilin.android.portal.rest.PortalFactory;

public class MessagesTest extends AppRun {

	/** Anna's tab screen; a pushed message id comes as the notification sends it. */
	private LoginActivity annaTabs(String pushedId) throws Exception {
		savedCredentials("anna", "anna-pass");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// selecttab 3 opens Messages; type 3 and the id are what a message notification carries.
		if (pushedId != null)
			intent.putExtra("selecttab", 3).putExtra("type", 3).putExtra("id", pushedId);
		return launch(intent);
	}

	private static MessagesActivity messagesTab(LoginActivity tabs) {
		// switchTab starts the embedded MessagesActivity, which is then the current activity; its
		// rows arrive after a background load.
		tabs.switchTab(3);
		MessagesActivity m = (MessagesActivity) tabs.getCurrentActivity();
		waitFor("message list", () -> m.getListAdapter() != null && m.getListAdapter().getCount() > 0);
		return m;
	}

	private static String row(MessagesActivity m, int i) {
		// Builds a fresh row view and joins its label and description with "|".
		View row = m.getListAdapter().getView(i, null, m.getListView());
		return ((TextView) row.findViewById(R.id.label)).getText() + "|" + ((TextView) row.findViewById(R.id.description)).getText();
	}

	/**
	 * Reads the next started intent without taking it, unlike startedActivity.
	 */
	static Intent peek(Activity a) {
		return ((ShadowActivity) Shadow.extract(a)).peekNextStartedActivity();
	}

	/**
	 * Returns null once the portal has deleted the message.
	 */
	private JsonObject message(String id) {
		for (JsonObject o : portal.messages())
			if (o.get("id").getAsString().equals(id))
				return o;
		return null;
	}

	/**
	 * A live view opened from a message must first start MessageReceivedActivity for that message,
	 * with the portal's text.
	 */
	private void assertShownFirst(Activity live, String id) {
		Intent shown = peek(live);
		assertEquals(MessageReceivedActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(id, shown.getStringExtra("id"));
		assertEquals(message(id).get("message").getAsString(), shown.getStringExtra("message"));
	}

	/** As the device does: the tab screen hands the result of request 1 to its messages tab. */
	private static void returnToMessages(LoginActivity tabs, Activity finished) {
		// dispatchActivityResult with who "messages" routes the finished screen's result code and
		// intent to the embedded tab as request 1.
		ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult", from(String.class, "messages"),
				from(int.class, 1), from(int.class, shadowOf(finished).getResultCode()), from(Intent.class, shadowOf(finished).getResultIntent()),
				from(ComponentCaller.class, null), from(String.class, "result"));
		idle();
	}

	@Test
	public void listShowsMessagesWithBadgeAndRefreshReloads() throws Exception {
		LoginActivity tabs = annaTabs(null);
		// The badge shows once the count is made after login: 5 unread of 6.
		waitFor("badge", () -> LoginActivity._badgeMessages.isShown());
		assertEquals("5", LoginActivity._badgeMessages.getText().toString());
		MessagesActivity m = messagesTab(tabs);
		// All six of anna's messages are listed, read ones included.
		assertEquals(6, m.getListAdapter().getCount());
		View read = m.getListAdapter().getView(0, null, m.getListView());
		View unread = m.getListAdapter().getView(2, null, m.getListView());
		assertEquals(LoginActivity._fontRegular, ((TextView) read.findViewById(R.id.label)).getTypeface());
		// Row 0 is read and row 2 unread: unread labels get the bold font.
		assertEquals(LoginActivity._fontBold, ((TextView) unread.findViewById(R.id.label)).getTypeface());
		assertEquals(View.GONE, ((View) read.getTag()).getVisibility());
		// The view kept in each row's tag shows only for unread messages.
		assertEquals(View.VISIBLE, ((View) unread.getTag()).getVisibility());
		assertTrue(row(m, 2).endsWith("This message must be acknowledged"));
		// A long text is cut short, ended with "..." and followed by a newline.
		assertTrue(row(m, 1).startsWith("Service window|The portal will be serviced on Sunday between 02:00 and 04:00. Live view and recordings may be unava...\n"));

		// Another device deletes 102; the refresh menu item reloads from the portal.
		assertEquals(200, PortalFactory.getControl("1").removePushMessage("anna", "anna-pass", LoginActivity.portalHostURL, "102"));
		shadowOf(m).clickMenuItem(R.id.messages_menu_refresh);
		waitFor("refreshed list", () -> m.getListAdapter().getCount() == 5);
		// 102 was unread, so the badge drops from 5 to 4.
		assertEquals("4", LoginActivity._badgeMessages.getText().toString());
	}

	@Test
	public void openTextMessageMarksReadAndAcknowledges() throws Exception {
		LoginActivity tabs = annaTabs(null);
		MessagesActivity m = messagesTab(tabs);

		// No acknowledgement needed: the button closes.
		m.getListView().performItemClick(null, 1, 1);
		// startedActivity builds what the tab screen started, so the message screen runs for real.
		MessageReceivedActivity plain = startedActivity(tabs, MessageReceivedActivity.class);
		assertEquals("Close", ((TextView) plain.findViewById(R.id.acknowledgeButton)).getText().toString());
		plain.findViewById(R.id.acknowledgeButton).performClick();
		assertTrue(plain.isFinishing());

		// Row 2 is 103, which must be acknowledged.
		m.getListView().performItemClick(null, 2, 2);
		MessageReceivedActivity mra = startedActivity(tabs, MessageReceivedActivity.class);
		EditText text = (EditText) mra.findViewById(R.id.result);
		waitFor("message text", () -> text.getText().toString().equals("Confirm that you have read the new alarm routine."));
		// Opening the message marks it read: the portal fills in time_received.
		waitFor("marked read on the portal", () -> !message("103").get("time_received").getAsString().isEmpty());
		mra.findViewById(R.id.acknowledgeButton).performClick();
		// The acknowledgement goes out in the background; the screen finishes only after it.
		waitFor("acknowledged", () -> mra.isFinishing());
		assertEquals("Message acknowledged", ShadowToast.getTextOfLatestToast());
		// The portal records who acknowledged.
		assertEquals("anna", message("103").get("user_ack").getAsString());

		returnToMessages(tabs, mra);
		// The row changes only after the result is handed back to the Messages tab.
		waitFor("acknowledged row", () -> row(m, 2).endsWith("Acknowledged by anna"));
	}

	@Test
	public void credentialsDialogWhenNoneStored() throws Exception {
		// Only a user name is stored, with no password and no SAVEPASSWORD, so the message screen
		// has to ask.
		RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit().putString("USERNAME", "anna").commit();
		LoginActivity tabs = launch();
		// Built directly with the extras a notification for 103 gives, not through the list.
		Intent intent = new Intent(tabs, MessageReceivedActivity.class).putExtra("id", "103").putExtra("type", 3).putExtra("ack_required", true).putExtra("user_ack", "");
		MessageReceivedActivity mra = Robolectric.buildActivity(MessageReceivedActivity.class, intent).setup().get();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = (EditText) mra.findViewById(R.id.result);

		((EditText) dialog.findViewById(R.id.passwordEdit)).setText("wrong");
		dialog.findViewById(R.id.okButton).performClick();
		// A wrong password keeps the dialog open, shows a toast and leaves the text empty.
		assertTrue(dialog.isShowing());
		assertEquals("The message could not be loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());

		((EditText) dialog.findViewById(R.id.passwordEdit)).setText("anna-pass");
		dialog.findViewById(R.id.okButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Confirm that you have read the new alarm routine.", text.getText().toString());
		// No dialog, a loading one included, is left showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		// The message was marked read once loaded with the right password.
		assertFalse(message("103").get("time_received").getAsString().isEmpty());

		// ConnectionParamsUtil asks with the same dialog: OK closes it and answers with what was entered.
		ConnectionParamsUtil.UserAndPassResponse answer = new ConnectionParamsUtil().getUserNameAndPassword(mra);
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.passwordEdit)).setText("anna-pass");
		ask.findViewById(R.id.okButton).performClick();
		assertFalse(ask.isShowing());
		assertEquals("anna anna-pass", answer._username + " " + answer._password);
	}

	@Test
	public void aMessageWithoutTextEndsTheWaitWithItsSubject() throws Exception {
		savedCredentials("nils", "nils-pass");
		LoginActivity tabs = launch();
		// 301 belongs to nils and has no text on the portal; the screen must still close its
		// loading dialog and take the subject as its title.
		Intent intent = new Intent(tabs, MessageReceivedActivity.class).putExtra("id", "301").putExtra("type", 3).putExtra("message", "").putExtra("user_ack", "");
		MessageReceivedActivity mra = Robolectric.buildActivity(MessageReceivedActivity.class, intent).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("loading dialog closed", () -> !loading.isShowing());
		assertEquals("Door check", mra.getTitle().toString());
	}

	@Test
	public void pushedMessageIdOpensThatMessage() throws Exception {
		LoginActivity tabs = annaTabs("102");
		// selecttab 3 puts the tab screen on Messages at once.
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		// The message screen starts only after the list has loaded and 102 is found in it.
		waitFor("message screen", () -> peek(tabs) != null);
		MessageReceivedActivity mra = startedActivity(tabs, MessageReceivedActivity.class);
		EditText text = (EditText) mra.findViewById(R.id.result);
		waitFor("message text", () -> text.getText().toString().startsWith("The portal will be serviced"));
	}

	@Test
	public void pushedMessageIdWithNoMessagesAnywhereOpensNothing() throws Exception {
		// With the message list path dropped, 102 cannot be found anywhere.
		portal.drop("/api/ncp/pushmessages/");
		LoginActivity tabs = annaTabs("102");
		// Nothing visible should change, so the wait is for the background tasks to end; idle then
		// runs what they posted.
		waitFor("the list loaded", AppRun::tasksDone);
		idle();
		assertNull(peek(tabs));
	}

	@Test
	public void oneCameraMessageOpensMjpegWithMessageFirst() throws Exception {
		LoginActivity tabs = annaTabs(null);
		MessagesActivity m = messagesTab(tabs);
		// Row 3 is 104, which names one camera: the tab screen switches to Cameras (0) and starts
		// Mjpeg for camera 3.
		m.getListView().performItemClick(null, 3, 3);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		waitFor("live view", () -> peek(tabs) != null);
		assertEquals("3", peek(tabs).getStringExtra("com.nyx.se.cameraID"));
		// Mjpeg itself then starts the message screen, so the message appears on top of the live
		// view.
		Mjpeg live = startedActivity(tabs, Mjpeg.class);
		waitFor("message shown first", () -> peek(live) != null);
		assertShownFirst(live, "104");
	}

	@Test
	public void severalCamerasOpenLiveViewAndZoneMessageOpensZones() throws Exception {
		LoginActivity tabs = annaTabs(null);
		MessagesActivity m = messagesTab(tabs);
		// Row 4 is 105, which names cameras 4 and 7, so LiveViewActivity starts with both ids.
		m.getListView().performItemClick(null, 4, 4);
		waitFor("live view", () -> peek(tabs) != null);
		assertEquals("4,7", peek(tabs).getStringExtra("com.nyx.se.cameraID"));
		LiveViewActivity live = startedActivity(tabs, LiveViewActivity.class);
		assertShownFirst(live, "105");

		// Row 5 is 106, a zone message: it switches to Zones (1) and passes the id in the static
		// facilityIntent.
		messagesTab(tabs).getListView().performItemClick(null, 5, 5);
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertEquals("106", LoginActivity.facilityIntent.getStringExtra("id"));
	}

	@Test
	public void contextMenuDeletesOneThenAllRead() throws Exception {
		LoginActivity tabs = annaTabs(null);
		MessagesActivity m = messagesTab(tabs);
		ListView list = m.getListView();

		// A long press on row 1 opens the context menu as an AlertDialog; item 0 deletes that
		// message, 102.
		list.showContextMenuForChild(list.getChildAt(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		waitFor("one deleted", () -> m.getListAdapter().getCount() == 5);
		assertNull(message("102"));

		// The shown list changes only on the UI thread, with the adapter's notification, never
		// while the read messages are deleted in the background.
		List<Runnable> deleting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(deleting::add);
		// Item 1 deletes all read messages; the executor override holds the task instead of
		// running it.
		list.showContextMenuForChild(list.getChildAt(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The held task runs on a real thread and ends before the count check, so a list change
		// made from the background would already show.
		Thread background = new Thread(deleting.get(0));
		background.start();
		background.join();
		assertEquals(5, m.getListAdapter().getCount());
		// The UI thread then drops 101, the only read one left; the portal keeps 6 messages.
		waitFor("read deleted", () -> m.getListAdapter().getCount() == 4 && portal.messages().size() == 6);
		assertNull(message("101"));
		// 103 moves up to the first row.
		assertTrue(row(m, 0).startsWith("Please confirm|"));
	}

	/**
	 * Only time_received matters for the unread count.
	 */
	private static PushMessageData msg(String timeReceived) {
		PushMessageData pd = new PushMessageData();
		pd.time_received = timeReceived;
		return pd;
	}

	@Test
	public void unreadCountStoredCopyDirtyFlagAndRefresh() throws Exception {
		LoginActivity tabs = annaTabs(null);
		// storageIsDirty turns true once the login stores the list; reading the stored copy below
		// clears it.
		waitFor("stored at start", () -> PushMessagesUtils.storageIsDirty(tabs));
		assertEquals(6, PushMessagesUtils.getStoredPushMessages(tabs).pushmessages.size());
		assertFalse(PushMessagesUtils.storageIsDirty(tabs));

		// The stored copy is used as long as it is there; refresh drops it and asks the portal.
		PortalFactory.getControl("1").removePushMessage("anna", "anna-pass", LoginActivity.portalHostURL, "101");
		// UpdateMessageTab with a Context uses the stored copy, so the portal's removal of 101 is
		// not seen.
		PushMessagesUtils.UpdateMessageTab((Context) tabs, tabs);
		assertEquals(6, PushMessagesUtils.getStoredPushMessages(tabs).pushmessages.size());
		// refreshPushMessages drops the copy, fetches again and marks the storage dirty: 5
		// messages.
		PushMessagesUtils.refreshPushMessages(tabs, tabs);
		assertTrue(PushMessagesUtils.storageIsDirty(tabs));
		assertEquals(5, PushMessagesUtils.getStoredPushMessages(tabs).pushmessages.size());

		// Unread: time_received null or empty; null entries are skipped.
		PushMessages pm = new PushMessages();
		// One read, null and empty both unread, the null entry skipped: badge 2.
		pm.pushmessages = Arrays.asList(msg("2024-05-02 08:16:00"), msg(null), msg(""), null);
		PushMessagesUtils.UpdateMessageTab(pm, tabs);
		idle();
		assertEquals("2", LoginActivity._badgeMessages.getText().toString());
		assertEquals(View.VISIBLE, LoginActivity._badgeMessages.getVisibility());

		// No messages once the tab screen, and with it the badge, is gone.
		controller.pause().stop().destroy();
		PushMessagesUtils.UpdateMessageTab((PushMessages) null, tabs);
		idle();
	}
}
