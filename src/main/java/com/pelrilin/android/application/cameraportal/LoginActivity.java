/*
 * Hosts the app's five screens as tabs and routes launch requests to them. Each tab's Intent lives
 * in a static field, so it is built once per process and keeps every extra later put on it.
 * onCreate reads the tab and message routing extras, saves connection settings, builds the tabs,
 * attaches a badge to the messages tab and starts a background message update. onNewIntent and
 * onPause only record state (_selecttab, _currentTab), and onResume then decides which tab to
 * show. onDestroy saves the connection settings again and, unless the password is to be kept or
 * only the orientation changed, blanks the password extra on all five tab Intents.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.readystatesoftware.viewbadger.BadgeView;
import com.zubhium.ZubhiumSDK;

public class LoginActivity extends TabActivity {

	/**
	 * Created in onCreate and null before it; public static so other classes can reach them.
	 */
	public static Typeface _fontRegular = null; 
	public static Typeface _fontBold = null; 
	public static Typeface _fontBoldItalic = null; 

	/**
	 * Static, so it stays true across activity recreations within the process; only the first
	 * onResume may jump to the cameras tab.
	 */
	private static boolean _initDone = false;
	/**
	 * Default 4 is the settings tab, the fifth one added in onCreate; onPause overwrites it with
	 * the visible tab.
	 */
	private static int _currentTab = 4;
	/**
	 * Static tab Intents are created only when null, so extras from earlier launches (id,
	 * selecttab, password) stay on them.
	 */
	public static Intent cameraIntent = null;
	public static Intent messagesIntent = null;
	public static Intent settingsIntent = null;
	public static Intent facilityIntent = null;
	public static Intent recordingsIntent = null;
	
	public static int protoNumber = 443;
	public static String hostname = "portal.example";
	public static String proto = "https://";
	public static String protoWebSocket = "wss://";
	public static String portWebsocket = "443";
	public static String websocketURI = "/websocket";
	/**
	 * Copied once when the class initialises, so later assignments to hostname do not change
	 * websocketHost or portalHostURL.
	 */
	public static String websocketHost = hostname;
	public static String restAPIPrefix = "";
    public static String portalHostURL = proto + hostname;
    
    private TabHost _tabHost;
    ProgressDialog _pd = null;
    /**
     * -1 means no tab was requested; onResume consumes any other value once.
     */
    private int _selecttab = -1;
    
    
    public static GoogleAnalyticsTracker _googleTracker = null;
    public static BadgeView _badgeMessages = null;
    
    ZubhiumSDK _testSdk = null;
    
    /**
     * Runs PushMessagesUtils.UpdateMessageTab off the UI thread; the returned 0 is not used.
     */
    private class UpdateMessagesTask extends AsyncTask<Integer, Integer, Integer> {
    	Activity _act = null;

        public UpdateMessagesTask(Activity act) {
        	_act = act;
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            PushMessagesUtils.UpdateMessageTab(_act, _act);
            return 0;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab);
        
        // Check if we should change to a tab.
        Intent sintent = this.getIntent();
        // The extras are read and then removed, so a later read of this same launch Intent does
        // not route a second time.
        _selecttab = sintent.getIntExtra("selecttab", -1);
        String msgid = sintent.getStringExtra("id");
        int msgType = sintent.getIntExtra("type", -1);
        sintent.removeExtra("id");
        sintent.removeExtra("selecttab");
        sintent.removeExtra("type");
        
        // Only the three base connection keys are written here; onDestroy also writes the
        // websocket keys.
        SharedPreferences spPrefs = getApplicationContext().getSharedPreferences("SettingsActivity" , MODE_PRIVATE);
        SharedPreferences.Editor editor = spPrefs.edit();

        editor.putInt("protoNumber", protoNumber);   
        editor.putString("hostname", hostname);
        editor.putString("proto", proto);            
        editor.commit();
        
        // Init google analytics.
        _googleTracker = GoogleAnalyticsTracker.getInstance();
        if (_googleTracker != null) {
            _googleTracker.startNewSession("UA-00000000-0", 10, this);
        }
        
        _fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Klavika-Regular.otf");
        _fontBold = Typeface.createFromAsset(getAssets(), "fonts/Klavika-Bold.otf");
        _fontBoldItalic = Typeface.createFromAsset(getAssets(), "fonts/Klavika-BoldItalic.otf");
        
        if (_testSdk != null) {
        	_testSdk.registerUpdateReceiver(this);
        }
       
        // Creates the CookieSyncManager instance that onPause, onResume and onStop later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);
        
        Resources res = getResources(); // Resource object to get Drawables
        _tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        
        // Because the Intent is reused, its hostname extra keeps the portalHostURL value from the
        // first creation.
        if (cameraIntent == null) {
        	cameraIntent = new Intent().setClass(this, CamerasActivity.class);
        	cameraIntent.putExtra("com.pelrilin.portal.hostname", portalHostURL);
        }
        // A requested tab is copied onto the shared camera Intent; a later launch without a
        // request does not remove it.
        if (_selecttab != -1) {
            cameraIntent.putExtra("selecttab", _selecttab);        	
        }
        // Tab order fixes the indices used elsewhere: cameras 0, facilities 1, recordings 2,
        // messages 3, settings 4.
        spec = _tabHost.newTabSpec("cameras").setIndicator(res.getString(R.string.tab_cameras_name), res.getDrawable(R.drawable.ic_tab_home)).setContent(cameraIntent);
        _tabHost.addTab(spec);

        if (facilityIntent == null) {
        	facilityIntent = new Intent().setClass(this, FacilityAndAlarmActivity.class);
        	facilityIntent.putExtra("com.pelrilin.portal.hostname", portalHostURL);	
        }
        spec = _tabHost.newTabSpec("facilities").setIndicator(res.getString(R.string.tab_zones_name), res.getDrawable(R.drawable.ic_tab_facility)).setContent(facilityIntent);
        _tabHost.addTab(spec);      
                
        if (recordingsIntent == null) {
        	recordingsIntent = new Intent().setClass(this, RecordingsActivity.class);
        	recordingsIntent.putExtra("com.pelrilin.portal.hostname", portalHostURL);	
        }
        spec = _tabHost.newTabSpec("recordings").setIndicator(res.getString(R.string.tab_recordings_name), res.getDrawable(R.drawable.ic_tab_recordings)).setContent(recordingsIntent);
        _tabHost.addTab(spec);
       
        if (messagesIntent == null) {
        	messagesIntent = new Intent().setClass(this, MessagesActivity.class);
        	messagesIntent.putExtra("com.pelrilin.portal.hostname", portalHostURL);
        }
        
		// Route the message id to the tab matching its type.
		if (msgid != null && msgid.length() > 0) {
			if (msgType == 1) {
	        	cameraIntent.putExtra("id", msgid);				
			}
			else if (msgType == 2) {
	        	facilityIntent.putExtra("id", msgid);
			}
			else
				messagesIntent.putExtra("id", msgid);			
        }
		
        spec = _tabHost.newTabSpec("messages").setIndicator(res.getString(R.string.tab_messages_name), res.getDrawable(R.drawable.ic_tab_messages)).setContent(messagesIntent);
        _tabHost.addTab(spec);
        
        if (settingsIntent == null) {
        	settingsIntent = new Intent().setClass(this, SettingsActivity.class);
            // selecttab is put on the settings Intent only when it is first built.
            settingsIntent.putExtra("selecttab", _selecttab);
        }
        spec = _tabHost.newTabSpec("settings").setIndicator(res.getString(R.string.tab_settings_name), res.getDrawable(R.drawable.ic_tab_settings)).setContent(settingsIntent);
        _tabHost.addTab(spec);
        
        // Needs all five tab views to exist; each title gets the regular typeface.
        TabWidget tw = (TabWidget) _tabHost.findViewById(android.R.id.tabs);
        TextView tv = (TextView) tw.getChildTabViewAt(0).findViewById(android.R.id.title);
        tv.setTypeface(_fontRegular);
        tv = (TextView)tw.getChildTabViewAt(1).findViewById(android.R.id.title);
        tv.setTypeface(_fontRegular); 
        tv = (TextView)tw.getChildTabViewAt(2).findViewById(android.R.id.title);
        tv.setTypeface(_fontRegular); 
        tv = (TextView)tw.getChildTabViewAt(3).findViewById(android.R.id.title);
        tv.setTypeface(_fontRegular); 
        tv = (TextView)tw.getChildTabViewAt(4).findViewById(android.R.id.title);
        tv.setTypeface(_fontRegular); 
        
        // The badge is anchored to child index 3, the messages tab.
        _badgeMessages = new BadgeView(this, tw, 3);
        _badgeMessages.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        _badgeMessages.setTextSize(12);        
       
        new UpdateMessagesTask(this).execute(0);
        
        // With no request, the settings tab is selected here; onResume then chooses the final tab.
        if (_selecttab == -1) {
            _tabHost.setCurrentTab(4);        	
        }
    }
    
    
    @Override
    protected void onNewIntent (Intent intent) {
    	super.onNewIntent(intent);
    	
    	// The tab is only recorded here and shown in the next onResume. Unlike onCreate, only
    	// types 1, 2 and 3 are routed, and any other type is ignored.
    	_selecttab = intent.getIntExtra("selecttab", -1);

    	String id = intent.getStringExtra("id");
		int msgType = intent.getIntExtra("type", -1);
		if (id != null && id.length() > 0) {
			if (msgType == 1) {
	        	cameraIntent.putExtra("id", id);
			}
			else if (msgType == 2) {
	        	facilityIntent.putExtra("id", id);
			}
			else if (msgType == 3)
				messagesIntent.putExtra("id", id);
		}
    }
    
    
    @Override
    protected void onPause() {
    	super.onPause();
        CookieSyncManager.getInstance().stopSync();
        
        // Saved so that a plain resume returns to the same tab.
        _currentTab = _tabHost.getCurrentTab();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
 
        CookieSyncManager.getInstance().startSync();

        // Example: a launch with selecttab=3 shows messages and resets the value to -1, so the
        // next resume restores _currentTab.
        if (_selecttab != -1) {
            _tabHost.setCurrentTab(_selecttab);
            _selecttab = -1;
        }
        else if (_selecttab == -1) {
        	// On the first resume in the process with SettingsActivity._savePassword set, the
        	// cameras tab opens; otherwise the last tab seen.
        	if (!_initDone && SettingsActivity._savePassword) {
		        _tabHost.setCurrentTab(0);        
	        }
	        else {
	        	_tabHost.setCurrentTab(_currentTab);
	        }        	
        }
        _initDone = true;
    }
    
