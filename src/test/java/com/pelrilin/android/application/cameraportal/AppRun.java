package com.pelrilin.android.application.cameraportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.pelrilin.android.application.mjpeg.LiveViewActivity;
import com.pelrilin.android.application.mjpeg.Mjpeg;
import com.pelrilin.android.portal.rest.PortalFactory;
import com.pelrilin.android.security.SimpleCrypto;

import portalstub.PortalServer;

/**
 * The host's part of a run: starts the portal stand-in, points LoginActivity's connection settings
 * at it, clears the app's static state between runs and launches the tab screen as the device
 * would. Tests extend it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {

	protected PortalServer portal;
	protected ActivityController<LoginActivity> controller;
	/** Exceptions that ended a background thread: on a device each one ends the app. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void startPortal() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		portal = new PortalServer();
		portal.start();
		pointAtPortal(portal);
		ReflectionHelpers.setStaticField(LoginActivity.class, "_initDone", false);
		ReflectionHelpers.setStaticField(LoginActivity.class, "_currentTab", 4);
		LoginActivity.cameraIntent = null;
		LoginActivity.messagesIntent = null;
		LoginActivity.settingsIntent = null;
		LoginActivity.facilityIntent = null;
		LoginActivity.recordingsIntent = null;
		SettingsActivity._currUserName = "";
		SettingsActivity._currPassword = "";
		SettingsActivity._savePassword = false;
		ReflectionHelpers.setStaticField(SettingsActivity.class, "_pushEnabled", false);
		Mjpeg._liveStream = null;
		Mjpeg._stream = null;
		Mjpeg._intStream = null;
		Mjpeg._relaysWebsocket = null;
		PortalFactory.getControl("1").clearCookieStore();
		Mjpeg._shownRelays = null;
		LiveViewActivity._streaminfos = null;
	}

	@After
	public void stopPortal() {
		// Robolectric's reset between tests drops a preferences write that a background task has
		// queued, and that task then waits for ever, holding up every later AsyncTask. So the
		// app's tasks end before the test does.
		waitFor("the app's background tasks", AppRun::tasksDone);
		portal.stop();
		if (!crashes.isEmpty())
			throw new AssertionError("a background thread crashed the app", crashes.get(0));
	}

	/** The settings that point the app at the portal stand-in on this machine. */
	public static void pointAtPortal(PortalServer portal) {
		LoginActivity.proto = "http://";
		LoginActivity.hostname = "localhost";
		LoginActivity.protoNumber = 80;
		LoginActivity.portalHostURL = "http://localhost";
		LoginActivity.protoWebSocket = "ws://";
		LoginActivity.websocketHost = "localhost";
		LoginActivity.portWebsocket = String.valueOf(portal.websocketPort());
	}

	/** Stores a user and its password as the Settings tab does when "save password" is checked. */
	protected void savedCredentials(String user, String password) throws Exception {
		SharedPreferences.Editor edit = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit();
		edit.putString("USERNAME", user);
		edit.putBoolean("SAVEPASSWORD", true);
		edit.putString("PASSWORD", SimpleCrypto.encrypt(SettingsActivity._cryptKey, password));
		edit.commit();
	}

	protected LoginActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	protected LoginActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** Runs what is queued on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work and the main looper run until the condition holds, for at most 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Whether the app's AsyncTasks have ended: it starts them all with execute(), so they run one at a time. */
	public static boolean tasksDone() {
		return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null;
	}

	/** The activity that the given one started next, built as the device would. */
	public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		return startedController(from, type).get();
	}

	/** Waits for the given activity to start the next one, and builds it as the device would. */
	public static <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> type) {
		waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** Draws the view to a PNG file, as a screenshot. */
	public static void screenshot(View view, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
