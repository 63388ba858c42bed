// Stand-in for the DateSlider widget library: the minute step of the time slider.
package com.googlecode.android.widgets.DateSlider.labeler;

public class TimeLabeler {
	public static int MINUTEINTERVAL = 15;
}
