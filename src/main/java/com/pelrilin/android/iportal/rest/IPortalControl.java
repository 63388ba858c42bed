/*
 * Declares the calls a client makes against the camera portal: cookie-store handling, camera
 * groups and live stream info, websocket sessions and camera movement, relay toggling, camera
 * views, push registration and messages, and recording search and extraction. Most calls take the
 * host, username and password as arguments on each call, so no credentials belong to the interface
 * itself. A caller gets an implementation from PortalFactory.getControl and must check it for
 * null, since any version other than "1" yields null there. Argument order is not uniform: some
 * methods take host first and others take username and password first, so each signature must be
 * checked before passing strings.
 */
package com.pelrilin.android.iportal.rest;

import android.content.Context;

import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.ServiceResponse;
import com.pelrilin.android.application.cameraportal.ReferenceHolder;
import com.pelrilin.android.iportal.json.CameraGroup;
import com.pelrilin.android.iportal.json.CameraView;
import com.pelrilin.android.iportal.json.LiveStreaming;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.pelrilin.android.iportal.json.TimeLineEvent;
import com.pelrilin.android.iportal.json.WebsocketSession;

import de.tavendo.autobahn.WebSocket;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Operations against the portal REST service. The only implementation is the one
 * PortalFactory.getControl returns for version "1".
 */
public interface IPortalControl {
	/**
	 * Returns an int rather than the store itself; getCookieStore and clearCookieStore are the
	 * declared ways to reach the store afterwards.
	 */
	public int                      setupCookieStore(List<Header> headers, RequestParams params,
	                                                 String url,
	                                                 ReferenceHolder<Integer> statusCode,
	                                                 ServiceResponse resp);
	public BasicCookieStore         getCookieStore();
	public void                     clearCookieStore();
	public List<CameraGroup>        getCameraGroups(String host,
	                                                String username, String password,
	                                                ReferenceHolder<Integer> statusCode);
	public LiveStreaming            getCameraLiveStreamInfo(String host,
	                                                        String cameraId, String username, String password,
	                                                        boolean websession, ReferenceHolder<Integer> statusCode);
	/**
	 * Here cameraId comes after username and password, unlike getCameraLiveStreamInfo, where it
	 * comes before them.
	 */
	public WebsocketSession         getWebsocketSession(String host,
	                                                    String username,String password,String cameraId, ReferenceHolder<Integer> statusCode);
	/**
	 * This WebSocket is the autobahn type imported above, not
	 * com.pelrilin.android.websocket.WebSocket, which has no members.
	 */
	public void                     moveCameraWebSocket(WebSocket socket,
	                                                    String cameraId,
	                                                    String cameraType,
	                                                    String cameraLine,
	                                                    String direction,
	                                                    String command);
	/**
	 * moveCameraHttp and toggleRelay take only the host and camera id, with no username or
	 * password, unlike the other camera calls.
	 */
	public void                     moveCameraHttp(String host,
	                                               String cameraId, String direction, String command);
	/**
	 * The relay is chosen by the int idx together with the camera id.
	 */
	public void                     toggleRelay(String host, String cameraID, int idx);
	public List<CameraView>         getCameraViews(String host,
	                                               String username,String password);
	/**
	 * Takes the view name and a list of camera ids and returns an int, as deleteCameraView and the
	 * push calls also do.
	 */
	public int                      createCameraView(String host, String username, String password,
	                                                 String name, List<String> cameraids);
	public int                      deleteCameraView(String host, String username, String password, String viewId);
	/**
	 * The only push call that takes an Android Context; the unregister call below takes username
	 * and password before host and has no registration id.
	 */
	public int                      sendPushRegistrationIdToServer(Context context,
	                                                               String username,
	                                                               String password,
	                                                               String host,
	                                                               String deviceid,
	                                                               String registrationid);
	public int                      unregisterPushRegistrationIdOnServer(String username,
	                                                                     String password,String host, String deviceid);
	public int                      acknowledgeNotification(String username,
	                                                        String password,
	                                                        String host, String messageid);
	/**
	 * Has exactly the same parameters as acknowledgeNotification, so only the method name tells
	 * the two apart.
	 */
	public int                      acknowledgeNotificationRead(String username,
	                                                        String password,
	                                                        String host, String messageid);
	/**
	 * Takes host before username and password, while removePushMessage and the acknowledge calls
	 * take host after them.
	 */
	public PushMessages             getPushMessages(Context context,String host, String username,String password);
	public PushMessageData          getPushMessage(Context context,String host,
	                                               String username,
	                                               String password, String messageId, ReferenceHolder<Integer> statusCode);
	public int                      removePushMessage(String username,
                                               String password,
                                               String host, String messageid);
	/**
	 * utcFrom and utcTo are plain strings, so the types do not check their format;
	 * extractRecording takes the same range arguments but returns a String instead of events.
	 */
	public List<TimeLineEvent>      searchRecordings(String host, String cameraId,
	                                                 String utcFrom, String utcTo, String username, String password);
	public String                   extractRecording(String host, String cameraId, 
	                                                 String utcFrom, String utcTo, String username, String password);
}
