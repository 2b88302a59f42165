/*
 * Implements pin placement. newSymbol appends a Point to mLocations, setCurLocation moves the
 * latest pin, and draw stamps the pin bitmap at every stored location. The bitmap is loaded by
 * prepareSymbolRes and recycled in onExitMode, so prepareSymbolRes must run again before pins
 * appear after the mode is re-entered.
 */
package com.melsavio.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.melsavio.R;

import java.util.ArrayList;
import java.util.List;

public class DrawSymbolMode extends EditModeBase {

	private List<Point> mLocations = null;
	private Point mCurLocation = null;
	private final int mSymbolResId = R.drawable.pin;
	Bitmap mBitmapSymbol = null;
	

	DrawSymbolMode(View from, View to)
	{
		super(from, to);
		mMode = MODE_EDIT_DRAW_SYMBOL;
	}

	public void prepareSymbolRes(Context context)
	{		
        Resources r = context.getResources(); 
        mBitmapSymbol = BitmapFactory.decodeResource(r, R.drawable.pin); 
	}

	@Override
	protected void onEnterMode()
	{
		super.onEnterMode();
	}

	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		super.draw(canvas, paint);
		
	    // Without a decoded bitmap, nothing is drawn even if locations exist.
	    if(mLocations == null || mBitmapSymbol == null)
	    	return;
	    
	    for(int i = 0; i < mLocations.size(); i++)
	    {
	    	Point point = mLocations.get(i);
	    	// The bitmap's left edge is drawn 30 px left of the point, with its top edge at the
	    	// point's y.
	    	canvas.drawBitmap(mBitmapSymbol, point.x-30, point.y, null);
	    }
	}
				
	private void cancelAll()
	{
		if(null != mLocations)
			mLocations.clear();
	}
	
	public void cancelLast()
	{
		if(null != mLocations)
		{
			// Removes the newest pin and clears mCurLocation, so the next setCurLocation creates a
			// new pin instead of moving an older one.
			int location = mLocations.size() - 1;
			mLocations.remove(location);
			mCurLocation = null;			
		}
	}

	
	public boolean canCancel()
	{
		return (mLocations != null) && (mLocations.size() > 0);
	}
	
	
	public void newSymbol()
	{
		if(mLocations == null)
			mLocations = new ArrayList<Point>();
		
		mCurLocation = new Point();
		// A new pin starts at (-20, -20), above and to the left of the canvas origin, until
		// setCurLocation places it.
		mCurLocation.x = mCurLocation.y = -20;
		mLocations.add(mCurLocation);
	}

	public void setCurLocation(int x, int y)
	{
		if(mCurLocation == null)
			newSymbol();
	
		// The Point held in mLocations is changed in place, so repeated moves update the same pin
		// without adding new entries.
		mCurLocation.x = x;
		mCurLocation.y = y;
	}
	
	@Override
	protected void onExitMode() {
		cancelAll();
		if(mBitmapSymbol != null)
		{
			mBitmapSymbol.recycle(); 
			mBitmapSymbol = null;
		}
		super.onExitMode();
	}	

	
}
