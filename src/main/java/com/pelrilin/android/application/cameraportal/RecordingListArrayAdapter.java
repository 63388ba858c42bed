/*
 * Builds the rows of a list of recorded time-line events. getView reads each event from the list
 * given to the constructor, reusing an old row view when one is offered. It fills the row with a
 * start time, an end time and a duration. Green text marks exported events. While it does this, it
 * writes the local-time strings back onto the event objects.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilin.android.iportal.json.TimeLineEvent;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class RecordingListArrayAdapter extends ArrayAdapter<TimeLineEvent> {
	  /**
	   * Same list as the one handed to the superclass. getView and getCount read it directly.
	   */
	  private List<TimeLineEvent> _timeLines = null;
	  private final Activity _context;
	  
	  public RecordingListArrayAdapter(Activity context, List<TimeLineEvent> timeLines) {
		    super(context, R.layout.search_result_row, timeLines);
		    this._context = context;
		    this._timeLines = timeLines;
		  }	
	  
	 @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row already has the right layout, so it is only inflated when none is
			// offered.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.search_result_row,
						null, false);
			}

			TextView fromText = (TextView) rowView.findViewById(R.id.start_time);
			TextView toText = (TextView) rowView.findViewById(R.id.stop_time);			
			// These fonts are read from a static field on another activity, so that field must be
			// set before any row is drawn.
			fromText.setTypeface(LoginActivity._fontRegular);
			toText.setTypeface(LoginActivity._fontRegular);				
				
			TextView lengthText = (TextView) rowView.findViewById(R.id.length);
			lengthText.setTypeface(LoginActivity._fontRegular);			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);			
			
            // ISO parser for timestamps without milliseconds
            DateTimeFormatter dateParser = ISODateTimeFormat.dateTimeNoMillis();
            
			// Positions past the end of the list return the row with its old or empty contents.
			if (_timeLines.size() > position) {
				TimeLineEvent timeLine = _timeLines.get(position);
				imageView.setImageResource(R.drawable.recording_58x58);
				
				// The exported flag is a string and accepts either "true" or "1".
				if ("true".equals(timeLine.exported) || "1".equals(timeLine.exported)){
					fromText.setTextColor(Color.rgb(0, 100, 0));
					toText.setTextColor(Color.rgb(0, 100, 0));					
				}
				else {
					fromText.setTextColor(Color.rgb(255, 255, 255));
					toText.setTextColor(Color.rgb(255, 255, 255));					
				}
					
				// Appending 'Z' makes the parser read the server time as UTC. The resulting
				// DateTime is in the default time zone, so its string is local time.
				DateTime dts = dateParser.parseDateTime(timeLine.startTime+'Z');
				timeLine.startTimeLOCAL = dts.toString();
				DateTime dte = dateParser.parseDateTime(timeLine.endTime+'Z');
				timeLine.endTimeLOCAL = dte.toString();
				Period p;
				// The epoch value means there is no pre-alarm. The duration and the "from" text
				// then use the start time instead of the pre-alarm time.
				if (timeLine.preAlarmTime.compareTo("1970-01-01T00:00:00") == 0)
				{
					p = new Period(dts,dte,PeriodType.time());
					// The ISO string from toString has 'T' replaced by a space and is cut to its
					// first 19 characters, which leaves "yyyy-MM-dd HH:mm:ss".
					fromText.setText(_context.getResources().getString(R.string.search_result_from) + " " + timeLine.startTimeLOCAL.replace("T", " ").substring(0, 19));			
				}
				else
				{
					DateTime dtp = dateParser.parseDateTime(timeLine.preAlarmTime+'Z');
					p = new Period(dtp,dte,PeriodType.time());
					timeLine.preAlarmTimeLOCAL = dtp.toString();
					fromText.setText(_context.getResources().getString(R.string.search_result_from) + " " + timeLine.preAlarmTimeLOCAL.replace("T", " ").substring(0, 19));			
				}

			    toText.setText(_context.getResources().getString(R.string.search_result_to) + " " + timeLine.endTimeLOCAL.replace("T", " ").substring(0, 19));			

			    // Each field is zero-padded to two digits, e.g. 1 h 5 min 7 s gives "01:05:07". The
			    // period is in hours, minutes and seconds only, so a day counts as 24 hours.
			    String length = 
			    								(p.getHours() <= 9 ? "0" : "") + Integer.toString(p.getHours())
							     + ":" + (p.getMinutes() <= 9 ? "0" : "") + Integer.toString(p.getMinutes())
							     + ":" + (p.getSeconds() <= 9 ? "0" : "") + Integer.toString(p.getSeconds());
			    
			    lengthText.setText(_context.getResources().getString(R.string.search_result_duration) + " " + length);
				
			}				
	
		 return rowView;
	 }
	 
	 
	 @Override
	 public int getCount() {
	     // A null list counts as empty rather than failing.
	     return _timeLines != null ? _timeLines.size() : 0;
	 }	
}
