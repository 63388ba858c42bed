/*
 * Robolectric shadows loaded for the app's tests. The LocalActivityManager shadow runs the real
 * startActivity and then sets the activity it started to have the manager's mParent as parent. The
 * SurfaceView shadow swaps in a BitmapHolder and drives its lifecycle: setFrame makes or resizes
 * the surface and detaching destroys it. Drawing code then locks and posts canvases on that
 * holder, and tests read back the last posted copy through lastFrame.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part, listed in robolectric.properties: Robolectric fakes TabActivity, ActivityGroup,
 * TabHost and TabSpec, so these empty shadows hand them back to the real framework code, and the
 * activities that a tab starts get their parent. SurfaceView's holder hands out a bitmap canvas and
 * fires the surface callbacks when the view is laid out and detached.
 */
public class HostShadows {

	@Implements(android.widget.TabHost.class)
	public static class TabHost extends ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class TabSpec {
	}

	@Implements(android.app.TabActivity.class)
	public static class TabActivity extends ShadowActivity {
	}

	@Implements(android.app.ActivityGroup.class)
	public static class ActivityGroup extends ShadowActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
			// Every intent is reported as not a sandbox activity intent.
			return false;
		}
	}

	@Implements(LocalActivityManager.class)
	public static class ActivityManager {
		@RealObject
		LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// directlyOn runs the framework method itself, not this shadow, so the call does not
			// recurse.
			Window window = Shadow.directlyOn(real, LocalActivityManager.class, "startActivity",
					ClassParameter.from(String.class, id), ClassParameter.from(Intent.class, intent));
			// The manager's own parent is read from its private field and given to the activity it
			// just started.
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			((ShadowActivity) Shadow.extract(real.getActivity(id))).setParent(parent);
			return window;
		}
	}

	/** Like the real framework, refuses an implicit service intent (C2DM's REGISTER) only from targetSdkVersion 21 on. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Below 21 the intent is not checked at all.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(service);
		}
	}

	@Implements(SurfaceView.class)
	public static class BitmapSurfaceView extends ShadowSurfaceView {
		@RealObject
		SurfaceView real;

		/**
		 * One holder per view, kept for the view's whole life.
		 */
		private final BitmapHolder holder = new BitmapHolder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// The real View.setFrame records the bounds and reports whether they changed.
			boolean changed = Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
					ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
			// Resizes only for a non-empty frame, and only when the bounds changed or no surface
			// exists, so a layout with the same bounds after a detach still creates the surface
			// again.
			if (right > left && bottom > top && (changed || !holder.created))
				holder.resize(right - left, bottom - top);
			return changed;
		}

		@Implementation
		protected void onDetachedFromWindow() {
			// Fires surfaceDestroyed, and from then on lockCanvas returns null until the next
			// resize.
			holder.destroy();
		}

		/** The last frame that was posted, or null. */
		public Bitmap lastFrame() {
			// A copy made at post time, so later drawing does not change it.
			return holder.posted;
		}
	}

	public static class BitmapHolder implements SurfaceHolder {
		/**
		 * Callbacks in the order they were added; each one gets the created, changed and destroyed
		 * events.
		 */
		private final List<Callback> callbacks = new ArrayList<Callback>();
		private final Rect frame = new Rect();
		/**
		 * The bitmap drawn into, reused from one lockCanvas to the next until a resize drops it.
		 */
		private Bitmap drawing;
		/**
		 * volatile so lastFrame, which reads without the lock, sees the latest copy a drawing
		 * thread posted.
		 */
		volatile Bitmap posted;
		boolean created;

		void resize(int width, int height) {
			// Under the lock, so a concurrent lockCanvas never sees the new size with the old
			// bitmap; the next lock makes a bitmap at the new size.
			synchronized (this) {
				frame.set(0, 0, width, height);
				drawing = null;
			}
			// surfaceCreated fires once, before the first surfaceChanged, and again only after
			// destroy.
			if (!created) {
				created = true;
				// Iterates over a copy, so a callback may add or remove callbacks meanwhile.
				for (Callback callback : new ArrayList<Callback>(callbacks))
					callback.surfaceCreated(this);
			}
			for (Callback callback : new ArrayList<Callback>(callbacks))
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		}

		void destroy() {
			// Does nothing when no surface exists, so a second detach fires no event.
			if (!created)
				return;
			created = false;
			for (Callback callback : new ArrayList<Callback>(callbacks))
				callback.surfaceDestroyed(this);
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public synchronized Canvas lockCanvas() {
			// Returns null while there is no surface or the frame is empty; callers must check for
			// it.
			if (!created || frame.isEmpty())
				return null;
			if (drawing == null)
				drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
			// A new Canvas over the same bitmap, so what was drawn before stays until it is
			// painted over.
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored; the whole bitmap is handed out.
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// Nothing is posted if no canvas was ever locked since the last resize.
			if (drawing != null)
				posted = drawing.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			// A copy, so callers cannot change the holder's frame.
			return new Rect(frame);
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
