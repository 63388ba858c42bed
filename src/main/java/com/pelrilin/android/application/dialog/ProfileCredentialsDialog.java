/*
 * Shows a dialog that asks for a username and a password, prefilled from the constructor, and
 * hands what the user typed to a ReadyListener when OK is pressed. The listener's boolean answer
 * decides what happens next: true closes the dialog, and false keeps it open for another try.
 * Cancel closes it without calling the listener. All fonts come from typefaces held in static
 * fields of LoginActivity.
 */
package com.pelrilin.android.application.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrilin.android.application.cameraportal.LoginActivity;
import com.pelrilin.android.application.cameraportal.R;

//**********************************************************************************************
/**
 * A ProfileCredentialsDialog class represents the dialog where you enter a 
 * username and a password.
 * 
 */
 public class ProfileCredentialsDialog extends Dialog
{
	//******************************************************************************************
	private EditText _usernameText;
	private EditText _passwordText;
	private ReadyListener _readyListener;
	private String _username;
	private String _password;
	private boolean _savepassword;
	private boolean _cancelled = true;
	private Context _context;
	
	//******************************************************************************************
	public interface ReadyListener
	{
		/**
		 * Called only from the OK handler, always with cancelled false. Returning true accepts the
		 * credentials and closes the dialog; returning false keeps it showing.
		 */
		public boolean profileSettingsDone(String username, String password, boolean cancelled);
	}
	
	//******************************************************************************************
	/**
	 * Constructor for the dialog
	 * 
	 * @param context
	 * @param readyListener
	 * @param username
	 * @param password
	 */
	public ProfileCredentialsDialog(Context context, ReadyListener readyListener, String username, String password)
	{
		super(context);
		_readyListener = readyListener;
		_username = username;
		_password = password;
		_context = context;
	}
	
	//******************************************************************************************
	@Override
	protected void onStop()
	{
		super.onStop();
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
		// The layout must be set before the lookups below, since each findViewById searches this
		// content view.
		setContentView(R.layout.profile_credentials_dialog);
		
		// android.R.id.title is the dialog's built-in title view. It is styled here and given the
		// text saying credentials are needed, at 24 scaled pixels.
		TextView title = (TextView)findViewById(android.R.id.title);
		title.setTypeface(LoginActivity._fontBold);
	    title.setText(_context.getResources().getString(R.string.user_credentials_is_needed));
	    title.setTextSize(24);
	    
	    TextView name = (TextView)findViewById(R.id.userNameLabel);
	    name.setTypeface(LoginActivity._fontRegular);
	    
	    // The same view is looked up again as an EditText further down, so both references point
	    // to the username field.
	    TextView nameEdit = (TextView)findViewById(R.id.userNameEdit);
	    nameEdit.setTypeface(LoginActivity._fontRegular);
	    
	    TextView pass = (TextView)findViewById(R.id.passwordLabel);
	    pass.setTypeface(LoginActivity._fontRegular);	    
	    
	    Button btOk = (Button)findViewById(R.id.okButton);
	    btOk.setTypeface(LoginActivity._fontRegular);
	    
	    Button btCancel = (Button)findViewById(R.id.cancelButton);
	    btCancel.setTypeface(LoginActivity._fontRegular);
	    
		btOk.setOnClickListener(new OKListener());
		btCancel.setOnClickListener(new CANCELListener());
		// Widens the dialog by editing the width in the window's attribute object.
		getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		_usernameText = (EditText)findViewById(R.id.userNameEdit);
		// Prefills both fields from the constructor arguments so the user only has to correct what
		// is wrong.
		_usernameText.setText(_username);
		_passwordText = (EditText)findViewById(R.id.passwordEdit);
		_passwordText.setText(_password);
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
			// Cleared before the callback so the listener sees a confirmed entry rather than the
			// default cancelled state.
			_cancelled = false;
			_username = _usernameText.getText().toString();
			_password = _passwordText.getText().toString();
			// Calling show() on a dialog that is already showing leaves it open with the typed
			// text intact, so the user can correct the entry and press OK again.
			if (_readyListener.profileSettingsDone(_username, _password, _cancelled))
				dismiss();
			else
				show(); // Try again
		}
	}
	
	//******************************************************************************************
	private class CANCELListener implements View.OnClickListener
	{
		//******************************************************************************************
		public void onClick(View v)
		{
			// Closes without calling the listener, so the caller receives no result for a cancel.
			dismiss();
		}
	}
}
