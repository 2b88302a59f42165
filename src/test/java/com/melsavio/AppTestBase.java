package com.melsavio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;


import com.melsavio.activity.EditModeBase;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as its users do: the server stand-in in its own process on a free local port,
 * the "server" setting pointing at it, and the manifest's permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Zero until the server starts; later calls reuse it, so the process starts once per JVM.
	 */
	private static int port = 0;
	/**
	 * Filled by the reader thread and read by the tests, so every access locks the list.
	 */
	protected static final List<String> requests = new ArrayList<String>();

	protected Application app;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Storage.saveSetting(app, "server", "http://127.0.0.1:" + startServer());
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears MCUser's singleton so each test begins with no user in memory.
		Field user = MCUser.class.getDeclaredField("_user");
		user.setAccessible(true);
		user.set(null, null);
		EditModeBase.quitAll();
		synchronized (requests) {
			requests.clear();
		}
	}

	public static synchronized int startServer() throws Exception {
		if (port != 0)
			return port;
		// Binding port 0 picks a free port; the socket closes before the child process starts, so
		// the child can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/cgi/CgiServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the child prints its first line, so no test sends a request before the
		// server listens.
		String line = out.readLine();
		if (line == null || !line.startsWith("LISTENING"))
			throw new IllegalStateException("server stand-in did not start: " + line);
		// Every later output line is a request record; the daemon thread keeps reading without
		// holding the JVM open.
		Thread reader = new Thread(() -> {
			try {
				String request;
				while ((request = out.readLine()) != null) {
					System.out.println("server: " + request);
					synchronized (requests) {
						requests.add(request);
					}
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return port;
	}

	/** Points the app at a local port where no server listens, so its requests fail. */
	protected void serverDown() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			Storage.saveSetting(app, "server", "http://127.0.0.1:" + socket.getLocalPort());
		}
	}

	/** Lets the main looper run until the condition holds: replies come from the server's process. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Waits twenty seconds at most, idling the looper every 20 ms so posted results run before
		// each check.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The last request the server received on the path, e.g. "/cgi-bin/logon.cgi {user=...}". */
	protected static String lastRequest(String path) {
		synchronized (requests) {
			for (int n = requests.size() - 1; n >= 0; n--) {
				// Searches newest first; the space after the path keeps /cgi-bin/eat.cgi from
				// matching /cgi-bin/eatdiscount.cgi. Returns null when no request matched.
				if (requests.get(n).startsWith("REQUEST " + path + " "))
					return requests.get(n);
			}
		}
		return null;
	}

	/**
	 * Each call takes the intent off the queue, so a second call returns the next start or null.
	 */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected void setLocation(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling delivers the fix to listeners registered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
