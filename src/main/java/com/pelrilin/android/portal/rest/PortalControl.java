/*
 * Talks to a portal server's REST API to fetch camera groups, live stream and websocket session
 * details, recordings, camera views and push messages, to register devices and acknowledge
 * notifications, and to send camera movement commands over HTTP or a websocket. Many calls first
 * send a Basic-auth GET to /api/ncp/status through getConnectionStatus; on 200 that same response
 * goes to setupCookieStore, which copies the first Set-Cookie header into the static cookieStore
 * and into the WebView CookieManager. The real request then goes out either through Resting with
 * the same Authorization header, or through a new DefaultHttpClient that carries only the shared
 * cookie store, so those requests depend on an earlier successful probe. Results come back as
 * parsed objects, null, an empty string, or an integer status where -1 marks a missing response or
 * a local failure.
 */
package com.pelrilin.android.portal.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.resting.Resting;
import com.google.resting.component.EncodingTypes;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;
import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.R;
import com.pelrilin.android.application.cameraportal.ReferenceHolder;
import com.pelrilin.android.iportal.json.CameraGroup;
import com.pelrilin.android.iportal.json.CameraView;
import com.pelrilin.android.iportal.json.LiveStreaming;
import com.pelrilin.android.iportal.json.PushMessage;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.pelrilin.android.iportal.json.Recording;
import com.pelrilin.android.iportal.json.TimeLineEvent;
import com.pelrilin.android.iportal.json.WebsocketSession;
import com.pelrilin.android.iportal.rest.IPortalControl;

import de.tavendo.autobahn.WebSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Suppresses deprecation warnings for the whole class, which builds its requests with the Apache
 * HttpClient classes such as DefaultHttpClient.
 */
@SuppressWarnings("deprecation")
public class PortalControl implements IPortalControl {

    /**
     * One static store is shared by all instances and handed to every DefaultHttpClient created
     * here. setupCookieStore clears and refills it on each successful status probe, and leaves it
     * empty when the probe answers with anything other than 200.
     */
    private static BasicCookieStore cookieStore = new BasicCookieStore();
	
	@Override
	public List<CameraGroup> getCameraGroups(String host, String username, String password, ReferenceHolder<Integer> statusCode)
	{		
		List<CameraGroup> response = null;

		// The Authorization value is "Basic " plus Base64 of username:password, with the bytes
		// taken from the platform default charset by getBytes; username cam and password pw encode
		// the text cam:pw. Every method below that builds headers repeats this block.
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/cameras";
	    
	    // The probe both refreshes the shared cookie store and supplies the caller's status. Any
	    // code other than 200, including -1 when there is no response, skips the camera request
	    // and leaves the result null.
	    statusCode.value = getConnectionStatus(host, headers, params);
	    if( statusCode.value == 200 )
	    {
			// Resting parses the JSON array under the key cameragroups into CameraGroup objects,
			// again sending the Basic header; a failed parse or request also yields null.
			response = Resting.getByJSON(url, LoginActivity.protoNumber, params, CameraGroup.class, "cameragroups", EncodingTypes.UTF8, headers);
	    }
	    
		return response;
	}
	
