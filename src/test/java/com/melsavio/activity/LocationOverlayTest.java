package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.melsavio.AppTestBase;
import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationOverlayTest extends AppTestBase {
	/**
	 * The first page near this fix holds seven restaurants, with three more on the next.
	 */
	static final double LAT = 39.913, LON = 116.41;

	private LocationOverlay overlay;
	private ListView list;

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int n = 0; n < list.getAdapter().getCount(); n++) {
			names.add(text(row(n), R.id.restname));
		}
		return names;
	}

	private View row(int position) {
		// A null convertView inflates a fresh row each time, so rows can be read whether or not
		// the list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void firstFixListsRestaurantsInRangeWithRouteMapAndDial() {
		overlay = Robolectric.setupActivity(LocationOverlay.class);
		list = (ListView) overlay.findViewById(R.id.listView1);
		MapView map = (MapView) overlay.findViewById(R.id.bmapView);
		setLocation(LAT, LON);
		// The map centres on the fix in microdegrees: 39.913 times 1E6 is 39913000.
		assertEquals(39913000, map.getMapCenter().getLatitudeE6());
		assertEquals(116410000, map.getMapCenter().getLongitudeE6());
		waitFor("the whole list", () -> overlay.bLocalRestListFull);
		assertTrue(lastRequest("/cgi-bin/eat.cgi").startsWith("REQUEST /cgi-bin/eat.cgi {lng=116.41, lat=39.913, dis=1, user="));

		assertEquals(List.of("老北京炸酱面馆", "京味烤鸭坊", "川香麻辣火锅", "粤式早茶楼", "江南小馆", "东来羊肉馆", "湘味家常菜"), names());
		View first = row(0);
		String address = text(first, R.id.restaddress);
		// The address line ends with the distance to the fix, 150 to 199 metres for this row.
		assertTrue(address, address.matches("北京市东城区王府井大街138号\n1[5-9]\\d米"));
		assertEquals("(010)65121111", text(first, R.id.restphone));
		assertEquals("满100减20截止日期:2027-03-31", text(first, R.id.restyouhuiinfo));
		assertEquals(View.VISIBLE, first.findViewById(R.id.restyouhuiinfo).getVisibility());
		assertEquals(R.drawable.marker1, shadowOf(((ImageView) first.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());
		assertEquals("65125555", text(row(4), R.id.restphone));
		assertEquals(View.GONE, row(4).findViewById(R.id.restyouhuiinfo).getVisibility());
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof PoiOverlay);

		overlay.findViewById(R.id.button2).performClick();
		assertEquals(List.of("西域大盘鸡", "胡同饺子馆", "云南过桥米线"), names());
		overlay.findViewById(R.id.button2).performClick();
		// Next on the last page keeps that page, so the list stays at three.
		assertEquals(3, names().size());
		overlay.findViewById(R.id.button1).performClick();
		assertEquals("老北京炸酱面馆", names().get(0));

		first = row(0);
		first.findViewById(R.id.restphone).performClick();
		// The shown phone (010)65121111 dials as 65121111, without the area code.
		assertEquals("tel:65121111", nextStarted(overlay).getDataString());
		first.findViewById(R.id.restaddress).performClick();
		Intent geo = nextStarted(overlay);
		// The geo URI carries the restaurant's own coordinates, not the fix.
		assertTrue(geo.getDataString().startsWith("geo:39.914347,116.411171?q="));
		first.findViewById(R.id.restname).performClick();
		waitFor("the route", () -> map.getOverlays().get(map.getOverlays().size() - 1) instanceof RouteOverlay);
		// After the route, the map holds two overlays and still centres on the fix.
		assertEquals(2, map.getOverlays().size());
		assertEquals(39913000, map.getMapCenter().getLatitudeE6());
	}

	@Test
	public void nextStaysWhenThePageHoldsTheLastRestaurant() {
		overlay = Robolectric.setupActivity(LocationOverlay.class);
		list = (ListView) overlay.findViewById(R.id.listView1);
		MapView map = (MapView) overlay.findViewById(R.id.bmapView);
		setLocation(39.907, 116.412);
		waitFor("the whole list", () -> overlay.bLocalRestListFull);
		assertEquals(7, names().size());

		overlay.findViewById(R.id.button2).performClick();
		// Seven rows hold every result here, so next keeps the page and its seven markers.
		assertEquals(7, names().size());
		assertEquals(7, ((PoiOverlay) map.getOverlays().get(map.getOverlays().size() - 1)).size());
		row(6).findViewById(R.id.restname).performClick();
		waitFor("the route", () -> map.getOverlays().get(map.getOverlays().size() - 1) instanceof RouteOverlay);
	}

	@Test
	public void nameWithSpaceAsksAndRowWithoutPhoneShows() {
		MCUser user = MCUser.getInstance();
		user.setNickname("Li Lei");
		Storage.saveUserInfo(app, user);
		overlay = Robolectric.setupActivity(LocationOverlay.class);
		list = (ListView) overlay.findViewById(R.id.listView1);
		setLocation(39.967, 116.4572);
		waitFor("the whole list", () -> overlay.bLocalRestListFull);
		// The nickname reaches the server with its space intact.
		assertTrue(lastRequest("/cgi-bin/eat.cgi").endsWith("user=Li Lei}"));

		assertEquals(List.of("望京韩式烤肉", "豆花"), names());
		assertEquals("", text(row(1), R.id.restphone));
		assertEquals(View.GONE, row(1).findViewById(R.id.restyouhuiinfo).getVisibility());
	}

	private static MKPoiInfo poi(double lat, double lon) {
		MKPoiInfo poi = new MKPoiInfo();
		// GeoPoint takes microdegrees; the cast truncates.
		poi.pt = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		return poi;
	}

	@Test
	public void rangeDistanceAndNameMatching() {
		overlay = Robolectric.setupActivity(LocationOverlay.class);
		overlay.lat = LAT;
		overlay.lon = LON;
		// geo_distance answers in kilometres: one degree of latitude is about 111.32.
		assertEquals(111.32, overlay.geo_distance(39, 116, 40, 116), 0.01);
		// 0.0027 degrees north is about 0.0027 × 111.32 km ≈ 300 m, so in_range returns metres.
		// 0.0092 degrees is about 1024 m, and for that in_range returns -1.
		assertEquals(300, overlay.in_range(poi(LAT + 0.0027, LON)), 2);
		assertEquals(-1, overlay.in_range(poi(LAT + 0.0092, LON)), 0);

		// The first pair shares the run 炸酱面, giving 3; the second pair shares nothing.
		assertEquals(3, overlay.similar("老北京炸酱面馆", "炸酱面大王"));
		assertEquals(0, overlay.similar("江南小馆", "西域"));
	}

	@Test
	public void parseSkipsShortRowsAndTrimsThePhone() {
		overlay = Robolectric.setupActivity(LocationOverlay.class);
		int count = overlay.new HttpTask().parse("value:短\t行<br/>"
				+ "value:甲\t地址\t1\t010-65121111x\t特色\t116\t39\t-\t-\t-<br/>"
				+ "value:乙\t地址\t2\t6512\t特色\t116\t39\t折\t日\thttp://x<br/>");
		assertEquals(2, count);
		// The phone keeps only the digits after the area code: 010-65121111x becomes 65121111.
		assertEquals("65121111", overlay.RestaurantInfo[0][3]);
		assertEquals("6512", overlay.RestaurantInfo[1][3]);
		assertEquals("http://x", overlay.RestaurantInfo[1][9]);
	}
}
