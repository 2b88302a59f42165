/*
 * Implements the base edit mode, which owns an ARGB_8888 cache bitmap (mBitmapCache) and draws it
 * at the origin after the base drawing. prepareCache must run before the mode is entered, because
 * onEnterMode throws a RuntimeException otherwise. onExitMode recycles and nulls the bitmap, so
 * the cache must be prepared again before each entry.
 */
package com.melsavio.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class EditMode extends EditModeBase {
	
	EditMode(View from, View to)
	{
		super(from, to);
		mMode = MODE_EDIT;
	}

	public void prepareCache(int imageWidth, int imageHeight)
	{
	     // Any existing cache is recycled before it is replaced, for example when the image size
	     // changes.
	     if(mBitmapCache != null)
	    	 mBitmapCache.recycle();
		 
	     mBitmapCache = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
	}
	
	public void draw(Canvas canvas, Paint paint)
	{
		super.draw(canvas, paint);
		// The cache is drawn after the base content, so it appears on top at (0, 0).
		canvas.drawBitmap(mBitmapCache, 0, 0, paint);		
	}

	
	@Override
	protected void onEnterMode()
	{
	    mIsEditing = true;
	
	    if(mBitmapCache == null)
	    	throw new RuntimeException("Cache is not prepared!");
	    	
		super.onEnterMode();
	}
	
	@Override
	protected void onExitMode() {
		mIsEditing = false;
		
	    if(null != mBitmapCache){
	    	mBitmapCache.recycle();
	    	mBitmapCache = null;
	    }
		
		super.onExitMode();
	}

}