	/**
	 * If resp is null, url is fetched here; otherwise the given response is used as is. A non-200
	 * answer returns 0 rather than the status code and leaves the store empty, while statusCode
	 * still carries the real code.
	 */
	@Override
	public int setupCookieStore(List<Header> headers, RequestParams params, String url, ReferenceHolder<Integer> statusCode, ServiceResponse resp) {
		// The clear comes before the fetch, so cookies from an earlier session are gone even when
		// this call ends up returning 0 or -1.
		cookieStore.clear();

		if (resp == null) {
			// Only this path uses url. getConnectionStatus always passes its own response, so the
			// status URL is not requested twice.
			resp = Resting.get(url, LoginActivity.protoNumber, params, EncodingTypes.UTF8, headers);
		}

		if (resp != null) {
			statusCode.value = resp.getStatusCode();
			if (statusCode.value != 200) {
				return 0;
			}
		} else {
			// With no response at all, the code skips the header scan and returns -1, with the
			// store still empty.
			statusCode.value = -1;
		}

		if (statusCode.value == 200) {
			Header[] respHeaders = resp.getResponseHeaders();
			// The header name is matched case-insensitively, and the break below ends the scan
			// after the first Set-Cookie header, so any later ones are ignored.
			for (int i = 0; i < respHeaders.length; i++) {
				if (respHeaders[i].getName().compareToIgnoreCase("set-cookie") == 0) {
					// Share the session cookie with the WebView and the HTTP client's cookie store
					CookieManager.getInstance().setCookie(LoginActivity.portalHostURL, respHeaders[i].getValue());
					
					// Every ';'-separated piece, attributes included, becomes its own cookie. For
					// SID=abc; Path=/ this adds SID with value abc and a cookie named " Path",
					// leading space kept, with value /. Splitting on '=' keeps only the text
					// between the first and second '=', and a piece with no '=' gets an empty
					// value.
					String[] keyValueSets = respHeaders[i].getValue().split(";");
					for (int ii = 0; ii < keyValueSets.length; ii++) {
						String[] keyValue = keyValueSets[ii].split("=");
						
						String key = keyValue[0], value = "";
						if (keyValue.length > 1) {
							value = keyValue[1];
						}

						BasicClientCookie cookie = new BasicClientCookie(key, value);
						// Each cookie gets LoginActivity.hostname as its domain. No path or expiry
						// is set here.
						cookie.setDomain(LoginActivity.hostname);
						
						cookieStore.addCookie(cookie);
					}
					
					break;
				}
			}
		}
		
		return statusCode.value;
	}

	@Override
	public void clearCookieStore() {
		// Only the shared store is emptied; cookies already handed to the WebView CookieManager
		// stay there.
		if (cookieStore != null) {
			cookieStore.clear();
		}
	}

	@Override
	public BasicCookieStore getCookieStore() {
		// Returns the shared static instance itself, not a copy, so a caller that changes it
		// changes what every later cookie-based request here sends.
		return cookieStore;
	}

	/**
	 * Sends a GET to /api/ncp/status and returns its HTTP status, or -1 when Resting gives no
	 * response. On 200 that response is passed on to setupCookieStore, so no second request is
	 * made. On any other code setupCookieStore is not called, so the store keeps whatever it held
	 * before. The local holder only receives setupCookieStore's copy of the status and is then
	 * dropped.
	 */
	private int getConnectionStatus(String host, List<Header> headers, RequestParams params) {
		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(200);
		
		String url = host + LoginActivity.restAPIPrefix + "/api/ncp/status";
		int status = -1;
	    
		ServiceResponse resp = Resting.get(url, LoginActivity.protoNumber, params, EncodingTypes.UTF8, headers);
		if (resp != null) {
			if (resp.getStatusCode() == 200) {
				setupCookieStore(headers, params, url, statusCode, resp);
			}

			status = resp.getStatusCode();
		} else {
			status = -1;
		}

		return status;
	}
	
	/**
	 * With websession false the URL gains /websocket/false, so camera 12 asks for
	 * .../livestream/id/12/websocket/false. The result is the first LiveStreaming from the
	 * livestream array, or null when the list is missing or empty.
	 */
	@Override
	public LiveStreaming getCameraLiveStreamInfo(String host, String cameraId, String username, String password, boolean websession, ReferenceHolder<Integer> statusCode)
	{
		List<LiveStreaming> response = null;

		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/livestream/id/" + cameraId;
	    if (!websession) {
	    	url += "/websocket/false";
	    }

		// The probe runs only when the shared store is empty, and locking on the store keeps this
		// method and getWebsocketSession from probing at the same time. When cookies already
		// exist, statusCode keeps the value the caller passed in, so the caller must pass 200 for
		// the request to go out. For example, a holder set to 401 with a filled store returns null
		// without any request.
		synchronized (cookieStore) {
			if (cookieStore.getCookies().size() == 0) {
				statusCode.value = getConnectionStatus(host, headers, params);
			}
		}

		if (statusCode.value == 200) {
			response = Resting.getByJSON(url, LoginActivity.protoNumber, params, LiveStreaming.class, "livestream", EncodingTypes.UTF8, headers);
		}

	    return (response != null && response.size() > 0) ? response.get(0) : null;
	}

