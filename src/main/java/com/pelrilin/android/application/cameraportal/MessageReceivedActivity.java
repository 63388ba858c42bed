/*
 * Shows a pushed portal message and lets the user close or acknowledge it. onResume reads the
 * intent extras and calls loadMessage, which takes credentials from the "SettingsActivity"
 * preferences. If they are missing it opens a ProfileCredentialsDialog and profileSettingsDone
 * continues the flow. Otherwise a worker thread fetches the message, or uses the text from the
 * intent, and posts it to _msgHandler, which dismisses the progress dialog and fills the text
 * view. _dlgState records which flow, showing or acknowledging, opened the dialog, so the callback
 * knows which one to finish.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrilin.android.application.dialog.ProfileCredentialsDialog;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

public class MessageReceivedActivity extends Activity implements ProfileCredentialsDialog.ReadyListener {
	private String _message;
	private String _title;
	private String _user_ack;
	private int _messageType;
	private boolean _ackRequired = false;
	private String _messageId = "";
	private EditText _messageView;
	private Button _ackButton;
	/**
	 * While this is not none, a credentials dialog owns the pending work, and the worker thread in
	 * loadMessage does nothing.
	 */
	private DlgState _dlgState = DlgState.none;
	/**
	 * Plain-text password: SettingsActivity._currPassword, the decrypted stored password, or,
	 * after a successful fetch through the dialog, the password typed there.
	 */
	private String _password = "";
	private String _username = "";
	private String _portalHostName;
	private boolean _calledFromMessageActivity = false;
	private ProgressDialog _pd = null;
	private Handler _msgHandler = null;

	private enum DlgState {
		none,
		acknowledge,
		showmessage
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c2dm_register_result);
        TextView tv = (TextView)findViewById(android.R.id.title);
        tv.setTypeface(LoginActivity._fontBold);
        tv.setTextSize(24);
        tv.setBackgroundColor(Color.rgb(30, 43, 57));
        
        // Shown until the first handler message arrives, or until profileSettingsDone finishes the
        // showmessage flow.
        _pd = new ProgressDialog(this);
        _pd.setMessage(getResources().getString(R.string.loading_push_message));
        _pd.setTitle("Camera Portal");
        _pd.setIndeterminate(true);
        _pd.setCancelable(true);
        _pd.show();
        _messageView = (EditText) findViewById(R.id.result);
        _messageView.setTextColor(Color.WHITE);
        _ackButton = (Button) findViewById(R.id.acknowledgeButton);
        _ackButton.setTypeface(LoginActivity._fontRegular); 
        // Created on the UI thread, so handleMessage runs there and may touch views; every message
        // dismisses the progress dialog, but only arg1 == 1 marks one carrying MessageHandlerData
        // in obj.
        _msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               _pd.dismiss();
               if (msg.arg1 == 1) {
            	   showMessage(msg);
               }
               super.handleMessage(msg);
            }
        };
        
	}

	@Override
    protected void onResume() {
        // Runs on every resume, so the message is loaded again each time; with no extras nothing
        // is loaded and the progress dialog is left showing.
        Bundle b = getIntent().getExtras();
        if(b != null) {
			_message = b.getString("message");
			if (_message != null && _message.length() > 0) {
				_calledFromMessageActivity = true;
			}
			_title = b.getString("title");
			_user_ack = b.getString("user_ack");
			// A missing or empty "title" falls back to the "subject" extra.
			if (_title == null || _title.length() == 0) {
				_title = b.getString("subject");
			}
			_messageId = b.getString("id");
			_ackRequired = b.getBoolean("ack_required", false);
			// A non-empty "user_ack" overrides "ack_required", so the button acts only as a close
			// button.
			if (_user_ack != null && _user_ack.length() > 0) {
				_ackRequired = false;
			}
			if (!_ackRequired) {
				_ackButton.setText(this.getResources().getString(R.string.acknowledge_button_close_txt));
			}
			// getInt gives 0 when "type" is absent.
			_messageType = b.getInt("type");
        	loadMessage(_messageView);
        }
        super.onResume();
    }
	@Override
	protected void onPause() {
        super.onPause();
	}

	
    /**
     * Sends the acknowledgement off the UI thread and returns the server status code; the caller
     * overrides onPostExecute to act on it. The fields are copies taken at construction, so later
     * changes to the activity's fields do not affect a running task.
     */
    private class AcknowledgeMessageTask extends AsyncTask<Integer, Integer, Integer> {
    	private String _username;
    	private String _password;
    	private String _portalHostName;
    	private String _messageId;
    	
    	public AcknowledgeMessageTask(String username, String password, String portalHostName, String messageId) {
    		_username = username;
    		_password = password;
    		_portalHostName = portalHostName;
    		_messageId = messageId;
    	}

		@Override
		protected Integer doInBackground(Integer... params) {
	        IPortalControl ctrl = PortalFactory.getControl("1");
	        int ret = ctrl.acknowledgeNotification(_username, _password, _portalHostName, _messageId);
	        return ret;
		}
    }
    
    /**
     * Payload passed in Message.obj from the worker thread to _msgHandler; showMessage reads only
     * its status and text.
     */
    public static class MessageHandlerData {
    	private type _type = type.NONE;
    	private status _status = status.OK;
    	
    	public enum type {
    		NONE,
    		SHOWMESSAGE,
    		ACKNOWLEDGEMESSAGE
    	}
    	
    	public enum status {
    		OK,
    		FAILEDFETCHMESSAGE
    	}
    	
    	private String _message;

    	public MessageHandlerData(type t, String m, status s) {
    		_type = t;
    		_message = m;
    		_status = s;
    	}
    	
    	public type getType() {
    		return _type;
    	}
    	
    	public String getMessage() {
    		return _message;
    	}
    	
    	public status getStatus() {
    		return _status;
    	}
    }
    
	/**
	 * A failed fetch shows a toast and leaves the text view unchanged; OK replaces the text.
	 */
	private void showMessage(Message msg) {
        MessageHandlerData data = (MessageHandlerData)msg.obj;
        if (data.getStatus() == MessageHandlerData.status.FAILEDFETCHMESSAGE) {
        	NyxToast.showMessage(this, getResources().getString(R.string.get_push_message_fail));
        } else if (data.getStatus() == MessageHandlerData.status.OK) {
        	_messageView.setText(data.getMessage());
        }    
	}
    
    private void loadMessage(EditText view) {
	        SharedPreferences settingsPrefs = getApplicationContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
	        _portalHostName = settingsPrefs.getString("proto", "https://") + settingsPrefs.getString("hostname", "server.example");
	        _username = settingsPrefs.getString("USERNAME", "");
			String cryptedPass = settingsPrefs.getString("PASSWORD", "");
			// With no stored encrypted password, the password the settings screen currently holds
			// in memory is used instead.
			if (cryptedPass == null || cryptedPass.length() == 0) {
				_password = SettingsActivity._currPassword;
			}
	        // The dialog opens when the user name or the stored password is empty and no plain
	        // password is held; a user name of "" with a non-empty current password skips the
	        // dialog.
	        if ((_username == null || cryptedPass == null || _username.length() == 0 || cryptedPass.length() == 0) && _password.length() == 0) {
	            ProfileCredentialsDialog dlg = new ProfileCredentialsDialog(this, this, _username, _password);
	            // Marks the fetch as the dialog's job, so the thread below skips it and
	            // profileSettingsDone fetches with the entered credentials.
	            _dlgState = DlgState.showmessage;
	            dlg.show();
	        } else {
	        	// The stored password is decrypted only when no plain one is held; if decryption
	        	// throws, _password keeps its earlier value.
	        	if (_password == null || _password.length() == 0) {
					try {
			    		_password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
					} catch (Exception e) {}
	        	}
	        }
        // The thread starts in both branches, but with a dialog open its checks on _dlgState make
        // it do nothing.
        new Thread(new Runnable() {
            public void run() {
                IPortalControl ctrl = PortalFactory.getControl("1");
                // The server is asked only when the intent carried no text.
                if (_dlgState == DlgState.none && (_message == null || _message.length() == 0)) {
					CookieSyncManager.createInstance(getThis());
	            	// Preset to 200; getPushMessage writes the real status code into it.
	            	ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(200);
	            	PushMessageData msg = ctrl.getPushMessage(getThis(), _portalHostName, _username, _password, _messageId, statusCode);
		            // A fetch that fails with a non-200 status is posted as FAILEDFETCHMESSAGE,
		            // carrying the intent text, which is null or empty here.
		            if (msg == null && statusCode.value != 200) {
		            	MessageHandlerData data = new MessageHandlerData(MessageHandlerData.type.SHOWMESSAGE, _message, MessageHandlerData.status.FAILEDFETCHMESSAGE);
		            	Message msgData = Message.obtain();
		            	msgData.obj = data;
		            	msgData.arg1 = 1;
		            	_msgHandler.sendMessage(msgData);
		            } else {
		            	// A null message with status 200 is retried once with the same arguments.
		            	// A null message with any other status, or after the retry, is reported as a
		            	// failure.
		            	if (msg == null && statusCode.value == 200) {
		            		msg = ctrl.getPushMessage(getThis(), _portalHostName, _username, _password, _messageId, statusCode);
		            	}
		            	if (msg != null) {
		            		// The title is a view, so it is set on the UI thread.
		            		final String subject = msg.subject;
		            		runOnUiThread(new Runnable() {
		            			public void run() {
		            				MessageReceivedActivity.this.setTitle(subject);
		            			}
		            		});
			            	String message = msg.message;
			                if (message != null && message.length() > 0) {
			                	MessageHandlerData data = new MessageHandlerData(MessageHandlerData.type.SHOWMESSAGE, message, MessageHandlerData.status.OK);
			                	Message msgData = Message.obtain();
			                	msgData.obj = data;
			                	msgData.arg1 = 1;
			                	_msgHandler.sendMessage(msgData);
			                	// The server is told the message was read only after the text has
			                	// been posted.
			                	ctrl.acknowledgeNotificationRead(_username, _password, _portalHostName, _messageId);
			                } else {
			                	// An empty text has nothing to show, but the wait is over.
			                	_msgHandler.sendEmptyMessage(0);
			                }
		            	} else {
		            		// The retry brought nothing either: reported as a failure.
		            		MessageHandlerData data = new MessageHandlerData(MessageHandlerData.type.SHOWMESSAGE, _message, MessageHandlerData.status.FAILEDFETCHMESSAGE);
		            		Message msgData = Message.obtain();
		            		msgData.obj = data;
		            		msgData.arg1 = 1;
		            		_msgHandler.sendMessage(msgData);
		            	}
		            }
                }  else if (_dlgState == DlgState.none) {  /* Message text came with the intent */
                	// Text that came with the intent is shown as is and then marked as read on the
                	// server.
                	MessageHandlerData data = new MessageHandlerData(MessageHandlerData.type.SHOWMESSAGE, _message, MessageHandlerData.status.OK);
                	Message msgData = Message.obtain();
                	msgData.obj = data;
                	msgData.arg1 = 1;
                	_msgHandler.sendMessage(msgData);
                	ctrl.acknowledgeNotificationRead(_username, _password, _portalHostName, _messageId);
                }
            }
        }).start();    	
    }

	/**
	 * Gives the activity to anonymous inner classes, where this refers to the inner object.
	 */
	private Activity getThis() {
		return this;
	}
    
    /**
     * Button click handler: when no acknowledgement is required it just finishes with
     * RESULT_CANCELED.
     */
    public void acknowledge(View v) {
    	if (_ackRequired) {
        String cryptedPass = "";
    	SharedPreferences settingsPrefs = getApplicationContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        _portalHostName = settingsPrefs.getString("proto", "https://") + settingsPrefs.getString("hostname", "server.example");
        // Kept in a local variable; unlike loadMessage, this method does not update _username.
        String username = settingsPrefs.getString("USERNAME", "");
		cryptedPass = settingsPrefs.getString("PASSWORD", "");
        // Unlike loadMessage, a password already held is kept. The current password is used only
        // when both it and the stored one are empty.
        if ((_password == null || _password.length() == 0) && (cryptedPass == null || cryptedPass.length() == 0)) {
        	_password = SettingsActivity._currPassword;
        }
        // Same test as in loadMessage, but the dialog state is acknowledge, so profileSettingsDone
        // sends the acknowledgement.
        if ((username == null || cryptedPass == null || username.length() == 0 || cryptedPass.length() == 0) && _password.length() == 0) {
				ProfileCredentialsDialog dlg = new ProfileCredentialsDialog(this, this, username, _password);
				_dlgState = DlgState.acknowledge;
				dlg.show();
        } else {
        	if (_password == null || _password.length() == 0) {
				try {
		    		_password = SimpleCrypto.decrypt(SettingsActivity._cryptKey, cryptedPass);
				} catch (Exception e) {}
        	}
			CookieSyncManager.createInstance(this);
			(new AcknowledgeMessageTask(username, _password, _portalHostName, _messageId) {
				@Override
				protected void onPostExecute(Integer result) {
			            	if (result != 200) {
			            		NyxToast.showMessage(getThis(), getThis().getResources().getString(R.string.acknowledge_fail_message));
			            	} else {
			            		NyxToast.showMessage(getThis(), getThis().getResources().getString(R.string.acknowledge_success_message));
			            	}	        
				            setResult((result == 200) ? RESULT_FIRST_USER : RESULT_CANCELED, getIntent());
						    finish();
				    	
				}
				  
			}).execute(0);
        }
    	} else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
    	}
    }
    @Override
    public void onBackPressed() {
        // Result code 2 tells the caller the screen was left with back rather than with the
        // button.
        setResult(2, getIntent());
    	super.onBackPressed();
    }

	/**
	 * Callback from the credentials dialog; the return value tells it whether to close, and false
	 * keeps it open for another try. Its network calls run on the thread that invokes the
	 * callback.
	 */
	public boolean profileSettingsDone(String username, String password, boolean cancelled) {
    	boolean dismissDialog = true;
		boolean deviceRegistered = false;
		IPortalControl ctrl = PortalFactory.getControl("1");
    	if (!cancelled) {
    		if (_dlgState == DlgState.acknowledge) {
				CookieSyncManager.createInstance(this);
				int ret = ctrl.acknowledgeNotification(username, password, _portalHostName, _messageId);
				// Status 401 keeps the dialog open with a wrong-credentials toast; any other
				// failure shows a toast, closes the dialog and leaves the activity open.
				if (ret == 401) {
		        	NyxToast.showMessage(this, getResources().getString(R.string.wrong_credentials));
		        	dismissDialog = false;
				} else if (ret != 200) {
		    	    NyxToast.showMessage(this, getResources().getString(R.string.acknowledge_fail_message));
				} else {
		            NyxToast.showMessage(this, getResources().getString(R.string.acknowledge_success_message));
		        	// Success finishes with RESULT_FIRST_USER, as in acknowledge().
		        	setResult(RESULT_FIRST_USER, getIntent());
		        	finish();
				}
	        }  else if (_dlgState == DlgState.showmessage) {
    			CookieSyncManager.createInstance(this);
            	ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(200);
            	PushMessageData msg = ctrl.getPushMessage(this, _portalHostName, username, password, _messageId, statusCode);
	            // A failed fetch restores the intent text and keeps the dialog open for new
	            // credentials.
	            if (msg == null && statusCode.value != 200) {
	            	NyxToast.showMessage(this, getResources().getString(R.string.get_push_message_fail));
                	_messageView.setText(_message);
                	dismissDialog = false;
	            } else {
	            	// A null message with status 200 leads to registering this device's push id
	            	// with the portal before one more fetch; deviceRegistered makes sure the
	            	// registration is removed at the end.
	            	if (msg == null && statusCode.value == 200) {
	            		deviceRegistered = true;
	            		ctrl.sendPushRegistrationIdToServer(this, username, password, LoginActivity.proto + LoginActivity.hostname, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), "123");
	            		msg = ctrl.getPushMessage(this, _portalHostName, username, password, _messageId, statusCode);
	            	}
	            	if (msg != null) {
		            	MessageReceivedActivity.this.setTitle(msg.subject);
		            	// Entered credentials that fetched the message are kept for a later
		            	// acknowledge.
		            	_password = password;
		            	String message = msg.message;
		                if (message != null && message.length() > 0) {
		                	_messageView.setTypeface(LoginActivity._fontRegular);
		                	StringBuilder text = new StringBuilder();
		                	text.append(message);
		                	_messageView.setText(text);
		                	ctrl.acknowledgeNotificationRead(username, password, _portalHostName, _messageId);
		                }
	            	}
	                // Runs whether or not the retry returned a message, so the progress dialog is
	                // closed in both cases.
	                _dlgState = DlgState.none;
	                _pd.dismiss();
	        	}
	        }
    	} else {
    		// Cancelling the dialog leaves the screen with RESULT_CANCELED.
    		setResult(RESULT_CANCELED, getIntent());
        	if (deviceRegistered) {
        		ctrl.unregisterPushRegistrationIdOnServer(username, password, LoginActivity.proto + LoginActivity.hostname, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        	}
        	finish();
    	}
    	// Removes the temporary push registration made before the retry.
    	if (deviceRegistered) {
    		ctrl.unregisterPushRegistrationIdOnServer(username, password, LoginActivity.proto + LoginActivity.hostname, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    	}
		return dismissDialog;
    }
}
