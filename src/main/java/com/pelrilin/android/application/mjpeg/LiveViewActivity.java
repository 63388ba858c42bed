/*
 * Shows a scrollable grid of MJPEG camera streams, two columns in portrait and three in landscape,
 * for a comma-separated list of camera ids taken from the launching intent. LiveViewSurface
 * creates one CameraPicture and one SurfaceRenderer per id. Each renderer thread fetches
 * live-stream info from the portal control, opens an MjpegInputStream and keeps storing the latest
 * frame in its picture, while one UI worker thread redraws every picture onto the surface.
 * onResume builds and starts the renderers, and onPause stops them and closes their streams.
 * Gestures scroll the grid, zoom a cell with a long press, and open the single-camera Mjpeg
 * activity with a double tap.
 */
package com.pelrilin.android.application.mjpeg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Scroller;

import com.pelrilin.android.application.cameraportal.MessageReceivedActivity;
import com.pelrilin.android.application.cameraportal.PushMessagesUtils;
import com.pelrilin.android.application.cameraportal.R;
import com.pelrilin.android.application.cameraportal.ReferenceHolder;
import com.pelrilin.android.iportal.json.LiveStreaming;
import com.pelrilin.android.iportal.json.WebsocketSession;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

public class LiveViewActivity extends Activity {

	private LiveViewSurface _surface;
	/**
	 * Shared with the surface: startRenderers dismisses it once the grid is set up, and a double
	 * tap reuses it with a loading message while single view is prepared.
	 */
	private ProgressDialog _pd = null;

	/**
	 * Per-camera pair of portal stream info and open stream. Because these live in the static
	 * _streaminfos, a renderer created later finds both set and neither asks the portal again nor
	 * reopens the stream.
	 */
	public static class StreamInfo {
		LiveStreaming _ls;
		MjpegInputStream _stream;
	}
	
	/**
	 * Written by a renderer thread (_bm, _name, _index) and read by the UI worker and gesture
	 * callbacks. _area is the cell layout once a frame has arrived, _tempArea is the area drawn
	 * while waiting or while zoomed, and _tempAreaOrg keeps the unzoomed layout for restoring.
	 */
	public static class CameraPicture {
		public Bitmap _bm;		

		public boolean _longPressActivated;
		public DrawingArea _area;
		public DrawingArea _tempArea;
		/**
		 * Allocated up front because cloneDrawingArea writes into the existing Rects of its
		 * destination.
		 */
		public DrawingArea _tempAreaOrg = new DrawingArea();
		public String _name;
		public int _index;
	}
	
	/**
	 * One per camera cell. The thread started in start() runs run(), which fills the shared
	 * StreamInfo and then loops reading frames into the shared CameraPicture.
	 */
	static class SurfaceRenderer implements Runnable {
		/**
		 * Volatile because stop() clears it on another thread while the read loop polls it.
		 */
		private volatile boolean _keepOn = false;
		private Thread _th = null;
		private int _myindex = 0;
		private IPortalControl _ctrl = null;
		private CameraPicture _camPicture = null;
		private String _camid;
		private String _username;
		private String _password;
		private String _portalhostname;
		private StreamInfo _streaminfo;

		public SurfaceRenderer (String camid, String username, String password, String portalhostname, int index, int orientation, StreamInfo streamInfo, CameraPicture picture) {
			_camid = camid;
			_username = username;
			_password = password;
			_portalhostname = portalhostname;
			_myindex = index;
			_ctrl = PortalFactory.getControl("1");
			_streaminfo = streamInfo; 
			_camPicture = picture;
		}
		
		public LiveStreaming getLiveStreaming() {
			return _streaminfo._ls;
		}

		public MjpegInputStream getStream() {
			return _streaminfo._stream;
		}

		public String getCamId() {
			return _camid;
		}

		public void setSurface(LiveViewSurface v) {
		}
		
		@Override
		public void run() {

			ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(200);

			// Info is requested only while the slot is empty, so a restart after a pause reuses
			// the stored info.
			if (_streaminfo._ls == null) {
				_streaminfo._ls  = _ctrl.getCameraLiveStreamInfo(_portalhostname, _camid, _username, _password, false, statusCode);
				if (_streaminfo._ls == null || _streaminfo._ls.url==null) {
					System.out.println("Aouch!");
				}
			}
			if (_streaminfo._stream == null) {
				// Without stream info there is no stream to open, and the read loop below does not
				// run: the cell keeps its wait picture.
				if (_streaminfo._ls != null && _streaminfo._ls.url != null)
					_streaminfo._stream = MjpegInputStream.read(_streaminfo._ls.url, _username, _password, _camid);
			}
			else {
				// A stream kept from an earlier run, stopped without closing, is reused rather
				// than reopened, with its abort flag cleared before reading resumes.
				_streaminfo._stream.clearAbortFlag();
			}
			if (_streaminfo._ls != null && _streaminfo._ls.camera != null)
				_camPicture._name = _streaminfo._ls.camera.name;
			else
				_camPicture._name = "Unknown";

			// Same value as the index startRenderers already gave the picture, since renderer i is
			// built with picture i.
			_camPicture._index = _myindex;
			
			// Gives up after more than 20 read errors in total
			int errCount = 0;
			while (_keepOn && _streaminfo._stream != null) {
				try {
					// Each new frame replaces the previous one, and the UI worker draws whichever
					// bitmap is stored when it passes. The error count is never reset after a good
					// frame.
					_camPicture._bm = _streaminfo._stream.readMjpegFrame();
				} 
				catch (IOException e) {
					errCount++;
					if (errCount > 20)
						break;
				}				
			}
		}

