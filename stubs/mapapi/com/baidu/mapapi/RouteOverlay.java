/*
 * Stand-in for the map SDK's route layer: it draws its route as a line through the route's
 * points.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class RouteOverlay extends Overlay {
	private MKRoute mRoute = null;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mRoute == null)
			return;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF1E88E5);
		paint.setStrokeWidth(6);
		for (int n = 0; n + 1 < mRoute.mPoints.size(); n++) {
			Point from = mapView.toPixels(mRoute.mPoints.get(n));
			Point to = mapView.toPixels(mRoute.mPoints.get(n + 1));
			canvas.drawLine(from.x, from.y, to.x, to.y, paint);
		}
	}
}
