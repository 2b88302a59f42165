package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.AppTestBase;
import com.melsavio.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponTest extends AppTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchFillsListAndRowsOpenLinkAndDial() {
		final Coupon coupon = Robolectric.setupActivity(Coupon.class);
		((EditText) coupon.findViewById(R.id.restkeyword)).setText("馆");
		coupon.findViewById(R.id.restsearch).performClick();
		final ListView list = (ListView) coupon.findViewById(R.id.couponlist);
		waitFor("the coupons", () -> list.getAdapter().getCount() > 0);
		// The city goes with the keyword even though the test sets only the keyword.
		assertEquals("REQUEST /cgi-bin/eatdiscount.cgi {city=北京, eatery=馆}", lastRequest("/cgi-bin/eatdiscount.cgi"));

		assertEquals(2, list.getAdapter().getCount());
		// Idling lets the list lay out, so getChildAt returns row views.
		shadowOf(Looper.getMainLooper()).idle();
		View linked = list.getChildAt(0);
		assertEquals("老北京炸酱面馆\t北京", text(linked, R.id.coupon_restname));
		assertEquals("满100减20 --- 2027-03-31", text(linked, R.id.coupon_info));
		linked.findViewById(R.id.coupon_restname).performClick();
		Intent view = nextStarted(coupon);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://coupon.example/zjm", view.getDataString());
		linked.findViewById(R.id.coupon_contact_info).performClick();
		assertEquals("tel:010-65121111", nextStarted(coupon).getDataString());

		View unlinked = list.getChildAt(1);
		unlinked.findViewById(R.id.coupon_restname).performClick();
		assertNull(nextStarted(coupon));
		// The row's text holds non-breaking spaces, replaced here for the compare.
		assertEquals("北京市东城区美术馆后街7号  010-65129999", text(unlinked, R.id.coupon_contact_info).replace('\u00a0', ' '));
	}

	@Test
	public void parseSkipsShortRows() {
		Coupon coupon = Robolectric.setupActivity(Coupon.class);
		// Rows start with value: and end at <br/>, with fields split by tabs. The three-field row
		// is dropped and the nine-field one kept, with field 5 holding 10元.
		int count = coupon.new HttpTask().parse("value:a\tb\tc<br/>value:店\t北京\t券\t日期\t-\t10元\t-\t-\t-<br/>");
		assertEquals(1, count);
		assertEquals("店", coupon.CouponInfo[0][0]);
		assertEquals("10元", coupon.CouponInfo[0][5]);
	}
}