		/**
		 * Clears the loop flag, optionally closes the stream, then waits for the thread to end.
		 * With closeInputstream false, the join lasts until the read in progress returns. Before
		 * start() has run, _th is null and the join is skipped.
		 */
		public void stop(boolean closeInputstream) {
			_keepOn = false;
			if (closeInputstream) //Stream will be closed when going to single view for example!
				try {
					if (_streaminfo != null && _streaminfo._stream != null)
						_streaminfo._stream.close();					
				} catch (IOException e1) {
				}

			// Retries the join if the waiting thread is interrupted, so stop() returns only after
			// run() has ended.
			while(_th != null) {
				try {
					_th.join();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Creates a new thread on every call, so it is paired with stop() across pause and resume.
		 */
		public void start() {
			_keepOn = true;
			_th = new Thread(this);
			_th.start();
		}
	}

	/**
	 * _pictureArea is where the bitmap is scaled to, and _containerArea is the cell frame the
	 * white border lines are drawn around.
	 */
	public static class DrawingArea {
		public Rect _pictureArea = new Rect();
		public Rect _containerArea = new Rect();
	}
	
	public static class LiveViewSurface extends SurfaceView implements SurfaceHolder.Callback {
		
		public static interface OnScrollToListener {
			public void onScrollTo(int x, int y);
		}

		public static interface OnSingleViewCamListener {
			public void onSingleViewCam(String camId, String camType, String line, String camName, String portalhostname, boolean invertPTZ, boolean showFPS, String username, String password);
		}

		private SurfaceRenderer _datacollectors[] = null;
		private boolean _surfaceCreated = false;
		/**
		 * Vertical origin added to every cell's top in destRect, kept in step with the scroll
		 * position by onScrollChanged.
		 */
		private int _top = 0;
		private int _orientation = 0;
		private String _ids = null;
		CameraPicture _camPictures[] = null;
		private volatile boolean _uiWorkerKeepOn = false;
		private Thread _uiWorkerThread = null;
		private Paint _line;
		private Scroller _scroller = null;
		private GestureDetector _GD = null;
		private int _maxScrollX = 0;
		private int _maxScrollY = 0;
		/**
		 * Fixed cell heights in pixels for landscape and portrait; destRect, surfaceCreated's
		 * scroll range and the grid rows all depend on them.
		 */
		private int _ch_land = 180;
		private int _ch_port = 180;
		private String _username;
		private String _password;
		private String _portalhostname;
		private OnSingleViewCamListener _onSingleCamViewListener;
		MotionEvent _currentEvent;
		boolean _longPressMode = false;
		SurfaceHolder _holder;
		boolean _singleViewMode = false;
		private boolean _invertPTZ = false;
		private boolean _showFPS = false;
		/**
		 * Drawing happens only while this is VISIBLE. The view starts as GONE until the first
		 * visibility callback.
		 */
		int _surfaceVisibility = View.GONE;
		ProgressDialog _pd = null;
		int _singleCamIndex = 0;
		
		public void setOnSingleViewCamListener(OnSingleViewCamListener listener) {
			_onSingleCamViewListener = listener; 
		}

		public LiveViewSurface(Context context, String ids, String username, String password, String portalhostname, boolean showFPS, boolean invertPTZ, ProgressDialog pd) {
			super(context);
			_line = new Paint();
			_line.setColor(Color.WHITE);
			_username = username;
			_password = password;
			_portalhostname = portalhostname;
			_holder = getHolder();
			_holder.addCallback(this);
			_orientation = getResources().getConfiguration().orientation;
			_ids = ids;
			_pd = pd;
			_showFPS = showFPS;
			_invertPTZ = invertPTZ;
			setSoundEffectsEnabled(true);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			_surfaceVisibility = visibility;
		}

		/**
		 * Builds the UI worker, the pictures and the renderers for the id list. The worker is
		 * started only when the list is not empty. With loadstreams false the renderers exist but
		 * are not started.
		 */
		public void startRenderers(boolean loadstreams) {
			_uiWorkerKeepOn = true;
			_uiWorkerThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Loop pass: when the surface exists and is visible, lock, draw, post and
						// sleep 100 ms; otherwise sleep 50 ms. Each pass also steps the wait
						// animation.
						while (_uiWorkerKeepOn) {
							if (_surfaceCreated && _surfaceVisibility == View.VISIBLE) {
								Canvas c = null;
								c = _holder.lockCanvas();
								if (c != null) {
									try {
										onDraw(c);
									} finally {
										if (c!=null)
											_holder.unlockCanvasAndPost(c);
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {}
								}
							}
							else {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {}
							}
							// The wait index cycles through the seven wait bitmaps, going from 6
							// back to 0, so cells without frames show an animation.
							_waitBmpIdx++;
							if (_waitBmpIdx >= _waitBmps.length) {
								_waitBmpIdx = 0;
							}
						}
					}
				});

			if (_ids.length() > 0) {
					String ss[] = _ids.split(",");
					if (ss.length > 0) {
						boolean createStreams = false;
						_camPictures = new CameraPicture[ss.length];
						// When the static array survived a recreation, its existing entries go to
						// the new renderers, which then reuse info and open streams.
						if (_streaminfos == null) {
							createStreams = true;
							_streaminfos = new StreamInfo[ss.length];
						}
						for(int i = 0; i < ss.length; i++) {
							if (createStreams)
								_streaminfos[i] = new StreamInfo();
							_camPictures[i] = new CameraPicture();
							_camPictures[i]._index = i;
						}
						_uiWorkerThread.start();
						_datacollectors = new SurfaceRenderer[ss.length]; 
						for (int i = 0; i < ss.length; i++) {
							_datacollectors[i] = new SurfaceRenderer(ss[i], _username, _password, _portalhostname, i, _orientation, _streaminfos[i], _camPictures[i]);
						    _datacollectors[i].setSurface(this);
						}
					}
				}
			if (loadstreams) {
				for (int i = 0; i < _datacollectors.length; i++) {
					_datacollectors[i].start();
				}
			}
			// Dismissed here whether or not streams were loaded, so the dialog only covers setup.
			_pd.dismiss();
		}
		
		/**
		 * Stops the drawing worker first, so no draw runs while renderers shut down, then each
		 * renderer. Renderers are stopped only when the worker thread is alive.
		 */
		public void stopRenderers(boolean closeInputstream) {
			if (_uiWorkerThread != null && _uiWorkerThread.isAlive()) {
				_uiWorkerKeepOn = false;
				while (true) {
					try {
						_uiWorkerThread.join();
						break;
					} catch (InterruptedException e) {
					}
				}
				if (_datacollectors != null) {
					for (int i = 0; i < _datacollectors.length; i++) {
						if (_datacollectors[i] != null) {
							_datacollectors[i].stop(closeInputstream);
						}
					}
				}
			}
			_uiWorkerThread = null;
		}		
		
		/**
		 * Lays out 1-based cell number cell by fitting a bitmap of bmw x bmh into a column-wide
		 * cell of fixed height, centred. Portrait example: width 720, cell 3, 640x480 frame:
		 * cw=360, bmh=270>180 so bmh=180, bmw=240; tempx=0, tempy=_top+180; offsetX=60, giving
		 * picture (60,180+_top)-(300,360+_top) and container (0,181+_top)-(359,360+_top).
		 */
		private DrawingArea destRect(int bmw, int bmh, int cell) {
			DrawingArea res = new DrawingArea();
		    float bmasp = (float) bmw / (float) bmh;
		    int ch;
		    int cw;
		    int tempx;
		    int tempy;
	    	if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		ch = _ch_port;
			    cw = getWidth() / 2;
			    bmw = getWidth() / 2;
			    bmh = (int) (bmw / bmasp);
			    if (bmh > ch) {
				    bmh = ch;
				    bmw = (int) (ch * bmasp);
			    }
			    tempx = (cell - 1) % 2 * (getWidth() / 2);
			    tempy = _top + (cell - 1) / 2 * ch;
			}
			else {
			    ch = _ch_land;
			    cw = getWidth() / 3;
			    bmw = getWidth() / 3;
			    bmh = (int) (bmw / bmasp);
			    if (bmh > ch) {
				    // In landscape the clipped picture height is two pixels under the cell height,
				    // while the width is still taken from the full height.
				    bmh = ch - 2;
				    bmw = (int) (ch * bmasp);
			    }
			    tempx = (cell - 1) % 3 * (getWidth() / 3);
			    tempy = _top + (cell - 1) / 3 * ch;
			}
		    int offsetY = (ch - bmh) / 2;
		    int offsetX = (cw - bmw) / 2;
		    res._pictureArea =  new Rect(tempx + offsetX, tempy + offsetY, bmw + tempx + offsetX, tempy + bmh + offsetY);
		    res._containerArea = new Rect(tempx, tempy + 1, bmw + tempx + offsetX * 2 - 1, tempy + bmh + offsetY * 2);
			return res;
		}

