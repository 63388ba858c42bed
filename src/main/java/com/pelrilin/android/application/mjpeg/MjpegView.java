/*
 * Shows a Motion JPEG stream on a SurfaceView and turns swipes and pinches on it into pan, tilt
 * and zoom commands for a camera. A nested drawing thread locks the surface, reads one frame at a
 * time from the stream, scales it into a rectangle chosen by the display mode and can stamp a
 * frames-per-second badge in a corner. The view caches surface state, visibility, size and the FPS
 * flag, so each new thread made by createThread and filled in by startPlayback begins with the
 * current values. Surface callbacks and stopPlayback end a thread by clearing its loop flag and
 * joining it. Touch and scale events pass through handleEvent, which shows a fading arrow over the
 * picture and sends start and stop commands over a relay web socket from an AsyncTask.
 */
package com.pelrilin.android.application.mjpeg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelrilin.android.application.cameraportal.MessageReceivedActivity;
import com.pelrilin.android.application.cameraportal.R;
import com.pelrilin.android.iportal.json.PushMessageData;
import com.pelrilin.android.iportal.rest.IPortalControl;
import com.pelrilin.android.portal.rest.PortalFactory;

import de.tavendo.autobahn.WebSocket;

import java.io.IOException;

/**
 * The view registers itself as its own surface callback in init, so surfaceCreated, surfaceChanged
 * and surfaceDestroyed decide when the drawing thread may draw and when it is stopped.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback { 
  
  /**
   * Corner codes are bit sets read by the draw loop: bit 1 puts the FPS badge at the top of the
   * frame and bit 8 at the left, otherwise it goes to the bottom and right. So 9 (8+1) is top
   * left, 3 has bit 1 but not 8 and is top right, 12 has bit 8 only and is bottom left, and 6 has
   * neither and is bottom right.
   */
  public final static int POSITION_UPPER_LEFT  = 9;
  public final static int POSITION_UPPER_RIGHT = 3;
  public final static int POSITION_LOWER_LEFT  = 12;
  public final static int POSITION_LOWER_RIGHT = 6;

  /**
   * Display modes compared by destRect, each value picking one sizing rule; the thread starts in
   * best fit and nothing shown here changes it.
   */
  public final static int SIZE_STANDARD = 1;
  public final static int SIZE_BEST_FIT = 4;
  public final static int SIZE_FULLSCREEN = 8;
  
  /**
   * Swipe directions as seen on screen; IN and OUT come from pinches, STOP ends a move and NONE
   * only seeds the last direction sent.
   */
  public static enum Direction {TOP, TOPRIGHT, RIGHT, BOTTOMRIGHT, BOTTOM, BOTTOMLEFT, LEFT, TOPLEFT, IN, OUT, STOP, NONE};
  /**
   * Pinch state shared by the scale listener and onTouchEvent, so that moves and a finger lift
   * during a pinch are not taken as a swipe.
   */
  public static enum ScalePhase {START, END, NONE};

  // Minimum swipe distance in pixels before a PTZ move is triggered
  private static final int THRESHOLD = 120;

  /**
   * Nothing in onTouchEvent or handleEvent acts unless this is set.
   */
  private boolean _ptzEnabled = false;
  /**
   * When set the camera is sent the swipe's own direction; when clear it is sent the opposite one,
   * so a swipe to the right sends WEST.
   */
  private boolean _invertPTZ = false;
  private String _portalHostName;
  private String _cameraID;
  private String _cameraName;
  private String _cameraLine;
  private String _cameraType;
  private ProgressDialog _pd = null;
  private WebSocket _relaysWebsocket = null;
  /**
   * Set once a swipe has sent a direction; later moves are ignored until the finger lifts, so one
   * swipe sends one start command.
   */
  private boolean _ptzInProgress = false;
  /**
   * Where the current touch went down; every move is measured from this point, not from the
   * previous move.
   */
  private float _oldX = 0, _oldY = 0;
  private int _oldAction = -1;
  /**
   * Set by setSource; startPlayback starts the thread only after this, so earlier calls just
   * prepare it.
   */
  private boolean _sourceSet = false;
  /**
   * Last surface size from surfaceChanged, copied into each new thread and used to place the arrow
   * views.
   */
  private int _dispHeight = 0;
  private int _dispWidth = 0;
  /**
   * Cached view visibility, passed to each new thread; the draw loop draws only while it is
   * VISIBLE.
   */
  private int _visibility = View.GONE;
  /**
   * True between surfaceCreated and surfaceDestroyed; startPlayback copies it into each new
   * thread.
   */
  private boolean _surfaceDone = false;
  /** Cached so a thread created later shows the frame rate too. */
  private boolean _showFPS = false;
  private MjpegViewThread _thread;
  private Activity _parentActivity;
  /**
   * Length in milliseconds of every arrow fade in and fade out.
   */
  private final int _fadeTimeOut = 2000;
  private ImageView _arrowImageViewUp;
  private ImageView _arrowImageViewDown;
  private ImageView _arrowImageViewLeft;
  private ImageView _arrowImageViewRight;
  private ImageView _arrowImageViewLeftUp;
  private ImageView _arrowImageViewRightUp;
  private ImageView _arrowImageViewLeftDown;
  private ImageView _arrowImageViewRightDown;
  private ImageView _arrowImageViewPlus;
  private ImageView _arrowImageViewMinus;
  /**
   * Arrow views are this many pixels square; surfaceChanged uses the size both to centre them and
   * to push them against an edge.
   */
  private final int _arrowSizeW = 57;
  private final int _arrowSizeH = 57;
  private RelativeLayout.LayoutParams _arrowImageViewParams;
  private Animation _fadeOutUp;
  private Animation _fadeOutDown;
  private Animation _fadeOutLeft;
  private Animation _fadeOutRight;
  private Animation _fadeOutLeftUp;
  private Animation _fadeOutRightUp;
  private Animation _fadeOutLeftDown;
  private Animation _fadeOutRightDown;
  private Animation _fadeOutPlus;
  private Animation _fadeOutMinus;
  private Animation _fadeInUp;
  private Animation _fadeInDown;
  private Animation _fadeInLeft;
  private Animation _fadeInRight;
  private Animation _fadeInLeftUp;
  private Animation _fadeInRightUp;
  private Animation _fadeInLeftDown;
  private Animation _fadeInRightDown;
  private Animation _fadeInPlus;
  private Animation _fadeInMinus;
  /**
   * Arrow shown for the running move and the fade-out that hides it; both are cleared as soon as
   * the fade-out starts, so each arrow fades out only once.
   */
  private ImageView _currentArrowView;
  private Animation _currentStopFader;
  private Typeface _font;
  private Context _context;
  private PushMessageData _pmd = null;
  /**
   * Last direction passed on by handleEvent, so repeated events for the same direction send no
   * second command.
   */
  private Direction _oldDir = Direction.NONE;
  private ScalePhase _oldScalePhase = ScalePhase.NONE;
  private ScaleGestureDetector _scaleDetector;
  /**
   * Product of all pinch factors since the last finger lift; above 1 means zoom in, below 1 zoom
   * out.
   */
  private float _scaleFactor = 1.f;
  private Object _threadSync = new Object();
  
  /**
   * Caches the visibility before forwarding it, so a thread made later starts with the same value
   * while the running one reads it on every loop pass.
   */
  @Override
  protected void onVisibilityChanged(View changedView, int visibility)
  {
    _visibility = visibility;
    if (_thread != null) {
      _thread.setVisibility(_visibility);
    }
    super.onVisibilityChanged(changedView, visibility);
  }

  private static final String TAG = "NyxCameraPortal";
  
  /**
   * Owns the draw loop for one playback; a Java thread cannot be started twice, so once this one
   * has stopped the view builds a new one.
   */
  public static class MjpegViewThread extends Thread {
    /**
     * Frames drawn since start, reset each time the FPS badge is rebuilt.
     */
    private int frameCounter = 0;
    private long start;
    /**
     * Last FPS badge; null until the first full second has passed, so no badge shows during that
     * second.
     */
    private Bitmap ovl;
    private SurfaceHolder mSurfaceHolder;
    private int _dispHeight , _dispWidth;
    private Paint _overlayPaint;
    private int _overlayTextColor;
    private int _overlayBackgroundColor;
    private int _ovlPos;
    private Context _context;
    public boolean beenStarted = false;
    public boolean beenStopped = false;
    private ProgressDialog pd = null;
    /**
     * Lock that pairs startAndWait with the first steps of run.
     */
    private Object _threadSync = new Object();
    
    /**
     * Volatile because the UI thread writes it while the draw loop reads it without a lock.
     */
    private volatile int _surfaceVisibility = View.GONE;
    
    public void setVisibility(int visibility)
    {
      _surfaceVisibility = visibility;
    }
    
    private int _displayMode = MjpegView.SIZE_BEST_FIT;
    
    /* 1 -- STANDARD_SCALE
     * 4 -- BEST_FIT
     * 8 -- FULL_SCREEN
     */  
   
    private volatile boolean _keepOn = false;
    private MjpegInputStream _stream = null;
    private volatile boolean _surfaceDone = false;
    private boolean _showFPS = false;
  
    /**
     * Sets the badge style to 12 point black text on white in the lower right corner, and best-fit
     * scaling.
     */
    public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) { 
      mSurfaceHolder = surfaceHolder;
      _overlayPaint = new Paint();
      _overlayPaint.setTextAlign(Paint.Align.LEFT);
      _overlayPaint.setTextSize(12);
      _overlayPaint.setTypeface(Typeface.DEFAULT);
      _overlayTextColor = Color.BLACK;
      _overlayBackgroundColor = Color.WHITE;
      _ovlPos = MjpegView.POSITION_LOWER_RIGHT;
      _displayMode = MjpegView.SIZE_BEST_FIT;
      _context = context; 
    }
    
    public void setStream(MjpegInputStream stream) {
      _stream = stream;
    }
    
    public void setSurfaceDone(boolean done) {
      _surfaceDone = done;
    }
    
    public void setShowFPS(boolean show) {
      _showFPS = show;
    }

    /**
     * Picks where a bw by bh frame lands. Standard keeps its size and centres it: on 800x600 a
     * 640x480 frame gives (80, 60, 720, 540). Best fit first fills the width, then the height if
     * that is too tall: on 1280x720 a 640x480 frame gives 1280x960, too tall, so 960x720 at (160,
     * 0, 1120, 720). Full screen stretches to the whole surface.
     */
    private Rect destRect(int bmw, int bmh) {
      int tempx;
      int tempy;
      Rect rect = null;
      if(_displayMode == MjpegView.SIZE_STANDARD) {
        tempx = (_dispWidth / 2) - (bmw / 2);
        tempy = (_dispHeight / 2) - (bmh / 2);
        rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
      }
      if(_displayMode == MjpegView.SIZE_BEST_FIT) {
        float bmasp = (float) bmw / (float) bmh; 
        bmw = _dispWidth;
        bmh = (int) (_dispWidth / bmasp); 
        if(bmh > _dispHeight) { 
          bmh = _dispHeight; 
          bmw = (int) (_dispHeight * bmasp); 
        } 
        tempx = (_dispWidth / 2) - (bmw / 2);
        tempy = (_dispHeight / 2) - (bmh / 2);
        rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
      }
      if(_displayMode == MjpegView.SIZE_FULLSCREEN)
        rect = new Rect(0, 0, _dispWidth, _dispHeight);
      return rect; 
    }

    /**
     * Writes both sizes under the holder's monitor so the two fields change together.
     */
    public void setSurfaceSize(int width, int height) {
      synchronized(mSurfaceHolder) { 
        _dispWidth = width;
        _dispHeight = height;
      }
    }
    
    public void setProgressDialog(ProgressDialog pd) {
      this.pd = pd;
    }
  
    /**
     * Measures the text, pads the box by 2 pixels, fills it with the background colour and draws
     * the text 1 pixel in from the left with its baseline set so the glyphs sit centred
     * vertically.
     */
    private Bitmap makeFpsOverlay(Paint paint, String text) { 
      Rect b = new Rect();
      paint.getTextBounds(text, 0, text.length(), b);
      int bwidth = b.width()+2;
      int bheight = b.height()+2; 
      Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888); 
      Canvas c = new Canvas(bm);
      paint.setColor(_overlayBackgroundColor);
      c.drawRect(0, 0, bwidth, bheight, paint);
      paint.setColor(_overlayTextColor);
      c.drawText(text, -b.left+1, (bheight/2)-((paint.ascent()+paint.descent())/2)+1, paint);
      return bm;
    } 
  
    /**
     * The lock is held across start(), and run must take the same lock before it notifies, so the
     * notify cannot come before wait releases the lock and be lost. _keepOn is set before the wait
     * for the same reason: run's loop can only begin after wait has let go, and it then finds the
     * flag already true.
     */
    public void startAndWait() {
      synchronized(_threadSync) {
        start();
        _keepOn = true;
        try {
          _threadSync.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    
    /**
     * Clears the loop flag first; with abortStream the stream is closed as well, while without it
     * the join waits for the frame read in progress to return.
     */
    public void stopAndWait(boolean abortStream) {
      boolean retry = true;
      _keepOn = false;
      try {
        if (abortStream) {
          if (_stream != null) {
            _stream.close();
          }
        }
      } catch (IOException e) {}
      // Interrupts are swallowed and the join retried, so this returns only after the thread has
      // really ended.
      while(retry) {
        try {
          join();
          retry = false;
        } catch (InterruptedException e) {
        }
      }
    }
    
    @Override 
    public void run() { 
      Canvas c = null; 
      Paint p = new Paint();
      Paint transparentPaint = new Paint();
      int alpha = 255;
      transparentPaint.setAlpha(alpha);
      beenStarted = true;
      // Wakes startAndWait, which then returns with beenStarted already true.
      synchronized(_threadSync) {
        _threadSync.notify();
      }
      start = System.currentTimeMillis();
      PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
      Bitmap bm;
      int width;
      int height;
      Rect destRect;
      boolean pdDismissed = false;
      
      while (_keepOn) {
        // Draws only while the surface exists and the view is visible; otherwise the loop keeps
        // passing without drawing until one of them changes or the flag is cleared.
        if (_surfaceDone && (_surfaceVisibility == View.VISIBLE)) {
          try { 
            // lockCanvas may give null, and then the pass is skipped and nothing is posted.
            c = mSurfaceHolder.lockCanvas();
            if (c != null) { 
              try { 
                bm = _stream.readMjpegFrame();
                if (bm != null) { 
                  destRect = destRect(bm.getWidth(),bm.getHeight());
                  // The progress dialog is dismissed on the first decoded frame only, tracked by
                  // pdDismissed.
                  if (pd != null) {
                    if (!pdDismissed) {
                      pd.dismiss();
                      pdDismissed = true;
                    }
                  }
                  c.drawColor(Color.BLACK);
                  c.drawBitmap(bm, null, destRect, p);
                  if(_showFPS) {
                    p.setXfermode(mode);
                    if(ovl != null) {
                      // Badge corner from the corner bits: with POSITION_LOWER_RIGHT (6) neither
                      // bit is set, so the badge's bottom right corner meets the frame's bottom
                      // right corner.
                      height = ((_ovlPos & 1) == 1) ? destRect.top : destRect.bottom - ovl.getHeight();
                      width  = ((_ovlPos & 8) == 8) ? destRect.left : destRect.right  - ovl.getWidth(); 
                      c.drawBitmap(ovl, width, height, null);
                    }
                    p.setXfermode(null);
                    frameCounter++;
                    // Once a second has gone by, the count becomes the text of a new badge, so
                    // each badge shows the frames drawn in the second before it.
                    if((System.currentTimeMillis() - start) >= 1000) {
                      String fps = frameCounter+"fps";
                      frameCounter = 0;
                      start = System.currentTimeMillis();
                      ovl = makeFpsOverlay(_overlayPaint, fps);
                    }
                  }
                }
              } catch (IOException e) {}
            }
          } finally {
            if (c != null) {
              mSurfaceHolder.unlockCanvasAndPost(c);
            }
          } 
        }
      }
      // beenStopped, together with beenStarted, tells createThread this thread is spent and must
      // be replaced.
      mSurfaceHolder = null;
      beenStopped = true;
    }
  }
  
  public MjpegView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context); 
  }
  
  public MjpegView (Context context) {
    super(context);
    init(context);
  }
  
  /**
   * Registers the surface callbacks and the pinch detector; both constructors run this.
   */
  private void init(Context context) {
    SurfaceHolder holder = getHolder();
    
    holder.addCallback(this);
    setFocusable(true);
    this._context = context;
    _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
  }
  
  /**
   * The activity stored here is needed before the arrows can be built in surfaceChanged and for
   * launching the message screen.
   */
  public void setAnimation(Activity activity) {
    _parentActivity = activity;
  }
  
  /**
   * A pending push message takes precedence: this call only opens the message screen and clears
   * the message, so the next call plays the stream.
   */
  public void startPlayback(MjpegInputStream stream) { 
    if (_pmd != null) {
      Intent intent = new Intent(_parentActivity, MessageReceivedActivity.class);
      intent.putExtra("message", _pmd.message);
      intent.putExtra("subject", _pmd.subject);
      intent.putExtra("created", _pmd.created);
      intent.putExtra("ack_required", _pmd.ack_required == 1 ? true : false);
      intent.putExtra("type", _pmd.type);
      intent.putExtra("id", _pmd.id);
      intent.putExtra("user_ack", (_pmd.user_ack == null || _pmd.user_ack.length() == 0) ? "" : _pmd.user_ack);
      _pmd = null;
      _parentActivity.startActivityForResult(intent, 1);
    }
    else {
      // Reuses the current thread if it has not finished, else makes a new one.
      synchronized(this) {
          createThread();
      }
      // Copies every cached value into the thread, so one made after the surface or visibility
      // changed still starts with the current state.
      synchronized(_thread) {
        _thread.setVisibility(_visibility);
        _thread.setSurfaceDone(_surfaceDone);  
        _thread.setSurfaceSize(_dispWidth, _dispHeight);
        _thread.setStream(stream);
        _thread.setProgressDialog(_pd);
        _thread.setShowFPS(_showFPS);
        // Starts only once a source is set and only a thread that has never started; since
        // startAndWait returns after run has set beenStarted, later calls only update the thread's
        // fields.
        if (_sourceSet && (_thread.getState() != Thread.State.RUNNABLE) && !_thread.beenStarted) {
          _thread.startAndWait();
        }
      }
    }
  }
  
  /**
   * Makes a thread when there is none or the present one has both started and stopped; a thread
   * that exists but has not run yet is kept.
   */
  private void createThread() {
    synchronized(this) {
      if ((_thread == null) || (_thread.beenStarted && _thread.beenStopped)) {
        _thread = new MjpegViewThread(getHolder(), _context);
      }
    }
  }

  /**
   * Drops the reference after the join, so the next createThread builds a fresh thread.
   */
  public void stopPlayback(boolean abortStream) {
    synchronized(this) {
      if(_thread != null) {
        _thread.stopAndWait(abortStream);
        _thread = null;
      }
    }
  }
  
  public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
    // Ensures a thread exists to receive the size even before playback has begun.
    createThread();
    _dispHeight = h;
    _dispWidth = w;
    synchronized(_thread) {
      _thread.setSurfaceSize(_dispWidth, _dispHeight);

      // Arrow views are built only once the surface has a height and setAnimation has supplied an
      // activity, and only once: the surface changes again on each resume.
      if (_dispHeight > 0 && _arrowImageViewUp == null) {
        if (_parentActivity != null) {
          
          _arrowImageViewUp = new ImageView(_parentActivity);
          _arrowImageViewUp.setImageResource(R.drawable.up);
                                 
          _arrowImageViewDown = new ImageView(_parentActivity);
          _arrowImageViewDown.setImageResource(R.drawable.down);
          
          _arrowImageViewLeft = new ImageView(_parentActivity);
          _arrowImageViewLeft.setImageResource(R.drawable.left);
          
          _arrowImageViewRight = new ImageView(_parentActivity);
          _arrowImageViewRight.setImageResource(R.drawable.right);

          _arrowImageViewLeftUp = new ImageView(_parentActivity);
          _arrowImageViewLeftUp.setImageResource(R.drawable.upleft);
          
          _arrowImageViewRightUp = new ImageView(_parentActivity);
          _arrowImageViewRightUp.setImageResource(R.drawable.upright);
          
          _arrowImageViewLeftDown = new ImageView(_parentActivity);
          _arrowImageViewLeftDown.setImageResource(R.drawable.downleft);
          
          _arrowImageViewRightDown = new ImageView(_parentActivity);
          _arrowImageViewRightDown.setImageResource(R.drawable.downright);
          
          _arrowImageViewPlus = new ImageView(_parentActivity);
          _arrowImageViewPlus.setImageResource(R.drawable.plus);
          
          _arrowImageViewMinus = new ImageView(_parentActivity);
          _arrowImageViewMinus.setImageResource(R.drawable.minus);
            
          LinearLayout parentLayout = (LinearLayout) _parentActivity.findViewById(R.id.cameraView);
          RelativeLayout cameraLayout = (RelativeLayout) parentLayout.findViewById(R.id.cameraViewLayout);
          // Arrows sit at the centres of the edges and in the corners. On a 1280x720 surface the
          // up arrow is at left 640 - 28 = 612, top 0; the down arrow at top 720 - 57 = 663; the
          // left arrow at top 360 - 28 = 332; the right arrow at left 1280 - 57 = 1223.
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth/2 - _arrowSizeW/2;
          _arrowImageViewParams.topMargin = 0;
          // Indexes 1 to 10 place the arrows after the layout's first child, in the order added.
          cameraLayout.addView(_arrowImageViewUp, 1, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth/2 - _arrowSizeW/2;
          _arrowImageViewParams.topMargin = _dispHeight - _arrowSizeH;
          cameraLayout.addView(_arrowImageViewDown, 2, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = 0;
          _arrowImageViewParams.topMargin = _dispHeight/2 - _arrowSizeH/2;
          cameraLayout.addView(_arrowImageViewLeft, 3, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth - _arrowSizeW;
          _arrowImageViewParams.topMargin = _dispHeight/2 - _arrowSizeH/2;
          cameraLayout.addView(_arrowImageViewRight, 4, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = 0;
          _arrowImageViewParams.topMargin = 0;
          cameraLayout.addView(_arrowImageViewLeftUp, 5, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth - _arrowSizeW;
          _arrowImageViewParams.topMargin = 0;
          cameraLayout.addView(_arrowImageViewRightUp, 6, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = 0;
          _arrowImageViewParams.topMargin = _dispHeight - _arrowSizeH;
          cameraLayout.addView(_arrowImageViewLeftDown, 7, _arrowImageViewParams);

          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth - _arrowSizeW;
          _arrowImageViewParams.topMargin = _dispHeight - _arrowSizeH;
          cameraLayout.addView(_arrowImageViewRightDown, 8, _arrowImageViewParams);
          
          // Plus and minus use the same top-centre spot as the up arrow, since only one arrow
          // shows at a time.
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth/2 - _arrowSizeW/2;
          _arrowImageViewParams.topMargin = 0;
          cameraLayout.addView(_arrowImageViewPlus, 9, _arrowImageViewParams);
          
          _arrowImageViewParams = new RelativeLayout.LayoutParams(_arrowSizeW, _arrowSizeH);
          _arrowImageViewParams.leftMargin = _dispWidth/2 - _arrowSizeW/2;
          _arrowImageViewParams.topMargin = 0;
          cameraLayout.addView(_arrowImageViewMinus, 10, _arrowImageViewParams);

          // Each fade-out's listener hides its own arrow when the fade ends; the fade-ins get a
          // null view, so their end does nothing.
          _fadeOutUp = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutUp.setInterpolator(new AccelerateInterpolator());
          _fadeOutUp.setDuration(_fadeTimeOut);
          _fadeOutUp.setAnimationListener(new MyAnimationListener(_arrowImageViewUp));
      
          _fadeInUp = new AlphaAnimation(0.0f, 1.0f);
          _fadeInUp.setInterpolator(new DecelerateInterpolator());
          _fadeInUp.setDuration(_fadeTimeOut);
          _fadeInUp.setAnimationListener(new MyAnimationListener(null));
            
          _fadeOutDown = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutDown.setInterpolator(new AccelerateInterpolator());
          _fadeOutDown.setDuration(_fadeTimeOut);
          _fadeOutDown.setAnimationListener(new MyAnimationListener(_arrowImageViewDown));
          
          _fadeInDown = new AlphaAnimation(0.0f, 1.0f);
          _fadeInDown.setInterpolator(new DecelerateInterpolator());
          _fadeInDown.setDuration(_fadeTimeOut);
          _fadeInDown.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutLeft = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutLeft.setInterpolator(new AccelerateInterpolator());
          _fadeOutLeft.setDuration(_fadeTimeOut);
          _fadeOutLeft.setAnimationListener(new MyAnimationListener(_arrowImageViewLeft));
          
          _fadeInLeft = new AlphaAnimation(0.0f, 1.0f);
          _fadeInLeft.setInterpolator(new DecelerateInterpolator());
          _fadeInLeft.setDuration(_fadeTimeOut);
          _fadeInLeft.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutRight = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutRight.setInterpolator(new AccelerateInterpolator());
          _fadeOutRight.setDuration(_fadeTimeOut);
          _fadeOutRight.setAnimationListener(new MyAnimationListener(_arrowImageViewRight));

          _fadeInRight = new AlphaAnimation(0.0f, 1.0f);
          _fadeInRight.setInterpolator(new DecelerateInterpolator());
          _fadeInRight.setDuration(_fadeTimeOut);
          _fadeInRight.setAnimationListener(new MyAnimationListener(null));

          _fadeOutLeftUp = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutLeftUp.setInterpolator(new AccelerateInterpolator());
          _fadeOutLeftUp.setDuration(_fadeTimeOut);
          _fadeOutLeftUp.setAnimationListener(new MyAnimationListener(_arrowImageViewLeftUp));

          _fadeInLeftUp = new AlphaAnimation(0.0f, 1.0f);
          _fadeInLeftUp.setInterpolator(new DecelerateInterpolator());
          _fadeInLeftUp.setDuration(_fadeTimeOut);
          _fadeInLeftUp.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutRightUp = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutRightUp.setInterpolator(new AccelerateInterpolator());
          _fadeOutRightUp.setDuration(_fadeTimeOut);
          _fadeOutRightUp.setAnimationListener(new MyAnimationListener(_arrowImageViewRightUp));
          
          _fadeInRightUp = new AlphaAnimation(0.0f, 1.0f);
          _fadeInRightUp.setInterpolator(new DecelerateInterpolator());
          _fadeInRightUp.setDuration(_fadeTimeOut);
          _fadeInRightUp.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutLeftDown = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutLeftDown.setInterpolator(new AccelerateInterpolator());
          _fadeOutLeftDown.setDuration(_fadeTimeOut);
          _fadeOutLeftDown.setAnimationListener(new MyAnimationListener(_arrowImageViewLeftDown));

          _fadeInLeftDown = new AlphaAnimation(0.0f, 1.0f);
          _fadeInLeftDown.setInterpolator(new DecelerateInterpolator());
          _fadeInLeftDown.setDuration(_fadeTimeOut);
          _fadeInLeftDown.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutRightDown = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutRightDown.setInterpolator(new AccelerateInterpolator());
          _fadeOutRightDown.setDuration(_fadeTimeOut);
          _fadeOutRightDown.setAnimationListener(new MyAnimationListener(_arrowImageViewRightDown));
          
          _fadeInRightDown = new AlphaAnimation(0.0f, 1.0f);
          _fadeInRightDown.setInterpolator(new DecelerateInterpolator());
          _fadeInRightDown.setDuration(_fadeTimeOut);
          _fadeInRightDown.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutPlus = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutPlus.setInterpolator(new AccelerateInterpolator());
          _fadeOutPlus.setDuration(_fadeTimeOut);
          _fadeOutPlus.setAnimationListener(new MyAnimationListener(_arrowImageViewPlus));

          _fadeInPlus = new AlphaAnimation(0.0f, 1.0f);
          _fadeInPlus.setInterpolator(new DecelerateInterpolator());
          _fadeInPlus.setDuration(_fadeTimeOut);
          _fadeInPlus.setAnimationListener(new MyAnimationListener(null));
          
          _fadeOutMinus = new AlphaAnimation(1.0f, 0.0f);
          _fadeOutMinus.setInterpolator(new AccelerateInterpolator());
          _fadeOutMinus.setDuration(_fadeTimeOut);
          _fadeOutMinus.setAnimationListener(new MyAnimationListener(_arrowImageViewMinus));
          
          _fadeInMinus = new AlphaAnimation(0.0f, 1.0f);
          _fadeInMinus.setInterpolator(new DecelerateInterpolator());
          _fadeInMinus.setDuration(_fadeTimeOut);
          _fadeInMinus.setAnimationListener(new MyAnimationListener(null));

          // All arrows start hidden; animatePTZArrow shows one when a move begins.
          _arrowImageViewUp.setVisibility(View.GONE);
          _arrowImageViewDown.setVisibility(View.GONE);
          _arrowImageViewLeft.setVisibility(View.GONE);
          _arrowImageViewRight.setVisibility(View.GONE);
          _arrowImageViewLeftUp.setVisibility(View.GONE);
          _arrowImageViewRightUp.setVisibility(View.GONE);
          _arrowImageViewLeftDown.setVisibility(View.GONE);
          _arrowImageViewRightDown.setVisibility(View.GONE);
          _arrowImageViewPlus.setVisibility(View.GONE);
          _arrowImageViewMinus.setVisibility(View.GONE);
        }
      }
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) { 
    // Cached too, so a thread created before the surface is back does not draw on it.
    _surfaceDone = false;
    if (_thread != null) {
      _thread.setSurfaceDone(false);
    }
    // Stops without closing the stream, so the join waits for the frame read in progress to
    // return.
    stopPlayback(false);
  }
  
  /**
   * Only sets the flag; a running thread begins drawing on its next loop pass.
   */
  public void surfaceCreated(SurfaceHolder holder) { 
    _surfaceDone = true;
    if (_thread != null) {
      _thread.setSurfaceDone(_surfaceDone);
    }
  }
  
  /**
   * Cached so a thread made later shows the badge too, and forwarded to the running one.
   */
  public void showFps(boolean b) {
    _showFPS = b;
    if (_thread != null) {
      _thread.setShowFPS(b);
    }
  }
  
  /**
   * Marks the source as set before startPlayback so that this call may start the thread.
   */
  public void setSource(MjpegInputStream source) { 
    _sourceSet = true;
    startPlayback(source);
  }
  
  public void setPushMessageData(PushMessageData pmd) {
    _pmd = pmd;
  }
  
  public void setCameraID(String cameraID, String cameraType) {
    _cameraID = cameraID;
    _cameraType = cameraType;
  }

  public void setCameraLine(String cameraLine) {
    _cameraLine = cameraLine;
  }
  
  public void setPortalHostName(String portalHostName) {
    _portalHostName = portalHostName;
  }
  
  public void setPtzEnabled(boolean ptzEnabled) {
    _ptzEnabled = ptzEnabled;
  }
  
  public void setCameraName(String cameraName) {
    _cameraName = cameraName;
  }
  
  public void setFont(Typeface font) {
    _font = font;
  }
  
  public void setProgressDialog(ProgressDialog pd) {
    _pd = pd;
  }
  
  public void setInvertPTZ(boolean invert) {
    _invertPTZ = invert;
  }
  
  public void setRelayWebSocket(WebSocket relaySocket) {
    _relaysWebsocket = relaySocket;
  }
  
  /**
   * Each call runs a new AsyncTask, since one task can run only once; the socket send then stays
   * off the calling thread.
   */
  public void moveCamera(String direction, String command) {
    new MoveCameraTask(direction, command).execute(0);
  }
  
  /**
   * Sends a PTZ move command over the relay web socket in the background.
   */
  private class MoveCameraTask extends AsyncTask<Integer, Integer, Integer>{
    private String _direction;
    private String _command;

    MoveCameraTask(String direction, String command) {
      _direction = direction;
      _command = command;
    }
    
    @Override
    protected Integer doInBackground(Integer... params) {
      // Fetches the control from PortalFactory with a fixed key and passes the cached camera
      // fields together with the direction and command; the result is always 0.
      IPortalControl ctrl = PortalFactory.getControl("1");
      ctrl.moveCameraWebSocket(_relaysWebsocket, _cameraID, _cameraType, _cameraLine, _direction, _command);
      return 0;
    }
  }
  
  /**
   * Hides its view when an animation ends; with a null view it does nothing, which is how the
   * fade-ins use it.
   */
  public static class MyAnimationListener implements Animation.AnimationListener {
    private ImageView _view; 
    
    public MyAnimationListener(ImageView view) {
      _view = view; 
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {   
      if (_view != null) {
        _view.setVisibility(View.GONE);
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }    
  }

  /**
   * Only a change of direction passes, so a second STOP or the same swipe direction sends nothing.
   * A stop starts the fade-out of the arrow shown and sends a stop command; any other direction
   * shows an arrow and sends a start command.
   */
  public void handleEvent(Direction dir, boolean stop) {
    if (_ptzEnabled) {
      if (_oldDir != dir) {
        _oldDir = dir;
        if (stop) {
          if ((_currentArrowView != null) && (_currentStopFader != null)) {
            _currentArrowView.startAnimation(_currentStopFader);
            _currentArrowView = null;
            _currentStopFader = null;
          }
          moveCamera("out", "stop");
        } 
        else {
          // Without inversion the camera is sent the opposite of the swipe and the arrow matches
          // the command: a swipe up (TOP) shows the down arrow and sends SOUTH; with inversion it
          // shows the up arrow and sends NORTH.
          switch (dir) {
            case TOP:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewUp, _fadeInUp, _fadeOutUp);
              }
              else {
                animatePTZArrow(_arrowImageViewDown, _fadeInDown, _fadeOutDown);
              }
              moveCamera(_invertPTZ ? "NORTH" : "SOUTH", "start");
              break;
            case TOPRIGHT:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewRightUp, _fadeInRightUp, _fadeOutRightUp);
              }
              else {
                animatePTZArrow(_arrowImageViewLeftDown, _fadeInLeftDown, _fadeOutLeftDown);
              }
              moveCamera(_invertPTZ ? "NORTHEAST" : "SOUTHWEST", "start");
              break;
            case RIGHT:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewRight, _fadeInRight, _fadeOutRight);
              }
              else {
                animatePTZArrow(_arrowImageViewLeft, _fadeInLeft, _fadeOutLeft);
              }
              moveCamera(_invertPTZ ? "EAST" : "WEST", "start");
              break;
            case BOTTOMRIGHT:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewRightDown, _fadeInRightDown, _fadeOutRightDown);
              }
              else {
                animatePTZArrow(_arrowImageViewLeftUp, _fadeInLeftUp, _fadeOutLeftUp);
              }
              moveCamera(_invertPTZ ? "SOUTHEAST" : "NORTHWEST" , "start");
              break;
            case BOTTOM:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewDown, _fadeInDown, _fadeOutDown);
              }
              else {
                animatePTZArrow(_arrowImageViewUp, _fadeInUp, _fadeOutUp);
              }
              moveCamera(_invertPTZ ? "SOUTH" : "NORTH", "start");
              break;
            case BOTTOMLEFT:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewLeftDown, _fadeInLeftDown, _fadeOutLeftDown);
              }
              else {
                animatePTZArrow(_arrowImageViewRightUp, _fadeInRightUp, _fadeOutRightUp);
              }
              moveCamera(_invertPTZ ? "SOUTHWEST" : "NORTHEAST", "start");
              break;
            case LEFT:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewLeft, _fadeInLeft, _fadeOutLeft);
              }
              else {
                animatePTZArrow(_arrowImageViewRight, _fadeInRight, _fadeOutRight);
              }
              moveCamera(_invertPTZ ? "WEST" : "EAST", "start");
              break;
            case TOPLEFT:
              if (_invertPTZ) {
                animatePTZArrow(_arrowImageViewLeftUp, _fadeInLeftUp, _fadeOutLeftUp);
              }
              else {
                animatePTZArrow(_arrowImageViewRightDown, _fadeInRightDown, _fadeOutRightDown); 
              }
              moveCamera(_invertPTZ ? "NORTHWEST" : "SOUTHEAST", "start");
              break;
            // Zoom ignores the invert setting: IN always shows plus and sends in, OUT shows minus
            // and sends out.
            case IN:
              animatePTZArrow(_arrowImageViewPlus, _fadeInPlus, _fadeOutPlus);
              moveCamera("in","start");
              break;
            case OUT:
              animatePTZArrow(_arrowImageViewMinus, _fadeInMinus, _fadeOutMinus);
              moveCamera("out", "start");
              break;
            case STOP:
              // Do nothing
              break;
          }
        }
      }
    }
  }
  
  /**
   * Records the fade-out so a later stop can hide this arrow, then fades it in.
   */
  private void animatePTZArrow(ImageView arrowView, Animation fadeIn, Animation fadeOut) {
    arrowView.setVisibility(View.VISIBLE);
    _currentStopFader = fadeOut;
    _currentArrowView = arrowView;
    _currentArrowView.startAnimation(fadeIn);
  }
  
  /**
   * Always reports the event as handled. A swipe longer than THRESHOLD sends one direction;
   * lifting the finger sends a stop; pinches go to the scale detector and suppress swipes while
   * they run.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action;
    float newX, newY;
    if (_ptzEnabled) {
      // Only multi-finger events reach the scale detector, so single-finger swipes never start a
      // pinch.
      if (event.getPointerCount() > 1) {
        _scaleDetector.onTouchEvent(event);
      }
      action = event.getAction();
      newX = event.getX();
      newY = event.getY();
      Direction dir = Direction.STOP;
      boolean stop = true;
      switch (action & MotionEvent.ACTION_MASK) {
        // Sets the origin; dir stays STOP, so handleEvent below sends nothing when the last
        // direction was already STOP.
        case MotionEvent.ACTION_DOWN:
          _oldX = event.getX();
          _oldY = event.getY();
          break;
        case MotionEvent.ACTION_MOVE:
          // Moves count only before a direction has been sent and while no pinch is running or
          // started.
          if (!_ptzInProgress) {
            if ((_scaleDetector.isInProgress()) || (_oldScalePhase == ScalePhase.START) || (event.getPointerCount() > 1)) {
              return true;
            }
            else {
              // The swipe length in pixels. For example, a move of (100, 100) gives about 141,
              // which passes the 120 threshold.
              double distance = Math.sqrt( (newX - _oldX) * (newX - _oldX) + (newY - _oldY) * (newY - _oldY) );
              if (distance > THRESHOLD) {
                stop = false;
                float dX = newX - _oldX;
                float dY = newY - _oldY;
                // atan of dY/dX gives the slope's angle, made positive and scaled, then moved into
                // its quadrant. Screen y grows downwards, so (100, 100) gives about 45 and
                // BOTTOMRIGHT, and (-100, -100) gives 180 + 45 = 225 and TOPLEFT. A purely
                // vertical swipe has dX 0, the float division gives an infinity, and the angle
                // becomes about 90 (down) or 270 (up).
                double angle = Math.abs( Math.atan(dY/dX) * 57.29746936176985 );
                // If dX is negative and dY is positive
                if ((dX < 0) && (dY >= 0)) {
                  angle = 180 - angle;
                } // If dX is negative and dY is negative
                else if ((dX < 0) && (dY < 0)) {
                  angle = 180 + angle;
                } // If dX is positive and dY is negative
                else if ((dX >= 0) && (dY < 0)) {
                  angle = 360 - angle;
                }
                if (angle < 0) {
                  angle = 360 - Math.abs( Math.atan(dY/dX) * 57.29746936176985 );
                }
                // Eight bands 45 wide, each centred on a multiple of 45; RIGHT wraps around 0,
                // taking 337.5 and up and below 22.5.
                if ((angle >= 337.5) || (angle < 22.5)) {
                  dir = Direction.RIGHT;
                }
                else if ((angle >= 22.5) && (angle < 67.5)) {
                  dir = Direction.BOTTOMRIGHT;
                }
                else if ((angle >= 67.5) && (angle < 112.5)) {
                  dir = Direction.BOTTOM;
                }
                else if ((angle >= 112.5) && (angle < 157.5)) {
                  dir = Direction.BOTTOMLEFT;
                }
                else if ((angle >= 157.5) && (angle < 202.5)) {
                  dir = Direction.LEFT;
                }
                else if ((angle >= 202.5) && (angle < 247.5)) {
                  dir = Direction.TOPLEFT;
                }
                else if ((angle >= 247.5) && (angle < 292.5)) {
                  dir = Direction.TOP;
                }
                else if ((angle >= 292.5) && (angle < 337.5)) {
                  dir = Direction.TOPRIGHT;
                }
              }
              else {
                return true;
              }
            }
          }
          break;
        // A lift during or right after a pinch is ignored; otherwise it sends a stop and resets
        // the pinch product and the swipe lock.
        case MotionEvent.ACTION_UP:
          if ((_scaleDetector.isInProgress()) || (_oldScalePhase == ScalePhase.START) || (_oldScalePhase == ScalePhase.END)) {
            return true;
          }
          else {
            stop = true;
            dir = Direction.STOP;
            _scaleFactor = 1.f;
            _ptzInProgress = false;
          }
          break;
      }
      _oldAction = action;
      // The swipe lock was cleared above on a lift, so the stop is sent; once a non-STOP direction
      // is sent, later moves are ignored until the finger lifts.
      if (!_ptzInProgress) {
        handleEvent(dir, stop);
        if (dir != Direction.STOP) {
          _ptzInProgress = true;
        }
      }
    }
    return true;
  }
  
  /**
   * Turns pinches into zoom commands that share handleEvent and the arrow state with swipes.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // START makes onTouchEvent ignore moves and the finger lift until onScaleEnd.
      _oldScalePhase = ScalePhase.START;
      Direction dir = Direction.NONE;
      _scaleFactor *= detector.getScaleFactor();
      // The first onScale of a gesture has a factor of exactly 1, so nothing is sent until the
      // fingers have moved apart or together.
      if (_scaleFactor == 1.f) {
        return true;
      }
      // A product above 1 zooms in; for example factors 1.1 then 0.8 give 0.88 and switch to OUT.
      if (_scaleFactor >= 1.f) {
        dir = Direction.IN;
      }
      else {
        dir = Direction.OUT;
      }
      // On a switch between in and out the previous arrow starts its fade-out here, before
      // handleEvent shows the new one.
      if (_oldDir != dir) { 
        if ((_currentArrowView != null) && (_currentStopFader != null)) {
          _currentArrowView.startAnimation(_currentStopFader);
          _currentArrowView = null;
          _currentStopFader = null;
        }
        handleEvent(dir, false);
      }
      return true;
    }
    
    /**
     * Sends the stop while the phase reads END, then returns to NONE so later touches are handled
     * again.
     */
    @Override 
    public void onScaleEnd(ScaleGestureDetector detector) {
      _oldScalePhase = ScalePhase.END;
      handleEvent(Direction.STOP, true);
      _oldScalePhase = ScalePhase.NONE;
    }
  }
}
