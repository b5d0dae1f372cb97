/*
 * An OpenGL surface view that keeps a bounded FIFO list of wave samples along with the axis range,
 * padding, scale labels and colors that its SeriesRenderer reads when drawing. addWavePoint
 * appends a sample, trims the oldest values beyond mCapacity and sets mIsWavePointChange so the
 * buffer gets refreshed. Frames are drawn only on request. Drags shift the x window and double
 * taps toggle an animated zoom, but only when a caller feeds events to processTouchEvent, which
 * always returns false.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WaveView extends GLSurfaceView {
	/**
	 * TAG 用于LOG输出的TAG
	 */
	private static final String TAG = "WaveView";

	private static final int DEFAULT_CAPACITY = 200;

	/**
	 * DOUBLE_CLICK_INTERVAL 双击事件间隔，在此间隔内点两次触屏认为是双击
	 */
	private static final long DOUBLE_CLICK_INTERVAL = 300;

	/**
	 * NO_ZOOM 无缩放状态
	 */
	private final static int NO_ZOOM = 1;

	/**
	 * ZOOM_OUT 缩小状态
	 */
	private final static int ZOOM_OUT = 0;

	/**
	 * mZoomState 图表缩放状态
	 */
	private int mZoomState;

	/**
	 * mSeriesRenderer GLRenderer， 用于实现波形的绘制
	 */
	private SeriesRenderer mSeriesRenderer;

	/**
	 * mViewWidth 视图宽度
	 */
	private int mViewWidth;
	/**
	 * The visible x window. getClickPosition maps a pixel into it, and both drags and the
	 * double-tap zoom move it.
	 */
	public float mXMin = 0;
	public float mXMax = 255;

	public float mYMin = 0;
	public float mYMax = 500;
	/**
	 * Padding in pixels; the left and right values also set the usable width in getClickPosition.
	 */
	protected int mPadBottom = 10;

	protected int mPadLeft = 10;
	protected int mPadRight = 10;
	protected int mPadTop = 10;

	/** X轴刻度数据(内部使用） */
	protected float[] mScaleX = null;

	/** X轴刻度文字 */
	public String[] mScaleXText = null;

	/** Y轴刻度数据(内部使用） */
	protected float[] mScaleY = null;

	/** Y轴刻度文字 */
	public String[] mScaleYText = null;

	/** 曲线颜色 */
	protected float[] mWaveColor = { 1.0f, 0, 0, 1.0f };

	/** 坐标轴颜色 */
	protected float[] mAxisColor = { 1.0f, 1.0f, 0, 0 };
	/** 刻度文字颜色 */
	protected int mScaleTextColor;

	/** 刻度文字背景颜色 */
	protected int mScaleTextBackgroundColor;

	/** x轴文字说明 */
	protected String mScaleXLable;

	/** y轴文字说明 */
	protected String mScaleYLable;

	/**
	 * mWavePoints 需要显示的数据存储在该列表中，添加值后数量超过mCapacity时删除最早的数据
	 */
	protected ArrayList<Float> mWavePoints;

	/**
	 * The last touch position in pixels, so each move event shifts the window only by the distance
	 * since the previous event.
	 */
	int lastX = 0;
	int lastY = 0;

	/**
	 * mCapacity 表示 mWavePoints 中存储的最大数据量，超过之后，根据FIFO原则剔除 <br>
	 * 默认值为255
	 */
	protected int mCapacity = 255;

	/**
	 * mXMinBeforeZoom 缩放前的mXMin,用于缩放前的数据恢复
	 */
	private float mXMinBeforeZoom;

	/**
	 * mXMaxBeforeZoom 缩放前的mXMax,用于缩放前的数据恢复
	 */
	private float mXMaxBeforeZoom;

	/**
	 * mLastClickTime 上次点击时间， 用于计算双击间隔
	 */
	private long mLastClickTime = 0;

	/**
	 * OnMoving 标识视图是否正在移动(手动拖动）
	 */
	public boolean mOnMoving = false;
	/**
	 * 表示数据列表有增删，刷新数据缓冲区。
	 */
	public boolean mIsWavePointChange = true;

	public WaveView(Context context) {
		super(context);
		init();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setRange(float xmin, float xmax, float ymin, float ymax) {
		this.mXMin = xmin;
		this.mXMax = xmax;
		this.mYMin = ymin;
		this.mYMax = ymax;
	}

	public void setPading(int padBottom, int padTop, int padLeft, int padRight) {
		this.mPadBottom = padBottom;
		this.mPadTop = padTop;
		this.mPadLeft = padLeft;
		this.mPadRight = padRight;
	}

	/**
	 * setCapacity 设置mWavePoints（缓冲区）大小容量<br>
	 * 该函数会调用mSeriesRenderer.initWaveBuffer()更新缓冲区
	 * 
	 * @param cap
	 *            指定容量大小
	 */
	public void setCapacity(int cap) {
		// mIsWavePointChange is not set by this call.
		this.mCapacity = cap;
		this.mSeriesRenderer.initWaveBuffer();
	}

	/**
	 * Drops the oldest points while the size exceeds mCapacity, then flags the buffer for refresh.
	 * After lowering the capacity, the next add trims the list to it.
	 */
	public void addWavePoint(float value) {

		mWavePoints.add(value);

		while (mWavePoints.size() > mCapacity) {
			mWavePoints.remove(0);
		}

		mIsWavePointChange = true;
	}

	/**
	 * Inserts at index order. While the list then exceeds capacity, index 0 is removed, which is
	 * the new point itself when order is 0. This overload does not set mIsWavePointChange.
	 */
	public void addWavePoint(int order, float value) {

		mWavePoints.add(order, value);

		while (mWavePoints.size() > mCapacity) {
			mWavePoints.remove(0);
		}
	}

	private void init() {
		mWavePoints = new ArrayList<Float>();
		// Requests an 8-bit RGBA surface with a 16-bit depth buffer and no stencil buffer.
		// Together with the transparent holder format and top z-order, the wave draws over the
		// views behind it.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		setZOrderOnTop(true);
		mSeriesRenderer = new SeriesRenderer(this);
		setRenderer(mSeriesRenderer);
		// Frames render only when requestRender is called, which processTouchEvent does after
		// every change to the x window.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		mZoomState = NO_ZOOM;
	}

	public void setScaleX(float[] values) {
		mScaleX = values;
	}

	public void setScaleXText(String[] values) {
		mScaleXText = values;
	}

	/**
	 * Labels come from String.valueOf, so 5f shows as "5.0".
	 */
	public void setScaleXText(float[] values) {
		mScaleXText = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			mScaleXText[i] = String.valueOf(values[i]);
		}
	}

	public void setScaleXText(int[] values) {
		mScaleXText = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			mScaleXText[i] = String.valueOf(values[i]);
		}
	}

	public void setScaleYText(String[] values) {
		mScaleYText = values;
	}

	public void setScaleYText(float[] values) {
		mScaleYText = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			mScaleYText[i] = String.valueOf(values[i]);
		}
	}

	public void setScaleYText(int[] values) {
		mScaleYText = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			mScaleYText[i] = String.valueOf(values[i]);
		}
	}

	public void setScaleY(float[] values) {
		mScaleY = values;
	}

	public void setWaveColor(float red, float green, float blue, float apha) {
		float[] param = { red, green, blue, apha };
		mWaveColor = param;
	}

	public void setAxisColor(float red, float green, float blue, float apha) {
		float[] param = { red, green, blue, apha };
		mAxisColor = param;
	}

	/**
	 * Splits an ARGB int into the RGBA float order of mAxisColor. For example, 0x80FF0000 gives
	 * {1.0, 0, 0, about 0.502}.
	 */
	public void setAxisColor(int color) {
		float[] param = { (color >>> 16 & 0xFF) / 255.0f, (color >>> 8 & 0xFF) / 255.0f,
				(color & 0xFF) / 255.0f, (color >>> 24 & 0xFF) / 255.0f };
		mAxisColor = param;
	}

	/**
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 * 
	 *      获取视图宽度
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// getClickPosition needs this width to turn a tap's pixel x into a chart value.
		mViewWidth = right - left;
	}

	public boolean processTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			Debug.i(TAG, "action move");
			// A 50-pixel drag to the right lowers both ends of the window by 5, which is 10 pixels
			// per x unit, so the content follows the finger.
			int deltaX = (int) event.getX() - lastX;

			mOnMoving = true;

			mXMin -= deltaX / 10.0f;
			mXMax -= deltaX / 10.0f;
			lastX = (int) event.getX();

			this.requestRender();

			break;
		}

		case MotionEvent.ACTION_DOWN: {
			Debug.i(TAG, "action down");
			lastX = (int) event.getX();
			lastY = (int) event.getY();

			// Two down events less than 300 ms apart count as a double tap. Because the time is
			// stored on every down, a quick third tap pairs with the second.
			long curClickTime = System.currentTimeMillis();

			long deltaClick = curClickTime - mLastClickTime;
			mLastClickTime = curClickTime;
			if (deltaClick < DOUBLE_CLICK_INTERVAL) {
				Debug.i(TAG, "action double click " + lastX + "  " + lastY);
				int zoomMiddleX;
				float divideM, divideM1;
				switch (mZoomState) {

				case NO_ZOOM: {
					// Zooming in shrinks the window over 100 steps toward zoomMiddleX ± 30.
					// Example: with a 0–255 window and a tap at value 100, divideM is (70-0)/100 =
					// 0.7 and divideM1 is (255-130)/100 = 1.25, ending at 70–130. The old ends are
					// saved so zooming out can restore them.
					zoomMiddleX = (int) getClickPosition(lastX);
					mXMinBeforeZoom = mXMin;
					mXMaxBeforeZoom = mXMax;
					divideM = (zoomMiddleX - 30 - mXMin) / 100.0f;
					divideM1 = (mXMax - (zoomMiddleX + 30)) / 100.0f;

					for (int i = 0; i < 100; i++) {

						try {
							// Each of the 100 steps pauses 100 microseconds on the thread handling
							// the touch, about 10 ms in all.
							TimeUnit.MICROSECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mXMin += divideM;
						mXMax -= divideM1;
						this.requestRender();
					}
					break;
				}

				case ZOOM_OUT: {

					// Each step is one hundredth of the distance back to the saved ends, so the
					// window returns to its pre-zoom range even if it was dragged while zoomed.
					divideM = (mXMin - mXMinBeforeZoom) / 100.0f;

					divideM1 = (mXMaxBeforeZoom - mXMax) / 100.0f;

					for (int i = 0; i < 100; i++) {
						mXMin -= divideM;
						mXMax += divideM1;
						this.requestRender();
					}
					break;
				}

				default:
					break;
				}

				// The state flips after every double tap, so taps alternate between zooming in and
				// zooming out.
				if (mZoomState == ZOOM_OUT) {
					mZoomState = NO_ZOOM;
				} else {
					mZoomState = ZOOM_OUT;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			mOnMoving = false;

			break;
		}
		}

		return false;

	}

	/**
	 * Example: with 10-pixel padding on each side, a 265-pixel width and a 0–255 window, a tap at
	 * pixel 132 maps to 122/245 × 255 ≈ 127.
	 */
	float getClickPosition(int x) {
		return (float) (x - mPadLeft) / (mViewWidth - mPadLeft - mPadRight) * (mXMax - mXMin)
				+ mXMin;
	}

	public void setScaleTextColor(int color) {
		mScaleTextColor = color;
	}

	public void setScaleTextBackgroundColor(int color) {
		mScaleTextBackgroundColor = color;

	}

	public void setScaleXLable(String str) {
		mScaleXLable = str;
	}

	public void setScaleYLable(String str) {
		mScaleYLable = str;

	}

	/**
	 * Empties the list without setting mIsWavePointChange.
	 */
	public void clear() {
		mWavePoints.clear();
	}
}
