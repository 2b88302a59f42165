/*
 * Checks how Storage keeps UserBase values in shared preferences and how MCUser reads them back.
 * It runs on Robolectric's application context, and the first test relies on each test starting
 * with no saved default user.
 */
package com.melsavio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melsavio.user.MCUser;
import com.melsavio.user.UserBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedUserGetsIdAndKeepsEarlierValuesForNullFields() {
		assertNull(Storage.getDefaultUserID(context));
		// A null default_id written to user_prefs still reads back as no default user.
		Storage.saveToPref(context, "user_prefs", "default_id", null);
		assertNull(Storage.getDefaultUserID(context));

		UserBase first = new UserBase();
		first.setEmail("a@example.com");
		first.setQQ("12345");
		Storage.saveUserInfo(context, first);
		UserBase second = new UserBase();
		second.setNickname("bob");
		// The second save carries only a nickname. Its id becomes 100, the same as the first
		// save's, and it is written back into second. The name is replaced, qq reads back empty,
		// email keeps the first save's value, and the password was never set.
		Storage.saveUserInfo(context, second);

		assertEquals("100", Storage.getDefaultUserID(context));
		assertEquals("100", second.getID());
		assertEquals("bob", Storage.getUserInfo(context, "name"));
		assertEquals("", Storage.getUserInfo(context, "qq"));
		assertEquals("a@example.com", Storage.getUserInfo(context, "email"));
		assertNull(Storage.getUserInfo(context, "password"));
	}

	@Test
	public void defaultUserLoadsAgeAndSex() {
		UserBase saved = new UserBase();
		saved.setAge((byte) 30);
		saved.setSex(UserBase.FEMALE);
		Storage.saveUserInfo(context, saved);

		// MCUser is taken as a shared instance, and getDefaultUser loads the saved user's age and
		// sex into it.
		MCUser user = MCUser.getInstance();
		user.getDefaultUser(context);
		assertEquals(30, user.getAge());
		assertEquals(UserBase.FEMALE, user.getSex());
	}
}
