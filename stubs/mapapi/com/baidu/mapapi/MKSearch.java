/*
 * Stand-in for the map SDK's search. POI searches look in the POI table pois.tsv beside this
 * file (name, address, phone, latitude, longitude); a driving search stands in for the routing
 * server with one plain route. Results reach the listener later, on the main thread.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MKSearch {
	private static ArrayList<MKPoiInfo> sPoiTable = null;

	private MKSearchListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		postPoiResult(new MKPoiResult(findNearBy(key, center, radius), null));
		return 0;
	}

	/**
	 * One result a key, in the keys' order.
	 */
	public int poiMultiSearchNearBy(String[] keys, GeoPoint center, int radius) {
		ArrayList<MKPoiInfo> all = new ArrayList<MKPoiInfo>();
		ArrayList<MKPoiResult> results = new ArrayList<MKPoiResult>();
		for (String key : keys) {
			ArrayList<MKPoiInfo> pois = findNearBy(key, center, radius);
			all.addAll(pois);
			results.add(new MKPoiResult(pois, null));
		}
		postPoiResult(new MKPoiResult(all, results));
		return 0;
	}

	// One route whatever the policy.
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	/**
	 * A route that goes north or south to the end's latitude, then east or west to the end.
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		points.add(start.pt);
		points.add(new GeoPoint(end.pt.getLatitudeE6(), start.pt.getLongitudeE6()));
		points.add(end.pt);
		final MKDrivingRouteResult result = new MKDrivingRouteResult(start, new MKRoutePlan(new MKRoute(points)));
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}

	private void postPoiResult(final MKPoiResult result) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onGetPoiResult(result, 0, 0);
			}
		});
	}

	private static ArrayList<MKPoiInfo> findNearBy(String key, GeoPoint center, int radius) {
		ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
		for (MKPoiInfo poi : poiTable()) {
			if (poi.name.contains(key) && distance(center, poi.pt) <= radius)
				found.add(poi);
		}
		return found;
	}

	// Great-circle distance in metres.
	static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}

	private static synchronized ArrayList<MKPoiInfo> poiTable() {
		if (sPoiTable == null) {
			sPoiTable = new ArrayList<MKPoiInfo>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					MKSearch.class.getResourceAsStream("pois.tsv"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] columns = line.split("\t", -1);
					MKPoiInfo poi = new MKPoiInfo();
					poi.name = columns[0];
					poi.address = columns[1];
					poi.phoneNum = columns[2];
					poi.pt = new GeoPoint((int) Math.round(Double.parseDouble(columns[3]) * 1E6),
							(int) Math.round(Double.parseDouble(columns[4]) * 1E6));
					sPoiTable.add(poi);
				}
			} catch (IOException e) {
				throw new IllegalStateException("POI table unreadable", e);
			}
		}
		return sPoiTable;
	}
}
