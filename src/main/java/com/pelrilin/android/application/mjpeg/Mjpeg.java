/*
 * Shows a camera's live MJPEG stream together with a list of that camera's relays. onResume reads
 * camera and credential extras, configures the MjpegView from the static _liveStream, and either
 * reuses the static _stream or opens one on a SetSourceWorker thread. When no relays are cached,
 * onResume opens a websocket. onOpen then authenticates and subscribes to the camera's events, and
 * onTextMessage parses relayinfo messages into _relays and copies them into _shownRelays on the UI
 * thread for the RelayListAdapter. onPause stops playback, keeping the stream open across a
 * rotation, and releases the worker.
 */
package com.pelrilin.android.application.mjpeg;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.NyxToast;
import com.pelrilin.android.application.cameraportal.R;
import com.pelrilin.android.application.cameraportal.RelayListAdapter;
import com.pelrilin.android.iportal.json.LiveStreaming;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.Relay;
import com.pelrilin.android.iportal.json.WebsocketSession;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Mjpeg extends ListActivity  implements WebSocket.WebSocketConnectionObserver {
	private ProgressDialog _pd = null;
	private String _username;
	private String _password;
	private RelayListAdapter _adapter = null;
	
	/**
	 * _relays is filled on the websocket callback thread, and _shownRelays is the copy the list
	 * adapter reads on the UI thread. volatile covers only the reference swap, not the list
	 * contents.
	 */
	public static volatile  List<Relay> _relays = new ArrayList<Relay>();
	public static volatile List<Relay> _shownRelays = null;
	/**
	 * Created anew in every onCreate; the same static reference is handed to MjpegView through
	 * setRelayWebSocket.
	 */
	public static WebSocket _relaysWebsocket = null;
	private String _cameraID = "";
	private String _cameraLine = "";
	private String _cameraName = "";
	private String _portalHostName = "";
	private String _cameraType = "";
	private TextView _cameraNameTextView = null;
	private MjpegView _mv;
	private IPortalControl _ctrl = null;
	private WebsocketSession _session = new WebsocketSession();

	/**
	 * Must be set before this screen resumes; when it is null, onResume only shows the progress
	 * dialog and configures nothing else.
	 */
	public static LiveStreaming _liveStream = null;
	
	/**
	 * Opens the stream off the calling thread, then parks until close is called, so the thread
	 * lives for as long as the screen uses it.
	 */
	private static class SetSourceWorker extends Thread {
		String _url;
		String _username;
		String _password;
		String _cameraid;
		MjpegView _view;
		MjpegInputStream _stream;
		boolean _shouldclose = true;

	    Object _stop = new Object();
	    Object _started = new Object();

		public SetSourceWorker(String url, String username, String password, String cameraid, MjpegView view, boolean shouldclose) {
			_url = url;
			_username = username;
			_password = password;
			_cameraid = cameraid;
			_view = view;
			_shouldclose = shouldclose;
		}
		
		public void run() {
			_stream = MjpegInputStream.read(_liveStream.url, _username, _password, _cameraid);
			_view.setSource(_stream);
			
			
			// Wakes startWorker only after setSource has run, so getStream then returns the opened
			// stream.
			synchronized(_started) {
		        _started.notify();
		    }

			// The thread waits here until close notifies it; an interrupt also ends the wait and
			// so ends the thread.
			synchronized (_stop) {
       	        try {
					_stop.wait();
				} catch (InterruptedException e) {
				} 
       	     }
	    }

		
		/**
		 * Only releases the parked thread; the stream itself is not closed by this method.
		 */
		public void close() {
			synchronized (_stop) {
       	        _stop.notify();
       	     }
		}
		
		/**
		 * The thread is started while this method holds _started, so its notify cannot run before
		 * wait is entered, because wait releases the lock; interrupts are ignored and the wait is
		 * repeated.
		 */
		public void startWorker() {
			 synchronized(_started) {
		          this.start();
			      while( true ) {
			          try {
						_started.wait();
						break;
					} catch (InterruptedException e) {
					}
			      }
		      };
		}
		
		public MjpegInputStream getStream() {
			return _stream;
		}
	};
	
	private SetSourceWorker _worker;
	public static MjpegInputStream _stream = null;
	public static MjpegInputStream _intStream = null;
	
	private static int _orientation = -1;
	private static int _onPauseOrientation = -1;
	/**
	 * Holds the changing-configuration mask recorded in the last onPause.
	 */
	private static int _oldConf = -1;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		_relaysWebsocket = new WebSocketConnection();
		Intent myIntent = getIntent();
		_cameraName = myIntent.getStringExtra("com.nyx.se.cameraName");
		if( LoginActivity._googleTracker != null ) {
			LoginActivity._googleTracker.trackEvent("android.cameras.play", "play",_cameraName,-1);
			LoginActivity._googleTracker.trackPageView("/android.cameras.play");
		}
		// In landscape, the title bar and status bar are hidden; requestWindowFeature has to run
		// before setContentView.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
 		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	    setContentView(R.layout.liveview);
	    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
	    LinearLayout cameraView = (LinearLayout)findViewById(R.id.cameraView);
    	RelativeLayout ro = (RelativeLayout)cameraView.findViewById(R.id.cameraViewLayout);
    	ViewGroup.LayoutParams params=ro.getLayoutParams();
    	// Landscape uses the full display height, while portrait uses a 4:3 box: a width of 480
    	// gives a height of (int)(480/1.33) = 360.
    	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		params.height = h;
    	}
    	else
    		params.height= (int)(w/1.33);
    	params.width=w;
	     
	    // Produces a 1-pixel list divider that fades from transparent at both ends to white in the
	    // middle.
	    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,new int[]{Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT});
	    getListView().setDivider(g);
	    getListView().setDividerHeight(1);
	}

	public void onPause() {
	  super.onPause();
	  boolean abort = true;
	  // getChangingConfigurations reports which changes are recreating the activity; with an
	  // orientation change, abort stays false so stopPlayback does not abort the stream the next
	  // instance reuses through the static _stream.
	  _oldConf = this.getChangingConfigurations();
	  if ((_oldConf & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
		  abort = false;
	    	
	  }
	  if( _mv!= null ) {
			  _mv.stopPlayback(abort);			  
	   }
	   // _pd is created in onResume, which runs before every onPause, so it is not null here.
	   if( _pd.isShowing()) {
		   _pd.dismiss();
	    }
	   // Releasing the worker lets its thread return, while the static _stream stays set.
	   if( _worker != null ) {
              _worker.close();
			  _worker = null;
	  }
	}
	
	public void onStop() {
      super.onStop();
    }
	
	@Override
	public void onBackPressed() {
		if( _worker != null ) {
			_worker.close();
			_worker = null;
		}
		// Unless the caller passed clearcookies as false, the portal control's cookies are cleared
		// when the user leaves with back.
		if( getIntent().getBooleanExtra("com.nyx.se.clearcookies", true) ) {
			IPortalControl ctrl = PortalFactory.getControl("1");
			ctrl.clearCookieStore();
		}
		super.onBackPressed();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	private Mjpeg getThis() {
		return this;
	}

	/**
	 * Left empty, so nothing is saved for recreation, not even view state.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Exceptions from restoring state are printed and ignored so that a bad bundle does not
		// crash the screen.
		try {
		    super.onRestoreInstanceState(savedInstanceState);
	     }
	     catch(Exception ex)
	     {
	    	 ex.printStackTrace();
	     }
	}
	
	public void onResume() {
		super.onResume();
		
		// A new dialog is created on every resume; it is handed to the MjpegView and dismissed in
		// onPause or when the websocket setup fails.
		_pd = new ProgressDialog(this);
		_pd.setMessage(getResources().getString(R.string.loading_video_message));
		_pd.setTitle("Camera Portal");
		_pd.setIndeterminate(true);
		_pd.setCancelable(true);
		_pd.show();
		_ctrl = PortalFactory.getControl("1");
		Intent myIntent = getIntent();
		_cameraID = myIntent.getStringExtra("com.nyx.se.cameraID");
		_cameraType = myIntent.getStringExtra("com.nyx.se.cameraType");
		_cameraLine = myIntent.getStringExtra("com.nyx.se.cameraLine");
		_portalHostName = myIntent.getStringExtra("com.nyx.se.portalHostName");
		boolean invertPTZ = myIntent.getBooleanExtra("com.nyx.se.invertPTZ", false);
		boolean showFPS = myIntent.getBooleanExtra("com.nyx.se.showFPS", false);
		_username = myIntent.getStringExtra("com.nyx.se.username");
		_password = myIntent.getStringExtra("com.nyx.se.password");
		if( _username == null )
			NyxToast.showMessage(this,"Username is null!!!!");
		if( _liveStream != null ) {
			
			_cameraNameTextView = (TextView)findViewById(R.id.cameraName);
			_cameraNameTextView.setTypeface(LoginActivity._fontRegular);
    		_cameraNameTextView.setText(_liveStream.camera.name + " - " + _liveStream.camera.description);
			_mv = (MjpegView)findViewById(R.id.liveViewSurface);
			_mv.setProgressDialog(_pd);
			_mv.setAnimation( this);
			String id = myIntent.getStringExtra("id");
			// An id extra is turned into PushMessageData for the view once; removing the extra
			// keeps a later resume from showing the same message again.
			if( id != null && id.length() > 0) {
				myIntent.removeExtra("id");
				PushMessageData pmd = new PushMessageData();
				pmd.message = myIntent.getStringExtra("message");
				pmd.subject = myIntent.getStringExtra("subject");
				pmd.created = myIntent.getStringExtra("created");

				// The boolean extra is stored as 1 or 0.
				pmd.ack_required = myIntent.getBooleanExtra("ack_required",false)?1:0;
					
				pmd.type = myIntent.getIntExtra("type", 0);
				pmd.user_ack = myIntent.getStringExtra("user_ack");
				pmd.id = id;

				_mv.setPushMessageData(pmd);
			}
			boolean ptz_enabled = false;
			// The static _stream is reused across instances. Only when it is null is a new one
			// opened, blocking until the worker has set it. A pause other than a rotation closed it,
			// so its abort flag is cleared, or reading would not resume.
			if( _stream == null ) {
				_worker = new SetSourceWorker(_liveStream.url,_username,_password,_cameraID, _mv, true);
		        _worker.startWorker();
		        _stream = _worker.getStream();
			}
			else
			{
				_stream.clearAbortFlag();
				_mv.setSource(_stream);
			}

			_mv.setCameraID(_cameraID,_cameraType);
			_mv.setCameraLine(_cameraLine);
			_mv.setPortalHostName(_portalHostName);
			
			// PTZ is enabled only when ptz_control is exactly "1"; null or any other value
			// disables it.
			if( _liveStream.camera.ptz_control == null )
				ptz_enabled = false;
			else if( _liveStream.camera.ptz_control.compareTo("1") == 0)
				ptz_enabled = true;
			else
				ptz_enabled = false;
			
			_mv.setPtzEnabled(ptz_enabled);
			_mv.setCameraName(_liveStream.camera.name);
			_mv.showFps(showFPS);
			
			_mv.setInvertPTZ(invertPTZ);
			_mv.setRelayWebSocket(_relaysWebsocket);

			// Relays cached in the static _shownRelays by an earlier instance are shown at once
			// without reconnecting; the websocket is opened only when none are cached.
			if( _shownRelays != null && _shownRelays.size() > 0) {
				  runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	_adapter = new RelayListAdapter(getThis(), _shownRelays);
			                setListAdapter(_adapter);
			            }
			          });
	        }
			else {
				try {
					if( _shownRelays == null ) {
						_shownRelays = new ArrayList<Relay>();
					}
					final URI wsuri;

					// The websocket address is built from LoginActivity's protocol, host, port and
					// path; a malformed value throws, and the outer catch then dismisses the
					// dialog.
					wsuri = new URI(LoginActivity.protoWebSocket + LoginActivity.websocketHost + ":" + LoginActivity.portWebsocket+ LoginActivity.websocketURI);

					try {
						// connect only starts the connection; onOpen authenticates and subscribes.
						_relaysWebsocket.connect(wsuri, this);
					} catch( WebSocketException e ) {
						Log.d("WEBSOCKET",e.toString());
					}
				} catch( Exception e ) {
					if( _pd.isShowing() ) {
						_pd.dismiss();
					}
				}
			}
		}
	}
	
	public void onOpen() {
		// The screen may have closed, dropping the live stream, before the socket opened.
		if( _liveStream == null )
			return;
		// Authentication is sent before the subscription; both messages are built by string
		// concatenation with single-quoted keys and values.
		String msg = "EVENTAUTH {'UserID':'"  + _liveStream.user_id + "', 'SessionID':'" + _liveStream.relaysession+ "'}";
		_relaysWebsocket.sendTextMessage(msg);

		// Subscribes to event type 1 for this camera's ID; relayinfo replies then arrive in
		// onTextMessage.
		msg = "EVENTSUBSCRIBE {'UserID':'" + _liveStream.user_id + "', 'DeviceID':'"+_cameraID + "', 'EventType':'1', 'DeviceType':0}";
		_relaysWebsocket.sendTextMessage(msg);
	}
	
	public void onClose(WebSocketCloseNotification code, String reason) {
	}
	
	@Override
	public void onTextMessage(String payload) {
		JSONObject jObject = null;
	  	try {
			// A payload that is not valid JSON is ignored.
			jObject  = (JSONObject)new JSONTokener(payload).nextValue();
		} catch (JSONException e1) {
			return;
		}
		try {
			// Messages whose system field is not "connection" are dropped; a message with no
			// system field throws here and is handled as a relay event in the catch.
			if( jObject.getString("system").compareTo("connection") != 0 )
				return;
		} catch (JSONException e1) {
			// not a system message: handle relay events
			try {
				final String event_type = jObject.getString("event_type");
				if( event_type.compareTo("relayinfo") == 0 ) {

					// _relays is refilled in place on the websocket callback thread, and the UI
					// runnable below reads it later.
					if( _relays != null )
						_relays.clear();
					else
						_relays = new ArrayList<Relay>();

					try {
						
						JSONArray jArray = jObject.getJSONArray("data");
						System.out.println("Data available");
						// Each element needs all six fields; one missing field stops the loop and
						// skips the UI update, leaving _relays partly filled.
						for( int i = 0; i < jArray.length(); i++ ) {
							JSONObject obj = jArray.getJSONObject(i);
							String name = obj.getString("name");
							String moduleid = obj.getString("moduleID");
							int idx = obj.getInt("idx");
							boolean state = obj.getBoolean("state");
							boolean connected = obj.getBoolean("connected");
							int failed_connections = obj.getInt("failedConnections");

							Relay r = new Relay();
							r.name = name;
							r.state = state;
							r.connected = connected;
							r.failedConnections = failed_connections;
							r.idx = idx;
							r.moduleID = moduleid;
						    // The portal host and camera ID come from this screen, not from the
						    // message.
						    r.portalHostName = _portalHostName;  
						    r.cameraID = _cameraID;
							
							_relays.add(r);
						}
						runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	if( _shownRelays == null )
									_shownRelays = new ArrayList<Relay>();
								else
									_shownRelays.clear();
				            	
				            	// Each relay is copied into a fresh object so the adapter's list
				            	// stays separate from _relays, which the socket thread clears on
				            	// the next message.
				            	for( int idx = 0; idx < _relays.size(); idx++ ) {

			            			Relay r = new Relay();
			            			r.cameraID = _relays.get(idx).cameraID;
			            			r.connected = _relays.get(idx).connected;
			            			r.failedConnections = _relays.get(idx).failedConnections;
			            			r.idx = _relays.get(idx).idx;
			            			r.moduleID = _relays.get(idx).moduleID;
			            			r.name = _relays.get(idx).name;
			            			r.portalHostName = _relays.get(idx).portalHostName;
			            			r.state = _relays.get(idx).state;
			            			_shownRelays.add(r);
			            		} 
				            	 _adapter = new RelayListAdapter(getThis(), _shownRelays);
				                 setListAdapter(_adapter);
				            }
				          });
						
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

					
				}
				// Any event other than relayinfo is ignored.
				return;
			} catch (JSONException e2) {
				return;
			}
			

		}
		// Reached only for system connection messages; the data object reports authenticated or
		// connected, and either is only printed.
		try {
			JSONObject data = jObject.getJSONObject("data");
			try {
				data.getBoolean("authenticated");
				System.out.println("auth");
			} catch( JSONException ex ) {
				try {
					data.getBoolean("connected");
					System.out.println("connected");
				} catch( JSONException ex2) {
					System.out.println("?");
				}
			}
		} catch (JSONException e1) {
		}
	}
 
	/**
	 * Raw and binary frames carry nothing this screen uses, so both handlers are empty.
	 */
	@Override
	public void onRawTextMessage(byte[] payload) {
	}

	@Override
	public void onBinaryMessage(byte[] payload) {
	}
}
