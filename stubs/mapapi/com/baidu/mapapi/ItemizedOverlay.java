/*
 * Stand-in for the map SDK's itemized overlay: populate() takes the subclass's items, and each is
 * drawn as the marker at its point.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A tap on an item reaches no handler here, unlike the SDK's itemized overlay, which calls onTap
 * for the tapped item.
 */
public abstract class ItemizedOverlay extends Overlay {
	private Drawable mDefaultMarker;
	private List<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			OverlayItem item = createItem(i);
			if (item != null)
				mItems.add(item);
		}
	}

	protected abstract OverlayItem createItem(int i);

	public abstract int size();

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		int w = mDefaultMarker.getIntrinsicWidth();
		int h = mDefaultMarker.getIntrinsicHeight();
		for (OverlayItem item : mItems) {
			Point p = mapView.toPixels(item.getPoint());
			mDefaultMarker.setBounds(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
			mDefaultMarker.draw(canvas);
		}
	}
}
