package com.pelrilin.android.application.cameraportal;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.json.PushMessages;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

/**
 * List screen for the signed-in user's push messages. _pm holds the loaded messages, and _adapter
 * is rebuilt whenever _pm is replaced.
 */
public class MessagesActivity extends ListActivity {
	private SharedPreferences _settingsPrefs;
	private Intent _intent;
	private String _password;
	private String _username;
	private String _portalhostname;
	private MessagesListAdapter _adapter;
	private PushMessages _pm = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		// Poor mans selector
		final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT } );
		// The gradient runs from transparent to white and back to transparent, so each one-pixel
		// divider fades out at both ends.
		getListView().setDivider(drawable);
		getListView().setDividerHeight(1);

		_intent = getIntent();

		// Register for context menu
		registerForContextMenu(getListView());

		// Checks the last saved user settings
		_settingsPrefs = getApplicationContext().getSharedPreferences("SettingsActivity",  MODE_PRIVATE); 
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The message type decides the action. Type 3 opens the message screen and waits for a
		// result. Types 2 and 1 put the id into a LoginActivity intent and switch the parent tab.
		PushMessageData pd = (PushMessageData)getListAdapter().getItem(position);
		if(pd != null) {
			// Push message
			if(pd.type == 3) {
				Intent messageIntent = new Intent(this,MessageReceivedActivity.class);
				messageIntent.putExtra("message", pd.message);
				messageIntent.putExtra("subject", pd.subject);
				messageIntent.putExtra("created", pd.created);
				// ack_required arrives as an int, and only the value 1 becomes true.
				messageIntent.putExtra("ack_required", (pd.ack_required == 1 ? true : false));
				messageIntent.putExtra("type",pd.type);
				messageIntent.putExtra("id",pd.id);
				// A null or empty user_ack is passed as "", so the receiving screen always gets a
				// non-null string.
				messageIntent.putExtra("user_ack",(pd.user_ack != null && pd.user_ack.length() != 0 ? pd.user_ack : ""));
				// Request code 1. The message screen's result comes back to onActivityResult
				// carrying the message id.
				startActivityForResult(messageIntent, 1);
			} else {
				// Alarm Push message
				if(pd.type == 2) {
					LoginActivity.facilityIntent.putExtra("id", pd.id);
					// This cast holds only while the activity runs as a tab inside LoginActivity.
					LoginActivity tabs = (LoginActivity)(this.getParent());
					tabs.switchTab(1);
				} else {
					// Camera
					if(pd.type == 1) {
						// A camera message with no cameras does nothing.
						if(pd.cameras.size()  > 0) {
							LoginActivity.cameraIntent.putExtra("id",pd.id);
							LoginActivity tabs = (LoginActivity)(this.getParent());
							tabs.switchTab(0);
						}
					}
				}
			}
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * User acknowledged a given push message, refresh view for this.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned id picks the one message to reload from the portal. A missing or empty id
		// skips the reload.
		final String messageid = data.getStringExtra("id");

		if(messageid != null && messageid.length() > 0) {
			// The portal is asked off the UI thread; refreshList hands the new list to it.
			new AsyncTask<Integer, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Integer... params) {
					for(int i = 0;i < _pm.pushmessages.size();i++) {
						PushMessageData pd = _pm.pushmessages.get(i);
						if(pd.id.compareTo(messageid) == 0) {
							ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(HttpURLConnection.HTTP_OK);
							IPortalControl ctrl = PortalFactory.getControl("1");
							PushMessageData pmd = ctrl.getPushMessage(MessagesActivity.this, LoginActivity.portalHostURL, _username, _password, pd.id, statusCode);
							// If the portal returns nothing, the old entry stays, but the list is still
							// redrawn.
							if(pmd != null) {
								_pm.pushmessages.set(i, pmd);
							}
							refreshList(false);
							break;				
						}
					}
					return 0;
				}
			}.execute(0);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// App tracker
		if(LoginActivity._googleTracker != null)
			(LoginActivity._googleTracker).trackPageView("/android.messages");

		// Prep for messages
		_username = _intent.getStringExtra("com.pelrilin.portal.username");
		_password = _intent.getStringExtra("com.pelrilin.portal.password");
		_portalhostname = _intent.getStringExtra("com.pelrilin.portal.hostname");

		if(_username == null || _username.length() == 0 || _password == null || _password.length() == 0) {
			_username = _settingsPrefs.getString("USERNAME", ""); 
			String cryptedPass = _settingsPrefs.getString("PASSWORD", "");

			try {
				// A failed decrypt is swallowed, and _password keeps the value read from the
				// intent.
				_password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
			} catch (Exception e) {
			}

			// The values are written back into the intent so the next onResume finds them without
			// decrypting again.
			if(_username != null && _username.length() > 0)
				_intent.putExtra("com.pelrilin.portal.username", _username); 
			if(_password != null && _password.length() > 0)
				_intent.putExtra("com.pelrilin.portal.password", _password); 
		}

		// If we get a message id, we want to show that message
		String msgId = _intent.getStringExtra("id");
		// The id is removed so that coming back to this screen later does not reopen the same
		// message.
		_intent.removeExtra("id");
		if(msgId != null && msgId.length() > 0) {
			new ShowMessageDirectlyTask(this,msgId).execute(0);
		} else {		
			new MessageRefreshTask(this).execute(0);
		}

		super.onResume();
	}

	/**
	 * Refreshes the message list in the background.
	 */
	private class MessageRefreshTask extends AsyncTask<Integer, Integer, Integer> {
		Activity _act = null;
		MessageRefreshTask(Activity act) { _act = act; }

		@Override
		protected Integer doInBackground(Integer... params) {		
			// A dirty flag means new messages were stored since the last read, so storage is read,
			// which also clears the flag. On the first run _pm is null and storage is read as
			// well. After that, the portal is asked.
			if(PushMessagesUtils.storageIsDirty(_act)) {
				// Read changes from the storage
				refreshList(true);			
			} else {
				// Assume first time in refresh we want to read from storage only
				refreshList(_pm == null ? true : false);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	private class ShowMessageDirectlyTask extends AsyncTask<Integer, Integer, Integer> {
		private Activity _act = null;
		private String _msgId = "";
		
		public ShowMessageDirectlyTask(Activity act,String msgId) {
			_act = act;
			_msgId = msgId;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Read data from REST
			PushMessagesUtils.refreshPushMessages(_act,_act);

			// Then dump it into the listview
			refreshList(true);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after the list is loaded. Every message whose id matches opens
			// the message screen. Neither storage nor the portal may have had messages.
			for(int i = 0;_pm != null && i < _pm.pushmessages.size();i++) {
				PushMessageData pd = _pm.pushmessages.get(i);
				if(pd.id.compareTo(_msgId) == 0) {
					Intent messageIntent = new Intent(_act,MessageReceivedActivity.class);
					messageIntent.putExtra("message", pd.message);
					messageIntent.putExtra("subject", pd.subject);
					messageIntent.putExtra("created", pd.created);
					messageIntent.putExtra("ack_required", (pd.ack_required == 1 ? true : false));
					messageIntent.putExtra("type",pd.type);
					messageIntent.putExtra("id",pd.id);
					messageIntent.putExtra("user_ack",(pd.user_ack != null && pd.user_ack.length() != 0 ? pd.user_ack : ""));
					startActivityForResult(messageIntent, 1);
				}
			}
		}
	}

	/**
	 * Reloads the messages and rebinds the list adapter.
	 * @param updateFromStorage read the messages from storage instead of the portal
	 */
	private void refreshList(boolean updateFromStorage) {
		// If asked to read from storage we need to read from this one
		if(updateFromStorage) {
			// With updateFromStorage, the stored copy replaces _pm. If nothing is stored, _pm is
			// null and the portal branch below is taken.
			this._pm = PushMessagesUtils.getStoredPushMessages(this);
			if(this._pm != null) {
				this._adapter = new MessagesListAdapter(this, _pm);
			}
		} 

		// Messages already in memory
		if(_pm != null  && _pm.pushmessages != null) {
			if(_adapter == null) {
				this._adapter = new MessagesListAdapter(this, _pm);
			}

			// If we have the same data, just reconfigure the adapter
			if(updateFromStorage)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setListAdapter(_adapter);
					}
				});
			else {
				// Without updateFromStorage, the messages are always fetched again from the
				// portal. A null result keeps the current adapter bound.
				this._pm = PushMessagesUtils.getPushMessages(this);
				// Spawn a new one and reasssign the list adapter
				if(this._pm != null) {
					this._adapter = new MessagesListAdapter(this, _pm);			
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setListAdapter(_adapter);
						}
					});
				}
			}
		} else {
			// Read data from REST
			this._pm = PushMessagesUtils.getPushMessages(this);
			if(this._pm != null) {
				this._adapter = new MessagesListAdapter(this, _pm);			
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						setListAdapter(_adapter);
					}
				});
			}
		}

		// Update tabs
		if(_pm != null)
			PushMessagesUtils.UpdateMessageTab(_pm,this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.messages_menu, menu);
		return true;
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			// Item ids 0 and 1 match those added in onCreateContextMenu.
			switch (item.getItemId()) {
			case 0:
				final PushMessageData pd = (PushMessageData)getListAdapter().getItem(info.position);
				// Passing only a message removes that single message, then reloads from the
				// portal. Passing only the list removes every read message.
				RemoveMessagesTask rmt = new RemoveMessagesTask(this, pd, null);
				rmt.execute(0);
				break;
			case 1:
				// Read messages are removed from a copy in the background. The shown list, which
				// backs the adapter, follows here on the UI thread, together with the notification.
				final List<PushMessageData> shown = _pm.pushmessages;
				final PushMessages left = new PushMessages();
				left.pushmessages = new ArrayList<PushMessageData>(shown);
				RemoveMessagesTask r = new RemoveMessagesTask(this, null, left) {
					@Override
					public void onPostExecute(Integer result) {
						shown.retainAll(left.pushmessages);
						_adapter.notifyDataSetChanged();
					}					
				};
				r.execute(0);
				break;
			default:	
				break;
			}

		return true;
	}

	/*
	 * This method is called when the context menu is being built
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderIcon(android.R.drawable.arrow_down_float);
		menu.setHeaderTitle("Actions");
		menu.add(0, 0, 0, getResources().getString(R.string.message_delete));   
		menu.add(0, 1, 1, getResources().getString(R.string.message_all_read_delete));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean sup = true;

		switch(item.getItemId()) {
		case R.id.messages_menu_refresh:
			RefreshMessagesTask r = new RefreshMessagesTask(this,this) {
				@Override
				protected void onPostExecute(Integer result) {				
					// After the portal refresh, the list is rebuilt from storage.
					refreshList(true);
				}
			};
			r.execute(0);
			break;
		default:
			sup = super.onOptionsItemSelected(item);
		}

		return sup;
	}

	private class RemoveMessagesTask extends AsyncTask<Integer, Integer, Integer> {
		private PushMessageData _pm = null;
		private PushMessages _pms = null;
		private Activity _act;

		RemoveMessagesTask(Activity act, PushMessageData pm, PushMessages pms) {
			this._pm = pm;
			this._pms = pms;
			this._act = act;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			IPortalControl ctrl = PortalFactory.getControl("1");
			
			// Remove one message
			if(_pm != null) {
				ctrl.removePushMessage(_username, _password, LoginActivity.portalHostURL, _pm.id);

				// Now refresh the view
				PushMessagesUtils.refreshPushMessages(_act, _act);
				refreshList(true);
			} else {
				if(_pms != null) {
					// Remove all messages that have been read
					int i = 0;
					// The index advances only when nothing is removed, because remove shifts later
					// entries left. For example, with [read, unread], i stays 0 and the list
					// becomes [unread], then i moves to 1.
					while(i < _pms.pushmessages.size()) {
						PushMessageData pm = _pms.pushmessages.get(i);
						// A message counts as read once time_received is set.
						if(pm.time_received != null && pm.time_received.length() > 0) {
							ctrl.removePushMessage(_username, _password, LoginActivity.portalHostURL, pm.id);
							_pms.pushmessages.remove(i);
						} else
							i++;
					}
				}
			}
			return 0;
		}
	}

	private class RefreshMessagesTask extends AsyncTask<Integer, Integer, Integer> {
		private Activity _activity;
		private Context _context;
		RefreshMessagesTask(Activity activity,Context context) {
			_activity = activity;
			_context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			PushMessagesUtils.refreshPushMessages(_context,_activity);
			return 0;
		}
	}
}