	@Override
	public WebsocketSession getWebsocketSession(String host, String username, String password, String cameraId, ReferenceHolder<Integer> statusCode) {
		List<WebsocketSession> response = null;

		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/websocket";
	    // cameraId must not be null because length() is called on it. An empty id asks for
	    // /api/ncp/websocket with no camera suffix.
	    if (cameraId.length() > 0) {
	    	url += "/cameraid/" + cameraId;
	    }

		// The same rule as in the live stream lookup applies: with a filled store, the caller's
		// statusCode decides whether the request is sent.
		synchronized (cookieStore) {
			if (cookieStore.getCookies().size() == 0) {
				statusCode.value = getConnectionStatus(host, headers, params);
			}
		}

		if (statusCode.value == 200) {
			response = Resting.getByJSON(url, LoginActivity.protoNumber, params, WebsocketSession.class, "websocketsession", EncodingTypes.UTF8, headers);
		}

	    return (response != null && response.size() > 0) ? response.get(0) : null;
	}
	
	@Override
	public void moveCameraHttp(String host, String cameraId, String direction, String command) {
		// No Authorization header is sent here. The server sees only the cookies in the shared
		// store, so a successful probe must have come first. Values are appended without URL
		// encoding, so a value containing a space makes URI.create throw IllegalArgumentException.
		String url = host + LoginActivity.restAPIPrefix + "/cameras/movecamera?cameraid=" + cameraId + "&direction=" + direction + "&command=" + command;
		DefaultHttpClient httpclient = new DefaultHttpClient();

		httpclient.setCookieStore(cookieStore);
		
		// Failures from execute are ignored and the response is never read, so the caller gets no
		// sign of whether the move happened.
		try {
			httpclient.execute(new HttpGet(URI.create(url)));
		} catch (ClientProtocolException e1) {
		} catch (IOException e2) {
		}
	}
	
	@Override
	public void moveCameraWebSocket(WebSocket socket, String cameraId, String cameraType, String cameraLine, String direction, String command)
	{
		String jsonRequest = "";
		// Comparisons are exact and case-sensitive. For in or out the message is a zoom: Direction
		// is always NONE and Speed is 0, while ZoomSpeed is 0 for stop, 0.85 for in and -0.85 for
		// out.
		if (direction.compareTo("in") == 0 || direction.compareTo("out") == 0) {
			String zoomspeed;
			if (command.compareTo("stop") == 0) {
				zoomspeed = "0";
				direction = "NONE";
			} else {
				if (direction.compareTo("in") == 0) {
					zoomspeed = "0.85";
					direction = "NONE";
				} else {
					zoomspeed = "-0.85";
					direction = "NONE";
				}
			}
			
			// The text is the word PTZ, a space, then a single-quoted object. Values are inserted
			// exactly as given, with no escaping.
			jsonRequest = "PTZ {'CameraID':'" + cameraId + "', 'ControllerName':'', 'Num':'" + cameraLine + "', 'Direction':'" + direction + "', 'Speed':'0', 'Duration':'', 'ZoomSpeed':'" + zoomspeed + "', 'Type':'" + cameraType + "'}";
		} else {
			// Any other direction is a pan or tilt. A stop command sends Speed 0 with Direction
			// NONE. Any other command sends Speed 0.7 with the caller's direction unchanged, so
			// left with start carries 'Direction':'left', 'Speed':'0.7', 'ZoomSpeed':'0'.
			String ptzspeed;
			if (command.compareTo("stop") == 0) {
				ptzspeed = "0";
				direction = "NONE";
			} else {
				ptzspeed = "0.7";
			}
			
			jsonRequest = "PTZ {'CameraID':'" + cameraId + "', 'ControllerName':'', 'Num':'"+ cameraLine + "', 'Direction':'" + direction + "', 'Speed':'" + ptzspeed + "', 'Duration':'', 'ZoomSpeed':'0', 'Type':'" + cameraType + "'}";
		}
		
		// Any exception thrown while sending is swallowed, so the caller cannot tell whether the
		// command went out.
		try {
			socket.sendTextMessage(jsonRequest);
		} catch(Exception e) {
		}
	}
	
