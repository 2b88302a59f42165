package com.melsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsavio.activity.LaunchActivity;
import com.melsavio.activity.LoginActivity;
import com.melsavio.activity.MCMainActivity;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends AppTestBase {

	@Test
	public void withoutSavedUserOpensLoginAfterTwoSeconds() {
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		assertEquals(null, nextStarted(launch));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
		assertTrue(launch.isFinishing());
	}
}
