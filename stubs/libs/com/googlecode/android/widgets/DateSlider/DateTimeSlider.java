// Stand-in for the DateSlider widget library: a dialog to pick a date and a time, built in code
// from a DatePicker and a 24-hour TimePicker. Minutes are rounded down to steps of
// TimeLabeler.MINUTEINTERVAL. OK hands the chosen time to the listener, Cancel does not.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.googlecode.android.widgets.DateSlider.labeler.TimeLabeler;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
	private final OnDateSetListener _listener;
	private final Calendar _initialTime;
	private DatePicker _datePicker;
	private TimePicker _timePicker;

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		_listener = listener;
		_initialTime = (Calendar)initialTime.clone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();

		_datePicker = new DatePicker(context);
		_datePicker.setCalendarViewShown(false);
		_datePicker.updateDate(_initialTime.get(Calendar.YEAR), _initialTime.get(Calendar.MONTH), _initialTime.get(Calendar.DAY_OF_MONTH));
		_timePicker = new TimePicker(context);
		_timePicker.setIs24HourView(true);
		_timePicker.setHour(_initialTime.get(Calendar.HOUR_OF_DAY));
		_timePicker.setMinute(roundMinute(_initialTime.get(Calendar.MINUTE)));

		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar selected = Calendar.getInstance();
				selected.clear();
				selected.set(_datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth(), _timePicker.getHour(), roundMinute(_timePicker.getMinute()));
				dismiss();
				if (_listener != null) {
					_listener.onDateSet(DateTimeSlider.this, selected);
				}
			}
		});
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(_datePicker);
		layout.addView(_timePicker);
		layout.addView(buttons);
		setContentView(layout);
	}

	private static int roundMinute(int minute) {
		return minute / TimeLabeler.MINUTEINTERVAL * TimeLabeler.MINUTEINTERVAL;
	}
}
