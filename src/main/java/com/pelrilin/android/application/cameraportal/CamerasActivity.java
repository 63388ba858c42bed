/*
 * Shows the account's camera tree as a browsable list with folder navigation, a text filter,
 * single and multi selection, saved camera views, and launch of live video. onResume loads the
 * groups on a background thread when no tree is held and keeps a deep copy in _allGroups. If the
 * intent carries a push message id, onResume also fetches the message, builds a temporary camera
 * view from its cameras, selects them and calls showLive. Selection flags live on the CameraGroup
 * nodes themselves, so the helpers walk the shown list, the parent stack and _allGroups. showLive
 * starts the single-camera Mjpeg screen or the LiveViewActivity multi view, and onActivityResult
 * clears the static stream state those screens share.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrilin.android.application.mjpeg.LiveViewActivity;
import com.pelrilin.android.application.mjpeg.Mjpeg;
import com.pelrilin.android.iportal.json.Camera;
import com.pelrilin.android.iportal.json.CameraGroup;
import com.pelrilin.android.iportal.json.CameraView;
import com.pelrilin.android.iportal.json.LiveStreaming;
import com.pelrilin.android.iportal.json.PushDataCamera;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Main Portal Activity, lists all available cameras
 */
public class CamerasActivity extends ListActivity 
{
	/**
	 * Bundle keys: onSaveInstanceState stores the root group tree as JSON, the id of the open
	 * folder and the camera view list as JSON under them, and restoreState reads them back.
	 */
	public static final String ALLGROUPS_KEY = "ALLGROUPS_KEY";
	public static final String CURRENTGROUP_KEY = "CURRENTGROUP_KEY";
	public static final String CAMERAVIEWS_KEY = "CAMERAVIEWS_KEY";
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	public static final int DIALOG_SHOW_CAMVIEWS = 1;
	public static final int DIALOG_SHOW_NEW_CAMERAVIEW = 2;
	/**
	 * Adapter of the camera views dialog, rebuilt each time _cv is reloaded.
	 */
	private CameraViewsListAdapter _la;
	/**
	 * List view inside the camera views dialog; null until that dialog is first created.
	 */
	private ListView _lv;
	/**
	 * Credentials and host come from the launching intent, with the username and password falling
	 * back to the stored settings when either is empty.
	 */
	private String _password;
	private String _portalHostName;
	private SharedPreferences _settingsPrefs;
	private String _username;
	/**
	 * List now shown; null means nothing is loaded yet, which makes onResume fetch the groups from
	 * the server.
	 */
	private List<CameraGroup> _currentGroups = null;
	/**
	 * Deep copy made by cloneCameraGroupList after a load, or the tree read back by restoreState;
	 * given to the adapter beside the shown list.
	 */
	private List<CameraGroup> _allGroups = null;
	/**
	 * Lists above the shown folder; the bottom element is the root list. onListItemClick pushes
	 * when a folder is entered and onBackPressed pops.
	 */
	private Stack<List<CameraGroup>> _parentStack = new Stack<List<CameraGroup>>();
	/**
	 * Created lazily and shared by the loading code and showLive; dismissed on pause and stop.
	 */
	private ProgressDialog _pd = null;
	private IPortalControl _ctrl = null;
	/**
	 * Row tapped last; showLive treats it as the single camera to open and resets it to null once
	 * the screen is launched.
	 */
	private CameraGroup _group = null;
	/**
	 * Launch intent built by showLive.
	 */
	Intent _intent = null;
	/**
	 * The activity's own intent, read again on every resume for credentials and flags; onNewIntent
	 * copies a message id onto it.
	 */
	Intent _myIntent = null;
	private CameraListArrayAdapter _adapter = null;
	private boolean _invertPTZ = false;
	private boolean _showFPS = false;
	private boolean _multiSelect = false;
	/**
	 * Stream info fetched in single-camera mode and handed to Mjpeg before launch.
	 */
	private LiveStreaming _liveStream = null;
	/**
	 * ARGB colors for the divider gradient, so the line fades out at both ends.
	 */
	private int[] _listViewSepColors = new int[]{Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT};
	private AlertDialog _showCamViewsDlg = null;
	private AlertDialog _newCamViewDlg = null;
	/**
	 * Camera views of the account, loaded lazily; the first entry is marked selected after each
	 * load.
	 */
	private List<CameraView> _cv = null;
	/**
	 * Temporary view built from the cameras of a push message.
	 */
	private CameraView _camView = null;
	/**
	 * When set, tapping a camera hands its details to the recordings tab instead of showing video.
	 */
	private boolean _cameraPicker = false;
	/**
	 * Set while a push message id is pending; its cameras are opened at once after loading.
	 */
	private boolean _displayDirectly = false;
	/**
	 * Fetched push message; its fields go onto the live intent once and then it is cleared.
	 */
	private PushMessageData _pmd = null;
	private String _currentMessageID = null;
	/**
	 * Camera ids of the push message; showLive falls back to them.
	 */
	private List<String> _allIds = new ArrayList<String>();
	/**
	 * Comma-joined _allIds, used as the camera id for stream info when no row was tapped.
	 */
	private String _allIdsAsString = "";
	