	@Override
	public List<TimeLineEvent> searchRecordings(String host, String cameraId, String utcFrom, String utcTo, String username, String password) {
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    // No status probe is made here and only the Basic header is sent. utcFrom and utcTo are
	    // placed into the path exactly as given.
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/recordings/id/" + cameraId + "/fromtime/" + utcFrom + "/totime/" + utcTo;
		
		// Entries come from the Timeline array of the response. eventType must not be null,
		// because the filter below calls compareTo on it.
		List<TimeLineEvent> response = Resting.getByJSON(url, LoginActivity.protoNumber, params, TimeLineEvent.class, "Timeline", EncodingTypes.UTF8, headers);
		// Only MotionRecording and Contact events are kept. The index advances only when an entry
		// is kept, because remove shifts later entries down. For [Motion, X, Contact], removing X
		// at index 1 moves Contact to index 1, where it is checked next. A failed request gives
		// null, which is returned as it is.
		for (int i = 0; response != null && i < response.size();) {
			if (response.get(i).eventType.compareTo("MotionRecording") == 0 || response.get(i).eventType.compareTo("Contact") == 0) {
				i++;
			} else {
				response.remove(i);
			}
		}
		
		return response;
	}

	@Override
	public List<CameraView> getCameraViews(String host, String username, String password) {
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/cameraviews";
	    
	    // As in searchRecordings, there is no probe and no cookie use. The result is whatever
	    // Resting parses from the cameraviews array, null included.
	    List<CameraView> response = Resting.getByJSON(url, LoginActivity.protoNumber, params, CameraView.class, "cameraviews", EncodingTypes.UTF8, headers);
		
		return response;
	}

	@Override
	public PushMessageData getPushMessage(Context context, String host, String username, String password, String messageId, ReferenceHolder<Integer> statusCode) {
		// The device id is the platform ANDROID_ID, placed directly into the request path.
		String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/pushmessage/deviceid/" + deviceid + "/messageid/" + messageId;
	    
		ServiceResponse resp = Resting.get(url, LoginActivity.protoNumber, params, EncodingTypes.UTF8, headers);
		// statusCode is written only when a response exists. With no response, it keeps the
		// caller's value.
		if (resp != null)
			statusCode.value = resp.getStatusCode();
		if (resp != null && resp.getStatusCode() == 200) {
			String content = resp.getContentData().toString();
		    
		    GsonBuilder gb = new GsonBuilder();
			Gson gs = gb.create();

			// Gson parses the whole body into PushMessage. A pushmessage list with zero entries or
			// more than one gives null, the same result as a failed request.
			PushMessage pd = gs.fromJson(content, PushMessage.class);
			if (pd != null && pd.pushmessage != null && pd.pushmessage.size() == 1) {
				return pd.pushmessage.get(0);
			}
		}
		
		return null;
	}

	@Override
	public PushMessages getPushMessages(Context context, String host, String username, String password) {
		String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/pushmessages/deviceid/" + deviceid;
	    
		ServiceResponse resp = Resting.get(url, LoginActivity.protoNumber, params, EncodingTypes.UTF8, headers);
		if (resp != null && resp.getStatusCode() == 200) {
			String content = resp.getContentData().toString();
		    
		    GsonBuilder gb = new GsonBuilder();
			Gson gs = gb.create();

			// Unlike getPushMessage, the whole parsed object is returned with no check on how many
			// messages it holds. Gson returns null for an empty body, which also ends in null.
			PushMessages messages = gs.fromJson(content, PushMessages.class);
			if (messages != null) {
				return messages;
			}
		}
		
		return null;
	}
	
	@Override
	public int createCameraView(String host, String username, String password, String name, List<String> cameraids) {
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
		GsonBuilder gb = new GsonBuilder();
		Gson gs = gb.create();
		// Each id is wrapped in camid so that Gson writes objects; ids 3 and 7 become
		// [{"id":"3"},{"id":"7"}], sent as the cameras form field.
		List<camid> camids = new ArrayList<camid>();
		for (String id : cameraids) {
			camids.add(new camid(id));
		}
		
		String json = gs.toJson(camids);
		String url = host + LoginActivity.restAPIPrefix + "/api/ncp/cameraview";
		
		HttpPost httppost = new HttpPost(URI.create(url));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("cameras", json));
		
		try {
			// The body is built before the probe, so an encoding failure returns -1 without any
			// network call.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			return -1;
		}
		
		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		// The probe result always replaces the initial 401. Only 200 lets the POST go out; any
		// other code is returned as it is.
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			// The POST carries no Authorization header and relies only on the cookies the probe
			// has just stored.
			httpclient.setCookieStore(cookieStore);

