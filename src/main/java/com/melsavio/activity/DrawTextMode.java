/*
 * Implements text labels. newText appends an empty MCText, setCurText fills its string, and
 * setCurLocation places it, but only after text is set. draw renders each complete label as blue
 * text over a translucent box with a red border. Incomplete entries stay in the list during
 * editing and are purged when the next label is started, and canCancel and cancelLast take such a
 * trailing placeholder into account. All labels are dropped on exit.
 */
package com.melsavio.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawTextMode extends EditModeBase {

	/**
	 * One label; either field may be null while the label is being composed.
	 */
	class MCText
	{
		public String mText = null;
		public Point mLocation = null;
	}
	
	private List<MCText> mTexts = null;
	private MCText mCurText = null;
		

	DrawTextMode(View from, View to)
	{
		super(from, to);
		mMode = MODE_EDIT_DRAW_TEXT;
	}


	@Override
	protected void onEnterMode() {
		super.onEnterMode();
	}

	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		super.draw(canvas, paint);
		
		if(mTexts == null)
			return;
		
		//Save old paint settings
		int clrOld = paint.getColor();
		float oldTextSize = paint.getTextSize();
		Paint.Style oldStyle = paint.getStyle();
		float oldStrokeWidth = paint.getStrokeWidth();
				
		//Set text size
		paint.setTextSize(38f);
		
		MCText mcText;
		
		Rect rect = new Rect();

		for(int n = 0; n < mTexts.size(); n++)
		{
			mcText = mTexts.get(n);
			// Labels that are still missing text or a location are not drawn.
			if(mcText.mText == null || mcText.mLocation == null || mcText.mText.length() <= 0)
				continue;

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x88000000);

			// The box runs from 20 px left of the location to the text's right edge, and from one
			// text height above the baseline to 5 px below it. For example, at (100, 200) with
			// bounds of 80x30 it gives left 80, top 170, right 180, bottom 205.
			paint.getTextBounds(mcText.mText, 0, mcText.mText.length(), rect);
			rect.right = mcText.mLocation.x + rect.width();
			rect.top = mcText.mLocation.y - rect.height();
			rect.left = mcText.mLocation.x - 20;
			rect.bottom = mcText.mLocation.y + 5;
			canvas.drawRect(rect, paint);
			
			// The same rectangle is first filled translucent and then stroked 3 px wide to outline
			// it.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFFF0000);
			paint.setStrokeWidth(3);
			canvas.drawRect(rect, paint);			
			
			
			
			paint.setStyle(oldStyle);
			paint.setStrokeWidth(oldStrokeWidth);
			
			paint.setColor(0xFF0000FF);
			
			// The text starts at x-20, which lines it up with the box's left edge.
			canvas.drawText(mcText.mText, mcText.mLocation.x - 20, mcText.mLocation.y,  paint);
		}
		
		
		for(int n = 0; n < mTexts.size(); n++)
		{
			mcText = mTexts.get(n);
			if(mcText.mText == null || mcText.mLocation == null)
				continue;
			
			mcText.mText.length();
		}
		
		//Restore paint settings
		paint.setColor(clrOld);
		paint.setTextSize(oldTextSize);
		paint.setStyle(oldStyle);
		paint.setStrokeWidth(oldStrokeWidth);				
	}
		
	private void cancelAll()
	{
		if(mTexts == null)
			return;
        	
        if(mTexts != null)
        {
            for(int n = 0; n < mTexts.size(); n++)
            {
                if(mTexts.get(n) != null)
            		mTexts.get(n).mLocation = null;
            }
        }

        mTexts.clear();	
	}

	public void cancelLast()
	{
		if(null != mTexts)
		{
			// When the current entry is incomplete, the index steps back one so the entry before
			// it is removed instead. For example, [A, B, cur] with cur empty removes B; the
			// placeholder stays until cleanUselessText purges it.
			int location = mTexts.size() - 1;
			if(mCurText != null)
			{
				if(mCurText.mLocation == null || mCurText.mText == null)
				{
					//Cancel empty text
					if(location > 0)
						location--;
				}
				
			}
			
			mTexts.remove(location);
			mCurText = null;			
		}
	}

	public boolean canCancel()
	{
		if(mTexts == null || mTexts.size() <= 0)
		{
			return false;					
		}
				
		
		if(mTexts != null)
		{
			// A single entry that is still incomplete gives nothing visible to undo, so the method
			// reports false.
			if(mTexts.size() == 1)
			{
				if(mCurText == null)
					return false;
				
				if(mCurText.mLocation == null || mCurText.mText == null || mCurText.mText.length() <= 0)
					return false;
			}
		}
		
		return true;
	}
	
	
	private void cleanUselessText()
	{
		int size = mTexts.size();
		
		if(mTexts == null || size <= 0)
			return;
		
		// The scan runs from the end so that removals do not shift entries that have not been
		// checked yet.
		for(int n = size - 1; n >= 0; n--)
		{
			MCText text = mTexts.get(n);
			
			if(text.mText == null || text.mLocation == null || text.mText.length() <= 0)
				mTexts.remove(n);
		}
	}
	
	public void newText()
	{
		if(mTexts == null)
			mTexts = new ArrayList<MCText>();

		// An abandoned placeholder from the previous label is purged before a new one is appended.
		cleanUselessText();
		
		mCurText = new MCText();
		
		mTexts.add(mCurText);
	}

	public void setCurText(String curString)
	{
		if(mCurText == null)
			newText();

		mCurText.mText = curString;
	}

	
	
	public void setCurLocation(int x, int y)
	{
		if(mCurText == null)
			newText();

		// A location is ignored until the label has text, so setCurText must come before
		// setCurLocation.
		if(mCurText.mText == null || mCurText.mText.length() <= 0)
			return;
		
		if(mCurText.mLocation == null)
			mCurText.mLocation = new Point();
		
		mCurText.mLocation.x = x;
		mCurText.mLocation.y = y;
	}
	
	@Override
	protected void onExitMode() {
		cancelAll();
		
		super.onExitMode();
	}	

}
