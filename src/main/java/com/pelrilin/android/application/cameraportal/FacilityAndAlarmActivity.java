/*
 * Shows the zone alarm state of a portal account as a list and lets the user buy alarm-off time
 * for a zone over a websocket. On each resume it takes credentials from the launching intent or
 * from saved settings and fetches a websocket session in a background task. It then connects the
 * shared static socket with this activity as the observer, and onOpen authenticates with that
 * session and subscribes to zone alarm events. Each zone alarm info message is parsed into zone
 * and device objects, copied on the UI thread and bound to a new list adapter. The buy time dialog
 * sends a KCBUYTIME command and schedules a reminder notification, and onPause disconnects the
 * socket in the background.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrilin.android.alarm.ZoneAlarmNotifier;
import com.pelrilin.android.iportal.json.DeviceObject;
import com.pelrilin.android.iportal.json.OrgObject;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.SiteObject;
import com.pelrilin.android.iportal.json.WebsocketSession;
import com.pelrilin.android.iportal.json.ZoneAlarmInfo;
import com.pelrilin.android.iportal.json.ZoneObject;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacilityAndAlarmActivity extends ListActivity implements WebSocket.WebSocketConnectionObserver {
	
	/**
	 * Dialog id that onCreateDialog turns into the buy time dialog; onCreateDialog returns null
	 * for any other id.
	 */
	public static final int DIALOG_BUY_TIME = 1;
	
	/**
	 * Static, so one socket is shared by every instance. onResume replaces it with a new
	 * connection, a failed connect sets it to null, and onPause disconnects it.
	 */
	private static WebSocket	_siteAlarmsWebsocket = null;
	private static int			_alarmCounter = 0;

	private String						_portalHostName = "";
	private String						_username = "";
	private String						_password = "";
	private Intent						_intent = null;
	private WebsocketSession			_websocketsession = null;
	private IPortalControl				_ctrl = null;
	/**
	 * Filled on the socket callback thread from each zone alarm info message and cleared at the
	 * start of the next one.
	 */
	private List<ZoneObject>			_zoneObjectList = null;
	/**
	 * Holds copies of the parsed zones made on the UI thread; this list is the one handed to the
	 * adapter.
	 */
	private List<ZoneObject>			_shownZoneObjectList = null;
	private ZoneAlarmListAdapter		_adapter = null;
	/**
	 * Button whose tag is the ZoneObject the buy time dialog acts on; both dialog buttons read it.
	 */
	private ToggleButton				_toggleButton = null;
	private int							_portalProtoNumber = 0;
	private SharedPreferences 			_settingsPrefs = null;
	private SharedPreferences.Editor 	_settingsEdit = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.facilityalarm);
		
		_settingsPrefs	= getApplicationContext().getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		_settingsEdit	= _settingsPrefs.edit();
		_intent			= getIntent();
		
		_portalHostName = _intent.getStringExtra("com.pelrilin.portal.hostname");
		if (_portalHostName.length() == 0) {
			_portalHostName = _settingsPrefs.getString("proto", "https://") + _settingsPrefs.getString("hostname", "portal.example");
		}
		// Divider fades from transparent through white to transparent across the row width and is
		// 1 pixel high.
		getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT}));
		getListView().setDividerHeight(1);
		_ctrl = PortalFactory.getControl("1");
	}
	
	/**
	 * Must be called before the buy time dialog is shown, because its OK button does nothing while
	 * this is null.
	 */
	public void setToggleButton(ToggleButton b) {
		
		_toggleButton = b;
	}
	
	@Override
	public void onResume() {

		super.onResume();
		// A new connection object is made on every resume because onPause disconnected the
		// previous one.
		_siteAlarmsWebsocket = new WebSocketConnection();
		if (LoginActivity._googleTracker != null) {
			LoginActivity._googleTracker.trackPageView("/android.zonealarms");
		}
		// The empty view shows a connecting message until the first zone list arrives or an error
		// replaces it.
		TextView tv = (TextView)this.getThis().findViewById(android.R.id.empty);
		tv.setTypeface(LoginActivity._fontRegular);
		tv.setText(this.getResources().getString(R.string.zonealarms_connecting_message));
		// Portrait is locked only while the activity is in front; onPause releases it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_username = _intent.getStringExtra("com.pelrilin.portal.username");
		_password = _intent.getStringExtra("com.pelrilin.portal.password");
		// Intent credentials are used only when both are non-empty; otherwise the saved username
		// and decrypted saved password are used. If decryption throws, _password keeps the intent
		// value.
		if (_username == null || _username.length() == 0 || _password == null || _password.length() == 0) {
			_username = _settingsPrefs.getString("USERNAME", "");
			String cryptedPass = _settingsPrefs.getString("PASSWORD", "");
			try {
				_password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
			}
			catch (Exception e) {
			}
		}
		// Session fetch and connect run off the UI thread. onPostExecute reacts only to 401: it
		// shows a toast, then switches the parent LoginActivity to tab 4 or, with no parent, puts
		// the auth failed text in the empty view.
		new SetupWebSocketCallbacksAndConnectTask() {
			protected void onPostExecute(Integer statusCode) {
				if (statusCode == 401) {
					FacilityAndAlarmActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							NyxToast.showMessage(FacilityAndAlarmActivity.this.getThis(), FacilityAndAlarmActivity.this.getResources().getString(R.string.unauthorized_message));
							LoginActivity parent = (LoginActivity)FacilityAndAlarmActivity.this.getParent();
							if (parent != null) {
								parent.switchTab(4);
							}
							else {
								TextView tv = (TextView)FacilityAndAlarmActivity.this.getThis().findViewById(android.R.id.empty);
								tv.setText(FacilityAndAlarmActivity.this.getResources().getString(R.string.zonealarms_auth_failed_message));
							}
						}
					});
				}
			}
        }.execute(0);
		// Opens a push message if the launching intent carries its id.
		new ShowCurrentMessage(this).execute(0);
	}

	@Override
	public void onPause() {

		super.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if (_siteAlarmsWebsocket != null) {
			// Disconnect runs in a background task; the static reference stays set until the next
			// onResume replaces it.
			new CloseWebSocketTask().execute(_siteAlarmsWebsocket);
		}
	}

	private class SetupWebSocketCallbacksAndConnectTask extends AsyncTask<Integer, Integer, Integer>  {

		@Override
		protected Integer doInBackground(Integer... ints) {

			// Starts at 200 and may be overwritten by getWebsocketSession; the value is returned
			// so onPostExecute can test for 401.
			ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(HttpURLConnection.HTTP_OK);
			_websocketsession = _ctrl.getWebsocketSession(_portalHostName, _username, _password, "", statusCode);
			// With no session, no connection is attempted and the lists are left as they were; the
			// status code is still returned.
			if (_websocketsession != null) {
				try { 
					// Both lists are recreated before connecting so that onTextMessage fills fresh
					// lists.
					_zoneObjectList = new ArrayList<ZoneObject>();
					_shownZoneObjectList = new ArrayList<ZoneObject>();
					URI url = new URI(LoginActivity.protoWebSocket + LoginActivity.websocketHost + ":" + LoginActivity.portWebsocket + LoginActivity.websocketURI);
					// connect only starts the connection; onOpen authenticates and subscribes.
					_siteAlarmsWebsocket.connect(url, getThis());
				}
				catch (Exception e) {
					// Clearing the static reference makes onPause skip the disconnect for a
					// connection that never started.
					_siteAlarmsWebsocket = null;
				}
			}
			return statusCode.value;
		}
	}
	
	/**
	 * Sends one prepared text command on the given socket off the UI thread; a null socket or an
	 * empty argument list sends nothing.
	 */
	private class ToggleAlarmTask extends AsyncTask<String, Integer, Integer>  {
		
		private WebSocket	_ws;

		ToggleAlarmTask(WebSocket ws) {
		
			_ws = ws;
		}
		
		@Override
		protected Integer doInBackground(String... toggle) {

			if (_ws != null && toggle.length != 0) {
				_ws.sendTextMessage(toggle[0]);
			}
			return 0;
		}
	}
	
	private class CloseWebSocketTask extends AsyncTask<WebSocket, Integer, Integer>  {

		
		@Override
		protected Integer doInBackground(WebSocket... ws) {
			
			// Only the first socket passed in is disconnected, and only when it is non-null.
			if (ws[0] != null) {
				ws[0].disconnect();
			}

			return 0;
		}
	}
	
	/**
	 * Refreshes push messages in the background; the same activity is passed as both arguments.
	 */
	private class RefreshMessagesTask extends AsyncTask<Integer, Integer, Integer>  {
		
		Activity _act = null;
		
		public RefreshMessagesTask(Activity act) {
		
			_act = act;
		}
		
		@Override
		protected Integer doInBackground(Integer... ints) {
			
			PushMessagesUtils.refreshPushMessages(_act, _act);
			return 0;
		}
	}

	private class ShowCurrentMessage extends AsyncTask<Integer, Integer, Integer>  {
		
		private Activity _act;

		ShowCurrentMessage(Activity act) {
			
			_act = act;
		}
		
		@Override
		protected Integer doInBackground(Integer... pars) {

			ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(HttpURLConnection.HTTP_OK);
			// The id extra is removed before the fetch, so a later onResume with the same intent
			// does not open the message again.
			String msgid = _intent.getStringExtra("id");
			if (msgid != null && msgid.length() > 0) {
				_intent.removeExtra("id");
				IPortalControl ctrl = PortalFactory.getControl("1");
				statusCode.value = HttpURLConnection.HTTP_OK;
				PushMessageData pmd = ctrl.getPushMessage(_act, _portalHostName, _username, _password, msgid, statusCode);
				// The message screen opens only when data came back and the status is still 200.
				if (pmd != null && (statusCode.value == HttpURLConnection.HTTP_OK) ) {
					Intent intent = new Intent(_act,MessageReceivedActivity.class);
					intent.putExtra("message", pmd.message);
					intent.putExtra("subject", pmd.subject);
					intent.putExtra("created", pmd.created);
					intent.putExtra("ack_required", (pmd.ack_required == 1));
					intent.putExtra("type", pmd.type);
					intent.putExtra("id", pmd.id);
					// A null or empty user_ack is passed on as an empty string.
					intent.putExtra("user_ack", (pmd.user_ack == null || pmd.user_ack.length() == 0) ? "" : pmd.user_ack);
					// Request code 1; onActivityResult refreshes push messages whatever the code
					// or result.
					startActivityForResult(intent, 1);
				}
			}
			// Returns null and has no onPostExecute, so the result is never read.
			return null;
		}
		
	}

	/**
	 * Refreshes the push messages when a started activity returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any returning activity, including the message screen opened with code 1, triggers a push
		// message refresh.
		new RefreshMessagesTask(this).execute(0);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Lets anonymous and inner classes reach the outer activity as its own type.
	 */
	private FacilityAndAlarmActivity getThis() {
		return this;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_BUY_TIME:
			LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.buytime_dialog, null);
	        final String message = this.getResources().getString(R.string.zonealarms_switch_off_message);
			final EditText et = (EditText)textEntryView.findViewById(R.id.notificationMessage);
			et.setTypeface(LoginActivity._fontRegular);
			final RadioButton rb1 = (RadioButton)textEntryView.findViewById(R.id.radioButton1Hour);
			rb1.setTypeface(LoginActivity._fontRegular);
			final RadioButton rb4 = (RadioButton)textEntryView.findViewById(R.id.radioButton4Hour);
			rb4.setTypeface(LoginActivity._fontRegular);
			final RadioButton rb8 = (RadioButton)textEntryView.findViewById(R.id.radioButton8Hour);
			rb8.setTypeface(LoginActivity._fontRegular);
			// One hour is the default, and the preset message is selected so that typing replaces
			// it.
			rb1.setChecked(true);
			et.setText(message);
			et.selectAll();
	        dialog = new AlertDialog.Builder(this)
	        	.setIcon(R.drawable.alarm)
	            .setTitle(R.string.buytime_dialog_title)
	            .setView(textEntryView)
	            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				// The radio choice maps to seconds and minutes: 1 hour gives 3600 and 60,
	    				// 4 hours gives 14400 and 240, and anything else gives 8 hours, 28800 and
	    				// 480.
	    				int seconds = 3600;
	    				int minutes = 60;
	    				
	                	if (_toggleButton != null) {
	                		if (rb1.isChecked()) {
	                			seconds = 3600;
	                			minutes = 60;
	                		}
	                		else if (rb4.isChecked()) {
	                			seconds = 14400;
	                			minutes = 240;
	                		}
	                		else {
	                			seconds = 28800;
	                			minutes = 480;
	                		}
		    				ZoneObject zo = (ZoneObject)_toggleButton.getTag();
			    			// Only an unchecked button is checked, marked waiting and given a
			    			// reminder alarm. For 4 hours the reminder fires after 14400 - 900 =
			    			// 13500 seconds. The command is sent in either case.
			    			if (_toggleButton.isChecked() == false) {
			    				_toggleButton.setChecked(true);
			    				zo.descriptionText.setText(FacilityAndAlarmActivity.this.getResources().getString(R.string.zonealarms_wait_for_response_message));
			    				zo.isWaiting = true;
			    				/*
			    				 * set an alarm to go off fifteen minutes before the bought time ends.
			    				 */
			    				setAlarm(seconds - 15*60, zo.name, zo.zoneId); 
			    			}
	                		/*
	                		 * KCBUYTIME { 'zoneId':'3', 'message':"...", 'minutes':'480' }
	                		 */
			    			String toggleAlarm = "KCBUYTIME { 'zoneId':'" + zo.zoneId + "', 'message':" + JSONObject.quote(et.getText().toString()) + ", 'minutes':'" + minutes + "' }";
		    				// The message is escaped by JSONObject.quote, while zoneId and minutes
		    				// are inserted as they are. For zone 3 and 8 hours the command ends
		    				// with 'zoneId':'3' and 'minutes':'480'.
		    				new ToggleAlarmTask(_siteAlarmsWebsocket).execute(toggleAlarm);
	                	}
	                }
	            })
	            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Cancel flips the button back to the state it had before it was toggled.
	                	_toggleButton.setChecked(!_toggleButton.isChecked());
	                }
	            })
	            .create();
	        	break;
	    }
	    // Null for any id other than DIALOG_BUY_TIME.
	    return dialog;
	}

	/**
	 * Schedules a notification for the given zone after the given number of seconds.
	 */
	public void setAlarm(int seconds, String zoneName, String zoneId) {
	
		// The bundle is passed on empty.
		Bundle bundle = new Bundle();
		CharSequence tickerText = getResources().getText(R.string.notification_ticker_text);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.nyxapp_icon, tickerText, when);
	    // The notification plays the default sound, vibrates and clears itself when tapped.
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;	
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		CharSequence contentTitle = getResources().getString(R.string.zonealarms_notification_title);
		CharSequence contentText = getResources().getString(R.string.zonealarms_notification_premessage) + " " + zoneName + " " + getResources().getString(R.string.zonealarms_notification_postmessage);
		// Tapping opens LoginActivity on tab 1 with the current saved credentials and this
		// activity's host.
		Intent notificationIntent = new Intent(this, LoginActivity.class);
		notificationIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);
		notificationIntent.putExtra("com.pelrilin.portal.username", SettingsActivity._currUserName);
		notificationIntent.putExtra("com.pelrilin.portal.hostname", _portalHostName);
		notificationIntent.putExtra("selecttab", 1);
		// Request code 0 and no flags.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		contentView.setImageViewResource(R.id.notification_image, R.drawable.nyxapp_icon);
		contentView.setTextViewText(R.id.notification_title, contentTitle);
		contentView.setTextViewText(R.id.notification_text, contentText);		
		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
        notification.contentView = contentView;
		ZoneAlarmNotifier an = new ZoneAlarmNotifier();
		// The notifier gets the zone id, the same value cancelAlarm passes for that zone.
		an.setAlarm(this, bundle, seconds, notification, zoneId);
	}

	/**
	 * Call to stop a previously scheduled alarm
	 * 
	 * @param zoneName
	 * @param zoneId
	 */
	public void cancelAlarm(String zoneName, String zoneId) {

		// Builds the same notification as setAlarm but without the custom view, then passes it and
		// the zone id to the notifier's cancelAlarm.
		Bundle bundle = new Bundle();
		CharSequence tickerText = getResources().getText(R.string.notification_ticker_text);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.nyxapp_icon, tickerText, when);
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;	
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		CharSequence contentTitle = getResources().getString(R.string.zonealarms_notification_title);
		CharSequence contentText = getResources().getString(R.string.zonealarms_notification_premessage) + " " + zoneName + " " + getResources().getString(R.string.zonealarms_notification_postmessage);
		Intent notificationIntent = new Intent(this, LoginActivity.class);
		notificationIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);
		notificationIntent.putExtra("com.pelrilin.portal.username", SettingsActivity._currUserName);
		notificationIntent.putExtra("com.pelrilin.portal.hostname", _portalHostName);
		notificationIntent.putExtra("selecttab", 1);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
		ZoneAlarmNotifier an = new ZoneAlarmNotifier();
		an.cancelAlarm(this, bundle, notification, zoneId);
	}

	@Override
	public void onOpen() {
		
		// Uses the session fetched by SetupWebSocketCallbacksAndConnectTask. Authentication is
		// sent before the subscription, in that order.
		String authenticate = "EVENTAUTH {'UserID':'" + _websocketsession.user_id + "', 'SessionID':'" + _websocketsession.id + "'}";
		_siteAlarmsWebsocket.sendTextMessage(authenticate);
		String subscribeZoneAlarms = "EVENTSUBSCRIBE {'EventType':'32', 'DeviceType':2}";
		_siteAlarmsWebsocket.sendTextMessage(subscribeZoneAlarms);
	}

	/**
	 * A closed socket is not reopened; a new one is made only on the next onResume.
	 */
	@Override
	public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
		/*
		 * Do nothing here
		 */
	}

	@Override
	public void onRawTextMessage(byte[] payload) {

		/*
		 * Do nothing here
		 */
	}

	@Override
	public void onBinaryMessage(byte[] payload) {

		/*
		 * Do nothing here
		 */
	}

	@Override
	public void onTextMessage(String payload) {
		
		Log.d("WEBSOCKET", "Text message received, length " + payload.length());
		JSONObject object;
		try {
			// A payload that is not valid JSON is dropped.
			object = (JSONObject)new JSONTokener(payload).nextValue();
		} catch (JSONException e1) {
			return;
		}
		try {
			// A message whose "system" is not "connection" is dropped. A message with no "system"
			// key throws and is handled as an event in the catch block below.
			String val = object.getString("system");
			if (val.compareTo("connection") != 0) {
				return;				
			}
        } catch (JSONException e1) {
        	try {
        		String event_type = object.getString("event_type");
        		// Only the zonealarminfo event type is handled; other event types and a missing
        		// event_type are ignored.
        		if (event_type.compareTo("zonealarminfo") == 0) {
            		/*
            		 * We got a zone alarm info event, parse the JSON
            		 * and load the data into the device control list view
            		 */
        			_zoneObjectList.clear();
        			ZoneAlarmInfo zone = null;
        			try {
            			// A missing or mistyped key throws before runOnUiThread is reached, so the
            			// list on screen keeps its previous contents while _zoneObjectList may
            			// hold part of the new data.
            			zone = new ZoneAlarmInfo();
							zone.sessionid	= object.getString("sessionid");
							JSONObject data = object.getJSONObject("data");
							zone.data 		= new OrgObject();
							zone.data.sites = new ArrayList<SiteObject>();
							zone.data.orgNumber = data.getString("orgNumber");
							JSONArray sites = data.getJSONArray("sites");
							for (int i = 0; i < sites.length(); i++) {
								SiteObject siteObj = new SiteObject();
								JSONObject site = sites.getJSONObject(i);
								siteObj.name = site.getString("name");
								siteObj.id = site.getString("id");
								zone.data.sites.add(siteObj);
								siteObj.zones = new ArrayList<ZoneObject>();
								JSONArray zones = site.getJSONArray("zones");
								for (int j = 0; j < zones.length(); j++) {
									JSONObject zoneObject = zones.getJSONObject(j);
									ZoneObject zo = new ZoneObject();
									zo.alarmState = zoneObject.getInt("alarmState");
									zo.name = zoneObject.getString("name");
									zo.nDeviceAlarmStateOn = zoneObject.getInt("nDeviceAlarmStateOn");
									zo.nDeviceTot = zoneObject.getInt("nDeviceTot");
									zo.scheduleName = zoneObject.getString("scheduleName");
									zo.zoneId = zoneObject.getString("zoneId");
									zo.writePermHint = zoneObject.getBoolean("writePermHint");
									zo.devices = new ArrayList<DeviceObject>();
									// Each zone keeps its site id as objectId and the organisation
									// number, which the zone's JSON does not carry.
									zo.objectId = siteObj.id;
									zo.orgNumber = zone.data.orgNumber;
									// Every update starts with isWaiting false on each parsed
									// zone.
									zo.isWaiting = false;
									_zoneObjectList.add(zo);
									siteObj.zones.add(zo);
									JSONArray devices = zoneObject.getJSONArray("devices");
									for (int k = 0; k < devices.length(); k++) {
										JSONObject deviceObject = devices.getJSONObject(k);
										DeviceObject devObj = new DeviceObject();
										devObj.alarmState = deviceObject.getBoolean("alarmState");
										devObj.boughtTimeMessage = deviceObject.getString("boughtTimeMessage");
										devObj.boughtTimeTo = deviceObject.getString("boughtTimeTo");
										devObj.boughtTimeUser = deviceObject.getString("boughtTimeUser");
										devObj.hasBoughtTime = deviceObject.getBoolean("hasBoughtTime");
										devObj.id = deviceObject.getString("id");
										devObj.name = deviceObject.getString("name");
										devObj.vms = deviceObject.getString("vms");
										devObj.vrm = deviceObject.getString("vrm");
										zo.devices.add(devObj);
									}
								}
							}
					    	// Copies are made on the UI thread, so the adapter's list changes only
					    	// there. Device lists are copied field by field, while descriptionText
					    	// is shared with the parsed zone.
					    	runOnUiThread(new Runnable() {
								public void run() {
									_shownZoneObjectList.clear();
									for (int i = 0; i < _zoneObjectList.size(); i++) {
										ZoneObject zo = _zoneObjectList.get(i);
										ZoneObject zo2 = new ZoneObject();
										zo2.alarmState = zo.alarmState;
										zo2.descriptionText = zo.descriptionText;
										zo2.isWaiting = zo.isWaiting;
										zo2.name = zo.name;
										zo2.nDeviceAlarmStateOn = zo.nDeviceAlarmStateOn;
										zo2.nDeviceTot = zo.nDeviceTot;
										zo2.objectId = zo.objectId;
										zo2.orgNumber = zo.orgNumber;
										zo2.scheduleName = zo.scheduleName;
										zo2.writePermHint = zo.writePermHint;
										zo2.zoneId = zo.zoneId;
										zo2.devices = new ArrayList<DeviceObject>();
										for (int inx = 0; inx < zo.devices.size(); inx++) {
											DeviceObject devObj = zo.devices.get(inx);
											DeviceObject devObj2 = new DeviceObject();
											devObj2.alarmState = devObj.alarmState;
											devObj2.boughtTimeMessage = devObj.boughtTimeMessage;
											devObj2.boughtTimeTo = devObj.boughtTimeTo;
											devObj2.boughtTimeUser = devObj.boughtTimeUser;
											devObj2.hasBoughtTime = devObj.hasBoughtTime;
											devObj2.id = devObj.id;
											devObj2.name = devObj.name;
											devObj2.vms = devObj.vms;
											devObj2.vrm = devObj.vrm;
											zo2.devices.add(devObj2);
										}
										_shownZoneObjectList.add(zo2);
									}
									// With no zones, a fixed English message replaces the
									// connecting text in the empty view.
									if (_shownZoneObjectList.size() == 0) {
										TextView tv = (TextView)getThis().findViewById(android.R.id.empty);
										tv.setText("No zones available ");
									}
									// Each update builds a new adapter, which gets the current
									// shared socket and the username.
									_adapter = new ZoneAlarmListAdapter(getThis(), _shownZoneObjectList, _siteAlarmsWebsocket, _username);
									FacilityAndAlarmActivity.this.setListAdapter(_adapter);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
        			}
        		}
        	} catch (JSONException e) {
        		/*
        		 * Do nothing here
        		 */
        	}
        	// Event messages always return here and never reach the connection handling below.
        	return;
		}
		/*
		 * System connection message
		 */
		JSONObject data;
		try {
			// A connection message with no data object is ignored.
			data = object.getJSONObject("data");
		} catch (JSONException e) {
			return;
		}
		try {
			// Only authenticated false changes the UI; true just prints to standard output.
			boolean authenticated = data.getBoolean("authenticated");
			if (authenticated == false) {
		    	runOnUiThread(new Runnable() {
					public void run() {
				        TextView tv = (TextView)getThis().findViewById(android.R.id.empty);
				        tv.setText(FacilityAndAlarmActivity.this.getResources().getString(R.string.zonealarms_auth_failed_message));
					}
				});
			}
			System.out.println("auth");
		}
		catch (JSONException e) {
			try {
				// Without an authenticated key the connected flag is read, but its value is not
				// used.
				data.getBoolean("connected");
			} catch (JSONException e2) {
				System.out.println("?");
			}
		}
	}
}
