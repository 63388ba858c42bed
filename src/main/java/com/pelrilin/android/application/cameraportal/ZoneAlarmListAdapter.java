package com.pelrilin.android.application.cameraportal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrilin.android.iportal.json.DeviceObject;
import com.pelrilin.android.iportal.json.ZoneObject;

import de.tavendo.autobahn.WebSocket;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

//****************************************************************************************
/**
 * A ZoneAlarmListAdapter adapts a list of ZoneObjects which is showed in the
 * list view on the zone and alarms page.
 * 
 * 
 */
public class ZoneAlarmListAdapter extends ArrayAdapter<ZoneObject> {
	// ************************************************************************************
	private WebSocket _siteAlarmsWebsocket = null;
	private String _username = "";
	private FacilityAndAlarmActivity _context;
	private List<ZoneObject> _zones = null;

	// ************************************************************************************
	/**
	 * Constructor for the ZoneAlarmListAdapter
	 * 
	 * @param context
	 * @param zones
	 */
	public ZoneAlarmListAdapter(FacilityAndAlarmActivity context,
			List<ZoneObject> zones, WebSocket siteAlarmsWebsocket,
			String username) {

		super(context, R.layout.zonealarmrow, zones);
		_context = context;
		_zones = zones;
		_username = username;
		_siteAlarmsWebsocket = siteAlarmsWebsocket;
	}

