/*
 * Implements freehand line drawing on top of the base edit mode. newLine starts a stroke tagged
 * with the current palette colour, addPoint appends points to the open stroke, and draw joins each
 * stroke's consecutive points with segments. The palette index is static and so shared by all
 * instances, and it resets to the first colour on entering the mode. cancelLast undoes the latest
 * stroke, and all strokes are discarded on exit.
 */
package com.melsavio.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.melsavio.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class DrawLineMode extends EditModeBase {
	
	
	/**
	 * Palette of five opaque ARGB colours, cycled by getNextColor.
	 */
	private static final int[] COLORS = {0xFFFF0000, 0xFF008040, 0xFF0000FF, 0xFFFF8000, 0xFFFF80FF};
	private static int mCurColorIndex = 0;
	
	/**
	 * Advances first and then returns, wrapping after the last entry; with the index at 4 it
	 * becomes 0 and returns COLORS[0].
	 */
	public static int getNextColor()
	{
		mCurColorIndex++;
		if(mCurColorIndex >= COLORS.length)
			mCurColorIndex = 0;
		
		return COLORS[mCurColorIndex];		
	}
	
	public static int getCurColor()
	{
		return COLORS[mCurColorIndex];	
	}

	
	
	/**
	 * mLines and mLineColors are parallel lists, where entry n of mLineColors is the colour of
	 * stroke n; newLine creates both lazily.
	 */
	List<ArrayList<Point>> mLines = null;
	List<Integer> mLineColors = null;
	/**
	 * The stroke that addPoint extends; when it is null, the next addPoint opens a new stroke.
	 */
	ArrayList<Point> mCurLine = null;
		
	DrawLineMode(View from, View to)
	{
		super(from, to);
		mMode = MODE_EDIT_DRAW_LINE;
	}


	@Override
	protected void onEnterMode() {
		super.onEnterMode();
		
		mCurColorIndex = 0;
	}

	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		super.draw(canvas, paint);
		
		if(mLines == null || mLines.size() <= 0)
			return;
		
		//Save old paint settings
		int clrOld = paint.getColor();
		Paint.Style oldStyle = paint.getStyle();
		float oldStrokeWidth = paint.getStrokeWidth();
		
		//Set line style
		paint.setStyle(Paint.Style.STROKE);
		// Strokes are drawn 4 px wide, and the caller's paint settings are restored afterwards.
		paint.setStrokeWidth(4);
		
		
		for(int n = 0; n < mLines.size(); n++)
		{
			ArrayList<Point> line = mLines.get(n);
			int size = line.size();
			if(size <= 1) 			//Not a line
				continue;
			
			int color = mLineColors.get(n);
			paint.setColor(color);
			// Consecutive points are joined pairwise, so a stroke of 3 points draws 2 segments.
			for(int m = 0;  m < line.size() - 1; m++)
			{
				Point pt1 = line.get(m);
				Point pt2 = line.get(m + 1);
				canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);	
			}
		}
		
		//Restore line style
		paint.setColor(clrOld);
		paint.setStyle(oldStyle);
		paint.setStrokeWidth(oldStrokeWidth);
	}
	
	private void cancelAll()
	{
		if(mLines == null)
			return;

		for(int n = 0; n < mLines.size(); n++)
		{
			ArrayList<Point> line = mLines.get(n);
			line.clear();		
		}

		mLines.clear();		
		mLineColors.clear();
	}
	public void cancelLast()
	{	
		// Removes the newest stroke and its colour together to keep the parallel lists aligned;
		// this needs at least one stroke, which canCancel reports. Clearing mCurLine makes the
		// next point start a new stroke.
		int location = mLines.size() - 1;
		
		Utility.logD("cancelLast: loc=" + location);
		mLines.remove(location);
		mLineColors.remove(location);
		
		mCurLine = null;
	}

	public boolean canCancel()
	{
		return mLines != null && mLines.size() > 0;
	}
	
	
	public void newLine()
	{
		if(mLines == null)
			mLines = new ArrayList<ArrayList<Point>>();
		
		mCurLine = new ArrayList<Point>();
				
		if(mLineColors == null)
			mLineColors = new ArrayList<Integer>();
		
		// The colour is read, not advanced, so strokes keep the current colour until getNextColor
		// is called.
		mLineColors.add(DrawLineMode.getCurColor());
		mLines.add(mCurLine);
		Utility.logD("newLine: size=" + mLines.size());
	}

	public void addPoint(Point point)
	{
		if(mCurLine == null)
			newLine();
		
		mCurLine.add(point);
	}
	
	@Override
	protected void onExitMode() {
		cancelAll();
		
		super.onExitMode();
	}	

	
}
