/*
 * Checks the advice screen: the saved nickname and the trimmed text go to the advice script, and a
 * too-short text only toasts. An error reply shows an alert and keeps the screen open, and cancel
 * closes it.
 */
package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.melsavio.AppTestBase;
import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AdviceActivityTest extends AppTestBase {

	/**
	 * Saves the nickname before the activity starts, so the request carries user=alice.
	 */
	private AdviceActivity advise(String text) {
		MCUser user = MCUser.getInstance();
		user.setNickname("alice");
		Storage.saveUserInfo(app, user);
		AdviceActivity advice = Robolectric.setupActivity(AdviceActivity.class);
		((EditText) advice.findViewById(R.id.edit_advice)).setText(text);
		advice.findViewById(R.id.advice_submit).performClick();
		return advice;
	}

	@Test
	public void adviceGoesWithUserNameAndThanks() {
		final AdviceActivity advice = advise("  菜单再多一些吧  ");
		waitFor("the thanks", () -> advice.isFinishing());
		assertEquals("REQUEST /cgi-bin/advice.cgi {user=alice, content=菜单再多一些吧}", lastRequest("/cgi-bin/advice.cgi"));
		assertEquals("您的建议已收到，非常感谢您的宝贵意见！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortAdviceOnlyToastsAndErrorShowsItsMessage() {
		// Trimmed to two characters, the text never reaches the server.
		AdviceActivity advice = advise(" 太少 ");
		assertEquals(app.getString(R.string.txt_advice_toast), ShadowToast.getTextOfLatestToast());
		assertNull(lastRequest("/cgi-bin/advice.cgi"));

		// Calls the reply handler directly with a reply marked ERRO:; the alert shows the message
		// after the marker with a '!' appended.
		advice.new HttpTask().onPostExecute("<html><head></head>ERRO:建议内容为空<body></body></html>");
		assertEquals("建议内容为空!", LoginActivityTest.alertMessage());
		assertFalse(advice.isFinishing());

		advice.findViewById(R.id.advice_cancel).performClick();
		assertTrue(advice.isFinishing());
	}
}
