/*
 * Stand-in for the map SDK's POI layer: it marks each POI of its data.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;

public class PoiOverlay extends ItemizedOverlay {
	private ArrayList<MKPoiInfo> mPois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(marker());
	}

	private static ShapeDrawable marker() {
		ShapeDrawable marker = new ShapeDrawable(new OvalShape());
		marker.getPaint().setColor(0xFFD32F2F);
		marker.setIntrinsicWidth(20);
		marker.setIntrinsicHeight(20);
		return marker;
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		mPois = pois;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return new OverlayItem(mPois.get(i).pt);
	}

	@Override
	public int size() {
		return mPois.size();
	}
}
