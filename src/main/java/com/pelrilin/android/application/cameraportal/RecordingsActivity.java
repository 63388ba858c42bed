/*
 * Lets the user choose a camera and a time range, then opens SearchActivity with that range as UTC
 * strings. Each end of the range is held as local-time year, 0-based month, day, hour and minute
 * fields. onCreate sets them to the last hour, and the date-time slider dialogs overwrite them and
 * refresh the on-screen text. The search button turns the fields into UTC, while the three preset
 * buttons compute their own range from the current time. The camera arrives through
 * onActivityResult, or through intents shared with the parent LoginActivity, which onResume reads
 * once after the picker tab sets a flag.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.googlecode.android.widgets.DateSlider.labeler.TimeLabeler;
import com.pelrilin.android.iportal.rest.IPortalControl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class RecordingsActivity extends Activity {

	private Button    _searchButton;
	private Button    _todayButton;
	private Button    _last24hoursButton;
	private Button    _last7daysButton;
	private Button    _selectCameraButton;
	private TextView  _cameraNameText;
	private Button    _buttonFromDate;
	private Button    _buttonToDate;
	private TextView  _fromDateTextView;
	private TextView  _toDateTextView;
	
	private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String           _username;
	private String           _password;
	private String           _hostname;
	private String           _cameraID;
	private String           _cameraName;
	private String           _cameraDescription;
	/**
	 * UTC start of the last search, formatted "yyyy-MM-dd'T'HH:mm:ss". It is rebuilt on every
	 * search click, so it only mirrors the last request.
	 */
	private String           _utcFrom;
	private String           _fromDateTime;
	private String           _utcTo;
	private String           _toDateTime;
	private ProgressDialog   _pd         = null;
	private IPortalControl   _ctrl = null;	
	
	static final int REQUEST_CAMERA_PICK  = 0;
	static final int REQUEST_CAMERA_SEARCH = 1;
	
	
	// from
	static final int DATE_DIALOG_FROM_ID = 0;
	static final int TIME_DIALOG_FROM_ID = 1;
	/**
	 * Month fields use Calendar numbering, where 0 is January, because they are filled from
	 * Calendar.MONTH and passed straight back to GregorianCalendar.
	 */
	private int _fromYear;
	private int _fromMonth;
	private int _fromDay;
	private int _fromHour;
	private int _fromMin;

	// to
	static final int DATE_DIALOG_TO_ID = 2;
	static final int TIME_DIALOG_TO_ID = 3;
	private int _toYear;
	private int _toMonth;
	private int _toDay;
	private int _toHour;
	private int _toMin;

	/**
	 * Copies all five fields from the slider, so the chosen minute and hour replace the old ones,
	 * not just the date. It then redraws the "from" label.
	 */
	private DateSlider.OnDateSetListener _dateFromDateSetListener = 
		new DateSlider.OnDateSetListener() {

			public void onDateSet(DateSlider view, Calendar selectedDate) {
				_fromYear  = selectedDate.get(Calendar.YEAR); 
				_fromMonth = selectedDate.get(Calendar.MONTH);
				_fromDay   = selectedDate.get(Calendar.DAY_OF_MONTH);
				_fromHour  = selectedDate.get(Calendar.HOUR_OF_DAY);
				_fromMin   = selectedDate.get(Calendar.MINUTE);
				updateDateTextDisplay(_fromDateTextView, true);
			}
	};
	
	/**
	 * Same as the "from" slider listener, but it writes the "to" fields and redraws the "to"
	 * label.
	 */
	private DateSlider.OnDateSetListener _dateToDateSetListener = 
		new DateSlider.OnDateSetListener() {

			public void onDateSet(DateSlider view, Calendar selectedDate) {
				_toYear  = selectedDate.get(Calendar.YEAR); 
				_toMonth = selectedDate.get(Calendar.MONTH);
				_toDay   = selectedDate.get(Calendar.DAY_OF_MONTH);
				_toHour  = selectedDate.get(Calendar.HOUR_OF_DAY);
				_toMin   = selectedDate.get(Calendar.MINUTE);
				updateDateTextDisplay(_toDateTextView, false);
			}
	};
	
	private TimePickerDialog.OnTimeSetListener _fromTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				_fromHour = hourOfDay;
				_fromMin  = minute;
		}
	};
	
	private TimePickerDialog.OnTimeSetListener _toTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				_toHour = hourOfDay;
				_toMin  = minute;
		}
	};
	
	private DatePickerDialog.OnDateSetListener _fromDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {

	        public void onDateSet(DatePicker view, int year, int monthOfYear,
	                int dayOfMonth) {
	            _fromYear  = year;
	            _fromMonth = monthOfYear;
	            _fromDay   = dayOfMonth;
				updateDateTextDisplay(_fromDateTextView, true);
	        }};
	
	    private DatePickerDialog.OnDateSetListener _toDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {

		        public void onDateSet(DatePicker view, int year, int monthOfYear,
		                int dayOfMonth) {
		            _toYear  = year;
		            _toMonth = monthOfYear;
		            _toDay   = dayOfMonth;
					updateDateTextDisplay(_toDateTextView, false);
		        }};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings);
		// The hostname is read once here. Username and password are read from the launching intent
		// again on each click.
		_hostname = this.getIntent().getStringExtra("com.pelrilin.portal.hostname");
		
		_searchButton = (Button)findViewById(R.id.button_search);
		_searchButton.setTypeface(LoginActivity._fontRegular);
	
		_todayButton = (Button)findViewById(R.id.button_today);
		_todayButton.setTypeface(LoginActivity._fontRegular);

		_last24hoursButton = (Button)findViewById(R.id.button_last_24_hours);
		_last24hoursButton.setTypeface(LoginActivity._fontRegular);

		_last7daysButton = (Button)findViewById(R.id.button_last_7_days);
		_last7daysButton.setTypeface(LoginActivity._fontRegular);

		_selectCameraButton = (Button)findViewById(R.id.button_select_camera);
		_selectCameraButton.setTypeface(LoginActivity._fontRegular);
		
		_cameraNameText = (TextView)findViewById(R.id.cameraNameText);
		_cameraNameText.setTypeface(LoginActivity._fontRegular);
				
		_fromDateTextView = (TextView)findViewById(R.id.fromDateText);
		_fromDateTextView.setTypeface(LoginActivity._fontRegular);
		
		_buttonFromDate 	= (Button)findViewById(R.id.button_select_from_date);
		_buttonFromDate.setTypeface(LoginActivity._fontRegular);
		
	    // Search with the range set by hand. The five-argument GregorianCalendar reads the fields
	    // in the device's default zone, with seconds set to zero. The UTC formatter then shifts
	    // them. In a zone two hours ahead of UTC, a local 14:30 becomes "...T12:30:00".
	    _searchButton.setOnClickListener(new OnClickListener() {
 	           public void onClick(View v) {
 	        	   // Without a selected camera, the search stops at a toast and never builds an
 	        	   // intent.
 	        	   if (_cameraID == null || _cameraID.length() == 0) {
 	        		   NyxToast.showMessage(getThis(), getResources().getString(R.string.recordings_camera_must_be_selected_warn));
 	        		   return;
 	        	   }
 	        	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
 	        	   sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
 	        	   
 	        	   Calendar calFrom = new GregorianCalendar(
 	        			   _fromYear, _fromMonth, _fromDay, _fromHour, _fromMin);
 	        	   
 	        	   Calendar calTo = new GregorianCalendar(
 	        			   _toYear, _toMonth, _toDay, _toHour, _toMin);
 	        	   
 	        	   _utcFrom = sdf.format(calFrom.getTime());
 	        	   _utcTo   = sdf.format(calTo.getTime());	        	   
 	        	   // getParent() supplies the context because this activity runs inside a parent
 	        	   // activity, the one cast to LoginActivity for tab switching.
 	        	   Intent intent = new Intent().setClass(getParent(), SearchActivity.class);
 	        	   _username = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.username");
 	        	   _password = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.password");
 	        	   intent.putExtra("com.pelrilin.portal.username", _username);
 	        	   intent.putExtra("com.pelrilin.portal.password", _password);
 	        	   intent.putExtra("com.pelrilin.portal.hostname", _hostname);
 	        	   intent.putExtra("com.pelrilin.portal.search.utcfrom", _utcFrom);
 	        	   intent.putExtra("com.pelrilin.portal.search.utcto", _utcTo);
	        	   intent.putExtra("com.pelrilin.portal.search.cameraid", _cameraID);
	        	   intent.putExtra("com.pelrilin.portal.search.cameraname", _cameraName);
 	        	   startActivityForResult(intent, REQUEST_CAMERA_PICK);
 	           }
	     	});

	    // Range from local midnight today up to now, truncated to the minute.
	    _todayButton.setOnClickListener(new OnClickListener() {
	           public void onClick(View v) {
	    	   if (_cameraID == null || _cameraID.length() == 0) {
		      		   NyxToast.showMessage(getThis(), getResources().getString(R.string.recordings_camera_must_be_selected_warn));
		      		   return;
		      	   }
	    	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    	   sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	     	   
	    	   DateTime dtn           = new DateTime(); // now
	    	   DateTime mn            = new DateTime(dtn.getYear(), dtn.getMonthOfYear(), dtn.getDayOfMonth(), 0, 0, 0); // midnight today
	    	   // Joda months run from 1 to 12, but Calendar months start at 0, hence the -1. Joda
	    	   // month 3 becomes Calendar month 2, which is still March.
	    	   Calendar calFrom       = new GregorianCalendar(mn.getYear(), mn.getMonthOfYear() - 1, mn.getDayOfMonth(), 0, 0); // midnight today
	    	   Calendar calTo         = new GregorianCalendar(dtn.getYear(), dtn.getMonthOfYear() - 1, dtn.getDayOfMonth(), dtn.getHourOfDay(), dtn.getMinuteOfHour());

	    	   _utcFrom = sdf.format(calFrom.getTime());
	    	   _utcTo   = sdf.format(calTo.getTime());	        	   
	    	   Intent intent = new Intent().setClass(getParent(), SearchActivity.class);
	    	   _username = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.username");
	    	   _password = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.password");
	    	   intent.putExtra("com.pelrilin.portal.username", _username);
	    	   intent.putExtra("com.pelrilin.portal.password", _password);
	    	   intent.putExtra("com.pelrilin.portal.hostname", _hostname);
	    	   intent.putExtra("com.pelrilin.portal.search.utcfrom", _utcFrom);
	    	   intent.putExtra("com.pelrilin.portal.search.utcto", _utcTo);
        	   intent.putExtra("com.pelrilin.portal.search.cameraid", _cameraID);
        	   intent.putExtra("com.pelrilin.portal.search.cameraname", _cameraName);
	    	   startActivityForResult(intent, REQUEST_CAMERA_PICK);
	           }
	     	});

	    // Range from the same local clock time one day earlier up to now. Both ends are truncated
	    // to the minute and converted to UTC as in the search button.
	    _last24hoursButton.setOnClickListener(new OnClickListener() {
	           public void onClick(View v) {
	           if (_cameraID == null || _cameraID.length() == 0) {
	        		   NyxToast.showMessage(getThis(), getResources().getString(R.string.recordings_camera_must_be_selected_warn));
	        		   return;
	        	   }
	    	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    	   sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	     	   
	    	   DateTime dtn           = new DateTime(); // now
	    	   DateTime dtf            = dtn.minusDays(1);
	    	   Calendar calFrom       = new GregorianCalendar(dtf.getYear(), dtf.getMonthOfYear() - 1, dtf.getDayOfMonth(), dtf.getHourOfDay(), dtf.getMinuteOfHour());
	    	   Calendar calTo         = new GregorianCalendar(dtn.getYear(), dtn.getMonthOfYear() - 1, dtn.getDayOfMonth(), dtn.getHourOfDay(), dtn.getMinuteOfHour());

	    	   _utcFrom = sdf.format(calFrom.getTime());
	    	   _utcTo   = sdf.format(calTo.getTime());	        	   
	    	   Intent intent = new Intent().setClass(getParent(), SearchActivity.class);
	    	   _username = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.username");
	    	   _password = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.password");
	    	   intent.putExtra("com.pelrilin.portal.username", _username);
	    	   intent.putExtra("com.pelrilin.portal.password", _password);
	    	   intent.putExtra("com.pelrilin.portal.hostname", _hostname);
	    	   intent.putExtra("com.pelrilin.portal.search.utcfrom", _utcFrom);
	    	   intent.putExtra("com.pelrilin.portal.search.utcto", _utcTo);
        	   intent.putExtra("com.pelrilin.portal.search.cameraid", _cameraID);
        	   intent.putExtra("com.pelrilin.portal.search.cameraname", _cameraName);
	    	   startActivityForResult(intent, REQUEST_CAMERA_PICK);
	           }
	     	});
	    
	    // Same as the 24-hour preset, but the start is seven days back.
	    _last7daysButton.setOnClickListener(new OnClickListener() {
	           public void onClick(View v) {
	           if (_cameraID == null || _cameraID.length() == 0) {
	        		   NyxToast.showMessage(getThis(), getResources().getString(R.string.recordings_camera_must_be_selected_warn));
	        		   return;
	        	   }
	    	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    	   sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	     	   
	    	   DateTime dtn           = new DateTime(); // now
	    	   DateTime dtf            = dtn.minusDays(7);
	    	   Calendar calFrom       = new GregorianCalendar(dtf.getYear(), dtf.getMonthOfYear() - 1, dtf.getDayOfMonth(), dtf.getHourOfDay(), dtf.getMinuteOfHour());
	    	   Calendar calTo         = new GregorianCalendar(dtn.getYear(), dtn.getMonthOfYear() - 1, dtn.getDayOfMonth(), dtn.getHourOfDay(), dtn.getMinuteOfHour());

	    	   _utcFrom = sdf.format(calFrom.getTime());
	    	   _utcTo   = sdf.format(calTo.getTime());	        	   
	    	   Intent intent = new Intent().setClass(getParent(), SearchActivity.class);
	    	   _username = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.username");
	    	   _password = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.password");
	    	   intent.putExtra("com.pelrilin.portal.username", _username);
	    	   intent.putExtra("com.pelrilin.portal.password", _password);
	    	   intent.putExtra("com.pelrilin.portal.hostname", _hostname);
	    	   intent.putExtra("com.pelrilin.portal.search.utcfrom", _utcFrom);
	    	   intent.putExtra("com.pelrilin.portal.search.utcto", _utcTo);
        	   intent.putExtra("com.pelrilin.portal.search.cameraid", _cameraID);
        	   intent.putExtra("com.pelrilin.portal.search.cameraname", _cameraName);
	    	   startActivityForResult(intent, REQUEST_CAMERA_PICK);
	           }
	     	}); 
	    
	    
	    // Starts the camera picker without an activity result. It writes credentials and a picker
	    // flag onto LoginActivity's shared cameraIntent, then switches the parent to tab 0. The
	    // flag is what onResume checks when this tab comes back.
	    _selectCameraButton.setOnClickListener(new OnClickListener() {
	           public void onClick(View v) {
	        	   if (LoginActivity._googleTracker != null) {
	       		        LoginActivity._googleTracker.trackPageView("/android.recordings.camerapick");
	       		}
	        	   
	        	   _username = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.username");
	        	   _password = RecordingsActivity.this.getIntent().getStringExtra("com.pelrilin.portal.password");
	        	   LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.username", _username);
	        	   LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.password", _password);
	        	   LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.hostname", _hostname);
	        	   LoginActivity.cameraIntent.putExtra("com.pelrilin.portal.camerasactivity.camerapicker", true);
        	       ((LoginActivity)getParent()).switchTab(0);
	          }
	     	});
	    
	    _buttonFromDate.setOnClickListener(new OnClickListener() {
		           public void onClick(View v) {
		        	 if (LoginActivity._googleTracker != null) {
		       		        LoginActivity._googleTracker.trackPageView("/android.recordings.datepick");
		       	    }
		        	   
		        	 showDialog(DATE_DIALOG_FROM_ID);
		          }
		     	});
	    
	    // to
	    _toDateTextView = (TextView)findViewById(R.id.toDateText);
		_toDateTextView.setTypeface(LoginActivity._fontRegular);
		
		_buttonToDate 	= (Button)findViewById(R.id.button_select_to_date);
		_buttonToDate.setTypeface(LoginActivity._fontRegular);
		
		_buttonToDate.setOnClickListener(new OnClickListener() {
			           public void onClick(View v) {
			        	 if (LoginActivity._googleTracker != null) {
			       		        LoginActivity._googleTracker.trackPageView("/android.recordings.datepick");
			       	    }
			        	   
			        	 showDialog(DATE_DIALOG_TO_ID);
			          }
			     	});
		
		// Default range is the last hour. The "to" fields take the current local time first,
		// because the same Calendar is then moved back.
		Calendar c = Calendar.getInstance();
		_toYear     = c.get(Calendar.YEAR);
		_toMonth    = c.get(Calendar.MONTH);
		_toDay      = c.get(Calendar.DAY_OF_MONTH);
		_toHour     = c.get(Calendar.HOUR_OF_DAY);
		_toMin      = c.get(Calendar.MINUTE); 
		
		// Calendar.add carries the change into the date fields. At 00:20 now, "from" becomes 23:20
		// on the previous day, with the day, month or year rolled back as needed.
		c.add(Calendar.HOUR, -1); // back off 1 hour from now
		_fromYear     = c.get(Calendar.YEAR);
		_fromMonth    = c.get(Calendar.MONTH);
		_fromDay      = c.get(Calendar.DAY_OF_MONTH);
		_fromHour     = c.get(Calendar.HOUR_OF_DAY);
		_fromMin      = c.get(Calendar.MINUTE);
		
		// This is a static field on the DateSlider library's labeler class, so the value applies
		// to every slider built afterwards in the process, not only here.
		TimeLabeler.MINUTEINTERVAL = 5;
		updateDateTextDisplay(_fromDateTextView, true);
		updateDateTextDisplay(_toDateTextView, false);
	}
	
	/**
	 * Anonymous click listeners need the activity as a context, and inside them a bare `this` is
	 * the listener.
	 */
	private Activity getThis() {
		return this;
	}
    
	/**
	 * Rebuilds a Calendar from the chosen end's fields and shows it as "yyyy-MM-dd HH:mm" in the
	 * device's zone. The label therefore shows local time, while searches send UTC.
	 */
	private void updateDateTextDisplay(final TextView v, final boolean from) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		Calendar cal;
		if (from) {
			cal = new GregorianCalendar(_fromYear, _fromMonth, _fromDay, _fromHour, _fromMin);
		} else {
			cal = new GregorianCalendar(_toYear, _toMonth, _toDay, _toHour, _toMin);
		}
		
		String localTime = sdf.format(cal.getTime());
		
		v.setText(localTime);
	}
	
	private void updateTimeTextDisplay(final TextView v, boolean from) {
		SimpleDateFormat sdf = new SimpleDateFormat("kk:mm:ss");
		
		Calendar cal;
		if (from) {
			cal = new GregorianCalendar(_fromYear, _fromMonth, _fromDay, _fromHour, _fromMin);
		} else {
			cal = new GregorianCalendar(_toYear, _toMonth, _toDay, _toHour, _toMin);
		}
		
		String localTime = sdf.format(cal.getTime());
		
		v.setText(localTime);
	}
	
	/**
	 * Activity calls this only the first time each id is shown and reuses that dialog afterwards.
	 * So the slider's starting value comes from the fields as they were at that first opening. Ids
	 * with no case return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar c;
		c = new GregorianCalendar(_fromYear, _fromMonth, _fromDay, _fromHour, _fromMin);
		
		switch (id) {
		
		case DATE_DIALOG_FROM_ID:
			// Each slider opens on its own end of the range, so the "to" case replaces c with the
			// "to" fields.
			c = new GregorianCalendar(_fromYear, _fromMonth, _fromDay, _fromHour, _fromMin);
			return new DateTimeSlider(this, _dateFromDateSetListener, c);
		
		case TIME_DIALOG_FROM_ID:
			return new TimePickerDialog(this, _fromTimeSetListener, _fromHour, _fromMin, true);
			
		case DATE_DIALOG_TO_ID:
			c = new GregorianCalendar(_toYear, _toMonth, _toDay, _toHour, _toMin);
			return new DateTimeSlider(this, _dateToDateSetListener, c);

		case TIME_DIALOG_TO_ID:
			return new TimePickerDialog(this, _toTimeSetListener, _toHour, _toMin, true);
		}
		return null;
	}
	
	@Override
	public void onResume()  {
		super.onResume();
		// Portrait is forced only while the activity is in front, and onPause releases it.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		if (LoginActivity._googleTracker != null) {
		   LoginActivity._googleTracker.trackPageView("/android.recordings");
		}
		
		// the camera picker tab hands its selection back through the shared intents
    	boolean cameraPickerWasCalled = LoginActivity.cameraIntent.getBooleanExtra("com.pelrilin.portal.camerasactivity.camerapicker", false);
    	
    	// The flag is set only by the select-camera button. When it is present, the picker tab has
    	// left its choice in LoginActivity.recordingsIntent.
    	if (cameraPickerWasCalled) {
    		_cameraName        = LoginActivity.recordingsIntent.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.name");
    		_cameraID          = LoginActivity.recordingsIntent.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.camera_id");
        	_cameraDescription = LoginActivity.recordingsIntent.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.description");
    		_cameraNameText.setText(_cameraName);
    		
    		// Removing the flag makes later resumes skip this block. Otherwise each return to the
    		// tab would reload the same picker result.
    		LoginActivity.cameraIntent.removeExtra("com.pelrilin.portal.camerasactivity.camerapicker");
    	}
	}
	
	@Override
	public void onPause()  {
		super.onPause();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent leaves the current camera untouched, whatever the request code.
		if (data != null) {
			switch (requestCode) {
				// Search launches use REQUEST_CAMERA_PICK, so any data they return is read for
				// camera name, id and description under the picker's keys.
				case REQUEST_CAMERA_PICK: {
					_cameraName        = data.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.name");
					_cameraID          = data.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.camera_id");
		        	_cameraDescription = data.getStringExtra("com.pelrilin.portal.camerasactivity.camerapicker.description");
					_cameraNameText.setText(_cameraName);
			    }
			break;
			}
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }
	
}
