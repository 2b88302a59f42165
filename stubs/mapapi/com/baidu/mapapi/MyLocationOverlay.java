/*
 * Stand-in for the map SDK's location layer: it marks the device's latest GPS fix. The device
 * has no compass here.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

public class MyLocationOverlay extends Overlay {
	private MKLocationManager mLocationManager;
	private MapView mMapView;
	private Location mLocation = null;

	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			mMapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = new MKLocationManager(context);
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		mLocationManager.requestLocationUpdates(mListener);
		return true;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mLocation == null)
			return;

		Point p = mapView.toPixels(new GeoPoint((int) (mLocation.getLatitude() * 1E6), (int) (mLocation.getLongitude() * 1E6)));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF1565C0);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
