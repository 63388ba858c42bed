/*
 * Searches one camera's recordings between two UTC times and lists them, and a tap on an entry
 * extracts, downloads and plays that recording. Host, credentials, camera and time range come from
 * extras on the starting intent. onCreate runs the search on a worker thread and posts the new
 * adapter back to the UI thread. onListItemClick extracts a URL, downloads it to a temp file
 * through downloadFile and starts MediaPlayerActivity with that path. onActivityResult later
 * deletes the file and marks the event exported, and both flows share the progress dialog in _pd.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelrilin.android.iportal.json.TimeLineEvent;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SearchActivity extends ListActivity {
	private ProgressDialog _pd = null;
	private IPortalControl _ctrl = null;
	/**
	 * Written by the search thread and then read by the UI runnable that builds the adapter.
	 */
	private List<TimeLineEvent> _timeLineEvents = null;
	private RecordingListArrayAdapter _adapter = null;
	private String _username;
	private String _password;
	private String _hostname;
	private String _cameraID;
	private String _cameraName;
	private String _utcFrom;
	private String _utcTo;
	/**
	 * The event last tapped; onActivityResult marks it exported when the player returns.
	 */
	private TimeLineEvent _timeLineEvent = null;
	private String _fromTime;
	private String _previewRecUrl;
	private Intent _previewRecIntent = null;
	/**
	 * Path of the temp file written by downloadFile, deleted again in onActivityResult.
	 */
	private String _downloadedFile;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		
		// The divider fades from transparent through white and back to transparent, drawn one
		// pixel high.
		getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT}));
		getListView().setDividerHeight(1);
		
		_username = getIntent().getStringExtra("com.pelrilin.portal.username");
		_password = getIntent().getStringExtra("com.pelrilin.portal.password");
		_hostname = getIntent().getStringExtra("com.pelrilin.portal.hostname");
		_utcFrom = getIntent().getStringExtra("com.pelrilin.portal.search.utcfrom");
		_utcTo = getIntent().getStringExtra("com.pelrilin.portal.search.utcto");
		_cameraID = getIntent().getStringExtra("com.pelrilin.portal.search.cameraid");
		_cameraName = getIntent().getStringExtra("com.pelrilin.portal.search.cameraname");
		
		// Both fields start as null on a new instance, so here the control is fetched and a fresh
		// dialog is shown.
		if (_ctrl == null)
			_ctrl = PortalFactory.getControl("1");

		if (_pd == null) 
			_pd = ProgressDialog.show(this, "", getResources().getString(R.string.searching_message));
		else if (!_pd.isShowing())
			_pd.show();
		
		
		Thread t = new Thread(){
			public void run(){
				try {

					_timeLineEvents = _ctrl.searchRecordings(_hostname, _cameraID, _utcFrom, _utcTo, _username, _password);

					// Views may only be changed on the UI thread, so dismissing the dialog and
					// setting the adapter are posted back to it.
					SearchActivity.this.runOnUiThread(new Runnable(){
						public void run(){
							if (_pd.isShowing())
								_pd.dismiss();

							_adapter = new RecordingListArrayAdapter(getThis(), _timeLineEvents);
							setListAdapter(_adapter);
						}
					});

				} catch (Exception e) {
					// A failed search only closes the dialog, leaving the list empty with no
					// message.
					SearchActivity.this.runOnUiThread(new Runnable(){
						public void run(){
							if (_pd.isShowing())
								_pd.dismiss();
						}
					});
				}
			}
		};
		t.start();
	}

	public void onResume(){
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void onPause(){
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		if (_pd != null && _pd.isShowing())
			_pd.dismiss();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (LoginActivity._googleTracker != null)
			LoginActivity._googleTracker.trackPageView("/android.recordings.play");
		
		_timeLineEvent = (TimeLineEvent) getListAdapter().getItem(position);
		
		// The clip starts at the pre-alarm time unless that equals "1970-01-01T00:00:00". For
		// example, with that value and startTime "10:00", the extract runs from 10:00 to endTime.
		if (_timeLineEvent.preAlarmTime.compareTo("1970-01-01T00:00:00") == 0)
			_fromTime = new String(_timeLineEvent.startTime);
		else
			_fromTime = new String(_timeLineEvent.preAlarmTime);
		
		if (_ctrl == null)
			_ctrl = PortalFactory.getControl("1");
		
		// Reuses the dialog left from the search, switching its message to the loading text.
		if (_pd == null) 
			_pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading_video_message));
		else
		{
			_pd.setMessage(getResources().getString(R.string.loading_video_message));
			_pd.show();
		}
		
		Thread t = new Thread(){
			public void run(){
				try {
					_previewRecUrl = _ctrl.extractRecording(_hostname, _cameraID, _fromTime, _timeLineEvent.endTime, _username, _password);
					
					// A null or empty URL skips the download and playback entirely.
					if (_previewRecUrl != null && _previewRecUrl.length() > 0) {
						_downloadedFile = downloadFile(_previewRecUrl);
						
						_previewRecIntent = new Intent().setClass(getThis(), MediaPlayerActivity.class);
						_previewRecIntent.putExtra("media", 4);
						_previewRecIntent.putExtra("source", _downloadedFile);
						_previewRecIntent.putExtra("cameraname", _cameraName);
						
						SearchActivity.this.runOnUiThread(new Runnable(){
							public void run(){
								if (_pd.isShowing())
									_pd.dismiss();
								
								startActivityForResult(_previewRecIntent, 0);
							}
						});

					}
					
					// This also runs after the play runnable has been posted; in the no-URL case
					// it is what closes the dialog.
					if (_pd.isShowing())
						_pd.dismiss();

				} catch (Exception e) {
					if (_pd.isShowing())
						_pd.dismiss();
				}
			}
		};
		t.start();
	}

	/**
	 * A network or file error is thrown on, so that the caller plays nothing.
	 */
	private String downloadFile(String path) throws Exception {
		// The empty default is never returned, because any failure inside the try is rethrown.
		String tempPath = "";

		try
		{
			HttpParams params = new BasicHttpParams();
			DefaultHttpClient httpclient = new DefaultHttpClient(params);
			IPortalControl ctrl = PortalFactory.getControl("1");
			// Shares the portal control's cookie store, so the download request sends the same
			// cookies as the extract call.
			httpclient.setCookieStore(ctrl.getCookieStore());

			HttpGet httpget = new HttpGet(URI.create(path));
			HttpResponse res = httpclient.execute(httpget);

			InputStream inputStream = new DataInputStream(res.getEntity().getContent());
			// The suffix "dat" has no dot, so the file is named like mediaplayertmp123dat in the
			// default temp directory.
			File temp = File.createTempFile("mediaplayertmp", "dat");
			tempPath = temp.getAbsolutePath();
			FileOutputStream out = new FileOutputStream(temp);

			// Copies 128 bytes at a time and stops when read returns -1 at end of stream, or 0.
			byte buf[] = new byte[128];
			do
			{
				int numread = inputStream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
			} while (true);
			out.close();
			inputStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		return tempPath;
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When no event was tapped, the path to delete comes from the result's "source" extra.
		// Otherwise the stored download path is deleted, the event is flagged exported, and the
		// list redraws to show it.
		if (_timeLineEvent == null && data != null)
		{
			_downloadedFile = data.getStringExtra("source");
			
			File source = new File(_downloadedFile);
			source.delete();
		}
		else
		{
			File source = new File(_downloadedFile);
			source.delete();
			
			_timeLineEvent.exported = "true";
			
			_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Gives the anonymous Thread and Runnable classes the activity itself, where this would mean
	 * the inner object.
	 */
	private Activity getThis(){
		return SearchActivity.this;
	}

}