		/**
		 * Copies coordinates into dst's existing Rects instead of replacing them, so any holder of
		 * those Rects, such as a running AreaExpander, sees the new values. dst and both of its
		 * Rects must already exist.
		 */
		public void cloneDrawingArea(DrawingArea src, DrawingArea dst) {
			dst._containerArea.bottom = src._containerArea.bottom;
			dst._containerArea.left = src._containerArea.left;
			dst._containerArea.right = src._containerArea.right;
			dst._containerArea.top = src._containerArea.top;
			dst._pictureArea.bottom = src._pictureArea.bottom;
			dst._pictureArea.left = src._pictureArea.left;
			dst._pictureArea.right = src._pictureArea.right;
			dst._pictureArea.top = src._pictureArea.top;
		}

		/**
		 * Called from the UI worker thread, not the view's own drawing. Draws all cells, then the
		 * zoomed picture last so it lies on top, then advances any fling.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			if (_camPictures.length >= 1)
				canvas.drawColor(Color.BLACK);

			// If several pictures were marked, only the last one in array order is drawn on top.
			CameraPicture picLast = null;
			for (int i = 0; i < _camPictures.length; i++) {
				CameraPicture pic = _camPictures[i];
				if (pic._longPressActivated) {
					picLast = pic;
				}
			}
			
			showMultiLive(canvas, _line, picLast);

			if (picLast != null) {
				Bitmap bmp = null;
				if (picLast._bm == null)
					bmp = _waitBmps[_waitBmpIdx];
				else
					bmp = picLast._bm;
				DrawingArea area = null;
				// While zoomed the temporary, expanding area is drawn. After a restore the temp
				// area is drawn if the picture never got a layout of its own.
				if (_longPressMode)
					area = picLast._tempArea;
				else {
					if (picLast._area == null)
						area = picLast._tempArea;
					else
						area = picLast._area;
				}
				
				if (area != null) {
					canvas.drawBitmap(bmp, null, area._pictureArea, null);
					canvas.drawLine(area._containerArea.left, area._containerArea.bottom, 	area._containerArea.right, area._containerArea.bottom, _line);
					canvas.drawLine(area._containerArea.left, area._containerArea.top, 		area._containerArea.right, area._containerArea.top, _line);
					canvas.drawLine(area._containerArea.left, area._containerArea.top, 		area._containerArea.left, area._containerArea.bottom, _line);
					canvas.drawLine(area._containerArea.right, area._containerArea.top, 	area._containerArea.right, area._containerArea.bottom, _line);
				}
			}
		
		    // The scroller is stepped here on the worker thread, but scrollTo is posted so it runs
		    // on the view's thread.
		    if (_scroller != null &&_scroller.computeScrollOffset()) {
		        post(new Runnable() {
					
					@Override
					public void run() {
						scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
					}
				});
		    }		
		
		}

		/**
		 * Draws every cell except the zoomed one. A cell without a frame gets a fresh layout from
		 * the wait bitmap on each draw, copied into _tempAreaOrg, except during a zoom, when its
		 * temporary area is left as it is. A cell with a frame, or with a layout already, is laid
		 * out again each draw from the current bitmap size and _top, so cells follow scrolling.
		 */
		private void showMultiLive(Canvas canvas, Paint line, CameraPicture picLast) {
			for (int i = 0; i < _camPictures.length; i++) {
				CameraPicture pic = _camPictures[i];
				if (picLast == pic)
					continue;

				if (pic == null) {
					System.out.println("Aouch!");
					continue;
				}

				Bitmap bmp = null;
				if (pic._bm == null)
					bmp = _waitBmps[_waitBmpIdx];
				else
					bmp = pic._bm;
				DrawingArea area = null;

				if (pic._area == null) {
					if (pic._bm == null) {
						if (!_longPressMode) {
							pic._tempArea = destRect(bmp.getWidth(), bmp.getHeight(), pic._index + 1);
							cloneDrawingArea(pic._tempArea, pic._tempAreaOrg);
						}
						area = pic._tempArea;
					}
					else {
						pic._area = destRect(bmp.getWidth(), bmp.getHeight(), pic._index + 1);
						area = pic._area;
					}
				}
				else {
					pic._area = destRect(bmp.getWidth(), bmp.getHeight(), pic._index + 1);
					area = pic._area;
				}
				if (area != null) {
					canvas.drawBitmap(bmp, null, area._pictureArea, null);
					canvas.drawLine(area._containerArea.left, area._containerArea.bottom, 	area._containerArea.right, area._containerArea.bottom, line);
					canvas.drawLine(area._containerArea.left, area._containerArea.top, 		area._containerArea.right, area._containerArea.top, line);
					canvas.drawLine(area._containerArea.left, area._containerArea.top, 		area._containerArea.left, area._containerArea.bottom, line);
					canvas.drawLine(area._containerArea.right, area._containerArea.top, 	area._containerArea.right, area._containerArea.bottom, line);
				}
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		/**
		 * Sets the fling range from the grid rows: rows = ceil(cameras/columns). Example: 5
		 * cameras in portrait gives 3 rows, so _maxScrollY = 540 - height + 1. The range is
		 * negative when the grid fits on screen. It reads _datacollectors, so startRenderers must
		 * already have run with a non-empty list.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		    
			if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
				_maxScrollX = 0;
				int y = _datacollectors.length / 2;
				if (_datacollectors.length % 2 == 1)
					y++;
				_maxScrollY = _ch_port * y - getHeight() + 1 ;
			}
			else {
				_maxScrollX = 0;
				int y = _datacollectors.length / 3;
				if (_datacollectors.length % 3 != 0) {
					y++;
				}
				_maxScrollY = _ch_land * y - getHeight() + 1;
			}
			_scroller = new Scroller(getContext());
			_surfaceCreated = true;
			_GD = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
					
					// Grows one DrawingArea in small steps on its own thread. The UI worker draws
					// the same object each pass, which animates the zoom. _picRatio is the frame's
					// width/height, used to keep the picture's shape inside the growing container.
					class AreaExpander implements Runnable {
						
						private DrawingArea _area;
						private float _picRatio = 1.0f;
						
						public AreaExpander(DrawingArea area, float picRatio) {
							_area = area;
							_picRatio = picRatio;
						}
						
						@Override
						public void run() {
							// Step sizes in pixels: expval per side when both sides can grow,
							// expval2 when one side is pinned to a screen edge.
							int expval = 10;
							int expval2 = 20;
							int dispWidth = getWidth();
							int dispHeight = getHeight();
							// Picks the cell's column from its left edge. In landscape, col 2
							// needs left exactly at width/3. With width 1200, a left edge of 400
							// gives col 2 and 800 gives col 3.
							int col = 1;
							if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (_area._containerArea.left < dispWidth / 2)
									col = 1;
								else 
									col = 2;
							}
							else if (_orientation == Configuration.ORIENTATION_LANDSCAPE) {
								if (_area._containerArea.left < dispWidth / 3)
									col = 1;
								else if (_area._containerArea.left == dispWidth / 3 && _area._containerArea.right > _area._containerArea.left)
									col = 2;
								else
									col = 3;
							}
							
							// Container width/height at the start scales the horizontal steps. For
							// example, a 360x180 cell gives ar=2, so a 10 px step moves each side
							// 20 px.
							float ar = (float)(_area._containerArea.right - _area._containerArea.left) / (float)(_area._containerArea.bottom - _area._containerArea.top);
							
							// First shifts the container vertically, keeping its height, so it
							// lies fully on screen before growing.
							if (_area._containerArea.top < 0) {
								_area._containerArea.bottom += -_area._containerArea.top;
								_area._containerArea.top = 0;
							}
							else {
								if (_area._containerArea.bottom > getHeight()) {
									_area._containerArea.top -= _area._containerArea.bottom - getHeight();
									_area._containerArea.bottom = (getHeight() - 1);
								}
							}
							
							// Each step grows top and bottom, then the sides according to the
							// column, refits the picture and sleeps 10 ms in landscape or 25 ms in
							// portrait. It stops once the width spans the screen (left 0 and right
							// at width-1) or the height does (top 0 and bottom at height-1).
							do {
								if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
									if (col == 1) {
										expandHorizontal(expval, dispHeight);
										if (_area._containerArea.left <= 0) {
											_area._containerArea.right += expval2 * ar;
											if (_area._containerArea.right >= dispWidth) {
												_area._containerArea.right = dispWidth - 1;
											}
										}
										else {
											if (_area._containerArea.right >= dispWidth) {
												_area._containerArea.left -= expval2 * ar;
											}
											else {
												_area._containerArea.left -= expval * ar;
												_area._containerArea.right += expval * ar;
												_area._pictureArea.right += expval * ar;
												if (_area._containerArea.right >= dispWidth) {
													_area._containerArea.right = dispWidth - 1;
												}
											}
										}
										expandPictureIntoContainer(ar, _picRatio);
									}
									else {
										expandHorizontal(expval, dispHeight);
										if (_area._containerArea.right >= dispWidth - 1) {
											_area._containerArea.left -= expval2 * ar;
											if (_area._containerArea.left <= 0) {
												_area._containerArea.left = 0;
											}
										}
										else {
											if (_area._containerArea.left <= 0) {
												_area._containerArea.right += expval2 * ar;
											}
											else {
												_area._containerArea.left -= expval * ar;
												_area._containerArea.right += expval * ar;
												if (_area._containerArea.left <= 0) {
													_area._containerArea.right += -_area._containerArea.left;
													_area._containerArea.left = 0;													
												}
											}
										}
										expandPictureIntoContainer(ar, _picRatio);
									}
								}
								else if (_orientation == Configuration.ORIENTATION_LANDSCAPE) {
									expandHorizontal(expval, dispHeight);
									if (col == 1) {
										_area._containerArea.right += expval2 * ar;
									}
									else if (col == 2) {
										_area._containerArea.left -= expval * ar;
										_area._containerArea.right += expval * ar;
									}
									else {
										_area._containerArea.left -= expval2 * ar;
									}
									expandPictureIntoContainer(ar, _picRatio);
								}
								try {
									if (_orientation == Configuration.ORIENTATION_LANDSCAPE)
										Thread.sleep(10);
									else
										Thread.sleep(25);
								} catch (InterruptedException e) {}
							} while((_area._containerArea.left > 0 || _area._containerArea.right < dispWidth - 1) && 
									  (_area._containerArea.bottom < dispHeight - 1 || _area._containerArea.top >= 0 && _area._containerArea.top != 0));
						}
						
						/**
						 * Despite the name, this changes top and bottom. Near an edge it pins that
						 * side and gives the rest of 2*expval to the other. Example: top=5,
						 * bottom=400, expval 10 gives top=0 and bottom=415, clamped to
						 * dispHeight-1.
						 */
						private void expandHorizontal(int expval, int dispHeight) {
							if ((_area._containerArea.top - expval >= 0 && _area._containerArea.bottom + expval <= dispHeight)) {
								_area._containerArea.top -= expval;
								_area._containerArea.bottom += expval;
							}
							else {
								if (_area._containerArea.top - expval < 0) {
									int diff = _area._containerArea.top; 
									_area._containerArea.top -= diff;
									_area._containerArea.bottom += expval + expval - diff;
									if (_area._containerArea.bottom > dispHeight - 1) {
										_area._containerArea.bottom = dispHeight - 1;
									}
								}
								else {
									// Near the bottom: with dispHeight 800, bottom 795 and top
									// 300, bottom becomes 800 and top 285, with top clamped at 0.
									if (_area._containerArea.bottom + expval > dispHeight - 1) {
										int diff = dispHeight - _area._containerArea.bottom; 
										_area._containerArea.bottom += diff;
										_area._containerArea.top -= expval + expval - diff;
										if (_area._containerArea.top < 0) {
											_area._containerArea.top = 0;
										}
									}
								}
							}
						}

						/**
						 * Fits a picture of ratio ar2 centred in the container. Example: container
						 * 600x300 with ar2 4/3 gives bmh=450>300, so the picture is 400x300
						 * starting 100 px right of the container's left edge.
						 */
						private void expandPictureIntoContainer(float ar, float ar2) {
							int bmw = _area._containerArea.right - _area._containerArea.left;
						    int ch = _area._containerArea.bottom - _area._containerArea.top;
						    int cw = bmw;
						    int bmh  = (int) (bmw / ar2);
						    if (bmh > ch) {
							    bmh = ch;
							    bmw = (int) (ch * ar2);
						    }
						    _area._pictureArea.left = _area._containerArea.left + (cw - bmw) / 2;
						    _area._pictureArea.right = _area._pictureArea.left + bmw;
						    _area._pictureArea.top = (int) (_area._containerArea.top + (ch - bmh) / 2);
						    _area._pictureArea.bottom = _area._pictureArea.top + bmh;
						}
						
					}					
					
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Scrolling is blocked while a cell is zoomed.
						if (!_longPressMode)
							scrollBy((int) distanceX, (int) distanceY);
						return true;
					}
					