	// ************************************************************************************
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Parses ISO date-time without milliseconds. boughtTimeTo is reshaped into that form
		// below.
		DateTimeFormatter dateParser = ISODateTimeFormat.dateTimeNoMillis();
		View rowView = convertView;
		// A recycled row is reused as is; a new one is inflated only when none is passed in.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.zonealarmrow, null, false);
		}

		TextView zoneNameText = (TextView) rowView.findViewById(R.id.zoneName);
		zoneNameText.setTypeface(LoginActivity._fontRegular);
		final TextView descriptionText = (TextView) rowView
				.findViewById(R.id.description);
		descriptionText.setTypeface(LoginActivity._fontRegular);

		ToggleButton toggleButton = (ToggleButton) rowView
				.findViewById(R.id.toggleButton);
		toggleButton.setTypeface(LoginActivity._fontRegular);
		// When position is past the end of _zones, the row is returned without new texts, tag or
		// click listener.
		if (_zones.size() > position) {
			ZoneObject zone = _zones.get(position);

			// Storing this row's description view lets it be reached from the zone.
			zone.descriptionText = descriptionText;

			// Set the text
			zoneNameText.setText(zone.name);
			if (zone.isWaiting == false) {
				descriptionText.setText(zone.scheduleName);
			} else {
				descriptionText.setText(_context.getResources().getString(
						R.string.zonealarms_wait_for_response_message));
			}

			// alarmState 0 shows as checked (alarm on). Any other value shows unchecked.
			if (zone.alarmState == 0) {
				toggleButton.setChecked(true);

			} else {
				// Fill in the temp intrusion message
				// check buy time variable
				if (zone.devices.size() > 0) {
					DeviceObject devobj = zone.devices.get(0);
					if (devobj.hasBoughtTime) {
						// Puts 'T' at index 10, so "yyyy-MM-dd HH:mm:ss" becomes
						// "yyyy-MM-ddTHH:mm:ss". The appended "Z" makes it parse as UTC.
						// boughtTimeTo needs at least 10 characters, or replace throws.
						StringBuilder sb = new StringBuilder(devobj.boughtTimeTo);
						sb.replace(10, 11, "T");
						DateTime dt = dateParser.parseDateTime(sb.toString()+"Z");
						descriptionText.setText(devobj.boughtTimeMessage+"\n"+ this._context.getResources().getString(
								R.string.zonealarms_until_label) + ": " + dt.toString()+"\n"+this._context.getResources().getString(
										R.string.zonealarms_by_label) + ": " + devobj.boughtTimeUser);
					}
				}

				toggleButton.setChecked(false);

			}
			// The tag carries the zone because the listener reads it from the view, not from
			// position.
			toggleButton.setTag(zone);

			// Disable the toggle button if user don't have permission to set zone alarms
			// Disable the toggle button if you cant set the alarm back on
			if (zone.devices.size() > 0) {
				// Enabled only with writePermHint and either the alarm on or bought time on the
				// first device. A zone with no devices is always disabled.
				if ((zone.alarmState == 0 || zone.devices.get(0).hasBoughtTime) && zone.writePermHint) {
					toggleButton.setEnabled(true);
				} else {
					toggleButton.setEnabled(false);
				}
			} else {
				toggleButton.setEnabled(false);
			}
			// Reaction on the toggle button
			toggleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ToggleButton tb = (ToggleButton) v;
					final ZoneObject zo = (ZoneObject) tb.getTag();
					// isChecked already holds the state after the click, so false means the user
					// turned the alarm off.
					if (tb.isChecked() == false) {
						// Switching off
						// Do tracking because alarm becomes off
						if (LoginActivity._googleTracker != null) {
							LoginActivity._googleTracker.trackPageView("/android.zonealarms.switchoff");
						}

						// The activity keeps the button for the buy-time dialog, which handles
						// switching off.
						_context.setToggleButton(tb);
						_context.showDialog(FacilityAndAlarmActivity.DIALOG_BUY_TIME);

					} else {
						// If alarm is currently off and it is going to be on
						if (LoginActivity._googleTracker != null) {
							LoginActivity._googleTracker.trackPageView("/android.zonealarms.switchon");
						}
						// The click flipped it to checked. It is put back until the server
						// answers.
						tb.setChecked(false); // don't change the button until
												// we have response from server
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								_context);
						alertDialog
								.setTitle(_context
										.getResources()
										.getString(
												R.string.zonealarms_switch_on_message));
						alertDialog
								.setMessage(_context
										.getResources()
										.getString(
												R.string.zonealarms_switch_on_alarm_question));
						alertDialog
								.setPositiveButton(
										_context.getResources()
												.getString(
														R.string.zonealarms_switch_on_alarm_yes_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Send message to server
												String toggleAlarm = "KCBUYTIME { 'zoneId':'"
														+ zo.zoneId  				
														+ "', 'message':\"Larm switched on\", 'minutes':'0' }";
												// Runs the websocket send on a background thread.
												new ToggleZoneAlarm(zo.name, zo.zoneId).execute(toggleAlarm);

											}
										});
						alertDialog
								.setNegativeButton(
										_context.getResources()
												.getString(
														R.string.zonealarms_switch_on_alarm_no_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel
											}

										});
						alertDialog.show();
					}
				}
			});
		}
		return rowView;
	}

	// ************************************************************************************
	// The list must return correct number of rows and thus use ZoneObjects
	@Override
	public int getCount() {
		// A null list gives zero rows.
		return _zones != null ? _zones.size() : 0;
	}

	// ************************************************************************************
	private class ToggleZoneAlarm extends AsyncTask<String, Integer, Integer> {
		// ************************************************************************************
		private String _name;
		private String _id;

		public ToggleZoneAlarm(String name, String id) {
			_name = name;
			_id = id;
		}

		// ************************************************************************************
		protected Integer doInBackground(String... togglemsg) {

			// sites
			if (togglemsg[0] != null) {
				try {
					// Toggle zone alarm
					ZoneAlarmListAdapter.this._siteAlarmsWebsocket.sendTextMessage(togglemsg[0]);
					// Cancel check
					ZoneAlarmListAdapter.this._context.cancelAlarm(_name, _id);
				} catch (Exception ee) {
					// Dont retry and do nothing at the moment.
				}
			}
			// Always returns 0, whatever happened.
			return 0;
		}
	}
}
