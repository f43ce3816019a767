package com.lanrovo.calltaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lanrovo.calltaxi.activity.LoginActivity;
import com.lanrovo.calltaxi.activity.MapsActivity;

import dispatchserver.DispatchServer;
import mapserver.MapServer;

/** Starts the stand-in servers on this machine and points the app's settings at them, as the host would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.NoGeocoder.class)
public abstract class AppTestBase {
	/**
	 * Robolectric's Geocoder leaves getFromLocationName waiting for a location service it lacks; a device without one
	 * answers nothing at once, and the app falls back to the map web services.
	 */
	@Implements(Geocoder.class)
	public static class NoGeocoder {
		/**
		 * An empty list rather than null, so callers treat it as "no match" and fall back.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return new ArrayList<>();
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return new ArrayList<>();
		}
	}

	static DispatchServer dispatch;
	static MapServer maps;

	@Before
	public void pointAtStandIns() throws Exception {
		if (dispatch == null) {
			// Port 0 lets the system pick a free port, which port() reads back.
			dispatch = DispatchServer.start(0);
			maps = MapServer.start(0);
		}
		// This is the test package's NetworkService, distinct from the service class reset below.
		NetworkService.IPPORT = new InetSocketAddress("127.0.0.1", dispatch.port());
		com.lanrovo.calltaxi.service.NetworkService.close(); // each test's app starts anew, without a session
		// Clears the phone left by the previous test's login.
		com.lanrovo.calltaxi.service.NetworkService.pnrPhone = "";
		android.database.sqlite.SQLiteDatabase db = com.lanrovo.calltaxi.database.DatabaseHelper.openDatabase(RuntimeEnvironment.getApplication());
		while (db.isOpen()) com.lanrovo.calltaxi.database.DatabaseHelper.close(); // nor the last test's databases open
		com.lanrovo.calltaxi.database.AddressDatabase.close();
		System.setProperty("calltaxi.maps", "127.0.0.1:" + maps.port());
		// The app names its files by Android's path, /data/data/<package>/files: on this host that is the app's files dir.
		File data = new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName());
		data.mkdirs();
		File files = new File(data, "files");
		// Removes the link an earlier test made; createSymbolicLink throws if the path already
		// exists.
		Files.deleteIfExists(files.toPath());
		Files.createSymbolicLink(files.toPath(), RuntimeEnvironment.getApplication().getFilesDir().toPath());
	}

	/** Runs the main looper and its clock (the app posts some answers 300 ms late) until the condition holds, while the app's threads do their I/O. */
	static void waitFor(String what, BooleanSupplier condition) {
		// Twenty seconds in all before the assertion fails.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round moves the looper clock 100 ms, so the 300 ms posts run by the third
			// round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// A real sleep gives the app's background threads wall-clock time for their I/O.
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** CallTaxi as the launcher starts it. */
	static CallTaxi launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CallTaxi callTaxi = Robolectric.buildActivity(CallTaxi.class, intent).setup().get();
		waitFor("the login form", () -> callTaxi.findViewById(R.id.loginlayout).getVisibility() == android.view.View.VISIBLE);
		return callTaxi;
	}

	/** Logs in from CallTaxi as a user does and returns the Main screen it opens. */
	static Main login(String phone, String password) {
		CallTaxi callTaxi = launch();
		((EditText) callTaxi.findViewById(R.id.editRegisterID)).setText(phone);
		((EditText) callTaxi.findViewById(R.id.editJoinPws)).setText(password);
		callTaxi.findViewById(R.id.btnLogin).performClick();
		// peek leaves the intent queued so next can still take it.
		waitFor("Main", () -> shadowOf(callTaxi).peekNextStartedActivity() != null);
		return next(callTaxi, Main.class);
	}

	/** The second app's LoginActivity as the launcher starts it. */
	static LoginActivity launchLogin() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Logs in from LoginActivity as a user does and returns the MapsActivity it opens. */
	static MapsActivity loginMaps(String phone, String password) {
		LoginActivity login = launchLogin();
		((EditText) login.findViewById(R.id.editLoginAccount)).setText(phone);
		((EditText) login.findViewById(R.id.editLoginPws)).setText(password);
		login.findViewById(R.id.btnLoginEnter).performClick();
		waitFor("MapsActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, MapsActivity.class);
	}

	/** The activity that the screen started last, created and shown as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// The class name must match exactly; a subclass or another screen fails.
		assertTrue("no " + type.getSimpleName() + " started", started != null && started.getComponent().getClassName().equals(type.getName()));
		// setup runs create, start and resume as Android would.
		return Robolectric.buildActivity(type, started).setup().get();
	}
}
