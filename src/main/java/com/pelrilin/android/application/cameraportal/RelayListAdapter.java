/*
 * Shows one row per relay, with its name and a toggle button, and sends a toggle request when that
 * button is clicked. getView either reuses or inflates a row, binds the relay at that position and
 * stores the relay as the button's tag. The click listener reads the tag back, updates the relay's
 * state and starts ToggleRelayTask. That task calls the portal control with the relay's camera ID,
 * host name and index.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrilin.android.iportal.json.Relay;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import java.util.List;

public class RelayListAdapter extends ArrayAdapter<Relay>
{
	private final Activity _context;
	/**
	 * This is the same list handed to the superclass; getCount and getView read it directly.
	 */
	private List<Relay> _relays = null;
	
	public RelayListAdapter(Activity context, List<Relay> relays) 
	{
		super(context, R.layout.relayrow, relays);
		_context = context;
		_relays = relays;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) 
	{
		View rowView = convertView;
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.relayrow, null, false);
		}

		TextView relayNameText = (TextView) rowView.findViewById(R.id.relayName);
		relayNameText.setTypeface(LoginActivity._fontRegular);
		final ToggleButton toggleButton = (ToggleButton) rowView.findViewById(R.id.toggleButton);
		toggleButton.setTypeface(LoginActivity._fontRegular);
		
		// Rows are bound only when the position is inside the list; otherwise a recycled row keeps
		// the name, state and listener it had before.
		if(_relays.size() > position)
		{
			Relay relay = _relays.get(position);
			relayNameText.setText(relay.name);
			toggleButton.setChecked(relay.state);
			// On click the relay is read from the tag rather than captured, so a recycled row's
			// button acts on the relay bound to it last.
			toggleButton.setTag(relay);

			toggleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Relay rel = (Relay) toggleButton.getTag();
					// Kept on the relay, so a redrawn row shows the state just sent.
					rel.state = toggleButton.isChecked();
					new ToggleRelayTask(rel.cameraID, rel.portalHostName, rel.idx).execute(0);
				}
			});
		}
		return rowView;
	}
	
	@Override
	public int  getCount()
	{
		// A null list counts as empty, so no rows are drawn.
		return  (_relays != null) ? _relays.size() : 0;
	}

	private class ToggleRelayTask extends AsyncTask<Integer, Integer, Integer>
	{
		private String _cameraid = null;
		private int _idx = -1;
		private String _portalhostname = null;
		
		ToggleRelayTask(String cameraid, String portalhostname, int idx)
		{
			_cameraid = cameraid;
			_portalhostname = portalhostname;
			_idx = idx;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			IPortalControl ctrl = PortalFactory.getControl("1");
			ctrl.toggleRelay(_portalhostname, _cameraid, _idx);
			return 0;
		}
	}
}
