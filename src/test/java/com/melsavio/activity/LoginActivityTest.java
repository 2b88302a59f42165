package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.AppTestBase;
import com.melsavio.R;
import com.melsavio.data.Storage;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

	/**
	 * Returns as soon as the click is made, before any server reply is handled, so callers must
	 * wait before asserting on the outcome.
	 */
	private LoginActivity login(String name, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/**
	 * Null until some dialog has been shown, which lets callers poll for an alert. It always reads
	 * the newest dialog, so an earlier alert still counts, and tests therefore compare the exact
	 * text.
	 */
	static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The values are concatenated into the URL without encoding, so they must be plain ASCII
	 * without & or =. Opening and closing the stream is enough to send the GET and let the server
	 * store the account.
	 */
	static void register(String qq, String mobile, String password) throws Exception {
		URL url = new URL("http://127.0.0.1:" + startServer() + "/cgi-bin/reg.cgi?qq=" + qq
				+ "&mobile=" + mobile + "&sina=&usern=&passwd=" + password);
		url.openStream().close();
	}

	@Test
	public void successSavesUserAndOpensCubeMenu() throws Exception {
		register("", "13800000001", "pass1");
		final LoginActivity login = login("13800000001", "pass1");
		// The activity finishes only after a successful reply, so isFinishing turning true marks
		// the end of the round trip.
		waitFor("the cube menu", () -> login.isFinishing());

		assertEquals(MCMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// The server prints the decoded query as a map in arrival order, so user and passwd come
		// before model.
		assertTrue(lastRequest("/cgi-bin/logon.cgi").contains("user=13800000001, passwd=pass1, model="));
		// This is the same id StorageTest gets for a saved user, while the server's success reply
		// carries only SUCCESS, so the id comes from Storage.
		assertEquals("100", Storage.getDefaultUserID(app));
		assertEquals("13800000001", Storage.getUserInfo(app, "name"));
		assertTrue(Storage.isDeviceOffered(app));
	}

	/**
	 * Registering through the form puts the non-ASCII name in usern, and logon.cgi also matches
	 * usern, so the name alone logs in.
	 */
	@Test
	public void nameGivenAtRegistrationLogsIn() {
		final RegActivity reg = Robolectric.setupActivity(RegActivity.class);
		((EditText) reg.findViewById(R.id.edit_reg_name)).setText("林晓雨");
		((EditText) reg.findViewById(R.id.edit_reg_qq)).setText("40004");
		((EditText) reg.findViewById(R.id.edit_reg_password)).setText("pass2");
		((EditText) reg.findViewById(R.id.edit_reg_password_confirm)).setText("pass2");
		reg.findViewById(R.id.btn_submit).performClick();
		waitFor("the registration", () -> reg.isFinishing());

		final LoginActivity login = login("林晓雨", "pass2");
		waitFor("the cube menu", () -> login.isFinishing());
		assertEquals(MCMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void errorReplyShowsItsMessage() throws Exception {
		register("30003", "", "pass3");
		final LoginActivity login = login("30003", "wrong");
		waitFor("the alert", () -> alertMessage() != null);

		assertEquals("密码错误!", alertMessage());
		assertFalse(login.isFinishing());
		assertNull(Storage.getDefaultUserID(app));
		assertFalse(Storage.isDeviceOffered(app));

		// Feeds the reply handler a lower-case erro: body directly, without the server. The
		// expected alert is the text after the prefix with ! appended, just as for the server's
		// upper-case ERRO: reply above.
		login.new HttpTask().onPostExecute("<html><head></head>erro:用户不存在<body></body></html>");
		assertEquals("用户不存在!", alertMessage());
		assertFalse(login.isFinishing());
	}

	@Test
	public void oneLetterNameAsksTheServerAndNoServerAlerts() throws Exception {
		// Even a one-letter name is sent to logon.cgi, and since no account matches, the server's
		// unknown-user reason comes back.
		final LoginActivity login = login("t", "any");
		waitFor("the alert", () -> alertMessage() != null);
		assertEquals("用户不存在!", alertMessage());
		assertTrue(lastRequest("/cgi-bin/logon.cgi").contains("user=t, passwd=any"));

		// The same activity is clicked again once the server is down, so the alert must change to
		// the connection failure while nothing is stored.
		serverDown();
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the alert", () -> "无法连接服务器".equals(alertMessage()));
		assertFalse(login.isFinishing());
		assertNull(Storage.getDefaultUserID(app));
	}

	@Test
	public void emptyNameOrPasswordAlertsWithoutAsking() {
		// These checks need no waiting because the alert appears during the click itself, and a
		// null lastRequest shows that logon.cgi was never asked.
		login("", "pass1");
		assertEquals(app.getString(R.string.alert_invalid_username), alertMessage());
		login("someone", "");
		assertEquals(app.getString(R.string.alert_invalid_password), alertMessage());
		assertNull(lastRequest("/cgi-bin/logon.cgi"));
	}

	@Test
	public void registerButtonOpensRegistration() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.btn_register).performClick();
		assertEquals(RegActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
