/*
 * Lists saved camera views, each row with a delete button that asks for confirmation and then
 * deletes the view on the portal in a background task. The caller's list is shared with
 * ArrayAdapter, so removing an entry after a successful delete changes what both see. The list
 * view captured in getView is then given this adapter again to redraw. The portal host and
 * credentials from the constructor are used for every delete call.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrilin.android.iportal.json.CameraView;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import java.util.List;

public class CameraViewsListAdapter extends ArrayAdapter<CameraView> {

	private List<CameraView> _views = null;
	private CameraView _selView = null;
	private ListView _listView = null;
	private final Activity _context;
	private IPortalControl _ctrl = null;
	private String _portalHostName, _userName, _password;

	public CameraViewsListAdapter(Activity context, List<CameraView> views, String portalHostName, String userName, String password) {
		super(context, R.layout.cameraviewrow, views);
		this._context = context;
		this._views = views;
		_ctrl = PortalFactory.getControl("1");
		_portalHostName = portalHostName;
		_userName = userName;
		_password = password;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Kept so the delete callback can attach the adapter again; every row has the same parent.
		this._listView = (ListView)parent;
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.cameraviewrow, null,false);
		}
		
		
		TextView viewNameText = ((TextView)rowView.findViewById(R.id.cameraView));
		Button deleteButton = ((Button)rowView.findViewById(R.id.buttonDeleteView));


		if (_views.size() > position) {
			CameraView view = _views.get(position);
			viewNameText.setText( view.name );
			// The tag lets the click code find which camera view this button belongs to.
			deleteButton.setTag(view);
		}
		
		// The listener reads the camera view from the button's tag at click time, not from this
		// row's position.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CameraView cv = (CameraView) v.getTag();
				_selView = cv;
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							
							DeleteCameraViewTask delTask = new DeleteCameraViewTask() {
								@Override
								public void onPostExecute(Integer result) {
									// onPostExecute runs on the main thread, so the list can
									// change here; any result other than 200 leaves the row in
									// place.
									if (result == 200) {
										_views.remove(_view);
										// Setting the adapter again makes the list view redraw
										// without the removed row.
										_listView.setAdapter(getThis());
										
									}
									
								}
							};
							
							delTask.execute(0);
							//Yes button clicked

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
						}
					}
				};

				if (_selView != null) {

					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setMessage(_context.getResources().getString(R.string.cameraviews_delete_view_message) + " \"" + _selView.name + "\"?" )
					.setPositiveButton(_context.getResources().getString(R.string.cameraviews_delete_view_yes), dialogClickListener)
					.setNegativeButton(_context.getResources().getString(R.string.cameraviews_delete_view_no), dialogClickListener)
					.show();
				}

			}
		});
		
		return rowView;
	}
	
	@Override
	public int getCount() {		
		return _views != null ? _views.size() : 0;
	}

	/**
	 * Inside the anonymous task, this would be the task, so this method hands out the adapter.
	 */
	private CameraViewsListAdapter getThis(){return this;}
	
	private class DeleteCameraViewTask extends AsyncTask <Integer, Integer, Integer>
	{
		/** The view asked about when the task was made; a later tap on another row changes _selView. */
		final CameraView _view = _selView;

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result  = _ctrl.deleteCameraView(_portalHostName, _userName, _password, _view.id);
			return result;
			
		} 
		
	}
}
