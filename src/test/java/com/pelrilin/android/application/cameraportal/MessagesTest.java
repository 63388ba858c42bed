package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.google.gson.JsonObject;
import com.pelrilin.android.application.mjpeg.LiveViewActivity;
import com.pelrilin.android.application.mjpeg.Mjpeg;
import com.pelrilin.android.portal.rest.PortalFactory;

/** Messages tab: list, open, acknowledge, credentials dialog, push route, camera/zone messages, delete, refresh. */
public class MessagesTest extends AppRun {

	private LoginActivity annaTabs(Intent intent) throws Exception {
		savedCredentials("anna", "anna-pass");
		// C2DM registration is issue 10's; skip it so the host's implicit-service check stays out of the way.
		ReflectionHelpers.setStaticField(SettingsActivity.class, "_pushEnabled", true);
		return launch(intent);
	}

	private LoginActivity annaTabs() throws Exception {
		return annaTabs(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	private static MessagesActivity messagesTab(LoginActivity tabs) {
		tabs.switchTab(3);
		MessagesActivity m = (MessagesActivity) tabs.getCurrentActivity();
		waitFor("message list", () -> m.getListAdapter() != null && m.getListAdapter().getCount() > 0);
		return m;
	}

	private static String row(MessagesActivity m, int i) {
		View row = m.getListAdapter().getView(i, null, m.getListView());
		return ((TextView) row.findViewById(R.id.label)).getText() + "|" + ((TextView) row.findViewById(R.id.description)).getText();
	}

	private static Intent peek(Activity a) {
		return ((ShadowActivity) Shadow.extract(a)).peekNextStartedActivity();
	}

	private JsonObject message(String id) {
		for (JsonObject o : portal.messages())
			if (o.get("id").getAsString().equals(id))
				return o;
		return null;
	}

	/** The device hands a child's result back through the tab screen to the child that asked. */
	private static void returnResult(LoginActivity tabs, String tab, int requestCode, Activity finished) {
		ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, tab), ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		idle();
	}

	@Test
	public void listShowsMessagesWithBadgeAndRefreshReloads() throws Exception {
		LoginActivity tabs = annaTabs();
		waitFor("badge", () -> LoginActivity._badgeMessages.isShown());
		assertEquals("5", LoginActivity._badgeMessages.getText().toString());
		MessagesActivity m = messagesTab(tabs);
		assertEquals(6, m.getListAdapter().getCount());
		View read = m.getListAdapter().getView(0, null, m.getListView());
		View unread = m.getListAdapter().getView(2, null, m.getListView());
		assertEquals(LoginActivity._fontRegular, ((TextView) read.findViewById(R.id.label)).getTypeface());
		assertEquals(LoginActivity._fontBold, ((TextView) unread.findViewById(R.id.label)).getTypeface());
		assertEquals(View.GONE, ((View) read.getTag()).getVisibility());
		assertEquals(View.VISIBLE, ((View) unread.getTag()).getVisibility());
		assertTrue(row(m, 2).endsWith("This message must be acknowledged"));
		assertTrue(row(m, 1).startsWith("Service window|The portal will be serviced on Sunday between 02:00 and 04:00. Live view and recordings may be unava...\n"));

		// Another device deletes 102; the refresh menu item reloads from the portal.
		assertEquals(200, PortalFactory.getControl("1").removePushMessage("anna", "anna-pass", LoginActivity.portalHostURL, "102"));
		shadowOf(m).clickMenuItem(R.id.messages_menu_refresh);
		waitFor("refreshed list", () -> m.getListAdapter().getCount() == 5);
		assertEquals("4", LoginActivity._badgeMessages.getText().toString());
	}

	@Test
	public void openTextMessageMarksReadAndAcknowledges() throws Exception {
		LoginActivity tabs = annaTabs();
		MessagesActivity m = messagesTab(tabs);

		// No acknowledgement needed: the button closes.
		m.getListView().performItemClick(null, 1, 1);
		MessageReceivedActivity plain = startedActivity(tabs, MessageReceivedActivity.class);
		assertEquals("Close", ((TextView) plain.findViewById(R.id.acknowledgeButton)).getText().toString());
		plain.findViewById(R.id.acknowledgeButton).performClick();
		assertTrue(plain.isFinishing());

		m.getListView().performItemClick(null, 2, 2);
		MessageReceivedActivity mra = startedActivity(tabs, MessageReceivedActivity.class);
		EditText text = (EditText) mra.findViewById(R.id.result);
		waitFor("message text", () -> text.getText().toString().equals("Confirm that you have read the new alarm routine."));
		waitFor("marked read on the portal", () -> !message("103").get("time_received").getAsString().isEmpty());
		mra.findViewById(R.id.acknowledgeButton).performClick();
		waitFor("acknowledged", () -> mra.isFinishing());
		assertEquals("Message acknowledged", ShadowToast.getTextOfLatestToast());
		assertEquals("anna", message("103").get("user_ack").getAsString());

		returnResult(tabs, "messages", 1, mra);
		assertTrue(row(m, 2).endsWith("Acknowledged by anna"));
	}

	@Test
	public void credentialsDialogWhenNoneStored() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", 0).edit().putString("USERNAME", "anna").commit();
		LoginActivity tabs = launch();
		Intent intent = new Intent(tabs, MessageReceivedActivity.class).putExtra("id", "103").putExtra("type", 3).putExtra("ack_required", true).putExtra("user_ack", "");
		MessageReceivedActivity mra = Robolectric.buildActivity(MessageReceivedActivity.class, intent).setup().get();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = (EditText) mra.findViewById(R.id.result);

		((EditText) dialog.findViewById(R.id.passwordEdit)).setText("wrong");
		dialog.findViewById(R.id.okButton).performClick();
		assertTrue(dialog.isShowing());
		assertEquals("The message could not be loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());

		((EditText) dialog.findViewById(R.id.passwordEdit)).setText("anna-pass");
		dialog.findViewById(R.id.okButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Confirm that you have read the new alarm routine.", text.getText().toString());
		assertFalse(message("103").get("time_received").getAsString().isEmpty());

		// The password given in the dialog also acknowledges.
		mra.findViewById(R.id.acknowledgeButton).performClick();
		waitFor("acknowledged", () -> mra.isFinishing());
		assertEquals("Message acknowledged", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushedMessageIdOpensThatMessage() throws Exception {
		LoginActivity tabs = annaTabs(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("selecttab", 3).putExtra("type", 3).putExtra("id", "102"));
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		waitFor("message screen", () -> peek(tabs) != null);
		MessageReceivedActivity mra = startedActivity(tabs, MessageReceivedActivity.class);
		assertEquals("102", mra.getIntent().getStringExtra("id"));
		EditText text = (EditText) mra.findViewById(R.id.result);
		waitFor("message text", () -> text.getText().toString().startsWith("The portal will be serviced"));
	}

	@Test
	public void oneCameraMessageOpensMjpegWithMessageFirst() throws Exception {
		LoginActivity tabs = annaTabs();
		MessagesActivity m = messagesTab(tabs);
		m.getListView().performItemClick(null, 3, 3);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		waitFor("live view", () -> peek(tabs) != null);
		assertEquals("3", peek(tabs).getStringExtra("com.nyx.se.cameraID"));
		Mjpeg live = startedActivity(tabs, Mjpeg.class);
		waitFor("message shown first", () -> peek(live) != null);
		Intent shown = peek(live);
		assertEquals(MessageReceivedActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("104", shown.getStringExtra("id"));
		assertEquals("Motion detected at the entrance.", shown.getStringExtra("message"));
	}

	@Test
	public void severalCamerasOpenLiveViewAndZoneMessageOpensZones() throws Exception {
		LoginActivity tabs = annaTabs();
		MessagesActivity m = messagesTab(tabs);
		m.getListView().performItemClick(null, 4, 4);
		waitFor("live view", () -> peek(tabs) != null);
		assertEquals("4,7", peek(tabs).getStringExtra("com.nyx.se.cameraID"));
		LiveViewActivity live = startedActivity(tabs, LiveViewActivity.class);
		Intent shown = peek(live);
		assertEquals(MessageReceivedActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("105", shown.getStringExtra("id"));

		messagesTab(tabs).getListView().performItemClick(null, 5, 5);
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertEquals("106", LoginActivity.facilityIntent.getStringExtra("id"));
	}

	@Test
	public void contextMenuDeletesOneThenAllRead() throws Exception {
		LoginActivity tabs = annaTabs();
		MessagesActivity m = messagesTab(tabs);
		ListView list = m.getListView();

		list.showContextMenuForChild(list.getChildAt(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		waitFor("one deleted", () -> m.getListAdapter().getCount() == 5);
		assertNull(message("102"));
		assertTrue(row(m, 1).startsWith("Please confirm|"));

		list.showContextMenuForChild(list.getChildAt(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		waitFor("read deleted", () -> m.getListAdapter().getCount() == 4);
		assertNull(message("101"));
		assertEquals(5, portal.messages().size());
		assertTrue(row(m, 0).startsWith("Please confirm|"));
	}
}