					public boolean onSingleTapConfirmed(MotionEvent e) {
						playSoundEffect(SoundEffectConstants.CLICK);
						// A confirmed single tap undoes a zoom, if there is one.
						restoreCamFromZoom();
						return super.onSingleTapConfirmed(e);
					}
					
					// Opens single view for the first cell whose layout contains the touch. Cells
					// that have not had a frame have no _area yet and cannot be chosen.
					public boolean onDoubleTap(final MotionEvent e) {
						if (_longPressMode) {
							return super.onDoubleTap(e);
						}
						else {
							_currentEvent = e;
							_pd.setMessage(getResources().getString(R.string.loading_camera_message));
							_singleViewMode = true;

							boolean hideLiveView = false;

							_singleCamIndex = 0;
							while (_singleCamIndex < _camPictures.length) {
								DrawingArea area = _camPictures[_singleCamIndex]._area;
								if (area != null && area._containerArea.contains((int) _currentEvent.getX(), (int) _currentEvent.getY())) {
									hideLiveView = true;
									playSoundEffect(SoundEffectConstants.CLICK);
									_pd.show();
									break;
								}
								_singleCamIndex++;
							}
							if (hideLiveView) {						
								// The camera is prepared on a new thread because
								// prepareSingleCamView joins threads and calls the portal. The
								// thread reads the index from the field set by the search.
								Thread t = new Thread(new Runnable() {
									
									@Override
									public void run() {
										prepareSingleCamView(_singleCamIndex);
									}
								});
								t.start();
								return true;
							}
							else {
								_singleViewMode = false;
								// -1 marks that no cell was hit.
								_singleCamIndex = -1;
								return true;
							}
						}
					}
					
