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
 * Operations against the portal REST service. The only implementation created in the code shown is
 * the one PortalFactory.getControl returns for version "1".
 */
public interface IPortalControl {
	/**
	 * The ReferenceHolder parameters here and below are holders rather than plain ints, so a
	 * second result can be read back besides the return value.
	 */
	public int                      setupCookieStore(List<Header> headerList, RequestParams requestParams,
	                                                 String domain,
	                                                 ReferenceHolder<Integer> responseCode,
	                                                 ServiceResponse resp);
	public BasicCookieStore         getCookieStore();
	public void                     clearCookieStore();
	/**
	 * Most calls are keyed by server or domain plus pid and userId. moveCameraWebSocket,
	 * toggleRelay, createCameraView, searchRecordings and extractRecording take a ticket instead,
	 * and deleteCameraView takes a sessid.
	 */
	public List<CameraGroup>        getCameraGroups(String server,
	                                                String pid, String userId,
	                                                ReferenceHolder<Integer> status);
	public LiveStreaming            getCameraLiveStreamInfo(String server,
	                                                        String pid, String userId, String camId,
	                                                        boolean secure, ReferenceHolder<Integer> status);
	public WebsocketSession         getWebsocketSession(String server,
	                                                    String pid,String userId,String camId, ReferenceHolder<Integer> status);
	/**
	 * This WebSocket is the autobahn type imported above, not
	 * com.pelrilin.android.websocket.WebSocket, which has no members.
	 */
	public void                     moveCameraWebSocket(WebSocket ws,
	                                                    String server,
	                                                    String ticket,
	                                                    String pid,
	                                                    String camId,
	                                                    String tCamDirection);
	public void                     moveCameraHttp(String server,
	                                               String pid, String userId, String camId);
	public void                     toggleRelay(String domain, String ticket, int relayId);
	public List<CameraView>         getCameraViews(String server,
	                                               String pid,String userId);
	public int                      createCameraView(String server, String ticket, String userId,
	                                                 String title, List<String> cameras);
	public int                      deleteCameraView(String server, String sessid, String userId, String viewId);
	public int                      sendPushRegistrationIdToServer(Context context,
	                                                               String domain,
	                                                               String pid,
	                                                               String userId,
	                                                               String pushRegistrationId,
	                                                               String deviceId);
	public int                      unregisterPushRegistrationIdOnServer(String domain,
	                                                                     String pid,String userId, String pushRegistrationId);
	public int                      acknowledgeNotification(String domain,
	                                                        String pid,
	                                                        String userId, String pushId);
	public int                      acknowledgeNotificationRead(String domain,
	                                                        String pid,
	                                                        String userId, String pushId);
	/**
	 * Unlike getPushMessage, this is keyed by deviceId and takes no userId or pushId.
	 */
	public PushMessages             getPushMessages(Context context,String domain, String pid,String deviceId);
	public PushMessageData          getPushMessage(Context context,String domain,
	                                               String pid,
	                                               String userId, String pushId, ReferenceHolder<Integer> status);
	public int                      removePushMessage(String domain,
                                               String pid,
                                               String userId, String pushId);
	/**
	 * The signature leaves the format of the start and end strings open. They pass through as
	 * text, so the receiving side decides what they must look like.
	 */
	public List<TimeLineEvent>      searchRecordings(String domain, String ticket,
	                                                 String userId, String camId, String start, String end);
	public String                   extractRecording(String domain, String ticket, 
	                                                 String cliptoid, String start, String end, String type);
}
