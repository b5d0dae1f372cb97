/*
 * Bar chart view for evenly spaced values. pushOneValue appends points to the base list, and
 * setThreshold stores the three band limits. drawContent is called from the base onDraw, with the
 * canvas already in data units, and paints one filled rect per value. The thresholds are 0 until
 * setThreshold runs, so before then every value above 0 is green and the rest red.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Draws each value as a bar from mYmin up to its y, coloured by the band it falls in, with the
 * same bands and colours as PieChartViewer: up to t1 red, up to t2 yellow, up to t3 yellow green,
 * above green.
 */
public class BarChartViewer extends BaseChartViewer {
	private float mThreshold1;

	private float mThreshold2;

	private float mThreshold3;

	public BarChartViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BarChartViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarChartViewer(Context context) {
		super(context);
	}

	public void pushOneValue(Point point) {
		pushOneValue(point.x, point.y);
	}

	/**
	 * Bands are tested from t1 upward with <=, so t1 <= t2 <= t3 keeps every band reachable; for
	 * example, with 60, 80 and 90, a y of 80 is yellow and 80.5 is yellow green.
	 */
	public void setThreshold(float t1, float t2, float t3) {
		mThreshold1 = t1;
		mThreshold2 = t2;
		mThreshold3 = t3;
	}

	/**
	 * The values are evenly spaced, so every bar runs from its x to x plus the distance between
	 * the first two values. A single value runs to mXmax.
	 */
	@Override
	protected void drawContent(Canvas canvas, Paint paint) {
		if (mValueList.size() == 0) {
			return;
		}
		float width;
		if (mValueList.size() > 1) {
			// With x values 0, 5 and 10 the width is 5, so the bar at 10 spans 10 to 15.
			width = mValueList.get(1).x - mValueList.get(0).x;
		} else {
			width = mXmax - mValueList.get(0).x;
		}

		int red = getResources().getColor(R.color.statis_red);
		int yellow = getResources().getColor(R.color.statis_yellow);
		int yellowGreen = getResources().getColor(R.color.statis_yellow_green);
		int green = getResources().getColor(R.color.statis_green);

		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < mValueList.size(); i++) {
			PointF value = mValueList.get(i);
			if (value.y <= mThreshold1) {
				paint.setColor(red);
			} else if (value.y <= mThreshold2) {
				paint.setColor(yellow);
			} else if (value.y <= mThreshold3) {
				paint.setColor(yellowGreen);
			} else {
				paint.setColor(green);
			}
			canvas.drawRect(value.x, mYmin, value.x + width, value.y, paint);
		}
	}
}
