/*
 * Stand-in for the map SDK's controller: moves the map's centre and sets its zoom.
 */
package com.baidu.mapapi;

public class MapController {
	private MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * The centre jumps at once, unlike the SDK, which animates the map to the point.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public void setZoom(int zoom) {
		mMapView.mZoom = zoom;
		mMapView.invalidate();
	}
}
