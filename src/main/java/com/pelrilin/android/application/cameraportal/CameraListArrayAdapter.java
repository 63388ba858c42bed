/*
 * Shows camera groups and cameras as list rows and searches a tree of them by name. getView and
 * getCount read _cameraGroups, while ArrayAdapter keeps its own list that CamFilter empties and
 * refills, so after a filter both hold the same entries. A non-empty filter walks each top group's
 * subtree, keeps cameras whose name contains the text, one per MAC, and exposes them through
 * getSearchGroups. An empty filter puts the top-level list back and clears the search result.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilin.android.iportal.json.CameraGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class CameraListArrayAdapter extends ArrayAdapter<CameraGroup> implements Filterable {

	private List<CameraGroup> _cameraGroups = null;
	/**
	 * Non-null only while a non-empty search result is shown.
	 */
	private List<CameraGroup> _searchGroups = null;
	private List<CameraGroup> _topCameraGroups = null;
	private boolean _multiSelect = false;
	private final Activity _context;

	public CameraListArrayAdapter(Activity context, List<CameraGroup> cameras,  List<CameraGroup> topcameras, boolean multiselect) {
		// A copy, so that the filter's remove and add leave the caller's list (part of the tree) alone.
		super(context, R.layout.camrow, cameras != null ? new ArrayList<CameraGroup>(cameras) : null);
		this._context = context;
		this._cameraGroups = cameras;
		this._topCameraGroups = topcameras;
		_multiSelect = multiselect;
	}

	List<CameraGroup> getSearchGroups() { return _searchGroups;}

	public void setMultiSelect(boolean multiselect) { _multiSelect = multiselect; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.camrow, null,false);
		}
		
		
		CheckBox check = ((CheckBox)rowView.findViewById(R.id.cameraCheckBox));
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		textView.setTypeface(LoginActivity._fontRegular);
		TextView textViewDescription = (TextView) rowView.findViewById(R.id.description);
		textViewDescription.setTypeface(LoginActivity._fontRegular);		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);


		// A position beyond the list leaves the row as a reused view last showed it.
		if (_cameraGroups.size() > position) {
			CameraGroup group = _cameraGroups.get(position);
			check.setChecked(group.selected);
			// Folders get the group icon and never a checkbox; cameras show a checkbox only in
			// multi-select mode.
			if(group.type.compareTo("folder") == 0 ) {
				imageView.setImageResource(R.drawable.group_58x58);
				check.setVisibility(View.INVISIBLE);	
			} else {
				imageView.setImageResource(R.drawable.cameras_58x58);
				if (_multiSelect)
					check.setVisibility(View.VISIBLE);
				else
					check.setVisibility(View.INVISIBLE);

			}

			// Both branches set typeface and text because a reused row may still carry the other
			// style.
			if (group.selected) {
				textView.setTypeface(LoginActivity._fontBoldItalic);
				SpannableString content = new SpannableString(group.name);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				textView.setText(content);
			} else {
				textView.setTypeface(LoginActivity._fontRegular);
				textView.setText(group.name);
			}
			textViewDescription.setText(group.description);
		}
		return rowView;
	}


	private class CamFilter extends Filter {
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			try
			{
				// Empties the adapter's own list one item at a time; getItem on an empty list
				// throws, and the catch ends the loop.
				while(true) {
					CameraGroup g = getItem(0);
					if(g != null) {
						remove(g);
					} else
						break;
				}
			}
			catch(Exception e)
			{
			}

			// getView and getCount now read the result list itself, while the adapter's own list
			// gets the same entries added below.
			_cameraGroups = _searchGroups = (List<CameraGroup>) results.values;
			if (_searchGroups != null) {
				for (int i=0; i <  _searchGroups.size(); i++) {
					add(_searchGroups.get(i) );
				}
			}
			// An empty filter shows the whole top list, which is no search result: back then goes up.
			if (prefix.length() == 0)
				_searchGroups = null;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// Matching ignores case: the text is lower-cased here and each name in
			// getCamListBasedOnfilter, so "Door" matches "Front door".
			if (prefix.length() != 0) {
				List<CameraGroup> newList = new ArrayList<CameraGroup>();
				// unique by MAC over the whole tree, not only below each top group
				TreeSet<String> deviceMacs = new TreeSet<String>();
				for (int j=0; j <  _topCameraGroups.size(); j++) {
					CameraGroup g = _topCameraGroups.get(j); 
					List<CameraGroup> l = getCamListBasedOnfilter ( g, prefix.toString().toLowerCase());
					// A camera found under several top groups is kept once, from the first group
					// in list order.
					for (int i=0; i<l.size(); i++)
						if (deviceMacs.add(l.get(i).mac))
							newList.add(l.get(i));
				}
				results.values = newList;
				results.count = newList.size();
			}
			else {
				// An empty filter returns the top-level groups themselves.
				results.values = _topCameraGroups;
				results.count = _topCameraGroups.size();
				_searchGroups = null;
			}
			return results;
		}


		// collects the matching cameras below the group, unique by MAC
		private List<CameraGroup>  getCamListBasedOnfilter (CameraGroup cameraGroup, String filter) {
			TreeSet<String> deviceMacs = new TreeSet<String>();
			List<CameraGroup> response = new ArrayList<CameraGroup>();
			// A node with children is never tested itself; only leaves can match, and a leaf
			// folder never does.
			if (cameraGroup.children != null && cameraGroup.children.size() > 0) {
				for (int i=0; i < cameraGroup.children.size(); i++) {
					List<CameraGroup> cameras =   getCamListBasedOnfilter(cameraGroup.children.get(i), filter);
					for (int a=0; a < cameras.size(); a++) {
						// Folders are excluded again here, and a MAC already taken from an earlier
						// child is skipped.
						if((cameras.get(a).type.compareTo("folder") != 0 ) && !deviceMacs.contains(cameras.get(a).mac) ){
							deviceMacs.add(cameras.get(a).mac);
							response.add(cameras.get(a));
						}
					}
				}
			}
			else  {
				if ((cameraGroup.type.compareTo("folder") != 0 ) && !deviceMacs.contains(cameraGroup.mac)	&& cameraGroup.name.toLowerCase().contains(filter)) {
					deviceMacs.add(cameraGroup.mac);
					response.add(cameraGroup);
				}
			}
			return response;
		}
	}

	@Override
	public Filter getFilter() {
		Filter filter = new CamFilter();
		return filter;
	}

	@Override
	public int getCount() {
		// Counts the shown list rather than ArrayAdapter's own one, and gives 0 before any list is
		// set.
		return _cameraGroups != null ? _cameraGroups.size() : 0;
	}

}
