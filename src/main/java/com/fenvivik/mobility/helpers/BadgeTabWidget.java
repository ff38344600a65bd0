/*
 * Draws a number badge over each tab of a TabWidget. setBadgeAtIndex stores a count for a tab
 * index in map and toggles that tab's visibility to force a redraw. drawChild then finds the index
 * of the child being drawn, reads its count through getBadgeNumAtIndex and, when the count is
 * positive, paints a scaled badge bitmap with the number centred on it. Badge and text sizes
 * depend on screen density and SDK level.
 */
package com.fenvivik.mobility.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TabWidget;

import com.fenvivik.mobility.R;

import java.util.HashMap;

/**
 * BadgeTabWidget
 * 
 * TabWidget with support for showing numbers on tabs.
 * The numbers are rendered on top of the tab as a badge
 */

public class BadgeTabWidget extends TabWidget
{
	// Constructors
	@SuppressLint("NewApi")
	public BadgeTabWidget(Context context)
	{
		super(context);
		// The tab strip is turned on only for SDK levels above KITKAT; older levels keep the
		// default.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
			this.setStripEnabled(true);
	}

	@SuppressLint("NewApi")
	public BadgeTabWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
			this.setStripEnabled(true);
	}

	private static final String TAG = "BadgeTabWidget";
	

	// HashMap for storing the Badge object for each of the tabs
	HashMap<Integer, Object> map = new HashMap<Integer, Object>();

	public int getBadgeNumAtIndex(int index)
	{
		// A tab with no stored Badge counts as 0, which drawChild treats as having no badge.
		Badge badge = (Badge)map.get(Integer.valueOf(index));
		if (badge == null) {
			return 0;
		}
		return badge.getNum();
	}

	/**
	 * index must name an existing tab, because getChildAt(index) is dereferenced; a missing Badge
	 * is created on first use and reused afterwards.
	 */
	public void setBadgeAtIndex(int num, int index)
	{
		Badge badge = (Badge)map.get(Integer.valueOf(index));
		if (badge == null) {
			badge = new Badge();
			map.put(Integer.valueOf(index), badge);
		}
		badge.setNum(num);

		// Will create a layout update on the Activity so the drawChild
		// function gets called
		getChildAt(index).setVisibility(View.INVISIBLE);
		// Flipping the visibility invalidates the tab, so drawChild runs again and picks up the
		// new number.
		getChildAt(index).setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		boolean isDrawn = super.drawChild(canvas, child, drawingTime);

		// Get the index of the child
		int idx = 0;
		// If child is not one of the tabs, idx stays 0 and the number stored for tab 0 is used.
		for (int i = 0; i < getTabCount(); i++)
			if (getChildAt(i) == child) {
				idx = i;
				break;
			}

		// Get the Badge value (just a number)
		int num = getBadgeNumAtIndex(idx);


		// If there's a badge to be drawn
		if (num > 0)
		{
			
			// Digit count: num 9 gives ceil(log10 10) = 1 and num 10 gives ceil(log10 11) = 2; it
			// widens the bitmap below.
			int digits = (int)Math.ceil(Math.log10(num+1));
				
			Typeface font = Typeface.create("Verdana", Typeface.BOLD);

			
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setTypeface(font);
			p.setARGB(255, 255, 255, 255);
			p.setStyle(Paint.Style.FILL);
			p.setTextAlign(Paint.Align.CENTER);

			int baseTextSize = (int)p.getTextSize();
			int badgeHeight = baseTextSize;
			// Scales the badge height and text size up from the paint's default text size by
			// density; a density matching no branch, or MEDIUM before ICE_CREAM_SANDWICH, keeps
			// both at the base size.
			if (DisplayMetrics.DENSITY_XXHIGH < GeoGuiceApplication.getContext().getResources().getDisplayMetrics().densityDpi){
			
				badgeHeight = (int)Math.ceil(p.getTextSize()*5.0); 
				p.setTextSize((float)(p.getTextSize()*3.0));
			} else if (DisplayMetrics.DENSITY_XXHIGH == GeoGuiceApplication.getContext().getResources().getDisplayMetrics().densityDpi){
				badgeHeight = (int)Math.ceil(p.getTextSize()*2.0);
				p.setTextSize((float)(p.getTextSize()*2.0));
			} else if (DisplayMetrics.DENSITY_XHIGH == GeoGuiceApplication.getContext().getResources().getDisplayMetrics().densityDpi){
				badgeHeight = (int)Math.ceil(p.getTextSize()*7.0f/4.0);
				p.setTextSize((float)(p.getTextSize()*7.0f/4.0));
			} else if (DisplayMetrics.DENSITY_HIGH == GeoGuiceApplication.getContext().getResources().getDisplayMetrics().densityDpi){
				badgeHeight = (int)Math.ceil(p.getTextSize()*4.0f/3.0);
				p.setTextSize((float)(p.getTextSize()*4.0f/3.0));
			} else if (DisplayMetrics.DENSITY_LOW == GeoGuiceApplication.getContext().getResources().getDisplayMetrics().densityDpi){
				badgeHeight = (int)(p.getTextSize()*9.0f/10.0);
				p.setTextSize((float)(p.getTextSize()*9.0f/10.0));
			} else if (DisplayMetrics.DENSITY_MEDIUM == GeoGuiceApplication.getContext().getResources().getDisplayMetrics().densityDpi){
				
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					badgeHeight = (int)(p.getTextSize()*8.0f/10.0);
					p.setTextSize((float)(p.getTextSize()*8.0f/10.0));
				}
			}
			
		
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.badge);			
			// The width grows per digit: with badgeHeight 24, baseTextSize 12 and two digits,
			// (24*5/6)*2+12 gives 52 px, and the height is 24+12 = 36.
			bitmap = Bitmap.createScaledBitmap(bitmap, ((badgeHeight*5/6)*digits)+ baseTextSize, badgeHeight+12, true);
			int x = ((child.getRight() - child.getRight()/6) + badgeHeight);
			int y = (child.getTop() + bitmap.getHeight() -2);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				x = child.getRight();
				y = (int) (child.getBottom()*0.5 - (bitmap.getHeight()*0.2));
			}
			// Keeps the right and bottom edges inside the child; on ICE_CREAM_SANDWICH and later x
			// starts at the child's right edge, so this pulls the badge back to end flush right.
			if (child.getRight( )<x+bitmap.getWidth())
				x = child.getRight() - bitmap.getWidth();
			if (child.getBottom( )<y+bitmap.getHeight())
				y = child.getBottom() - bitmap.getHeight();

			// The badge is drawn at a third of y, and the text below uses the same y/3 so both
			// stay aligned.
			canvas.drawBitmap(bitmap, x, (y/3), new Paint());
			
			
			String t = num + "";
			Rect r = new Rect();
			p.getTextBounds(t, 0, t.length(), r);
			
			int tw = Math.abs(r.right - r.left);
			int th = Math.abs(r.bottom - r.top);
			r.left = x - (tw / 2);
			r.top = y - th;
			r.right = r.left + tw;
			r.bottom = r.top + th;
	

			// With CENTER alignment, x plus half the bitmap width centres the number; the baseline
			// sits half the text height below the bitmap's middle, raised by a third of the base
			// text size.
			canvas.drawText(t, x + (bitmap.getWidth()/2), (y/3) + (bitmap.getHeight()/2)+r.height() /2 - (baseTextSize/3), p);

		}
	
	
		return isDrawn;
	}

	// Class for references to tab badge number
	private class Badge
	{
		public Badge()
		{
		}

		int num = 0;

		public void setNum(int n)
		{
			num = n;
		}

		public int getNum()
		{
			return num;
		}
	}


   
}
