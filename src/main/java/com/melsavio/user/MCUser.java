/*
 * Extends UserBase with one lazily created shared instance and loads the default profile from the
 * user preferences that Storage.saveUserInfo writes. Its storage hooks do nothing, so loading goes
 * through getDefaultUser.
 */
package com.melsavio.user;

import android.content.Context;

import com.melsavio.data.Storage;

public class MCUser extends UserBase {

	private static String mDefaultUserID = null;
	protected static MCUser _user = null;

	@Override
	protected void getUserFromStorage() {
	}

	@Override
	protected void saveUserToStorage() {
	}

	public static String getDefaultUserID(Context context) {
		// The result is also kept in a static field, which is overwritten on every call.
		mDefaultUserID = Storage.getDefaultUserID(context);
		return mDefaultUserID;
	}

	public void getDefaultUser(Context context) {

		String id = Storage.getUserInfo(context, "id");
		String name = Storage.getUserInfo(context, "name");
		String age = Storage.getUserInfo(context, "age");
		String sex = Storage.getUserInfo(context, "sex");
		String phoneNum = Storage.getUserInfo(context, "phonenum");
		String email = Storage.getUserInfo(context, "email");
		String qq = Storage.getUserInfo(context, "qq");
		String weibo = Storage.getUserInfo(context, "weibo");
		String password = Storage.getUserInfo(context, "password");

		setEmail(email);
		setID(id);
		setNickname(name);
		setPassword(password);
		setPhoneNum(phoneNum);
		setQQ(qq);
		setWeibo(weibo);
		// Age and sex are stored as decimal text; a missing entry leaves the current value, and
		// non-numeric text makes Byte.parseByte throw NumberFormatException.
		if (age != null)
			setAge(Byte.parseByte(age));
		if (sex != null)
			setSex(Byte.parseByte(sex));

	}

	protected MCUser() {
		super();
	}

	public static MCUser getInstance() {

		if (_user == null) {
			_user = new MCUser();
		}

		return _user;
	}
}