					// Zooms every cell with a frame whose layout contains the touch point. Its
					// temporary area starts as a copy of the layout, or reuses the existing one,
					// and the layout is snapshotted into _tempAreaOrg for restoring.
					public void onLongPress(MotionEvent e) {
						if (_longPressMode || _singleViewMode) {
							return;
						}
						_longPressMode = true;						
						// The mode stays on only when a picture under the finger is zoomed; cells
						// without a frame are skipped.
						boolean zoomed = false;
						for (int i = 0; i < _camPictures.length; i++) {
							DrawingArea area = _camPictures[i]._area;
							float ratio = 1.0f;
							if (_camPictures[i]._bm != null) {
								float ar =(float) _camPictures[i]._bm.getWidth() /  (float) _camPictures[i]._bm.getHeight();
								ratio = ar;
							}
							else {
								continue;
							}
							if (area != null) {
								if (area._containerArea.contains((int)e.getX(), (int)e.getY())) {
									playSoundEffect(SoundEffectConstants.CLICK);
									zoomed = true;
									_camPictures[i]._longPressActivated = true;
									DrawingArea tempArea = null;
									if (_camPictures[i]._tempArea == null) {
										tempArea = new DrawingArea();
										cloneDrawingArea(area, tempArea); 
										_camPictures[i]._tempArea = tempArea;
									}
									else {
										tempArea = _camPictures[i]._tempArea;
									}
									cloneDrawingArea(area, _camPictures[i]._tempAreaOrg);
									new Thread(new AreaExpander(tempArea, ratio)).start();
								}
							}
						}
						_longPressMode = zoomed;
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float vX, float vY) {
						if (_scroller != null) {
							// Horizontal range is 0 to 0, so a fling moves only vertically. onDraw
							// steps the scroller afterwards.
							_scroller.fling(LiveViewSurface.this.getScrollX(), LiveViewSurface.this.getScrollY(), -(int)vX, -(int)vY, 0, _maxScrollX, 0, _maxScrollY );
							LiveViewSurface.this.invalidate();
						}
				    	return true;
					}
					