	/**
	 * Closes the currently open Web Socket if any
	 *
	 */
	private class CloseWebSocketTask extends AsyncTask<Integer, Integer, Integer> 
	{
		/**
		 * Disconnects on a worker thread, then nulls the static field so onActivityResult does not
		 * start another close for it.
		 */
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			if (Mjpeg._relaysWebsocket != null)
			{
				Mjpeg._relaysWebsocket.disconnect();
				Mjpeg._relaysWebsocket = null;
			}
			return 0;
		}
	}
	
	/**
	 * Gets the list of registered camera views connected to the Portal users account
	 *
	 */
	private class GetCameraViewsTask extends AsyncTask<Integer, Integer, Integer> 
	{
		/**
		 * Without a host name _cv is left as it was. After a load the first view is marked
		 * selected; an empty list stays unmarked.
		 */
		@Override
		protected Integer doInBackground(Integer... params) 
		{
	    	if (_portalHostName != null && _portalHostName.length() > 0)
	    	{
	    		_cv = _ctrl.getCameraViews(_portalHostName, _username, _password);
	    		if (_cv.size() > 0)
	    			_cv.get(0).selected = true;
	    	}

	    	return 0;
		}
	}

	/**
	 * Creates a new camera view
	 * Expects new view name and a list of cameras to associate with the view
	 *
	 */
	private class CreateCameraViewTask extends AsyncTask<Integer, Integer, Integer> 
	{
		private String _name;
		private List<String> _ids;
		
		CreateCameraViewTask(String name, List<String> ids)
		{
			_name = name;
			_ids = ids;
		}
		/**
		 * Returns 0 when no host is set, else the status from createCameraView; only 200 reloads
		 * the views so the new one appears in _cv.
		 */
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			Integer result = 0;
	    	if (_portalHostName != null && _portalHostName.length() > 0)
	    	{
	    		result = _ctrl.createCameraView(_portalHostName, _username, _password, _name, _ids);
	    		if (result == 200)
	    		{
	    			_cv = _ctrl.getCameraViews(_portalHostName, _username, _password);
	    			if (_cv.size() > 0)
	    				_cv.get(0).selected = true;
	    		}
	    	}
	    	return result;
		}
	}
	
	/**
	 * Refreshes the stored push messages on a worker thread, passing the activity as both
	 * arguments.
	 */
	private class RefreshMessagesTask extends AsyncTask<Integer, Integer, Integer> 
	{
		Activity _act = null;
		
		public RefreshMessagesTask(Activity act)
		{
			_act = act;
		}
		
    	@Override
    	protected Integer doInBackground(Integer... params) 
    	{
    		PushMessagesUtils.refreshPushMessages(_act, _act);
    		return 0;
    	}
	}

	/**
	 * Creates the dialog for each id handled here. The views dialog lists saved views, and tapping
	 * one opens its cameras. The naming dialog creates a view from all selected cameras.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		LayoutInflater factory = LayoutInflater.from(this);
		
	    switch(id) 
	    {
	    case DIALOG_SHOW_CAMVIEWS:
	    	final View showCamviewsView = factory.inflate(R.layout.view_cameraviews_dialog, null);
	    	_lv = (ListView)showCamviewsView.findViewById(R.id.listViewCamViews);
	    	_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    	{
				public void onItemClick(AdapterView<?> aView, View view, int pos, long id) 
				{
	
					CameraView cv = (CameraView) aView.getAdapter().getItem(pos);
					// Clearing first leaves only the tapped view's cameras selected;
					// selectCameraView then marks them, switching to multi select for views with
					// more than one camera.
					CamerasActivity.this.clearCameraSelections();
					cv.selected = true;
					CamerasActivity.this.selectCameraView(cv);
					CamerasActivity.this.showLive();
					_showCamViewsDlg.dismiss();
				}
			});
	    	_lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, _listViewSepColors));
	    	_lv.setDividerHeight(1);
	    	// Gets the portal control if it is not set yet, before the background load uses it.
	    	if (_ctrl == null)
	    	{
	            _ctrl = PortalFactory.getControl("1");
	    	}
	    	// The views are fetched once; later openings reuse _cv, including a list read back by
	    	// restoreState.
	    	if (_cv == null)
	    	{
		    	// The adapter is set in onPostExecute, on the UI thread, after the list is loaded
		    	// in the background.
		    	new GetCameraViewsTask()
		    	{
					public void onPostExecute(Integer result) 
					{
				        _la = new CameraViewsListAdapter(CamerasActivity.this.getThis(), _cv, _portalHostName, _username, _password);
				        _lv.setAdapter(_la);
					}
		    	}.execute(0);
	    	}
	    	else
	    	{
		        _la = new CameraViewsListAdapter(this.getThis(), _cv, _portalHostName, _username, _password);
		        _lv.setAdapter(_la);
	    	}
	    	_showCamViewsDlg = new AlertDialog.Builder(CamerasActivity.this)
	        .setTitle(R.string.available_cameraviews_txt)
	        .setView(showCamviewsView)
	        .setNegativeButton(R.string.alert_dialog_close, 
		    		new DialogInterface.OnClickListener() 
		        {
		    			// Does nothing beyond the dialog's own dismissal.
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    			}
		        })
	        .create();
	    	dialog = _showCamViewsDlg;
	        break;
	    case DIALOG_SHOW_NEW_CAMERAVIEW:
	    	final View showNewCamviewView = factory.inflate(R.layout.new_cameraview_name_dialog, null);
	    	if (_ctrl == null)
	    	{
	            _ctrl = PortalFactory.getControl("1");
	    	}
	    	_newCamViewDlg = new AlertDialog.Builder(CamerasActivity.this)
	        .setTitle(R.string.new_cameraview_title)
	        .setView(showNewCamviewView)
	        .setPositiveButton(R.string.alert_dialog_ok, 
		    		new DialogInterface.OnClickListener() 
		        {
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    				// The name is taken as typed; no check is made for an empty name
		    				// before the request.
		    				EditText et = (EditText)showNewCamviewView.findViewById(R.id.newCameraViewName);
		    				String name = et.getText().toString();
		    				List<String> ids = new ArrayList<String>();
		    				// Collects each distinct selected id from the shown list, _allGroups
		    				// and the parent stack.
		    				CamerasActivity.this.getAllSelectedCams(ids);
		    				new CreateCameraViewTask(name, ids)
		    				{
		    					public void onPostExecute(Integer result) 
		    					{
		    						// _lv is null until the views list is first opened; onCreateDialog then
		    						// binds the reloaded _cv.
		    						if (result == 200 && _lv != null)
		    						{
		    					        _la = new CameraViewsListAdapter(CamerasActivity.this.getThis(), _cv, _portalHostName, _username, _password);
		    					        _lv.setAdapter(_la);
		    						}
		    					}
		    				}.execute(new Integer[]{0});    				
		    			}
		        })
	       .setNegativeButton(R.string.alert_dialog_cancel, 
	    		    		new DialogInterface.OnClickListener() 
	    		        {
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    			}
	    		        })
	        .create();
	    	dialog = _newCamViewDlg;
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    }
		return dialog;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// Rebuilds the tree from the bundle before the base class restores the view state.
		restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		// onResume reads the message id from _myIntent, not from this new intent, so the id is
		// copied onto _myIntent; _myIntent must already be set by onCreate.
		_cameraPicker = intent.getBooleanExtra("com.pelrilin.portal.camerasactivity.camerapicker", false);
		_currentMessageID = intent.getStringExtra("id");
		if (_currentMessageID != null && _currentMessageID.length() > 0)
		{
			_myIntent.putExtra("id", _currentMessageID);
			_displayDirectly = true;
		}
	}
	
	/**
	 * Does nothing for a null bundle. It reads the root tree into _allGroups and reopens the saved
	 * folder, which rebuilds _parentStack; an empty id shows the root. The restored root is
	 * _allGroups itself, so the shown lists and _allGroups share nodes here.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) 
		{
			GsonBuilder gb = new GsonBuilder();
			Gson gs = gb.create();
			String json = savedInstanceState.getString(ALLGROUPS_KEY);
	    	Type collectionType = new TypeToken<Collection<CameraGroup>>(){}.getType();
	    	_allGroups = gs.fromJson(json, collectionType);
	    	String id = savedInstanceState.getString(CURRENTGROUP_KEY);
	    	if (id != null && id.length() > 0)
	    	{
	    		traverseAndSetCurrentPosition(id, _allGroups);
	    	}
	    	else
	    	{
				_currentGroups = _allGroups;
	    	}
			// Selection flags travel in the JSON. If two distinct cameras come back selected,
			// count is 2 and multi select is turned on again.
			ReferenceHolder<Integer> count = new ReferenceHolder<Integer>(0);
			StringBuilder ids = new StringBuilder();
			getAllSelectedCams(ids, count);
			if (count.value > 1)
			{
				_multiSelect = true;
			}
			// A missing key gives null JSON, so _cv stays unloaded and the views dialog fetches it
			// again.
			json = savedInstanceState.getString(CAMERAVIEWS_KEY);
	    	collectionType = new TypeToken<Collection<CameraView>>(){}.getType();
	    	_cv = gs.fromJson(json, collectionType);
		}		
	}
	
	/**
	 * For a root [A folder holding B folder] and id B, the stack ends as [root, A.children] and
	 * the shown list is B.children, the same state onListItemClick leaves after tapping A then B.
	 */
	private void traverseAndSetCurrentPosition(String id, List<CameraGroup> groups)
	{
		// Recursion stops once a match has set _currentGroups, so later siblings are skipped; a
		// folder that does not hold the match is popped off the stack again. Only folders are
		// matched or descended into.
		if (_currentGroups == null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				CameraGroup group = groups.get(i);
				if (group.type.compareTo("folder") == 0)
				{
					if (group.id.compareTo(id) == 0)
					{
						_parentStack.push(groups);
						_currentGroups = group.children;
						break;
					}
					else
					{
						if (group.children != null)
						{
							_parentStack.push(groups);
							traverseAndSetCurrentPosition(id, group.children);
							if (_currentGroups != null)
								break;
							_parentStack.pop();
						}
					}
				}
			}
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// A default Gson serialises the public fields of the groups and views, including the
    	// selected flags.
    	GsonBuilder gb = new GsonBuilder();
    	Gson gs = gb.create();
		// The shown tree, not the _allGroups copy, holds the selection flags.
		String json = gs.toJson(_parentStack.isEmpty() ? _currentGroups : _parentStack.firstElement());
        outState.putString(ALLGROUPS_KEY, json);
        // The saved id is that of the entry of the list on top of the parent stack whose children
        // are shown; restoreState opens the folder with that id.
        if (_currentGroups != null)
        {
        	String id = "";
        	List<CameraGroup> top = null;
        	// peek throws EmptyStackException at the root; it is caught so id stays "" and the
        	// root is shown on restore.
        	try
        	{
        		top = _parentStack.peek();
        	}
        	catch (EmptyStackException ex)
        	{
        		
        	}
        	// The children lists are compared by reference, so only the list object now shown
        	// matches.
        	if (top != null)
        		for (CameraGroup g : top)
        			if (g.children == _currentGroups)
        				id = g.id;
        	outState.putString(CURRENTGROUP_KEY, id);
        }
        // Views are saved only once they have been loaded.
        if (_cv != null)
        {
        	String jsonCV = gs.toJson(_cv);
            outState.putString(CAMERAVIEWS_KEY, jsonCV);
        }
        super.onSaveInstanceState(outState);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cams);
		// The same control factory call is repeated lazily elsewhere wherever _ctrl may still be
		// null.
		_ctrl = PortalFactory.getControl("1");
        _cameraPicker = getIntent().getBooleanExtra("com.pelrilin.portal.camerasactivity.camerapicker", false);
        // In picker mode the saved tree is read back here already.
        if (_cameraPicker)
        	restoreState(savedInstanceState);
        _myIntent = getIntent();
        _settingsPrefs = getApplicationContext().getSharedPreferences("SettingsActivity", MODE_PRIVATE);
        
        _username = _myIntent.getStringExtra("com.pelrilin.portal.username");
        _password = _myIntent.getStringExtra("com.pelrilin.portal.password");
        _portalHostName = _myIntent.getStringExtra("com.pelrilin.portal.hostname");
        // The pending message id is read from LoginActivity's shared camera intent, which onResume
        // and onActivityResult later clear.
        _currentMessageID = LoginActivity.cameraIntent.getStringExtra("id");
        if (_currentMessageID != null && _currentMessageID.length() > 0)
        {
            
	        if (_username == null || _username.length() == 0 || 
	        	_password == null || _password.length() == 0)
	        {
	            // Falls back to the stored username and the decrypted stored password; a
	            // decryption failure leaves _password unchanged.
	            _username = _settingsPrefs.getString("USERNAME", "");
	            String cryptedPass = _settingsPrefs.getString("PASSWORD", "");
	            try 
	            {
					_password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
				} 
	            catch (Exception e) 
				{
				}
	        }
	        _displayDirectly = true;
        }
        // One-pixel divider drawn with the fading gradient colours.
        getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, _listViewSepColors));
        getListView().setDividerHeight(1);
	    EditText filterEditText = (EditText) findViewById(R.id.filterText);
	    filterEditText.setTypeface(LoginActivity._fontRegular);
	    // Filtering uses the lowercased text and is skipped until the adapter exists.
	    filterEditText.addTextChangedListener(new TextWatcher() 
	    {
	    	public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	{
	    		if (_adapter != null)
	    			_adapter.getFilter().filter(s.toString().toLowerCase());
	       }
	    	public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	    	public void afterTextChanged(Editable s) {}
	    });
        
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.layout.cameras_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		case R.id.cameras_menu_multiselect:
			// Turning multi select off clears every selection flag, so none carry into single
			// mode. Both branches refresh the existing adapter in place.
			_multiSelect = !_multiSelect;
			if (!_multiSelect)
			{
				clearCameraSelections();
				updateView(false);
			}
			else
				updateView(false);
			return true;
			
		case R.id.cameras_menu_view_selected:
			showLive();
			return true;
			
		case R.id.cameras_menu_show_cameraviews:
			showDialog(DIALOG_SHOW_CAMVIEWS);
			return true;
			
		case R.id.cameras_menu_save_cameraview:
			showDialog(DIALOG_SHOW_NEW_CAMERAVIEW);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
	private void clearCameraSelections()
	{
		// Either tree is null when the camera groups could not be loaded.
		for (int idx = 0; _allGroups != null && idx < _allGroups.size(); idx++)
		{
			_allGroups.get(idx).selected = false;
			clearSelections(_allGroups.get(idx));
		}
		for (int idx = 0; _currentGroups != null && idx < _currentGroups.size(); idx++)
		{
			_currentGroups.get(idx).selected = false;
			clearSelections(_currentGroups.get(idx));
		}
		for (int idx = 0; idx < _parentStack.size(); idx++)
		{
			List<CameraGroup> lg = _parentStack.get(idx);
			for (int idx2 = 0; idx2 < lg.size(); idx2++)
			{
				clearSelections(lg.get(idx2));
			}
		}
	}
	
	/**
	 * Clears the node and then recurses depth-first through all descendants.
	 */
	private void clearSelections(CameraGroup group)
	{
		group.selected = false;
		if (group.children != null)
		{
			for (int idx = 0; idx < group.children.size(); idx++)
			{
				clearSelections(group.children.get(idx));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItemSelection = menu.findItem(R.id.cameras_menu_multiselect);
		MenuItem menuItemViewSelected = menu.findItem(R.id.cameras_menu_view_selected);
		MenuItem menuItemSaveView = menu.findItem(R.id.cameras_menu_save_cameraview);
		StringBuilder ids = new StringBuilder();
		ReferenceHolder<Integer> count = new ReferenceHolder<Integer>(0);
		// The title gets the number of distinct selected ids appended, e.g. the label followed by
		// " (3)" for three cameras.
		getAllSelectedCams(ids, count);
		menuItemViewSelected.setTitle(getResources().getString(R.string.cameraviews_menu_viewselected_label)+" ("+count.value+")");
		// View and save are enabled only in multi select with at least one selection.
		if (_multiSelect)
		{
			menuItemSelection.setIcon(R.drawable.singleselect_on);
			menuItemSelection.setTitle(getResources().getString(R.string.cameraviews_menu_singleselect_label));
			if (ids.length() > 0)
			{
				menuItemViewSelected.setEnabled(true);
				menuItemSaveView.setEnabled(true);
				menuItemViewSelected.setIcon(R.drawable.viewselected_on);
				menuItemSaveView.setIcon(R.drawable.save_on);
			}
			else
			{
				menuItemViewSelected.setEnabled(false);
				menuItemSaveView.setEnabled(false);
				menuItemViewSelected.setIcon(R.drawable.viewselected_off);
				menuItemSaveView.setIcon(R.drawable.save_off);
			}
		}
		else
		{
			menuItemSelection.setIcon(R.drawable.multiselect_on);
			menuItemSelection.setTitle(getResources().getString(R.string.cameraviews_menu_multiselect_label));
			menuItemViewSelected.setEnabled(false);
			menuItemSaveView.setEnabled(false);
			menuItemViewSelected.setIcon(R.drawable.viewselected_off);
			menuItemSaveView.setIcon(R.drawable.save_off);
		}
		return true;
	}


    @Override
    public void onResume()
    {
    	super.onResume();
        if (LoginActivity._googleTracker != null)
        	LoginActivity._googleTracker.trackPageView("/android.cameras");
        // The message id on _myIntent decides anew on each resume whether cameras open directly.
        String msgId = _myIntent.getStringExtra("id");
        if (msgId != null && msgId.length() > 0)
        {
        	_currentMessageID = msgId;
        	_displayDirectly = true;
        }
        else
        	_displayDirectly = false;
        // Flags and credentials are re-read from the intent on every resume, with the same
        // stored-settings fallback as onCreate.
        _invertPTZ = _myIntent.getBooleanExtra("com.pelrilin.portal.invertPTZ", false);
        _username = _myIntent.getStringExtra("com.pelrilin.portal.username");
        _password = _myIntent.getStringExtra("com.pelrilin.portal.password");
        _portalHostName = _myIntent.getStringExtra("com.pelrilin.portal.hostname");

        if (_username == null || _username.length() == 0 || 
            	_password == null || _password.length() == 0)
        {
            _username = _settingsPrefs.getString("USERNAME", "");
            String cryptedPass = _settingsPrefs.getString("PASSWORD", "");
            try 
            {
				_password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
			} 
            catch (Exception e) 
			{
			}
        }
        _showFPS = _myIntent.getBooleanExtra("com.pelrilin.portal.showFPS", false);
        // The tree is fetched only when none is held; otherwise the adapter is refreshed in place.
        if (_currentGroups == null)
        {
	        // A fresh load starts at the root, so any old folder path is dropped.
	        _parentStack.clear();
	        if (_pd == null)
	        {
	            _pd = new ProgressDialog(this);
	            _pd.setMessage(getResources().getString(R.string.loading_data_message));
		        _pd.show();
	        }
	        else if (!_pd.isShowing())
	        {
		        _pd.show();
	        }
	        // The network call runs off the UI thread; the dialog and adapter work is posted back
	        // with runOnUiThread.
	        new Thread()
	        {
	        	public void run()
                {
	        		ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(0);
	                final List<CameraGroup> cameraGroups = _ctrl.getCameraGroups(_portalHostName, _username, _password, statusCode);
		            // On 401 a message is shown and the parent switches to tab 4. _currentGroups
		            // stays null, so the next resume tries the load again.
		            if (statusCode.value == 401)
		        	{
		            	runOnUiThread(new Runnable()
		                {
		                	public void run()
		                	{
						        if (_pd.isShowing())
						        	_pd.dismiss();
		                		NyxToast.showMessage(getThis(), getResources().getString(R.string.unauthorized_message));
		                		LoginActivity parent = (LoginActivity) getParent();
		                		if (parent != null)
		                			parent.switchTab(4);
		                	}
		                });
		            	
		        	}
		            else
		            {
		                CookieSyncManager.getInstance().sync();
		                // The shown list holds the server objects and _allGroups a deep copy; the
		                // two trees share no nodes.
		                _currentGroups = cameraGroups;
		                if (cameraGroups != null)
		                	_allGroups = cloneCameraGroupList(cameraGroups);
		                runOnUiThread(new Runnable()
		                {
		                	public void run()
		                	{
						        if (_pd.isShowing())
						        	_pd.dismiss();
						        _adapter = new CameraListArrayAdapter(getThis(), _currentGroups, _allGroups, _multiSelect);
						        setListAdapter(_adapter);
						        getListView().setTextFilterEnabled(true);
		                	}
		                });
		            }
		            // This step still runs after a 401 answer, where the tree is null;
		            // selectCameraView allows for that.
		            if (_displayDirectly)
		            {
		            	_allIds.clear();
		            	if (_currentMessageID != null)
		            	{
		            		// Resets the status before the push message request.
		            		statusCode.value = 200;
		            		_camView = null;
		            		_pmd = _ctrl.getPushMessage(getThis(), LoginActivity.portalHostURL, _username, _password, _currentMessageID, statusCode);
		            		if (_pmd != null)
		            		{
		            			_camView = new CameraView();
		            			_camView.selected = true;
		            			_camView.cameras = new ArrayList<Camera>();
		            			_camView.user_id = _username;
		            			// Each camera of the message becomes a Camera in a temporary
		            			// selected view, and its id is added to _allIds for showLive's
		            			// fallback.
		            			for (PushDataCamera pdc : _pmd.cameras)
		            			{
		            				Camera cam = new Camera(pdc.id);
		            				_camView.cameras.add(cam);
		            				_allIds.add(pdc.id);
		            			}
		            		}
		            		if (_camView != null)
		            		{
				            	selectCameraView(_camView);
								StringBuilder ids = new StringBuilder();
								ReferenceHolder<Integer> count = new ReferenceHolder<Integer>(0);
								getAllSelectedCams(ids, count);
								// Multi select is chosen only when more than one distinct id ends
								// up selected; a single camera opens in the single view.
								if (_displayDirectly && count.value > 1)
								{
									_multiSelect = true;
								}
								else
									_multiSelect = false;
								runOnUiThread(new Runnable()
						        {
						        	public void run()
						        	{
										showLive();
						        	}
						        });
		            		}
		            	}
		            }
	        	}
	        }.start();
        }
        else
        {
		    // With a tree already present, the list is refreshed and any leftover progress dialog
		    // is dismissed.
		    updateView(false);
	        if (_pd != null)
	        {
		        if (_pd.isShowing())
		        	_pd.dismiss();
	        }
            if (_displayDirectly)
            {
		    	_allIds.clear();
		    	// Same message flow as after a fresh load, run on a worker thread.
		    	new Thread()
		        {
		        	public void run()
		        	{
        		        ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(200);
		        		_pmd = _ctrl.getPushMessage(getThis(), LoginActivity.portalHostURL, _username, _password, _currentMessageID, statusCode);
		        		if (_pmd != null)
		        		{
		        			_camView = new CameraView();
		        			_camView.selected = true;
		        			_camView.cameras = new ArrayList<Camera>();
		        			_camView.user_id = _username;
		        			for (PushDataCamera pdc : _pmd.cameras)
		        			{
		        				Camera cam = new Camera(pdc.id);
		        				_camView.cameras.add(cam);
		        				_allIds.add(pdc.id);
		        			}
		        		}
		        		if (_camView != null)
		        		{
			            	selectCameraView(_camView);
							StringBuilder ids = new StringBuilder();
							ReferenceHolder<Integer> count = new ReferenceHolder<Integer>(0);
							getAllSelectedCams(ids, count);
							if (_displayDirectly && count.value > 1)
							{
								_multiSelect = true;
							}
							else
								_multiSelect = false;
							runOnUiThread(new Runnable()
					        {
					        	public void run()
					        	{
									showLive();
					        	}
					        });
		        		}
		        	}
		        }.start();
            }
        }
        // Removes the id from LoginActivity's shared intent once it has been handled.
        LoginActivity.cameraIntent.removeExtra("id");
    }

    /**
     * Gives anonymous inner classes the activity where this would be the inner object.
     */
    private CamerasActivity getThis()
    {
    	return this;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	_group = (CameraGroup) getListAdapter().getItem(position);
    	// A folder tap pushes the shown list and shows the folder's children in a new adapter.
    	if (_group.type.compareTo("folder") == 0)
    	{
    		List<CameraGroup> newGroup = _group.children;
	    	_parentStack.push(_currentGroups);
	    	_currentGroups = newGroup;
	    	updateView(true);
    	}
    	else
    	{
    		// In picker mode the camera's name, id and description go onto the recordings intent,
    		// the view returns to the root and the parent switches to tab 2.
    		if (_cameraPicker)
    		{
    			LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker.name", _group.name);
    			LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker.camera_id", _group.id);
    			LoginActivity.recordingsIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker.description", _group.description);
    			// Popping until the stack is empty leaves _currentGroups at the bottom element,
    			// the root list.
    			while (!_parentStack.isEmpty())
    			{
    				_currentGroups = _parentStack.pop();
    			}
    			updateView(true);
    			((LoginActivity) getParent()).switchTab(2);
    			return;
    		}
    		if (_multiSelect)
    		{
        		// Multi select toggles the tapped camera's flag and redraws in place.
        		_group.selected = !_group.selected;
        		updateView(false);
    		}
    		else
    		{
    	    	if (_ctrl == null)
    	    	{
    	            _ctrl = PortalFactory.getControl("1");
    	    	}
    	    	// A selection left by a camera view would otherwise open instead of the tapped camera.
    	    	clearCameraSelections();
    	    	showLive();
    		}
    	}
    }

    private void selectCameraView(CameraView view)
    {
    	// Views with more than one camera turn multi select on, except for push messages, where
    	// the caller decides from the selected count.
    	if (view.cameras.size() > 1 && !_displayDirectly)
    		_multiSelect = true;
		// Only the shown list and the lists on the parent stack are marked; _allGroups is left
		// alone. A push message can arrive while the groups could not be loaded (null).
		for (int idx = 0; _currentGroups != null && idx < _currentGroups.size(); idx++)
		{
			selectCamerasInView(_currentGroups.get(idx), view);
		}
    	for (int idx = 0; idx < _parentStack.size(); idx++)
		{
			List<CameraGroup> lg = _parentStack.get(idx);
			for (int idx2 = 0; idx2 < lg.size(); idx2++)
			{
				selectCamerasInView(lg.get(idx2), view);
			}
		}
    }
    
    /**
     * A node's flag becomes view.selected when its id matches any camera id in the view, ignoring
     * case; otherwise it becomes false. For cameras [c1, c2] and a node "C2", c1 sets it false, c2
     * sets it true and the loop stops. A view with no cameras leaves the flag unchanged. Children
     * are always visited.
     */
    private void selectCamerasInView(CameraGroup group, CameraView view)
    {
        for (Camera c : view.cameras)
        {
			if (group.id != null && c.id.compareToIgnoreCase(group.id) == 0)
			{
				group.selected = view.selected;
				break;
			}
			else
			{
				group.selected = false;
			}
        }
		if (group.children != null)
		{
			for (int idx = 0; idx < group.children.size(); idx++)
			{
				selectCamerasInView(group.children.get(idx), view);
			}
		}
    }
    
    /**
     * With no tree loaded, count is set to 0 and ids stays empty.
     */
    private void getAllSelectedCams(StringBuilder ids, ReferenceHolder<Integer> count)
    {
    	// The same nodes can be reached from the current list and from the parent stack, and the
    	// filtered list's rows are nodes of _allGroups, so the set keeps each id once; count is the
    	// number of distinct selected ids, and ids reads like "a,b".
    	TreeSet<String> selected = new TreeSet<String>();
    	if (_currentGroups != null)
    	{
			for (int idx = 0; idx < _currentGroups.size(); idx++)
			{
				getSelectedCams(_currentGroups.get(idx), ids, selected, count);
			}
			for (CameraGroup g : _allGroups)
				getSelectedCams(g, ids, selected, count);
	    	for (int idx = 0; idx < _parentStack.size(); idx++)
			{
				List<CameraGroup> lg = _parentStack.get(idx);
				for (int idx2 = 0; idx2 < lg.size(); idx2++)
				{
					getSelectedCams(lg.get(idx2), ids, selected, count);
				}
			}
    	}
    	else
    		count.value = 0;
    }
    
    /**
     * The node is checked before its children, so ids follow depth-first preorder of first
     * encounter. A second visit of an already collected id changes neither ids nor count.
     */
    private void getSelectedCams(CameraGroup group, StringBuilder ids, TreeSet<String> selected, ReferenceHolder<Integer> count)
    {
    	if (group.selected && !selected.contains(group.id))
    	{
    		count.value++;
    		selected.add(group.id);
    		if (ids.length() > 0)
    		{
    			ids.append("," + group.id);
    		}
    		else
    		{
    			ids.append(group.id);
    		}
    	}
		if (group.children != null)
		{
			for (int idx = 0; idx < group.children.size(); idx++)
			{
				getSelectedCams(group.children.get(idx), ids, selected, count);
			}
		}
    }

    /**
     * Same traversal as the StringBuilder variant, collecting ids for a new camera view; it
     * expects both _currentGroups and _allGroups to be loaded.
     */
    private void getAllSelectedCams(List<String> ids)
    {
    	TreeSet<String> selected = new TreeSet<String>();
		for (int idx = 0; idx < _currentGroups.size(); idx++)
		{
			getSelectedCams(_currentGroups.get(idx), ids, selected);
		}
		for (CameraGroup g : _allGroups)
			getSelectedCams(g, ids, selected);
    	for (int idx = 0; idx < _parentStack.size(); idx++)
		{
			List<CameraGroup> lg = _parentStack.get(idx);
			for (int idx2 = 0; idx2 < lg.size(); idx2++)
			{
				getSelectedCams(lg.get(idx2), ids, selected);
			}
		}
    }
    
    private void getSelectedCams(CameraGroup group, List<String> ids, TreeSet<String> selected)
    {
    	if (group.selected && !selected.contains(group.id))
    	{
    		selected.add(group.id);
    		ids.add(group.id);
    	}
		if (group.children != null)
		{
			for (int idx = 0; idx < group.children.size(); idx++)
			{
				getSelectedCams(group.children.get(idx), ids, selected);
			}
		}
    }
    
    /**
     * Searches the _allGroups trees in order and returns the first node with the id, or null when
     * none matches or no tree is loaded.
     */
    private CameraGroup getCameraGroup(String id)
    {
    	CameraGroup group = null;
    	if (_allGroups != null)
    	{
	    	for (CameraGroup g : _allGroups)
	    	{
	    		group = getCameraGroup(id, g);
	    		if (group != null)
	    			break;
	    	}
    	}
    	return group;
    }
    
    /**
     * Checks the node itself, then its children depth-first, and returns null when no node has the
     * id; every id on the way must be non-null.
     */
    private CameraGroup getCameraGroup(String id, CameraGroup group)
    {
    	CameraGroup rv = null;
    	if (group.id.compareTo(id) == 0)
		{
			rv = group;
			return rv;
		}
    	if (rv == null && group.children != null)
    	{
    		for (CameraGroup g : group.children)
    		{
    			if (g.id.compareTo(id) == 0)
    			{
    				rv = g;
    				break;
    			}
    			else
    			{
    				rv = getCameraGroup(id, g);
    				if (rv != null)
    					break;
    			}
    		}
    	}
    	return rv;
    }
    
    /**
     * Shows the progress dialog, then on a worker thread picks the target. One camera opens in
     * Mjpeg and several open in LiveViewActivity. In single mode the stream info is fetched, and
     * the screen is started only when the status is 200.
     */
    private void showLive()
    {
	    if (_pd == null)
	    {
	        _pd = new ProgressDialog(this);
	        _pd.setMessage(getResources().getString(R.string.loading_data_message));
	    }
	    if (_pd != null)
	    	_pd.show();
    	new Thread()
        {
        	public void run()
        	{
        		try
        		{
					boolean showUnautharizedCams = false;
		        	ReferenceHolder<Integer> count = new ReferenceHolder<Integer>(0);
		        	StringBuilder ids = new StringBuilder("");
		        	CamerasActivity.this.getAllSelectedCams(ids, count);
		        	// An empty ids string splits into one empty entry, so idList has length 1 even
		        	// when nothing is selected.
		        	String[] idList = ids.toString().split(",");
		        	// Fall back to the cameras of the push message when they are not all among the selected ones
		        	if (_allIds.size() > idList.length || (_allIds.size() > 0 && ids.length() == 0))
		        	{
		        		// For a message with three cameras of which only two are selected in the
		        		// tree, idList has length 2 < 3, so all three message ids are used
		        		// instead.
		        		idList = CamerasActivity.this._allIds.toArray(new String[0]);
		        		ids.replace(0, ids.length(), "");
		        		ids.append(TextUtils.join(",", _allIds));
		        		_allIdsAsString = ids.toString();
		        		showUnautharizedCams = true;
		        	}
			    	// Single-camera path: a push message with one camera, or no selection but a
			    	// tapped row.
			    	if ((_displayDirectly && idList.length == 1) || (ids.length() == 0 && _group != null))
			    	{
			    		clearCameraSelections();
			    		// With no tapped row, the single id is looked up in _allGroups. If it is
			    		// not found and no push ids were used, nothing is launched.
			    		if (_group == null)
			    		{
			    			_group = getCameraGroup(ids.toString());
			    		}
			    		if (_group == null && !showUnautharizedCams)
			    		{
				        	_pd.dismiss();
			    			return;
			    		}
			    		// A tapped camera's id becomes the camera id; for a push message the ids
			    		// already hold it.
			    		if (!_displayDirectly)
			    			ids.append(_group.id);
			    		_intent = new Intent().setClass(getParent(), Mjpeg.class);
			    		// Type, line and name are added only when the camera node is known;
			    		// push-message cameras missing from the tree go without them.
			    		if (_group != null)
			    		{
			    			_intent.putExtra("com.nyx.se.cameraType", _group.camera_type);
			    			_intent.putExtra("com.nyx.se.cameraLine", _group.line);
			    			_intent.putExtra("com.nyx.se.cameraName", _group.name);
			    		}
			    	}
			    	else if (ids.length() > 0)
			    		_intent = new Intent().setClass(getParent(), LiveViewActivity.class);
			    	else
			    	{
			        	_pd.dismiss();
			    		return;
			    	}
			    	// The message details go onto the launch intent once, then _pmd is cleared so
			    	// later launches do not carry them.
			    	if (_pmd != null)
			    	{
			        	_intent.putExtra("message", _pmd.message);
			        	_intent.putExtra("subject", _pmd.subject);
			        	_intent.putExtra("created", _pmd.created);
			        	// The integer flag is passed as a boolean: 1 becomes true, anything else
			        	// false.
			        	_intent.putExtra("ack_required", (_pmd.ack_required == 1) ? true : false);
			        	_intent.putExtra("type", _pmd.type);
			        	_intent.putExtra("id", _pmd.id);
			        	_intent.putExtra("user_ack", (_pmd.user_ack == null || _pmd.user_ack.length() == 0) ? "" : _pmd.user_ack);
	        			_pmd = null;
			    	}
			    	_intent.putExtra("com.nyx.se.cameraID", ids.toString());
			        _intent.putExtra("com.nyx.se.portalHostName", _portalHostName);
			        _intent.putExtra("com.nyx.se.invertPTZ", _invertPTZ);
			        _intent.putExtra("com.nyx.se.showFPS", _showFPS);
			        _intent.putExtra("com.nyx.se.username", _username);
			        _intent.putExtra("com.nyx.se.password", _password);
				    _intent.putExtra("com.nyx.se.clearcookies", true);
				    ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(200);
			    	if (_ctrl == null)
			    	{
			            _ctrl = PortalFactory.getControl("1");
			    	}
				    // Stream info is fetched only in single mode, for the tapped camera or the
				    // joined push ids. In multi mode statusCode stays 200, so the launch goes
				    // ahead.
				    if (!_multiSelect)
				    {
					    _liveStream = _ctrl.getCameraLiveStreamInfo(_portalHostName,
				    												_group == null ? _allIdsAsString : _group.id,
				    												_username, 
				    												_password, 
				    												true, 
				    												statusCode);
				    }
				    if (statusCode.value == 200)
					{
				        if (!_multiSelect)
				        {
				        	// Mjpeg reads the stream info from this static field; onActivityResult
				        	// clears it afterwards.
				        	Mjpeg._liveStream = _liveStream;
				        }
				        // Reset so a later showLive without a new tap does not reuse this camera.
				        _group = null;
			    		startActivityForResult(_intent, 0);	
					}
				    else
				    	_pd.dismiss();
        	    }
        		catch (Exception ex)
        		{
        	    	// Any failure dismisses the progress dialog on the UI thread without
        	    	// launching.
        	    	runOnUiThread(new Runnable()
                    {
                    	public void run()
                    	{
        			        if (_pd.isShowing())
        			        	_pd.dismiss();
                    	}
                    });
        		}
        	}
        }.start();
    }

    @Override
    public void onBackPressed()
    {
    	if (_adapter != null)
    	{
    		// While filter results are active, back replaces the shown list with them instead of
    		// leaving the folder.
    		List<CameraGroup> l = _adapter.getSearchGroups();
    		if (l == null)
    		{
		        // Otherwise back pops one folder level. At the root it sets result 2 on the
		        // parent, or on this activity when it has none, drops the tree and finishes.
		        if (_parentStack.size() > 0)
		        {
		        	_currentGroups = _parentStack.pop();
		        }
		        else
		        {
		        	Activity parent = getParent();
		        	if (parent != null)
		        	{
		        		getParent().setResult(2);
		        	}
		        	else
		        	{
		        		setResult(2);
		        	}
		        	if (_currentGroups != null)
		        		_currentGroups.clear();
		        	_currentGroups = null;
		        	super.onActivityResult(1, 2, null);
		        	this.finish();
		        }
    		}
    		else
    		{
    			_currentGroups = l;
    		}
    		// Returns early when the tree was dropped, before the push ids below are cleared.
    		if (_currentGroups == null)
    			return;
	        updateView(true);
    	}
    	else
    	{
        	super.onActivityResult(1, 3, null);
        	this.finish();
    	}
        // Any back press otherwise discards the pending push-message camera ids.
        _allIds.clear();
        _allIdsAsString = "";
    }

	@Override
	protected void onStart()
	{
		super.onStart();
	}

    @Override
    public void onPause()
    {
    	super.onPause();
        // Dismisses the progress dialog so none is left showing over a hidden activity.
        if (_pd != null)
        {
	        if (_pd.isShowing())
	        	_pd.dismiss();
        }
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        if (_pd != null)
        {
	        if (_pd.isShowing())
	        	_pd.dismiss();
        }
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
	}
	
    /**
     * Runs when a live screen returns. It clears the static stream, relay and websocket state held
     * by Mjpeg and LiveViewActivity, closing the websocket through CloseWebSocketTask off the UI
     * thread.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
    	super.onActivityResult(reqCode, resCode, data);
    	LiveViewActivity._streaminfos = null;
        if (Mjpeg._relaysWebsocket != null)
        {
        	new CloseWebSocketTask().execute(0);
        }
        if (Mjpeg._shownRelays != null)
        {
			Mjpeg._shownRelays.clear();
			Mjpeg._shownRelays = null;
        }
		if (Mjpeg._relays != null)
        {
			Mjpeg._relays.clear();
			Mjpeg._relays = null;
        }
		Mjpeg._liveStream = null;
		Mjpeg._stream = null;
    	LoginActivity.cameraIntent.removeExtra("id");
    	// After a push message was shown, the stored messages are refreshed and the push state is
    	// reset so the next resume does not open it again.
    	if (_displayDirectly)
    	{
        	new RefreshMessagesTask(this).execute(0);
    		_displayDirectly = false;
           _allIds.clear();
           _allIdsAsString = "";
    	}
    }
    
    protected void updateView(boolean setNewList)
    {
        // A new adapter is built when the shown list changed or none exists; otherwise only the
        // multi-select flag is updated and the rows redraw.
        if (setNewList || _adapter == null)
        {
        	_adapter = new CameraListArrayAdapter(this, _currentGroups, _allGroups, _multiSelect);
        	setListAdapter(_adapter);
        }
        else
        {
        	_adapter.setMultiSelect(_multiSelect);
        	_adapter.notifyDataSetChanged();
        }
    }

	public static Activity goUp(Activity current) 
	{
	    if (current.getParent() != null) 
	    {
	    	current = current.getParent();
	        goUp(current);
	    }
	    return current;
	}

	/**
	 * Deep copy of the tree; a null list gives an empty list.
	 */
	public List<CameraGroup> cloneCameraGroupList(List<CameraGroup> l)
	{
		List<CameraGroup> newList = new ArrayList<CameraGroup>();
		if (l != null)
		{
			for (int i = 0; i < l.size(); i++)
			{
				newList.add(cloneCameraGroup(l.get(i), true));
			}
		}
		return newList;
	}
	
	/**
	 * Copies the node and recursively each child. The top flag is passed down unchanged. A node
	 * whose children list is empty gets null children in the copy.
	 */
	public CameraGroup cloneCameraGroup(CameraGroup g, boolean top)
	{
		CameraGroup newGroup = cloneShallowCameraGroup(g);
		if (g.children != null && g.children.size() > 0)
		{
			List<CameraGroup> newChildren = new ArrayList<CameraGroup>();
			for (int i = 0; i < g.children.size(); i++)
			{
				CameraGroup newSubGroup = cloneCameraGroup(g.children.get(i), top);
				newChildren.add(newSubGroup);
			}
			newGroup.children = newChildren;
		}
		return newGroup;
		
	}
	
    /**
     * Copies every field value into a new node, including the selected flag; children stay null
     * for cloneCameraGroup to fill.
     */
    private CameraGroup cloneShallowCameraGroup(CameraGroup g)
    {
    	CameraGroup newGroup = new CameraGroup();
    	newGroup.camera_id = g.camera_id;
    	newGroup.camera_type = g.camera_type;
    	newGroup.description = g.description;
    	newGroup.id = g.id;
    	newGroup.ip_vrm = g.ip_vrm;
    	newGroup.last_accessed = g.last_accessed;
    	newGroup.latitude = g.latitude;
    	newGroup.line = g.line;
    	newGroup.live_view = g.live_view;
    	newGroup.longitude = g.longitude;
    	newGroup.mac = g.mac;
    	newGroup.name = g.name;
    	newGroup.overlay_pos = g.overlay_pos;
    	newGroup.ptz = g.ptz;
    	newGroup.ptz_control = g.ptz_control;
    	newGroup.recordings_view = g.recordings_view;
    	newGroup.relays_toggle = g.relays_toggle;
    	newGroup.relays_view = g.relays_view;
    	newGroup.site_id = g.site_id;
    	newGroup.stream = g.stream;
    	newGroup.trackid_vrm = g.trackid_vrm;
    	newGroup.type = g.type;
    	newGroup.user_id = g.user_id;
    	newGroup.vlm_instance = g.vlm_instance;
    	newGroup.selected = g.selected;
    	newGroup.children = null;
    	return newGroup;
    }
}
