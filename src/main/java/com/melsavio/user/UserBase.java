/*
 * Holds a user's profile fields with getters, change-checking setters and static validators.
 * Strings start empty, except ID and password, which start null; age and sex start at zero, which
 * isValidSex rejects. getUsername picks one display name from the contact fields, and the two
 * storage hooks are empty so that subclasses can override them.
 */
package com.melsavio.user;

public class UserBase {

	public static final byte MALE = 1;
	public static final byte FEMALE = 2;

	public static final byte ZERO_BYTE = 0;
	public static final int ZERO_INT = 0;
	public static final String EMPTY_STRING = "";
	public static final String NULL_STRING = null;

	protected String mEmail;

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String Email) {
		this.mEmail = Email;
	}

	protected String mID = NULL_STRING;

	protected String mPassword = NULL_STRING;

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String Password) {

		// Each string setter compares against the current value before assigning; since equals
		// with a null argument is false, passing null still clears the field.
		if (mPassword == null || !mPassword.equals(Password)) {
			mPassword = Password;
		}
	}

	protected byte mAge = ZERO_BYTE;

	protected String mNickname = EMPTY_STRING;

	protected String mQQ = EMPTY_STRING;

	protected String mWeibo = EMPTY_STRING;

	protected String mPhoneNum = EMPTY_STRING;

	protected byte mSex = ZERO_BYTE;

	protected String mDetail = EMPTY_STRING;

	public String getID() {
		return this.mID;
	}

	public void setID(String ID) {
		if (mID == null || !mID.equals(ID)) {
			mID = ID;
		}
	}

	public byte getAge() {
		return this.mAge;
	}

	public void setAge(byte age) {

		if (mAge != age) {
			mAge = age;
		}
	}

	public String getNickname() {
		return this.mNickname;
	}

	public void setNickname(String nickname) {

		if (mNickname == null || !mNickname.equals(nickname)) {

			mNickname = nickname;
		}
	}
	
	public String getUsername () {
		
		String username = null;
		
		// Order of preference is QQ, Weibo, phone number, nickname, then email; QQ needs at least
		// two characters while the others need one. With all of them null or empty the result is
		// null.
		if (getQQ() != null && getQQ().length() > 1)
			username = getQQ();
		else if (getWeibo() != null && getWeibo().length() > 0 )
			username = getWeibo();
		else if (getPhoneNum() != null && getPhoneNum().length() > 0)
			username = getPhoneNum();
		else if (getNickname() != null && getNickname().length() > 0)
			username = getNickname();
		else if (getEmail() != null && getEmail().length() > 0)
			username = getEmail();
		
		return username;
	}

	public String getQQ() {
		return this.mQQ;
	}

	public void setQQ(String QQ) {

		if (mQQ == null || !mQQ.equals(QQ)) {
			mQQ = QQ;
		}
	}

	public String getWeibo() {
		return this.mWeibo;
	}

	public void setWeibo(String weibo) {

		if (mWeibo == null || !mWeibo.equals(weibo)) {
			mWeibo = weibo;
		}
	}

	public String getPhoneNum() {
		return this.mPhoneNum;
	}

	public void setPhoneNum(String phoneNum) {

		if (mPhoneNum == null || !mPhoneNum.equals(phoneNum)) {
			mPhoneNum = phoneNum;
		}
	}

	public byte getSex() {
		return this.mSex;
	}

	public void setSex(byte sex) {

		if (mSex != sex) {
			mSex = sex;
		}
	}

	public String getDetail() {
		return this.mDetail;
	}

	public void setDetail(String detail) {

		if (mDetail == null || !mDetail.equals(detail)) {
			mDetail = detail;
		}
	}

	protected void getUserFromStorage() {

	}

	protected void saveUserToStorage() {

	}

	public static boolean isValidID(String ID) {
		// Null or non-decimal text is not valid. "100" is valid; "0" and negative values are not.
		try {
			// Text beyond the int range also throws and so returns false.
			int value = Integer.valueOf(ID, 10);
			return (value > 0);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns false for negative ages; for example -1 fails and 30 passes.
	 */
	public static boolean isValidAge(byte age) {

		if (age < 0 || age > 200)
			return false;

		return true;
	}

	public static boolean isValidSex(byte sex) {

		// Only the MALE and FEMALE codes pass, so the default of 0 fails.
		if (sex == MALE || sex == FEMALE)
			return true;

		return false;
	}

	public static boolean isValidNickname(String nickname) {
		// Only null is rejected and an empty string passes, the same as for QQ, Weibo and phone
		// number below.
		return (nickname != null);
	}

	public static boolean isValidQQ(String QQ) {
		return (QQ != null);
	}

	public static boolean isValidWeibo(String weibo) {
		return (weibo != null);
	}

	public static boolean isValidPhoneNum(String phoneNum) {
		return (phoneNum != null);
	}

}