					// Stops a running fling on touch-down. Returning true lets the detector go on
					// to report the rest of the gesture.
					public boolean onDown(MotionEvent e) {
						if (_scroller != null && !_scroller.isFinished())
							_scroller.forceFinished(true);
						return true;
					};
				});
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// With the scroller gone, onDraw and onFling skip scrolling until the surface is
			// created again.
			_scroller = null;
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// For a scroll position t of zero or more, _top = -t, so cells are laid out shifted up
			// by the scroll. A negative position leaves _top at 0.
			if (-t > 0)
				_top = 0;
			else
				_top = -t;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// _GD is created in surfaceCreated, so touches are expected only after the surface
			// exists.
			return _GD.onTouchEvent(event);
		}

		/**
		 * Runs off the UI thread. Stops and closes every stream, fetches a relay session for the
		 * chosen camera, then asks the listener to open single view with the camera's details.
		 */
		final void prepareSingleCamView(int index) {
			LiveViewSurface.this.stopRenderers(true);

			ReferenceHolder<Integer> statusCode = new ReferenceHolder<Integer>(HttpURLConnection.HTTP_OK);
			
			IPortalControl ctrl = PortalFactory.getControl("1");
			WebsocketSession websocketSession = ctrl.getWebsocketSession(_portalhostname, _username, _password, _datacollectors[index].getCamId(), statusCode);
			// The single view takes over this camera's live-stream info through the static
			// Mjpeg._liveStream, together with the relay session id. Without a session the camera
			// still opens, without its relays.
			if (websocketSession != null)
				this._datacollectors[index].getLiveStreaming().relaysession = websocketSession.id;
			Mjpeg._liveStream = this._datacollectors[index].getLiveStreaming();
			
			if (_onSingleCamViewListener != null) {
				_onSingleCamViewListener.onSingleViewCam(_datacollectors[index].getCamId(), _datacollectors[index].getLiveStreaming().camera.camera_type, _datacollectors[index].getLiveStreaming().camera.line, _datacollectors[index].getLiveStreaming().camera.name, _portalhostname, _invertPTZ, _showFPS, _username, _password);
			}
		}
		
		/**
		 * Returns true only when a zoom was active. It clears the marks and copies each zoomed
		 * picture's saved layout back into its temporary area in place. onBackPressed uses the
		 * result so the first Back only undoes a zoom.
		 */
		final boolean restoreCamFromZoom() {
			if (_longPressMode) {
				_longPressMode = false;
				for (int i = 0; i < _camPictures.length; i++) {
					if (_camPictures[i]._longPressActivated) {
						_camPictures[i]._longPressActivated = false;
						DrawingArea area = null;
						if (_camPictures[i]._tempArea == null) {
							area = new DrawingArea();
							_camPictures[i]._tempArea = area;
						}
						else {
							area = _camPictures[i]._tempArea;							
						}
						cloneDrawingArea(_camPictures[i]._tempAreaOrg, area);
					}
				}
				return true;
			}
			return false;			
		}
	}
	
	/**
	 * Static, so stream state outlives the activity instance when it is recreated (as on turning
	 * the screen). It is allocated only when null, and a fresh start drops it, so its length is
	 * that of the id list being shown.
	 */
	public static StreamInfo _streaminfos[] =  null;
	
	private String _camids = null;
	private String _username = null;
	private String _password = null;
	private String _portalhostname = null;
	private Intent _singleViewIntent = null;
	private Intent _myIntent = null;
	
	/**
	 * Seven wait-animation frames decoded once and shared by all instances; the UI worker steps
	 * _waitBmpIdx through them.
	 */
	static Bitmap _waitBmps[] = null;
	static int _waitBmpIdx = 0;
	private static Object _waitBmpSync = new Object();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Streams of an earlier screen, which may have shown other cameras, are not reused.
		if (savedInstanceState == null)
			_streaminfos = null;
		_myIntent = getIntent();
		_camids = _myIntent.getStringExtra("com.nyx.se.cameraID");
		_username = _myIntent.getStringExtra("com.nyx.se.username");
		_password = _myIntent.getStringExtra("com.nyx.se.password");
		_portalhostname = _myIntent.getStringExtra("com.nyx.se.portalHostName");		
		_pd = new ProgressDialog(this);
		_pd.setMessage(getResources().getString(R.string.loading_video_message));
		_pd.show();
		// Decoding runs once per process. The lock keeps two creations from both filling the
		// array.
		synchronized (_waitBmpSync) {
			if (_waitBmps == null) {
				_waitBmps = new Bitmap[7];
				_waitBmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream);
				_waitBmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream_1);
				_waitBmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream_2);
				_waitBmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream_3);
				_waitBmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream_4);
				_waitBmps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream_5);
				_waitBmps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.camerastream_6);
			}
		}
		// The surface gets the same dialog so it can dismiss it after setup and show it again for
		// single view.
		_surface = new LiveViewSurface(this, _camids, _username, _password, _portalhostname, getIntent().getBooleanExtra("com.nyx.se.showFPS", false), getIntent().getBooleanExtra("com.nyx.se.invertPTZ", false), _pd);
		_surface.setOnSingleViewCamListener(new LiveViewSurface.OnSingleViewCamListener() {
			
			// Called from prepareSingleCamView's background thread, so the activity is started
			// through runOnUiThread with request code 0.
			@Override
			public void onSingleViewCam(final String camId, final String camType, final String line, final String camName, final String portalhostname, final boolean invertPTZ, final boolean showFPS, final String username, final String password) {				
				Activity act = LiveViewActivity.this.getThis();
				_singleViewIntent = new Intent().setClass(act, Mjpeg.class);
				_singleViewIntent.putExtra("com.nyx.se.cameraID", camId);
				_singleViewIntent.putExtra("com.nyx.se.cameraType", camType);
				_singleViewIntent.putExtra("com.nyx.se.cameraLine", line);
				_singleViewIntent.putExtra("com.nyx.se.cameraName", camName);
				_singleViewIntent.putExtra("com.nyx.se.portalHostName", portalhostname);
				_singleViewIntent.putExtra("com.nyx.se.invertPTZ", invertPTZ);
				_singleViewIntent.putExtra("com.nyx.se.showFPS", showFPS);
				_singleViewIntent.putExtra("com.nyx.se.username", username);
				_singleViewIntent.putExtra("com.nyx.se.password", password);
				_singleViewIntent.putExtra("com.nyx.se.clearcookies", false);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						startActivityForResult(_singleViewIntent, 0);
					}
				});
			}
		});
		setContentView(_surface);
	}
	
	/**
	 * Gives the anonymous listener the activity, where this would refer to the listener.
	 */
	private LiveViewActivity getThis() {
		return this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Closing the streams here means they are reopened on resume. The dialog is dismissed first so
	 * it does not outlive the window.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		_oldConf = getChangingConfigurations();
		if (_pd.isShowing())
			_pd.dismiss();
		_surface.stopRenderers(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A push-message id in the intent means a message is to be shown. The grid is built
		// without loading streams, and the id extra is removed so a later resume loads them.
		msgId = _myIntent.getStringExtra("id");
		if (msgId != null && msgId.length() > 0) {
			_surface.startRenderers(false);
		
			_myIntent.removeExtra("id");
			
			String msg = _myIntent.getStringExtra("message");
			String subject = _myIntent.getStringExtra("subject");
			String created = _myIntent.getStringExtra("created");
			boolean ack_required = _myIntent.getBooleanExtra("ack_required", false);
			int type = _myIntent.getIntExtra("type", 0);
			String user_ack = _myIntent.getStringExtra("user_ack");
			Intent i = new Intent(this, MessageReceivedActivity.class);
			i.putExtra("message", msg);
			i.putExtra("subject", subject);
			i.putExtra("created", created);
			i.putExtra("ack_required", ack_required ? true : false);
			i.putExtra("type", type);
			i.putExtra("id", msgId);
			// A missing acknowledgement user is passed on as an empty string.
			if (user_ack == null || user_ack.length() == 0) 
				user_ack = "";
			i.putExtra("user_ack", user_ack);
			startActivityForResult(i, 1);			
		}
		else {
			_surface.startRenderers(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Clears the portal cookies on every Back press, including one that only undoes a zoom.
	 */
	@Override
	public void onBackPressed() {
		IPortalControl ctrl = PortalFactory.getControl("1");
		ctrl.clearCookieStore();
		boolean res = _surface.restoreCamFromZoom();
		if (!res) {
			_surface.stopRenderers(true);
			super.onBackPressed();
		}
	}
	
	private static int _oldConf = -1;
	
	/**
	 * Runs when single view (request 0) or the message screen (request 1) returns. It resets the
	 * single-view state held in Mjpeg's statics before onResume restarts the grid.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_surface._singleViewMode = false;
		if (Mjpeg._relaysWebsocket != null) {
			// The relay websocket is disconnected in a background task, not on the UI thread.
			new CloseWebSocketTask().execute(0);
		}
		if (Mjpeg._shownRelays != null) {
			Mjpeg._shownRelays.clear();
			Mjpeg._shownRelays = null;
		}
		if (Mjpeg._relays != null) {
			Mjpeg._relays.clear();
			Mjpeg._relays = null;
		}
		Mjpeg._liveStream = null;
		Mjpeg._stream = null;
		// onActivityResult runs before onResume, so msgId still holds the id read by the previous
		// onResume, and the message list is refreshed once.
		if (msgId != null && msgId.length() > 0) {
			msgId = null;
			new RefreshMessagesTask(this).execute(0);
		}
	}
	
	private class CloseWebSocketTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			if (Mjpeg._relaysWebsocket != null) {
				Mjpeg._relaysWebsocket.disconnect();
				Mjpeg._relaysWebsocket = null;
			}
			return 0;
		}		
	}
	
	private class RefreshMessagesTask extends AsyncTask<Integer, Integer, Integer> {
		Activity _act = null;
		
		RefreshMessagesTask(Activity act) {
			_act = act;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			PushMessagesUtils.refreshPushMessages(_act, _act);
			return 0;
		}
	}

	/**
	 * Set on each onResume from the intent's id extra, and cleared after the message screen
	 * returns.
	 */
	private String msgId = null;
}
