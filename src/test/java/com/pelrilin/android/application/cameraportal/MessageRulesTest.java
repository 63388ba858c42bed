/*
 * Checks IPortalControl's push message calls against a small HttpServer on port 80 of the loopback
 * address, which LoginActivity.portalHostURL reaches after AppRun's setup. getPushMessage must
 * give a message only when the list holds exactly one and report a 404 through the status holder;
 * acknowledge and remove calls return the code from a Status header in place of the 200 status
 * line.
 */
package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.*;

import android.content.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.sun.net.httpserver.HttpServer;

public class MessageRulesTest extends AppRun {

	@Test
	public void getPushMessageTakesExactlyOneAndStatusHeaderDecides() throws Exception {
		// The test portal is stopped so this server can bind port 80 in its place.
		portal.stop();
		// A portal whose POST and DELETE replies carry status line 200 and their result in a Status header.
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		fake.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), one = "{\"id\":\"1\",\"message\":\"m\"}", body = "{}";
			int code = 200;
			// The status probe gets a session cookie and a plain 200.
			if (path.equals("/api/ncp/status"))
				ex.getResponseHeaders().set("Set-Cookie", "PORTALSESSION=s");
			else if (ex.getRequestMethod().equals("GET")) {
				// A path ending in "two" lists the same message twice, "gone" answers 404, any
				// other GET lists one.
				body = "{\"pushmessage\":[" + one + (path.endsWith("two") ? "," + one : "") + "]}";
				code = path.endsWith("gone") ? 404 : 200;
			} else if (!path.endsWith("notificationreceived"))
				ex.getResponseHeaders().set("Status", ex.getRequestMethod().equals("DELETE") ? "410" : "403");
			ex.sendResponseHeaders(code, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		fake.start();
		try {
			IPortalControl ctrl = PortalFactory.getControl("1");
			Context app = RuntimeEnvironment.getApplication();
			String host = LoginActivity.portalHostURL;
			ReferenceHolder<Integer> status = new ReferenceHolder<Integer>(200);
			assertEquals("m", ctrl.getPushMessage(app, host, "anna", "anna-pass", "one", status).message);
			// Two entries give null while the status stays 200, so the count alone decides.
			assertNull(ctrl.getPushMessage(app, host, "anna", "anna-pass", "two", status));
			assertEquals(200, (int) status.value);
			assertNull(ctrl.getPushMessage(app, host, "anna", "anna-pass", "gone", status));
			// The 404 from the list request is passed out through the holder.
			assertEquals(404, (int) status.value);

			assertEquals(403, ctrl.acknowledgeNotification("anna", "anna-pass", host, "1"));
			// The Status header decides: 403 for the acknowledgement POST, 410 for the DELETE,
			// though both status lines read 200.
			assertEquals(410, ctrl.removePushMessage("anna", "anna-pass", host, "1"));
			// Without the header the status probe's 200 stands.
			assertEquals(200, ctrl.acknowledgeNotificationRead("anna", "anna-pass", host, "1"));
		} finally {
			fake.stop(0);
		}
	}
}
