/*
 * Keeps a static stack of edit modes shared by every instance, plus one shared bitmap cache that
 * they draw into. enterMode pushes a mode and swaps its two views, and exitCurrentMode or quitAll
 * pops modes and swaps the views back; the newest entry is the current mode. drawModes paints
 * every stacked mode from oldest to newest. Each draw call records its paint so that drawCache can
 * later repeat that mode's drawing onto the cache bitmap, which drawWatermark also stamps.
 */
package com.melsavio.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.melsavio.R;
import com.melsavio.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EditModeBase {
	/**
	 * Values for mMode; the base constructor never assigns mMode, so getMode returns 0, equal to
	 * MODE_EDIT, unless mMode is set after construction.
	 */
	public static final int MODE_EDIT = 0;
	public static final int MODE_EDIT_DRAW_LINE = 1;
	public static final int MODE_EDIT_DRAW_TEXT = 2;
	public static final int MODE_EDIT_DRAW_SYMBOL = 3;
	
	protected int mMode;
	/**
	 * Stays null until draw runs once on this instance, and until then drawCache does nothing.
	 */
	protected Paint mPaintCache = null;
	protected View mViewTo;
	protected View mViewFrom;
	/**
	 * Static, so every mode draws into the same bitmap; while it is null, drawCache and
	 * drawWatermark are no-ops.
	 */
	protected static Bitmap mBitmapCache = null;
	
	private static int mWatermarkResId = R.drawable.watermark;
	
	/**
	 * Used as a stack: the last element is the current mode, and drawModes walks it from index 0
	 * upward.
	 */
	protected static List<EditModeBase> mModeList = new ArrayList<EditModeBase>();
	protected static boolean mIsEditing = false;
	
	
	/**
	 * While this mode is active, the view passed as "to" is shown and the view passed as "from" is
	 * hidden.
	 */
	EditModeBase(View from, View to){
		mViewFrom = from;
		mViewTo = to;
	}
	
	private static boolean watermarkDrawn = false;
	
	/**
	 * Decodes the watermark resource again on every call and frees it afterwards, so no decoded
	 * image is kept between calls.
	 */
	public static void drawWatermark(Context context, Paint paint){
		if(mBitmapCache != null){
			
			InputStream is = context.getResources().openRawResource(mWatermarkResId);
			Bitmap bitmapWatermark = null;
			
			try { 
				bitmapWatermark = BitmapFactory.decodeStream(is);  
		    
			    Canvas canvas = new Canvas(mBitmapCache);
			    
			    // place the watermark near the bottom-right corner of the cache
			    int left = mBitmapCache.getWidth() - 300;
			    // For a 1080x1920 cache, the image's top-left corner lands at (780, 1820); a cache
			    // narrower than 300 or shorter than 100 gives a negative offset and the image is
			    // clipped.
			    int top = mBitmapCache.getHeight() - 100;
			 
			    canvas.drawBitmap(bitmapWatermark, left, top, paint);
			    
			} finally {
				// Runs whether or not decoding and drawing succeeded; a close failure is ignored,
				// and the decoded bitmap is recycled only after it has been drawn into the cache.
				try { 
					is.close();
				} catch (IOException e) {
				} 
				if(bitmapWatermark != null){
					bitmapWatermark.recycle();  
				}
			}
			
		}
	}
	
	public int getMode(){
		return mMode;
	}
	
	//CAUTION: super.draw() must be put at the begin of mode's draw function
	public void draw(Canvas canvas, Paint paint) {
		// Remembers the last paint so drawCache can redraw without being handed one.
		mPaintCache = paint;
	}
	
	/**
	 * Wraps the shared bitmap in a new canvas and calls this.draw, which dispatches to the
	 * subclass override; that override calls super first and records the same paint again.
	 */
	public void drawCache (){
		if (mPaintCache != null && mBitmapCache != null){
			Canvas canvasCache = new Canvas(mBitmapCache);
			this.draw(canvasCache, mPaintCache);
		}
	}
	
	/**
	 * Shows the target view and hides the source view; onExitMode makes the reverse change, so an
	 * enter followed by an exit restores both views.
	 */
	protected void onEnterMode(){
		Utility.logD("EnterMode:" + getClass().getName());
		if(mViewTo != null)
			mViewTo.setVisibility(View.VISIBLE);
		if(mViewFrom != null)
			mViewFrom.setVisibility(View.GONE);
	}
	
	protected void onExitMode(){
		Utility.logD("ExitMode:" + getClass().getName());
		if(mViewTo != null)
			mViewTo.setVisibility(View.GONE);
		if(mViewFrom != null)
			mViewFrom.setVisibility(View.VISIBLE);
	}
	
	public static boolean isEditing(){
		return mIsEditing;
	}
	
	/**
	 * Returns the top of the stack, or null when no mode is active.
	 */
	public static EditModeBase getCurrentMode(){
		EditModeBase mode = null;
		int size = mModeList.size();
		if(size > 0){
			mode = mModeList.get(size - 1);
		}
		return mode;
	}
	
	public static void enterMode(EditModeBase mode){
		if(mode != null){
			// Null modes are ignored. The mode is pushed before onEnterMode, so getCurrentMode
			// already returns it inside that hook.
			mModeList.add(mode);
			mode.onEnterMode();
		}
	}
	
	public static void exitCurrentMode(){
		int size = mModeList.size();
		if(size > 0){
			int location = size - 1;
			EditModeBase mode = mModeList.get(location);
			if (mode != null){
				mode.onExitMode();
			}
			// Removal happens after onExitMode, so during the hook the exiting mode is still the
			// current one.
			mModeList.remove(location);
		}
	}
	
	public static void quitAll(){
		// Pops one mode at a time so that each mode's onExitMode runs, newest first, and the view
		// changes are undone in reverse order.
		while(mModeList != null && mModeList.size() > 0){
			exitCurrentMode();
		}
	}
	
	public static void drawModes(Canvas canvas, Paint paint){
		int size = mModeList.size();
		if(size > 0){
			
			// Later modes draw over earlier ones because they come later in the list.
			for(int n=0; n<size; n++){
				EditModeBase mode = mModeList.get(n);
				mode.draw(canvas, paint);
			}
		}
	}
	
}
