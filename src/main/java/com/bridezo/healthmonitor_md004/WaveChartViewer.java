/*
 * Draws a trend chart over the ranges kept by BaseChartViewer. It first fills colored bands for
 * the low, normal and high value zones, then strokes one polyline through the points inside the
 * visible x range. Thresholds and the wave color come from the setters and stay 0 until they are
 * set.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class WaveChartViewer extends BaseChartViewer {
	private int mWaveColor;

	private float mThresholdHight;
	
	private float mThresholdLow;
	
	public WaveChartViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public WaveChartViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WaveChartViewer(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Limits the base class to three scale labels.
		setMaxScaleTextNum(3);
	}
	
	@Override
	protected void drawContent(Canvas canvas, Paint paint) {
		drawBackground(canvas);
		//mValueList must be sorted
		if (mValueList.size() == 0) {
			return;
		}
		
		Paint p = new Paint();
		p.setColor(mWaveColor);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		
		/** 移动索引位置，直至数据在（mXmin，mXmax）范围内 */
		int i;
		// Skips leading points whose x is below mXmin, which is only correct because mValueList is
		// sorted by x in ascending order.
		for (i = 0; i < mValueList.size() && mValueList.get(i).x < mXmin; i++);
		if (i < mValueList.size()) {
			Path path = new Path();
			// The path starts at the first visible point and keeps adding lines until a point's x
			// exceeds mXmax, so a point exactly at mXmax is still drawn.
			path.moveTo(mValueList.get(i).x, mValueList.get(i).y);
			
			for(; i < mValueList.size() && !(mValueList.get(i).x > mXmax); i++) {
				path.lineTo(mValueList.get(i).x, mValueList.get(i).y);
			}
			canvas.drawPath(path, p);
		}
				
	}
	
	/**
	 * Example: with mYmin 0, low 60, high 100 and mYmax 150, it fills 0–60 in the low color,
	 * 60–100 in the normal color, and 100 to 142.5 (150 - 150/20) in the high color. When mYmax is
	 * below the high threshold, the normal band is cut at mYmax and no high band is drawn.
	 */
	public void drawBackground(Canvas canvas) {
		Paint paint = new Paint();
		float thresholdLow = mThresholdLow;
		float thresholdHight = mThresholdHight;
		if(mYmin < thresholdLow) {
			paint.setColor(getResources().getColor(R.color.trend_low_color));
			canvas.drawRect(mXmin, thresholdLow, mXmax, mYmin, paint);
		}
		if(mYmax < thresholdHight) {
			thresholdHight = mYmax;
		}
		paint.setColor(getResources().getColor(R.color.trend_normal_color));
		canvas.drawRect(mXmin, thresholdLow, mXmax, thresholdHight, paint);
		if(mYmax > thresholdHight) {
			paint.setColor(getResources().getColor(R.color.trend_hight_color));
			canvas.drawRect(mXmin, mYmax-mYmax/20, mXmax, thresholdHight, paint);
		} 	
	}
	
	public void setWaveColor(int color) {
		mWaveColor = color;
	} 
	
	public void setThresholdLow(float threshold) {
		mThresholdLow = threshold;
	}
	
	public void setThresholdHigh(float threshold) {
		mThresholdHight = threshold;
	}
}
