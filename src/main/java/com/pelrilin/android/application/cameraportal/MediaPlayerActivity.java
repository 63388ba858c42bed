/*
 * Plays the media at the "source" path from the intent on a SurfaceView, titled with the
 * "cameraname" extra. onCreate sets the data source, prepares and starts the player synchronously,
 * while the video display is attached only later, when surfaceCreated hands over the holder.
 * Natural completion, the back key and a failed prepare all leave through done(), and the player
 * is released in onDestroy.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a downloaded recording. Finishes with the "source" path in its result, so the caller can
 * delete the file.
 */
public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	private MediaPlayer _player = null;
	private String _source = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer);

		_source = getIntent().getStringExtra("source");
		setTitle(getIntent().getStringExtra("cameraname"));

		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		surface.getHolder().addCallback(this);

		_player = new MediaPlayer();
		_player.setOnCompletionListener(this);
		try {
			_player.setDataSource(_source);
			_player.prepare();
			_player.start();
		} catch (Exception e) {
			NyxToast.showMessage(this, getResources().getString(R.string.mediaplayer_failed_to_prepare_content));
			done();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		done();
	}

	@Override
	public void onBackPressed() {
		done();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_player.release();
	}

	private void done() {
		// RESULT_OK is set even after a failed prepare, so the caller always gets the path back,
		// for instance to delete the file.
		setResult(RESULT_OK, new Intent().putExtra("source", _source));
		finish();
	}
}