@Override
	public void onStop() {
		super.onStop();
        CookieSyncManager.getInstance().stopSync();
	}
    
    public void switchTab(int tab) {
		_tabHost.setCurrentTab(tab);
	}
	
	public void selectCamera(Intent cameraIntent, int requestCode) {
		// The cameraIntent parameter hides the static field of the same name; the boolean result
		// of startActivityIfNeeded is ignored.
		startActivityIfNeeded(cameraIntent, requestCode);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		 // The badge is hidden and the static reference cleared, so it does not outlive this
		 // activity.
		 if (_badgeMessages != null) {
			 _badgeMessages.destroyDrawingCache();
			 _badgeMessages.hide();
			 _badgeMessages = null;
		 }
		
		if (_testSdk != null) {
			_testSdk.unRegisterUpdateReceiver();
		}
		
		SharedPreferences spPrefs = getApplicationContext().getSharedPreferences("SettingsActivity" , MODE_PRIVATE);
        SharedPreferences.Editor editor = spPrefs.edit();

        editor.putInt("protoNumber", protoNumber);   
        editor.putString("hostname", hostname);
        editor.putString("proto", proto);            
        editor.putString("protoWebSocket", protoWebSocket);            
        editor.putString("portWebSocket", portWebsocket);            
        editor.putString("websocketURI", websocketURI);            
        editor.putString("websocketHost", websocketHost);            
        
        // Reset so the next start treats cookie sync as not yet called.
        editor.putBoolean("cookiesynccalled", false);
        
        editor.commit();
		
        PushMessagesUtils.clearPushMessages(this);
        
        // Read from preferences here, not from SettingsActivity._savePassword as onResume does.
        boolean _savePassword = spPrefs.getBoolean("SAVEPASSWORD", false);
        
        // Don't remove password on changing orientation.
        int conf = getChangingConfigurations();
        // Credentials are kept when the orientation changed.
        if ((conf & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
        	if (!_savePassword) {
	        	// Forget the current password.
	        	SettingsActivity.tearDownPush(getApplicationContext());
	        	
   				// Removes the notification with id 0.
   				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(0);    			
				
	    		SettingsActivity._currPassword = "";
	    		// The empty password goes onto every static tab Intent, so tabs built from them
	    		// later start without credentials.
	    		cameraIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);
	    		recordingsIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);
	    		facilityIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);
	    		messagesIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);
	    		settingsIntent.putExtra("com.pelrilin.portal.password", SettingsActivity._currPassword);            	
        	}
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // A child returning result code 2 closes the whole tab host.
		  if (resultCode == 2)
			  finish();
	  }
}
