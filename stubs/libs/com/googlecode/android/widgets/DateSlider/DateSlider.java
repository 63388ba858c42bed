// Stand-in for the DateSlider widget library: the base of its picker dialogs and the listener
// that gets the chosen time.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;

import java.util.Calendar;

public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected DateSlider(Context context) {
		super(context);
	}
}
