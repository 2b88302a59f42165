/*
 * Stand-in for the map SDK's map view, a plain renderer: it paints a plain background and its
 * overlays in order, hands a touch to its overlays topmost first, and places a point on screen
 * around its centre at its zoom.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 12;
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapController mController = new MapController(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	// This map has no zoom controls and no zoom animation.
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}

	/**
	 * A full turn of longitude is 256 * 2^zoom pixels, and so is a full turn of latitude.
	 */
	Point toPixels(GeoPoint point) {
		double scale = 256.0 * (1 << mZoom) / 360.0 / 1E6;
		int x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mCenter.getLongitudeE6()) * scale);
		int y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mCenter.getLatitudeE6()) * scale);
		return new Point(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEFEBE0);
		long when = getDrawingTime();
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int n = mOverlays.size() - 1; n >= 0; n--) {
			if (mOverlays.get(n).onTouchEvent(event, this))
				return true;
		}
		return true;
	}
}
