/*
 * Abstract view that draws an axis frame in pixels and hands a data-unit canvas to its subclasses.
 * onDraw first recomputes the plot rectangle from text sizes and padding, then draws axes, ticks
 * and labels. It then maps the visible range onto that rectangle with a matrix and calls
 * drawContent. The visible range, the value list and the shared Paint are the state both steps
 * use; processTouchEvent shifts the x range and invalidates, while the setters only store values
 * and show on the next draw.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Chart with an x and a y axis, scale ticks, scale texts and axis labels. Subclasses draw the data
 * in drawContent, where the canvas is already mapped to data units (mXmin..mXmax, mYmin..mYmax,
 * y upwards) and clipped to the plot area. Dragging moves the x range.
 */
public abstract class BaseChartViewer extends View {
	/** Values in push order. */
	protected ArrayList<PointF> mValueList = new ArrayList<PointF>();

	/** Visible data range. */
	protected float mXmin = 0;
	/**
	 * onDraw, toPixelX, toPixelY and processTouchEvent all divide by the range widths, so each max
	 * must differ from its min, and ymax above ymin keeps y pointing upward.
	 */
	protected float mXmax = 100;
	protected float mYmin = 0;
	protected float mYmax = 100;

	/** Tick positions in data units and their texts. */
	private float[] mXScalePosition;
	private String[] mXScaleText;
	private float[] mYScalePosition;
	private String[] mYScaleText;

	/** Axis titles: the y label is drawn above the plot, the x label below the x scale texts. */
	private String mXLabel;
	private String mYLabel;

	private int mAxisColor = Color.BLACK;
	private int mAxisWidth = 1;
	private int mScaleTextColor = Color.BLACK;
	private int mScaleTextSize = 16;

	/** Tick length in pixels, used by the ticks of both axes. */
	private int mXScaleLength = 5;

	/** Gap in pixels between an axis and its scale texts. */
	private int mXScaleTextOffset = 5;

	/** Characters of y scale text the left margin must fit, each taken as wide as the text size. */
	private int mMaxYScaleTextNum = 2;

	/** Plot area in pixels, updated by updatePlotRect. */
	private RectF mPlotRect = new RectF();
	private Matrix mMatrix = new Matrix();
	/**
	 * Shared by updatePlotRect, drawFrame and drawContent; each resets it before use, so no
	 * setting carries over between them.
	 */
	private Paint mPaint = new Paint();

	private float mLastTouchX;

	public BaseChartViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseChartViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseChartViewer(Context context) {
		super(context);
	}

	/**
	 * Draws the values. The canvas is mapped to data units and clipped to the plot area.
	 */
	protected abstract void drawContent(Canvas canvas, Paint paint);

	@Override
	protected void onDraw(Canvas canvas) {
		// The plot rect is recomputed every frame, so changes to text size, labels or padding take
		// effect without a new layout pass.
		updatePlotRect();
		drawFrame(canvas);

		// data (mXmin, mYmin) lands on the bottom left and (mXmax, mYmax) on the top right corner
		canvas.save();
		canvas.clipRect(mPlotRect);
		// Example with x 0..100 on a plot from pixel 40 to 240: the scale is 2, so data x 50
		// becomes 40 + 100 = 140; the negative y scale, followed by a shift to the bottom edge,
		// turns y upward.
		mMatrix.setTranslate(-mXmin, -mYmin);
		mMatrix.postScale(mPlotRect.width() / (mXmax - mXmin),
				-mPlotRect.height() / (mYmax - mYmin));
		mMatrix.postTranslate(mPlotRect.left, mPlotRect.bottom);
		canvas.concat(mMatrix);
		// Reset so drawContent gets a fresh Paint, without the stroke width and colour left by
		// drawFrame.
		mPaint.reset();
		drawContent(canvas, mPaint);
		canvas.restore();
	}

