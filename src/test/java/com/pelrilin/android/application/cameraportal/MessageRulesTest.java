package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MessageRulesTest extends AppRun {

	private static PushMessageData msg(String timeReceived) {
		PushMessageData pd = new PushMessageData();
		pd.time_received = timeReceived;
		return pd;
	}

	@Test
	public void unreadCountStoredCopyDirtyFlagAndRefresh() throws Exception {
		savedCredentials("anna", "anna-pass");
		ReflectionHelpers.setStaticField(SettingsActivity.class, "_pushEnabled", true);
		LoginActivity tabs = launch();
		waitFor("stored at start", () -> PushMessagesUtils.storageIsDirty(tabs));
		idle();
		assertEquals("5", LoginActivity._badgeMessages.getText().toString());

		assertEquals(6, PushMessagesUtils.getStoredPushMessages(tabs).pushmessages.size());
		assertFalse(PushMessagesUtils.storageIsDirty(tabs));

		// The stored copy is used as long as it is there; refresh drops it and asks the portal.
		PortalFactory.getControl("1").removePushMessage("anna", "anna-pass", LoginActivity.portalHostURL, "101");
		PushMessagesUtils.UpdateMessageTab((Context) tabs, tabs);
		assertEquals(6, PushMessagesUtils.getStoredPushMessages(tabs).pushmessages.size());
		PushMessagesUtils.refreshPushMessages(tabs, tabs);
		assertTrue(PushMessagesUtils.storageIsDirty(tabs));
		assertEquals(5, PushMessagesUtils.getStoredPushMessages(tabs).pushmessages.size());

		// Unread: time_received null or empty; null entries are skipped.
		PushMessages pm = new PushMessages();
		pm.pushmessages = new ArrayList<PushMessageData>(Arrays.asList(msg("2024-05-02 08:16:00"), msg(null), msg(""), null));
		PushMessagesUtils.UpdateMessageTab(pm, tabs);
		idle();
		assertEquals("2", LoginActivity._badgeMessages.getText().toString());
		assertEquals(View.VISIBLE, LoginActivity._badgeMessages.getVisibility());
		pm.pushmessages = new ArrayList<PushMessageData>(Arrays.asList(msg("2024-05-02 08:16:00")));
		PushMessagesUtils.UpdateMessageTab(pm, tabs);
		idle();
		assertEquals(View.GONE, LoginActivity._badgeMessages.getVisibility());
	}

	/** A portal that answers the status probe, single-message GETs by id, and POST/DELETE with a 200 status line. */
	private static void reply(HttpExchange ex, int code, String statusHeader, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (statusHeader != null)
			ex.getResponseHeaders().set("Status", statusHeader);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@Test
	public void getPushMessageTakesExactlyOneAndStatusHeaderDecides() throws Exception {
		portal.stop();
		String one = "{\"id\":\"1\",\"subject\":\"s\",\"message\":\"m\"}";
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		fake.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/api/ncp/status")) {
				ex.getResponseHeaders().set("Set-Cookie", "PORTALSESSION=s");
				reply(ex, 200, null, "{\"status\":{\"authenticated\":true}}");
			} else if (path.endsWith("/messageid/one"))
				reply(ex, 200, null, "{\"pushmessage\":[" + one + "]}");
			else if (path.endsWith("/messageid/two"))
				reply(ex, 200, null, "{\"pushmessage\":[" + one + "," + one + "]}");
			else if (path.endsWith("/messageid/none"))
				reply(ex, 200, null, "{\"pushmessage\":[]}");
			else if (path.endsWith("/messageid/gone"))
				reply(ex, 404, null, "{\"pushmessage\":[]}");
			else if (path.endsWith("notificationreceived"))
				reply(ex, 200, null, "{}");
			else
				reply(ex, 200, ex.getRequestMethod().equals("DELETE") ? "410" : "403", "{}");
		});
		fake.start();
		try {
			IPortalControl ctrl = PortalFactory.getControl("1");
			Context app = RuntimeEnvironment.getApplication();
			String host = LoginActivity.portalHostURL;
			ReferenceHolder<Integer> status = new ReferenceHolder<Integer>(200);
			assertEquals("m", ctrl.getPushMessage(app, host, "anna", "anna-pass", "one", status).message);
			assertNull(ctrl.getPushMessage(app, host, "anna", "anna-pass", "two", status));
			assertNull(ctrl.getPushMessage(app, host, "anna", "anna-pass", "none", status));
			assertEquals(200, (int) status.value);
			assertNull(ctrl.getPushMessage(app, host, "anna", "anna-pass", "gone", status));
			assertEquals(404, (int) status.value);

			assertEquals(403, ctrl.acknowledgeNotification("anna", "anna-pass", host, "1"));
			assertEquals(410, ctrl.removePushMessage("anna", "anna-pass", host, "1"));
			// Without the header the status probe's 200 stands.
			assertEquals(200, ctrl.acknowledgeNotificationRead("anna", "anna-pass", host, "1"));
		} finally {
			fake.stop(0);
		}
	}
}
