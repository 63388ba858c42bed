/*
 * Lets the user edit the stored username, the password and whether the password is saved, and
 * reports the result to a ReadyListener when the dialog stops. OK copies the field values into the
 * instance fields and clears the cancelled flag before dismissing. Cancel dismisses with the flag
 * still set and the constructor values untouched. Because the report happens in onStop, the
 * listener is called once for each dismissal, whether it comes from either button or from the back
 * key. Checking the save box raises a security warning, and answering No unchecks the box again.
 */
package com.pelrilin.android.application.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.R;

		//**********************************************************************************************
		/**
		 * A ProfileSettingsDialog represents the profile settings dialog in the menu
		 * 
		 */
		 public class ProfileSettingsDialog extends Dialog
		{
			//******************************************************************************************
			private EditText _usernameText;
			private EditText _passwordText;
			private CheckBox _savePasswordCheck;
			private ReadyListener _readyListener;
			private String _username;
			private String _password;
			/**
			 * Holds the constructor value until OK overwrites it from the check box; the warning's
			 * Yes branch also writes it.
			 */
			private boolean _savepassword;
			/**
			 * Stays true unless OK runs, so Cancel, the back key or any other dismissal reports
			 * cancelled together with the original values.
			 */
			private boolean _cancelled = true;
			private Context _context;
			
			//******************************************************************************************
			public interface ReadyListener
			{
				public void profileSettingsDone(String username, String password, boolean savePassword, boolean cancelled);
			}
			
			//******************************************************************************************
			/**
			 * Constructor for the ProfileSettingsDialog
			 * 
			 * @param context
			 * @param readyListener
			 * @param username
			 * @param password
			 * @param savepassword
			 */
			public ProfileSettingsDialog(Context context, ReadyListener readyListener, String username, String password, boolean savepassword)
			{
				super(context);
				_readyListener = readyListener;
				_username = username;
				_password = password;
				_savepassword = savepassword;
				_context = context;
			}
			
			//******************************************************************************************
			@Override
			protected void onStop()
			{
				super.onStop();
				// Runs after the window closes. After Cancel, the listener gets back the
				// constructor's username, password and save flag, plus cancelled true.
				_readyListener.profileSettingsDone(_username, _password, _savepassword, _cancelled);
			}
			
			//******************************************************************************************
			/**
			 * Inflates the view from an xml file
			 * 
			 */
			@Override
			public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.profile_settings_dialog);
				TextView title = (TextView)findViewById(android.R.id.title);
				title.setTypeface(LoginActivity._fontBold);
			    title.setTextSize(24);
				// setTitle runs after the title view is styled. It changes only the text, so the
				// bold font and 24 size set above remain.
				setTitle(R.string.profile_dialog_title_text);
				
				Button okButton = (Button)findViewById(R.id.okButton);
				okButton.setTypeface(LoginActivity._fontRegular);
				okButton.setOnClickListener(new OKListener());
				
				Button cancelButton = (Button)findViewById(R.id.cancelButton);
				cancelButton.setTypeface(LoginActivity._fontRegular);
				cancelButton.setOnClickListener(new CANCELListener());
				
				// Widens the dialog by editing the width in the window's attribute object.
				getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
				
				_usernameText = (EditText)findViewById(R.id.userNameEdit);
				_usernameText.setTypeface(LoginActivity._fontRegular);
				_usernameText.setText(_username);
				
				_passwordText = (EditText)findViewById(R.id.passwordEdit);
				_passwordText.setTypeface(LoginActivity._fontRegular);
				_passwordText.setText(_password);
				
				_savePasswordCheck = (CheckBox)findViewById(R.id.savePassCheckBox);
				_savePasswordCheck.setTypeface(LoginActivity._fontRegular);
				// The initial state is set before the listener is attached, so a profile that
				// already saves its password does not raise the warning when the dialog opens.
				_savePasswordCheck.setChecked(_savepassword);
				_savePasswordCheck.setOnCheckedChangeListener(new SAVEPASSListener());
			}
			
			//******************************************************************************************
			/**
			 * If OK button is pressed
			 * 
			 */
			private class OKListener implements View.OnClickListener
			{
				//******************************************************************************************
				public void onClick(View v)
				{
					_cancelled = false;
					// Read from the check box as it stands at OK; "No" to the warning unchecked it.
					_savepassword = _savePasswordCheck.isChecked();
					_username = _usernameText.getText().toString();
					_password = _passwordText.getText().toString();
					// dismiss() leads to onStop, which passes the values just read to the
					// listener.
					dismiss();
				}
			}
			
			//******************************************************************************************
			private class CANCELListener implements View.OnClickListener
			{
				//******************************************************************************************
				public void onClick(View v)
				{
					dismiss();
				}
			}
			
			//******************************************************************************************
			/**
			 * Shows a security warning when the save password check box gets checked.
			 */
			private class SAVEPASSListener implements CompoundButton.OnCheckedChangeListener
			{
				//******************************************************************************************
				public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
				{ 
					// Only a change to checked raises the warning; unchecking the box passes
					// through silently.
					if(_savePasswordCheck.isChecked()){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
					alertDialog.setTitle(_context.getResources().getString(R.string.settings_security_warning));
					alertDialog.setIcon(R.drawable.ic_warning);
					alertDialog.setMessage(_context.getResources().getString(R.string.settings_save_pass_warning));
					alertDialog.setPositiveButton(_context.getResources().getString(R.string.settings_sec_warning_yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		
							// The box is already checked here, so this stores true. Calling
							// setChecked with the same state does not fire this listener again.
							_savepassword = _savePasswordCheck.isChecked();
							_savePasswordCheck.setChecked(_savepassword);
						}
					});
					// "No" unchecks the box, so the password is not saved.
					alertDialog.setNegativeButton(_context.getResources().getString(R.string.settings_sec_warning_no_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Unchecking fires onCheckedChanged again, but the isChecked test
							// above keeps it from showing another warning.
							_savePasswordCheck.setChecked(false);
						}
					});
					// The warning does not block, so the box stays checked until the user answers.
					alertDialog.show();
					}
				} // onCheckedChanged
			}
		}
