/*
 * Tests RegActivity. The phone field is prefilled from the TelephonyManager line-1 number, form
 * checks run before any request, and a successful reg.cgi reply saves the user to Storage and
 * opens MCMainActivity. open sets that number on the shadow before creating the activity, because
 * the test reads the field right after setup. submit fills every field except the phone number and
 * then clicks, so each call overwrites what the previous one entered.
 */
package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.AppTestBase;
import com.melsavio.R;
import com.melsavio.data.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegActivityTest extends AppTestBase {

	private RegActivity reg;

	/**
	 * Passing null leaves the phone field empty, which the checks test needs so that an empty qq
	 * and weibo reach the no-account alert.
	 */
	private RegActivity open(String line1Number) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(line1Number);
		reg = Robolectric.setupActivity(RegActivity.class);
		return reg;
	}

	private void fill(int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	private void submit(String qq, String weibo, String password, String confirm) {
		fill(R.id.edit_reg_name, "小明");
		fill(R.id.edit_reg_qq, qq);
		fill(R.id.edit_reg_weibo, weibo);
		fill(R.id.edit_reg_password, password);
		fill(R.id.edit_reg_password_confirm, confirm);
		reg.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void registrationSavesUserAndOpensCubeMenu() {
		open("13900000002");
		assertEquals("13900000002", ((EditText) reg.findViewById(R.id.edit_reg_phonenum)).getText().toString());

		// qq is empty, so the prefilled phone number and the weibo address carry the login.
		submit("", "ming@example.com", "secret", "secret");
		waitFor("the cube menu", () -> reg.isFinishing());

		assertEquals(MCMainActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
		// The line the server printed, with keys in the order the app sent them and values
		// decoded. The app appends model and os after the form values.
		assertEquals("REQUEST /cgi-bin/reg.cgi {qq=, mobile=13900000002, sina=ming@example.com, usern=小明, passwd=secret,"
				+ " model=robolectric, os=15}", lastRequest("/cgi-bin/reg.cgi"));
		assertEquals("13900000002", Storage.getUserInfo(app, "phonenum"));
		assertEquals("ming@example.com", Storage.getUserInfo(app, "weibo"));
		assertEquals("secret", Storage.getUserInfo(app, "password"));
		assertEquals("100", Storage.getDefaultUserID(app));
		assertTrue(Storage.isDeviceOffered(app));
	}

	@Test
	public void refusalShowsItsMessage() throws Exception {
		// The same phone number is registered twice. The second time the server finds mobile
		// already in an account and refuses, and the activity stays open.
		open("13900000003");
		submit("", "", "secret", "secret");
		waitFor("the first registration", () -> reg.isFinishing());

		open("13900000003");
		submit("", "", "secret", "secret");
		waitFor("the alert", () -> LoginActivityTest.alertMessage() != null);
		assertEquals("该账号已注册!", LoginActivityTest.alertMessage());
		assertFalse(reg.isFinishing());

		// Calls the reply handler directly with a lower-case erro: prefix, and expects the reason
		// with ! appended, just as for the server's refusal.
		reg.new HttpTask().onPostExecute("<html><head></head>erro:服务忙<body></body></html>");
		assertEquals("服务忙!", LoginActivityTest.alertMessage());
		assertFalse(reg.isFinishing());

		serverDown();
		// A qq is filled so the form passes its checks, and the alert can only come from the
		// failed connection.
		submit("10005", "", "secret", "secret");
		waitFor("the alert", () -> "无法连接服务器".equals(LoginActivityTest.alertMessage()));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void checksStopInvalidInputBeforeAsking() {
		open(null);
		// A malformed weibo is flagged on the field itself, with no dialog shown.
		submit("", "not-an-email", "secret", "secret");
		assertTrue(((EditText) reg.findViewById(R.id.edit_reg_weibo)).getError() != null);
		assertNull(LoginActivityTest.alertMessage());

		submit("", "", "secret", "secret");
		assertEquals("电话、Email、QQ和微博之一将作为用户登陆账号，请保证其中一个非空且有效！", LoginActivityTest.alertMessage());

		// A three-letter password is refused, while the four-letter ones below pass this check and
		// reach the confirmation check.
		submit("10001", "", "abc", "abc");
		assertEquals("密码长度应大于4！", LoginActivityTest.alertMessage());

		submit("10001", "", "abcd", "abce");
		assertEquals("确认密码与密码不一致！", LoginActivityTest.alertMessage());

		// None of the refused submissions reached reg.cgi.
		assertNull(lastRequest("/cgi-bin/reg.cgi"));
	}

	@Test
	public void tipFollowsTheFocusedField() {
		open(null);
		TextView tips = (TextView) reg.findViewById(R.id.reg_tips);
		reg.findViewById(R.id.edit_reg_weibo).requestFocus();
		assertEquals(app.getString(R.string.reg_tips_account), tips.getText().toString());
		reg.findViewById(R.id.edit_reg_password).requestFocus();
		assertEquals(app.getString(R.string.reg_tips_password), tips.getText().toString());
		reg.findViewById(R.id.edit_reg_password_confirm).requestFocus();
		assertEquals(app.getString(R.string.reg_tips_password_confirm), tips.getText().toString());
		reg.findViewById(R.id.edit_reg_name).requestFocus();
		assertEquals(app.getString(R.string.reg_tips), tips.getText().toString());
	}
}
