/*
 * Stand-in for the map SDK's overlay item: a point on the map.
 */
package com.baidu.mapapi;

public class OverlayItem {
	private GeoPoint mPoint;

	public OverlayItem(GeoPoint point) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