	/**
	 * Leaves room for the y scale texts on the left, the x scale texts and x label at the bottom,
	 * the y label at the top and half the widest x scale text at the right, inside the view padding.
	 */
	private void updatePlotRect() {
		// the y texts get at least the room of mMaxYScaleTextNum characters, more if they are wider
		float yTextWidth = mMaxYScaleTextNum * mScaleTextSize;
		mPaint.reset();
		mPaint.setTextSize(mScaleTextSize);
		if (mYScaleText != null) {
			for (String text : mYScaleText) {
				yTextWidth = Math.max(yTextWidth, mPaint.measureText(text));
			}
		}
		// an x text is centred on its tick, so the rightmost one needs half its width past the plot
		float xTextHalfWidth = mScaleTextSize;
		if (mXScaleText != null) {
			for (String text : mXScaleText) {
				xTextHalfWidth = Math.max(xTextHalfWidth, mPaint.measureText(text) / 2);
			}
		}
		// With the defaults (text size 16, two characters, offset 5) and no wider texts, left sits
		// 2 * 16 + 5 = 37 px inside the left padding; bottom leaves 5 + 20 px for the x texts, and
		// 20 px more when an x label is set.
		float left = getPaddingLeft() + yTextWidth + mXScaleTextOffset;
		float top = getPaddingTop() + mScaleTextSize / 2.0f;
		if (mYLabel != null) {
			top += mScaleTextSize * 1.25f;
		}
		float right = getWidth() - getPaddingRight() - xTextHalfWidth;
		float bottom = getHeight() - getPaddingBottom() - mXScaleTextOffset - mScaleTextSize * 1.25f;
		if (mXLabel != null) {
			bottom -= mScaleTextSize * 1.25f;
		}
		mPlotRect.set(left, top, right, bottom);
	}

	private float toPixelX(float x) {
		return mPlotRect.left + (x - mXmin) * mPlotRect.width() / (mXmax - mXmin);
	}

	/**
	 * y grows upward: with y 0..100 on a plot 200 px tall, y 25 lands 50 px above the bottom edge,
	 * matching the onDraw matrix that drawFrame cannot use.
	 */
	private float toPixelY(float y) {
		return mPlotRect.bottom - (y - mYmin) * mPlotRect.height() / (mYmax - mYmin);
	}