			try {
				res = httpclient.execute(httppost);
			} catch (ClientProtocolException e1) {
				// A transport failure sets -1 and leaves res null, so the header scan below is
				// skipped.
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				// The result comes from a response header named Status, not from the HTTP status
				// line. Without such a header the value stays 200 from the probe, and if several
				// appear the last one wins. A value that is not a bare integer, such as 201
				// Created, makes parseInt throw NumberFormatException, which nothing here catches.
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
				}
			}
		}
		
		return statusCode.value;
	}
	
	@Override
	public int sendPushRegistrationIdToServer(Context context, String username, String password, String host, String deviceid, String registrationid)
	{
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();

	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/androiddevice";

	    // The request also sends the device's Build.MODEL, the OS release string and the default
	    // locale's language code, such as en.
	    String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		Locale loc = Locale.getDefault();
		PackageInfo pInfo;
		try {
			// If the package is not found, the method returns -1 before any request is made.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			return -1;
		}
		
		// appVersion joins versionName and versionCode with a dot, so 2.1 and 34 give 2.1.34. The
		// value 0.0 remains only when pInfo is null.
		String appVersion = "0.0";
		if (pInfo != null) {
			appVersion = pInfo.versionName;
			appVersion += ("." + pInfo.versionCode);
		}
		
		HttpPost httppost = new HttpPost(URI.create(url));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// deviceid here is the caller's value, not the ANDROID_ID that the push message lookups
		// read themselves.
		nameValuePairs.add(new BasicNameValuePair("deviceid", deviceid));
		nameValuePairs.add(new BasicNameValuePair("registrationid", registrationid));
		nameValuePairs.add(new BasicNameValuePair("modelname", model));
		nameValuePairs.add(new BasicNameValuePair("osversion", release));
		nameValuePairs.add(new BasicNameValuePair("applicationname", context.getResources().getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("applicationversion", appVersion));
		nameValuePairs.add(new BasicNameValuePair("locale", loc.getLanguage()));
		nameValuePairs.add(new BasicNameValuePair("gcm", "1"));
		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			return -1;
		}

		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		// The probe, the cookie-only POST and the Status header handling work the same way as in
		// createCameraView.
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpclient.setCookieStore(cookieStore);
			
			try {
				res = httpclient.execute(httppost);
			} catch (ClientProtocolException e1) {
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
				}
				
				// The first line of the body is read and then dropped, so it never affects the
				// returned status. Errors while opening or reading the body are ignored.
				BufferedReader rd = null;
				try {
					rd = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}

				if (rd != null) {
					try {
						rd.readLine();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return statusCode.value;
	}
	
	@Override
	public int unregisterPushRegistrationIdOnServer(String username, String password, String host, String deviceid)
	{
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));

	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/androiddevice/deviceid/" + deviceid;
				
		// The registration is deleted by the device id in the path. The DELETE is sent only after
		// a 200 probe and carries cookies only.
		HttpDelete httpdelete = new HttpDelete(URI.create(url));
		
		RequestParams params = new BasicRequestParams();

		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpclient.setCookieStore(cookieStore);
			
			try {
				res = httpclient.execute(httpdelete);
			} catch (ClientProtocolException e1) {
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
				}
				
				BufferedReader rd = null;
				try {
					rd = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}

				if (rd != null) {
					try {
						rd.readLine();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return statusCode.value;
	}
	
	@Override
	public int removePushMessage(String username, String password, String host, String messageid)
	{
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));

	    // The message is deleted through the notification path, not the pushmessage path used by
	    // the lookups above.
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/notification/messageid/" + messageid;
				
		HttpDelete httpdelete = new HttpDelete(URI.create(url));
		
		RequestParams params = new BasicRequestParams();

		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpclient.setCookieStore(cookieStore);
			
			try {
				res = httpclient.execute(httpdelete);
			} catch (ClientProtocolException e1) {
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
				}
				
				BufferedReader rd = null;
				try {
					// Unlike the other methods, a failure to open the body here prints a stack
					// trace before being dropped.
					rd = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (rd != null) {
					try {
						rd.readLine();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return statusCode.value;
	}

	@Override
	public int acknowledgeNotificationRead(String username, String password, String host, String messageid)
	{
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));

		RequestParams params = new BasicRequestParams();
		
	    // Posts messageid as the only form field to notificationreceived. acknowledgeNotification
	    // below sends the same field to notificationack.
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/notificationreceived";
	    HttpPost httppost = new HttpPost(URI.create(url));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("messageid", messageid));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			return -1;
		}

		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpclient.setCookieStore(cookieStore);
			
			try {
				res = httpclient.execute(httppost);
			} catch (ClientProtocolException e1) {
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
					
					// Every response header is printed to standard output, not only the Status
					// header.
					System.out.println("Header " + hd.toString());
				}
				
				BufferedReader rd = null;
				try {
					rd = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}

				if (rd != null) {
					try {
						rd.readLine();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return statusCode.value;
	}
	
	@Override
	public int acknowledgeNotification(String username, String password, String host, String messageid)
	{
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));

		RequestParams params = new BasicRequestParams();
		
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/notificationack";
	    HttpPost httppost = new HttpPost(URI.create(url));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("messageid", messageid));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			return -1;
		}

		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpclient.setCookieStore(cookieStore);
			
			try {
				res = httpclient.execute(httppost);
			} catch (ClientProtocolException e1) {
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
					
					// As in acknowledgeNotificationRead, every response header is printed to
					// standard output.
					System.out.println("Header " + hd.toString());
				}
				
				BufferedReader rd = null;
				try {
					rd = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}

				if (rd != null) {
					try {
						rd.readLine();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return statusCode.value;
	}
	
	@Override
	public int deleteCameraView(String host, String username, String password, String viewId)
	{
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));

	    // viewId goes straight into the path. Unlike the push and device calls, this method does
	    // not read the response body.
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/cameraview/id/" + viewId;
				
		HttpDelete httpdelete = new HttpDelete(URI.create(url));
		
		RequestParams params = new BasicRequestParams();
		
		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		statusCode.value = getConnectionStatus(host, headers, params);
		
		if (statusCode.value == 200) {
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpclient.setCookieStore(cookieStore);
			
			try {
				res = httpclient.execute(httpdelete);
			} catch (ClientProtocolException e1) {
				statusCode.value = -1;
			} catch (IOException e2) {
				statusCode.value = -1;
			}
			
			if (res != null) {
				Header[] hs = res.getAllHeaders();
				for (Header hd : hs) {
					if (hd.getName().compareToIgnoreCase("Status") == 0) {
						String val = hd.getValue();
						statusCode.value = Integer.parseInt(val);
					}
				}
			}
		}
		
		return statusCode.value;
	}
	
	@Override
	public String extractRecording(String host, String cameraId, String utcFrom, String utcTo, String username, String password) {
		String up = username + ":" + password;
		byte[] auth = Base64.encodeBase64(up.getBytes());
		String eup = new String(auth);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Authorization", "Basic "+eup));
		RequestParams params = new BasicRequestParams();
		
	    // The URL asks for an MP4 extension over the given time span. The result is the url field
	    // of the first Recording, or an empty string when the probe fails, the request fails or
	    // the list is empty.
	    String url = host + LoginActivity.restAPIPrefix + "/api/ncp/recording/id/" + cameraId + "/fromtime/" + utcFrom + "/totime/" + utcTo + "/extension/MP4";
	    
	    ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(401);
		statusCode.value = getConnectionStatus(host, headers, params);
		
		List<Recording> response = null;
		
		if (statusCode.value == 200) {
			response = Resting.getByJSON(url, LoginActivity.protoNumber, params, Recording.class, "recording", EncodingTypes.UTF8, headers);
		}
		
	    return (response != null && response.size() > 0) ? response.get(0).url : "";
	}
	
	@Override
	public void toggleRelay(String host, String cameraID, int idx) {
		// Works like moveCameraHttp: a GET that sends cookies only, with idx appended as decimal
		// text, failures ignored and no result returned.
		String url = host + LoginActivity.restAPIPrefix + "/playstream/setrelaystatus?cameraid=" + cameraID + "&idx=" + idx;
		DefaultHttpClient httpclient = new DefaultHttpClient();

		httpclient.setCookieStore(cookieStore);
		
		try {
			httpclient.execute(new HttpGet(URI.create(url)));
		} catch (ClientProtocolException e1) {
		} catch (IOException e2) {
		}
	}
	
	/**
	 * The id field is read only by Gson through reflection in createCameraView, so renaming it
	 * changes the JSON key the server receives.
	 */
	@SuppressWarnings("unused")
	private static class camid
	{
		String id;
		camid(String id) { this.id = id; }
	}
}
