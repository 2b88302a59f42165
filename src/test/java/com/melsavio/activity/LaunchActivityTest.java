/*
 * Pins down the splash: nothing starts before 2 seconds, then it finishes and opens login. For a
 * saved user it opens the cube menu and logs in again with the device info, and backing out during
 * the splash opens nothing.
 */
package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsavio.AppTestBase;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchActivityTest extends AppTestBase {

	private String launchAndWait() {
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		// Idling 1900 ms then 100 ms brackets the timer at exactly 2 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(nextStarted(launch));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(launch.isFinishing());
		return nextStarted(launch).getComponent().getClassName();
	}

	@Test
	public void withoutSavedUserOpensLogin() {
		assertEquals(LoginActivity.class.getName(), launchAndWait());
	}

	@Test
	public void backDuringSplashOpensNothing() {
		ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		launch.get().onBackPressed();
		launch.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(nextStarted(launch.get()));
	}

	@Test
	public void savedUserOpensCubeMenuAndLogsInAgain() throws Exception {
		LoginActivityTest.register("20002", "", "pw2222");
		MCUser user = MCUser.getInstance();
		user.setQQ("20002");
		user.setPassword("pw2222");
		Storage.saveUserInfo(app, user);

		assertEquals(MCMainActivity.class.getName(), launchAndWait());
		// The login reply comes from the server process, so the test waits for the saved device
		// flag before reading the request.
		waitFor("the device offered", () -> Storage.isDeviceOffered(app));
		assertTrue(lastRequest("/cgi-bin/logon.cgi").startsWith("REQUEST /cgi-bin/logon.cgi {user=20002, passwd=pw2222, model="));
	}
}
