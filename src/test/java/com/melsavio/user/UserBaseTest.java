/*
 * Pins UserBase's rules for choosing a login name and for checking ids.
 */
package com.melsavio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserBaseTest {

	@Test
	public void usernamePrefersQQThenWeiboPhoneNicknameEmail() {
		UserBase user = new UserBase();
		assertNull(user.getUsername());
		user.setEmail("e@example.com");
		assertEquals("e@example.com", user.getUsername());
		user.setNickname("nick");
		assertEquals("nick", user.getUsername());
		user.setPhoneNum("139");
		assertEquals("139", user.getUsername());
		user.setWeibo("w@example.com");
		assertEquals("w@example.com", user.getUsername());
		// A one-character QQ is not used as the username, but two characters are enough for QQ to
		// take precedence over weibo.
		user.setQQ("1");
		assertEquals("w@example.com", user.getUsername());
		user.setQQ("12");
		assertEquals("12", user.getUsername());
	}

	@Test
	public void passwordTakesACaseChangeAndOnlyPositiveDecimalIdsAreValid() {
		UserBase user = new UserBase();
		// Changing only the letter case still replaces the stored password.
		user.setPassword("secret");
		user.setPassword("Secret");
		assertEquals("Secret", user.getPassword());

		// Only a positive decimal number is a valid id: "0", letters and null are all rejected.
		assertTrue(UserBase.isValidID("100"));
		assertFalse(UserBase.isValidID("0"));
		assertFalse(UserBase.isValidID("abc"));
		assertFalse(UserBase.isValidID(null));
	}
}