	/**
	 * Draws the axes, the ticks and texts inside the range, and the axis labels, in pixels.
	 */
	private void drawFrame(Canvas canvas) {
		Paint p = mPaint;
		p.reset();
		p.setAntiAlias(true);
		p.setColor(mAxisColor);
		p.setStrokeWidth(mAxisWidth);
		canvas.drawLine(mPlotRect.left, mPlotRect.bottom, mPlotRect.right, mPlotRect.bottom, p);
		canvas.drawLine(mPlotRect.left, mPlotRect.top, mPlotRect.left, mPlotRect.bottom, p);

		// A separate Paint holds the text settings, because p still strokes the ticks inside these
		// loops.
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(mScaleTextColor);
		textPaint.setTextSize(mScaleTextSize);

		if (mXScalePosition != null) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < mXScalePosition.length; i++) {
				// Ticks outside the visible range are skipped, so a drag scrolls them away rather
				// than drawing them past the ends of the axes, which are not clipped.
				if (mXScalePosition[i] < mXmin || mXScalePosition[i] > mXmax) {
					continue;
				}
				float x = toPixelX(mXScalePosition[i]);
				canvas.drawLine(x, mPlotRect.bottom, x, mPlotRect.bottom + mXScaleLength, p);
				// Texts pair with positions by index, so a shorter text array leaves the extra
				// ticks without text.
				if (mXScaleText != null && i < mXScaleText.length) {
					canvas.drawText(mXScaleText[i], x,
							mPlotRect.bottom + mXScaleTextOffset + mScaleTextSize, textPaint);
				}
			}
		}

		if (mYScalePosition != null) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
			for (int i = 0; i < mYScalePosition.length; i++) {
				if (mYScalePosition[i] < mYmin || mYScalePosition[i] > mYmax) {
					continue;
				}
				float y = toPixelY(mYScalePosition[i]);
				canvas.drawLine(mPlotRect.left - mXScaleLength, y, mPlotRect.left, y, p);
				if (mYScaleText != null && i < mYScaleText.length) {
					// The right-aligned text ends mXScaleTextOffset left of the axis, and its
					// baseline sits a third of the text size below the tick, which roughly centres
					// it on the tick.
					canvas.drawText(mYScaleText[i], mPlotRect.left - mXScaleTextOffset,
							y + mScaleTextSize / 3.0f, textPaint);
				}
			}
		}

		if (mYLabel != null) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(mYLabel, getPaddingLeft(), getPaddingTop() + mScaleTextSize, textPaint);
		}
		if (mXLabel != null) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// Right-aligned to the plot's right edge, 1.25 text sizes below the x scale text
			// baseline, inside the band updatePlotRect reserved for it.
			canvas.drawText(mXLabel, mPlotRect.right,
					mPlotRect.bottom + mXScaleTextOffset + mScaleTextSize * 2.25f, textPaint);
		}
	}

	/**
	 * Dragging moves the x range against the finger, so the data follows it. DOWN and MOVE are
	 * consumed so that the MOVE events keep coming; other events are left to the view.
	 */
	public boolean processTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Refreshed first so the pixel-to-data ratio uses the current plot width, even before
			// the first draw.
			updatePlotRect();
			// With x 0..100 over 200 px, a 20 px drag to the right gives a delta of 10, so the
			// range becomes -10..90 and the data moves right with the finger.
			float delta = (event.getX() - mLastTouchX) * (mXmax - mXmin) / mPlotRect.width();
			mXmin -= delta;
			mXmax -= delta;
			mLastTouchX = event.getX();
			invalidate();
			return true;
		// UP, CANCEL and other actions return false; mLastTouchX is set again by the next DOWN.
		default:
			return false;
		}
	}

	public void setRange(float xmin, float xmax, float ymin, float ymax) {
		mXmin = xmin;
		mXmax = xmax;
		mYmin = ymin;
		mYmax = ymax;
	}

	/**
	 * Points are appended without sorting; BarChartViewer's bar width assumes that x increases
	 * from the first point to the second.
	 */
	public void pushOneValue(float x, float y) {
		mValueList.add(new PointF(x, y));
	}

	public void clear() {
		mValueList.clear();
	}

	public void setXScalePosition(float[] positions) {
		mXScalePosition = positions;
	}

	public void setXScaleText(String[] texts) {
		mXScaleText = texts;
	}

	public void setXScaleText(int[] values) {
		mXScaleText = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			mXScaleText[i] = String.valueOf(values[i]);
		}
	}

	public void setYScalePosition(float[] positions) {
		mYScalePosition = positions;
	}

	public void setYScaleText(String[] texts) {
		mYScaleText = texts;
	}

	public void setXLabel(String label) {
		mXLabel = label;
	}

	public void setYLabel(String label) {
		mYLabel = label;
	}

	public void setAxisColor(int color) {
		mAxisColor = color;
	}

	public void setAxisWidth(int width) {
		mAxisWidth = width;
	}

	public void setScaleTextColor(int color) {
		mScaleTextColor = color;
	}

	public void setScaleTextSize(int size) {
		mScaleTextSize = size;
	}

	public void setXScaleLength(int length) {
		mXScaleLength = length;
	}

	public void setXScaleTextOffset(int offset) {
		mXScaleTextOffset = offset;
	}

	/**
	 * Same as setMaxYScaleTextNum: only the y scale texts take width from the margin.
	 */
	public void setMaxScaleTextNum(int num) {
		setMaxYScaleTextNum(num);
	}

	public void setMaxYScaleTextNum(int num) {
		mMaxYScaleTextNum = num;
	}
}
