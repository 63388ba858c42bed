/*
 * Stands in for the portal server the app talks to, and for the cameras, relays and alarm systems
 * behind it: the REST API of PortalControl (login probe and session cookie, camera tree, live
 * streams, camera views, recordings and clips, push devices and messages, relays, PTZ), the MJPEG
 * streams and the websocket events (relays, zone alarms, buy time, PTZ). It works from its own
 * state, loaded from portal-data.json beside it. HTTP listens on port 80 of localhost (the app
 * builds URLs without a port), the websocket server on a free port: websocketPort().
 */
package portalstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class PortalServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	public static final String COOKIE = "PORTALSESSION";
	private static final String NO_TIME = "1970-01-01T00:00:00";
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String PLAIN = "yyyy-MM-dd HH:mm:ss";

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/** users, cameragroups, relays, cameraviews, pushmessages and org, as loaded and then changed */
	private final JsonObject data;
	private final List<JsonObject> events = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> wsSessions = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> streams = new HashMap<String, JsonObject>();
	private final Map<String, byte[]> clips = new HashMap<String, byte[]>();
	private final List<Map<String, String>> ptz = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> buyTime = new ArrayList<Map<String, String>>();
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	private final Set<String> dropped = ConcurrentHashMap.newKeySet();
	private int nextViewId = 1;

	private HttpServer http;
	private ExecutorService executor;
	private Events ws;

	public PortalServer() {
		try (InputStream in = PortalServer.class.getResourceAsStream("portal-data.json")) {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (JsonElement v : data.getAsJsonArray("cameraviews")) {
			nextViewId = Math.max(nextViewId, v.getAsJsonObject().get("id").getAsInt() + 1);
		}
		// The recording history is given in minutes before now.
		long now = System.currentTimeMillis();
		for (JsonElement e : data.getAsJsonArray("history")) {
			JsonObject h = e.getAsJsonObject();
			long start = now - h.get("minutesAgo").getAsLong() * 60000;
			long pre = h.get("preAlarmSeconds").getAsLong() * 1000;
			JsonObject ev = new JsonObject();
			ev.addProperty("camera", str(h, "camera"));
			ev.addProperty("eventType", str(h, "eventType"));
			ev.addProperty("startTime", utc(start, ISO));
			ev.addProperty("endTime", utc(start + h.get("seconds").getAsLong() * 1000, ISO));
			ev.addProperty("preAlarmTime", pre > 0 ? utc(start - pre, ISO) : NO_TIME);
			ev.addProperty("trackID", str(h, "trackID"));
			ev.addProperty("exported", "false");
			events.add(ev);
		}
		// Every zone starts with its alarm on.
		for (JsonObject zone : zones()) {
			buy(zone, 0, "", "");
		}
	}

	public void start() throws IOException {
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "portal-http");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
		ws = new Events();
		ws.start();
		try {
			if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null) {
				stop();
				throw new IOException("websocket server did not start", ws.failure);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if (ws != null) {
			try {
				ws.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ws = null;
		}
	}

	public int websocketPort() {
		return ws.getPort();
	}

	/** From now on, requests whose path starts with prefix are dropped unanswered, as by a network failure. */
	public void drop(String prefix) {
		dropped.add(prefix);
	}

	/** PTZ commands received: HTTP movecamera (via "http": cameraid, direction, command) and websocket PTZ frames (via "websocket" and the frame's keys). */
	public synchronized List<Map<String, String>> ptzCommands() {
		return new ArrayList<Map<String, String>>(ptz);
	}

	/** KCBUYTIME commands received: zoneId, message, minutes and the sending user. */
	public synchronized List<Map<String, String>> buyTimeCommands() {
		return new ArrayList<Map<String, String>>(buyTime);
	}

	/** Registered devices by device id: the posted form fields and the user. */
	public synchronized Map<String, Map<String, String>> devices() {
		return new LinkedHashMap<String, Map<String, String>>(devices);
	}

	/** All users' push messages as they stand now. */
	public synchronized List<JsonObject> messages() {
		return copies(data.getAsJsonArray("pushmessages"));
	}

	/** All users' camera views. */
	public synchronized List<JsonObject> cameraViews() {
		return copies(data.getAsJsonArray("cameraviews"));
	}

	/** The recorded events of one camera (any type, with their exported flag). */
	public synchronized List<JsonObject> recordings(String cameraId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject ev : events) {
			if (str(ev, "camera").equals(cameraId)) {
				list.add(ev.deepCopy());
			}
		}
		return list;
	}

	/** One camera's relays. */
	public synchronized List<JsonObject> relays(String cameraId) {
		return copies(relayArray(cameraId));
	}

	/** One zone as sent in zonealarminfo, or null. */
	public synchronized JsonObject zone(String zoneId) {
		JsonObject zone = findZone(zoneId);
		return zone == null ? null : zone.deepCopy();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			for (String prefix : dropped) {
				if (path.startsWith(prefix)) {
					return;
				}
			}
			if (path.startsWith("/mjpeg/")) {
				stream(ex, path.substring("/mjpeg/".length()));
				return;
			}
			JsonObject user = user(ex);
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
				JsonObject status = new JsonObject();
				status.addProperty("authenticated", false);
				reply(ex, 401, wrap("status", status));
				return;
			}
			route(ex, ex.getRequestMethod(), path, user);
		} catch (RuntimeException e) {
			reply(ex, 500, wrap("error", gson.toJsonTree(String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	private synchronized void route(HttpExchange ex, String method, String path, JsonObject user) throws IOException {
		boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
		String uid = str(user, "id");
		Matcher m;
		if (get && path.equals("/api/ncp/status")) {
			String session = newId();
			sessions.put(session, user);
			ex.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + session);
			JsonObject status = new JsonObject();
			status.addProperty("authenticated", true);
			reply(ex, 200, wrap("status", status));
		} else if (get && path.equals("/api/ncp/cameras")) {
			reply(ex, 200, wrap("cameragroups", data.get("cameragroups")));
		} else if (get && (m = at("/api/ncp/livestream/id/([^/]+)(/websocket/false)?", path)) != null) {
			JsonObject camera = camera(m.group(1), data.getAsJsonArray("cameragroups"));
			JsonArray list = new JsonArray();
			if (camera != null) {
				String streamId = newId();
				streams.put(streamId, camera);
				JsonObject ls = new JsonObject();
				ls.add("camera", camera.deepCopy());
				ls.addProperty("user_id", uid);
				ls.addProperty("username", str(user, "username"));
				ls.addProperty("streaming_id", streamId);
				ls.addProperty("relaysession", m.group(2) == null ? wsSession(user) : "");
				ls.addProperty("url", "http://" + host(ex) + "/mjpeg/" + streamId);
				list.add(ls);
			}
			reply(ex, camera != null ? 200 : 404, wrap("livestream", list));
		} else if (get && (m = at("/api/ncp/websocket(/cameraid/[^/]+)?", path)) != null) {
			JsonObject session = new JsonObject();
			session.addProperty("id", wsSession(user));
			session.addProperty("user_id", uid);
			JsonArray list = new JsonArray();
			list.add(session);
			reply(ex, 200, wrap("websocketsession", list));
		} else if (get && path.equals("/api/ncp/cameraviews")) {
			JsonArray list = new JsonArray();
			for (JsonElement v : data.getAsJsonArray("cameraviews")) {
				if (str(v.getAsJsonObject(), "user_id").equals(uid)) {
					list.add(v.deepCopy());
				}
			}
			reply(ex, 200, wrap("cameraviews", list));
		} else if (post && path.equals("/api/ncp/cameraview")) {
			Map<String, String> form = form(ex);
			JsonObject view = new JsonObject();
			view.addProperty("id", String.valueOf(nextViewId++));
			view.addProperty("name", form.get("name"));
			view.addProperty("user_id", uid);
			view.add("cameras", JsonParser.parseString(form.get("cameras")).getAsJsonArray());
			data.getAsJsonArray("cameraviews").add(view);
			reply(ex, 200, view);
		} else if (delete && (m = at("/api/ncp/cameraview/id/([^/]+)", path)) != null) {
			reply(ex, remove(data.getAsJsonArray("cameraviews"), m.group(1), uid) ? 200 : 404, new JsonObject());
		} else if (get && (m = at("/api/ncp/recordings/id/([^/]+)/fromtime/([^/]+)/totime/([^/]+)", path)) != null) {
			JsonArray list = new JsonArray();
			for (JsonObject ev : inRange(m.group(1), m.group(2), m.group(3))) {
				JsonObject out = ev.deepCopy();
				out.remove("camera");
				list.add(out);
			}
			reply(ex, 200, wrap("Timeline", list));
		} else if (get && (m = at("/api/ncp/recording/id/([^/]+)/fromtime/([^/]+)/totime/([^/]+)/extension/([^/]+)", path)) != null) {
			JsonObject camera = camera(m.group(1), data.getAsJsonArray("cameragroups"));
			JsonArray list = new JsonArray();
			if (camera != null) {
				String from = normalize(m.group(2)), to = normalize(m.group(3));
				String clip = newId() + "." + m.group(4).toLowerCase();
				clips.put(clip, ("clip of camera " + m.group(1) + " (" + str(camera, "name") + ") from " + from + " to " + to + " UTC\n").getBytes(StandardCharsets.UTF_8));
				for (JsonObject ev : inRange(m.group(1), from, to)) {
					ev.addProperty("exported", "true");
				}
				JsonObject rec = new JsonObject();
				rec.addProperty("url", "http://" + host(ex) + "/clips/" + clip);
				list.add(rec);
			}
			reply(ex, camera != null ? 200 : 404, wrap("recording", list));
		} else if (get && (m = at("/clips/([^/]+)", path)) != null && clips.containsKey(m.group(1))) {
			byte[] clip = clips.get(m.group(1));
			ex.getResponseHeaders().set("Content-Type", "video/mp4");
			ex.sendResponseHeaders(200, clip.length);
			ex.getResponseBody().write(clip);
		} else if (post && path.equals("/api/ncp/androiddevice")) {
			Map<String, String> form = form(ex);
			form.put("user", str(user, "username"));
			devices.put(form.get("deviceid"), form);
			reply(ex, 200, new JsonObject());
		} else if (delete && (m = at("/api/ncp/androiddevice/deviceid/([^/]+)", path)) != null) {
			Map<String, String> device = devices.get(m.group(1));
			boolean found = device != null && device.get("user").equals(str(user, "username"));
			if (found) {
				devices.remove(m.group(1));
			}
			reply(ex, found ? 200 : 404, new JsonObject());
		} else if (get && (m = at("/api/ncp/pushmessages/deviceid/([^/]+)", path)) != null) {
			JsonArray list = new JsonArray();
			for (JsonElement msg : data.getAsJsonArray("pushmessages")) {
				if (str(msg.getAsJsonObject(), "user_id").equals(uid)) {
					list.add(msg.deepCopy());
				}
			}
			reply(ex, 200, wrap("pushmessages", list));
		} else if (get && (m = at("/api/ncp/pushmessage/deviceid/([^/]+)/messageid/([^/]+)", path)) != null) {
			JsonObject msg = message(m.group(2), uid);
			JsonArray list = new JsonArray();
			if (msg != null) {
				list.add(msg.deepCopy());
			}
			reply(ex, msg != null ? 200 : 404, wrap("pushmessage", list));
		} else if (post && (path.equals("/api/ncp/notificationreceived") || path.equals("/api/ncp/notificationack"))) {
			JsonObject msg = message(form(ex).get("messageid"), uid);
			if (msg != null) {
				String now = utc(System.currentTimeMillis(), PLAIN);
				if (path.endsWith("received")) {
					if (str(msg, "time_received").isEmpty()) {
						msg.addProperty("time_received", now);
					}
				} else {
					msg.addProperty("time_ack", now);
					msg.addProperty("user_ack", str(user, "username"));
				}
			}
			reply(ex, msg != null ? 200 : 404, new JsonObject());
		} else if (delete && (m = at("/api/ncp/notification/messageid/([^/]+)", path)) != null) {
			reply(ex, remove(data.getAsJsonArray("pushmessages"), m.group(1), uid) ? 200 : 404, new JsonObject());
		} else if (get && path.equals("/playstream/setrelaystatus")) {
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			JsonObject relay = null;
			for (JsonElement r : relayArray(query.get("cameraid"))) {
				if (str(r.getAsJsonObject(), "idx").equals(query.get("idx"))) {
					relay = r.getAsJsonObject();
				}
			}
			if (relay != null) {
				relay.addProperty("state", !relay.get("state").getAsBoolean());
				for (WebSocket conn : ws.getConnections()) {
					Client c = conn.getAttachment();
					if (c != null && c.cameras.contains(query.get("cameraid"))) {
						conn.send(gson.toJson(relayInfo(query.get("cameraid"))));
					}
				}
			}
			reply(ex, relay != null ? 200 : 404, new JsonObject());
		} else if (get && path.equals("/cameras/movecamera")) {
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			query.put("via", "http");
			ptz.add(query);
			reply(ex, 200, new JsonObject());
		} else {
			reply(ex, 404, new JsonObject());
		}
	}

	/** Basic credentials when the request has them (wrong ones: null), otherwise the session cookie. */
	private synchronized JsonObject user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			try {
				String up = new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "").trim()), StandardCharsets.UTF_8);
				for (JsonElement u : data.getAsJsonArray("users")) {
					JsonObject user = u.getAsJsonObject();
					if (up.equals(str(user, "username") + ":" + str(user, "password"))) {
						return user;
					}
				}
			} catch (IllegalArgumentException e) {
			}
			return null;
		}
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
						return sessions.get(kv[1]);
					}
				}
			}
		}
		return null;
	}

	private void reply(HttpExchange ex, int code, JsonElement body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		// PortalControl takes the outcome of its POST and DELETE calls from this header.
		ex.getResponseHeaders().set("Status", String.valueOf(code));
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** multipart/x-mixed-replace JPEG frames showing the camera name and frame number, 5 a second, until the client goes away. */
	private void stream(HttpExchange ex, String streamId) throws IOException {
		JsonObject camera;
		synchronized (this) {
			camera = streams.get(streamId);
		}
		if (camera == null) {
			reply(ex, 404, new JsonObject());
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		try {
			for (int n = 1; ; n++) {
				byte[] jpeg = frame(str(camera, "name"), n);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away, or the server is stopping
		}
	}

	private static byte[] frame(String name, int n) throws IOException {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 50, 80));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.ORANGE);
		g.fillRect((n * 8) % 160, 100, 12, 12);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
		g.drawString(name, 8, 40);
		g.drawString("frame " + n, 8, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---- websocket ----

	private static class Client {
		JsonObject user;
		String session;
		boolean zones;
		final Set<String> cameras = new HashSet<String>();
	}

	private class Events extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		volatile Exception failure;

		Events() {
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			setReuseAddr(true);
			setDaemon(true);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			conn.setAttachment(new Client());
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception e) {
			if (conn == null) {
				failure = e;
				started.countDown();
			}
		}

		@Override
		public void onMessage(WebSocket conn, String text) {
			event(conn, text);
		}
	}

	/** One frame "VERB {json}" (single quotes allowed). Frames other than EVENTAUTH count only after a good EVENTAUTH. */
	private synchronized void event(WebSocket conn, String text) {
		int space = text.indexOf(' ');
		String verb = space < 0 ? text : text.substring(0, space);
		JsonObject args = space < 0 ? new JsonObject() : JsonParser.parseString(text.substring(space + 1)).getAsJsonObject();
		Client c = conn.getAttachment();
		if (verb.equals("EVENTAUTH")) {
			JsonObject user = wsSessions.get(str(args, "SessionID"));
			boolean ok = user != null && str(user, "id").equals(str(args, "UserID"));
			c.user = ok ? user : null;
			c.session = ok ? str(args, "SessionID") : null;
			JsonObject result = new JsonObject();
			result.addProperty("authenticated", ok);
			JsonObject reply = new JsonObject();
			reply.addProperty("system", "connection");
			reply.add("data", result);
			conn.send(gson.toJson(reply));
		} else if (c.user == null) {
			return;
		} else if (verb.equals("EVENTSUBSCRIBE") && str(args, "EventType").equals("1")) {
			String camera = str(args, "DeviceID");
			if (camera(camera, data.getAsJsonArray("cameragroups")) != null) {
				c.cameras.add(camera);
				conn.send(gson.toJson(relayInfo(camera)));
			}
		} else if (verb.equals("EVENTSUBSCRIBE") && str(args, "EventType").equals("32")) {
			c.zones = true;
			conn.send(gson.toJson(zoneInfo(c)));
		} else if (verb.equals("KCBUYTIME")) {
			Map<String, String> command = strings(args);
			command.put("user", str(c.user, "username"));
			buyTime.add(command);
			JsonObject zone = findZone(str(args, "zoneId"));
			if (zone != null && zone.get("writePermHint").getAsBoolean()) {
				buy(zone, Integer.parseInt(str(args, "minutes")), str(args, "message"), str(c.user, "username"));
				for (WebSocket other : ws.getConnections()) {
					Client oc = other.getAttachment();
					if (oc != null && oc.zones) {
						other.send(gson.toJson(zoneInfo(oc)));
					}
				}
			}
		} else if (verb.equals("PTZ")) {
			Map<String, String> command = strings(args);
			command.put("via", "websocket");
			ptz.add(command);
		}
	}

	private JsonObject relayInfo(String camera) {
		JsonObject info = new JsonObject();
		info.addProperty("event_type", "relayinfo");
		info.add("data", relayArray(camera).deepCopy());
		return info;
	}

	private JsonObject zoneInfo(Client c) {
		// Bought time that has run out switches the alarm on again.
		String now = utc(System.currentTimeMillis(), PLAIN);
		for (JsonObject zone : zones()) {
			JsonObject device = zone.getAsJsonArray("devices").get(0).getAsJsonObject();
			if (device.get("hasBoughtTime").getAsBoolean() && str(device, "boughtTimeTo").compareTo(now) <= 0) {
				buy(zone, 0, "", "");
			}
		}
		JsonObject info = new JsonObject();
		info.addProperty("event_type", "zonealarminfo");
		info.addProperty("sessionid", c.session);
		// A user with an org of its own (none of the shared zones) sees that one.
		info.add("data", (c.user.has("org") ? c.user.get("org") : data.get("org")).deepCopy());
		return info;
	}

	/** Switches a zone's alarm off with bought time until now plus minutes, or on again with 0 minutes. */
	private void buy(JsonObject zone, int minutes, String message, String user) {
		boolean off = minutes > 0;
		String to = off ? utc(System.currentTimeMillis() + minutes * 60000L, PLAIN) : "";
		JsonArray devs = zone.getAsJsonArray("devices");
		for (JsonElement e : devs) {
			JsonObject d = e.getAsJsonObject();
			d.addProperty("alarmState", !off);
			d.addProperty("hasBoughtTime", off);
			d.addProperty("boughtTimeTo", to);
			d.addProperty("boughtTimeMessage", off ? message : "");
			d.addProperty("boughtTimeUser", off ? user : "");
		}
		zone.addProperty("alarmState", off ? 1 : 0);
		zone.addProperty("nDeviceTot", devs.size());
		zone.addProperty("nDeviceAlarmStateOn", off ? 0 : devs.size());
	}

	// ---- state look-ups ----

	private List<JsonObject> zones() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement site : data.getAsJsonObject("org").getAsJsonArray("sites")) {
			for (JsonElement zone : site.getAsJsonObject().getAsJsonArray("zones")) {
				list.add(zone.getAsJsonObject());
			}
		}
		return list;
	}

	private JsonObject findZone(String zoneId) {
		for (JsonObject zone : zones()) {
			if (str(zone, "zoneId").equals(zoneId)) {
				return zone;
			}
		}
		return null;
	}

	private JsonArray relayArray(String camera) {
		JsonObject relays = data.getAsJsonObject("relays");
		return camera != null && relays.has(camera) ? relays.getAsJsonArray(camera) : new JsonArray();
	}

	private static JsonObject camera(String id, JsonArray groups) {
		for (JsonElement e : groups) {
			JsonObject g = e.getAsJsonObject();
			if (str(g, "type").equals("folder")) {
				JsonObject found = camera(id, g.getAsJsonArray("children"));
				if (found != null) {
					return found;
				}
			} else if (str(g, "id").equals(id)) {
				return g;
			}
		}
		return null;
	}

	private JsonObject message(String id, String uid) {
		for (JsonElement e : data.getAsJsonArray("pushmessages")) {
			JsonObject msg = e.getAsJsonObject();
			if (str(msg, "id").equals(id) && str(msg, "user_id").equals(uid)) {
				return msg;
			}
		}
		return null;
	}

	private static boolean remove(JsonArray array, String id, String uid) {
		for (int i = 0; i < array.size(); i++) {
			JsonObject o = array.get(i).getAsJsonObject();
			if (str(o, "id").equals(id) && str(o, "user_id").equals(uid)) {
				array.remove(i);
				return true;
			}
		}
		return false;
	}

	/** The camera's events that start inside the range (UTC times, compared in one format). */
	private List<JsonObject> inRange(String camera, String from, String to) {
		from = normalize(from);
		to = normalize(to);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject ev : events) {
			String start = str(ev, "startTime");
			if (str(ev, "camera").equals(camera) && start.compareTo(from) >= 0 && start.compareTo(to) <= 0) {
				list.add(ev);
			}
		}
		return list;
	}

	private String wsSession(JsonObject user) {
		String id = newId();
		wsSessions.put(id, user);
		return id;
	}

	// ---- helpers ----

	private static Matcher at(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value.deepCopy());
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static Map<String, String> strings(JsonObject o) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String key : o.keySet()) {
			map.put(key, str(o, key));
		}
		return map;
	}

	private static List<JsonObject> copies(JsonArray array) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : array) {
			list.add(e.getAsJsonObject().deepCopy());
		}
		return list;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? host : "localhost";
	}

	private static String utc(long millis, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** A yyyy-MM-ddTHH:mm:ss time in the server's own spelling (lenient: hour 24 rolls over). */
	private static String normalize(String time) {
		SimpleDateFormat f = new SimpleDateFormat(ISO);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return utc(f.parse(time).getTime(), ISO);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad time " + time);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// UrlEncodedFormEntity encodes in ISO-8859-1 unless it is given a charset.
		Charset charset = StandardCharsets.ISO_8859_1;
		if (type != null && type.contains("charset=")) {
			charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).trim());
		}
		return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset);
	}

	private static Map<String, String> decode(String encoded, Charset charset) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
			}
		}
		return map;
	}
}
