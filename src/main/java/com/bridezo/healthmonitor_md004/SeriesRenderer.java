/*
 * OpenGL ES 1.x renderer that draws a scrolling wave from state its WaveView owns: padding,
 * ranges, colours, scale positions and the shared point list. Another thread sets
 * mIsWavePointChange after changing the points, and the GL thread's onDrawFrame then copies the
 * newest ones into mValues before mapping them to pixels with toX and toY. initWaveBuffer and
 * onDrawFrame are synchronized, so a resize of the buffers never lands in the middle of a frame.
 * onSurfaceChanged sets the size and projection that drawing depends on.
 */
package com.bridezo.healthmonitor_md004;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of WaveView (OpenGL ES 1.x). GL coordinates are view pixels with y upwards. Each frame
 * clears to transparent, draws the axes along the left and bottom paddings, the scale lines at
 * mScaleX and mScaleY and the wave of mWavePoints, the last two clipped to the plot area.
 */
public class SeriesRenderer implements GLSurfaceView.Renderer {
	private WaveView mView;

	/** Surface size in pixels. */
	int mWidth;
	/**
	 * Both are zero until onSurfaceChanged, which GLSurfaceView calls before the first
	 * onDrawFrame.
	 */
	int mHeight;

	/** Copy of mWavePoints, taken when mIsWavePointChange is set. */
	private float[] mValues;
	private int mValueCount;

	/** Wave vertices (x, y) in pixels, room for mCapacity points. */
	private FloatBuffer mWaveBuffer;

	/** Two vertices for one axis or scale line. */
	private FloatBuffer mLineBuffer;

	public SeriesRenderer(WaveView view) {
		mView = view;
		mLineBuffer = newFloatBuffer(4);
		initWaveBuffer();
	}

	private static FloatBuffer newFloatBuffer(int size) {
		// Direct and in native byte order, as glVertexPointer requires; at 4 bytes per float, 4
		// floats take 16 bytes.
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Sizes the buffers for mCapacity points and asks for a new copy of the points.
	 */
	public synchronized void initWaveBuffer() {
		mValues = new float[mView.mCapacity];
		mValueCount = 0;
		mWaveBuffer = newFloatBuffer(mView.mCapacity * 2);
		// Setting the flag makes the next frame refill mValues at the new size instead of drawing
		// from an empty copy.
		mView.mIsWavePointChange = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 0);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mWidth = width;
		mHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Orthographic projection with one GL unit per pixel and the origin at the bottom left,
		// which is why toY adds to mPadBottom.
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		if (mView.mIsWavePointChange) {
			mView.mIsWavePointChange = false;
			copyWavePoints();
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		float left = mView.mPadLeft;
		float right = mWidth - mView.mPadRight;
		float bottom = mView.mPadBottom;
		float top = mHeight - mView.mPadTop;

		float[] c = mView.mAxisColor;
		// The axis colour stays set through the scale lines below; only the wave switches colour.
		gl.glColor4f(c[0], c[1], c[2], c[3]);
		drawLine(gl, left, bottom, right, bottom);
		drawLine(gl, left, bottom, left, top);

		// scale lines and wave outside the x and y range are cut off at the plot area
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		// glScissor takes window pixels from the bottom left, the same frame as the projection, so
		// the box matches the plot area.
		gl.glScissor(mView.mPadLeft, mView.mPadBottom, (int) (right - left), (int) (top - bottom));
		float[] scaleX = mView.mScaleX;
		if (scaleX != null) {
			for (int i = 0; i < scaleX.length; i++) {
				float x = toX(scaleX[i]);
				drawLine(gl, x, bottom, x, top);
			}
		}
		float[] scaleY = mView.mScaleY;
		if (scaleY != null) {
			for (int i = 0; i < scaleY.length; i++) {
				float y = toY(scaleY[i]);
				drawLine(gl, left, y, right, y);
			}
		}

		// A line strip needs at least two vertices, so with one point or none no wave is drawn.
		if (mValueCount > 1) {
			mWaveBuffer.clear();
			for (int i = 0; i < mValueCount; i++) {
				// The x of each point is its index; for example, a plot 260 px wide with pads of
				// 20 and an x range of 0..130 puts index 65 at pixel 150.
				mWaveBuffer.put(toX(i));
				mWaveBuffer.put(toY(mValues[i]));
			}
			mWaveBuffer.position(0);
			c = mView.mWaveColor;
			gl.glColor4f(c[0], c[1], c[2], c[3]);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mWaveBuffer);
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, mValueCount);
		}
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}

	/**
	 * Copies the newest mCapacity points. Another thread appends to mWavePoints, so the copy goes
	 * through toArray and skips the empty slots a concurrent change can leave.
	 */
	private void copyWavePoints() {
		Object[] points = mView.mWavePoints.toArray();
		// Keeps only the newest points: with 600 points and room for 500, copying starts at index
		// 100.
		int start = Math.max(0, points.length - mValues.length);
		mValueCount = 0;
		for (int i = start; i < points.length; i++) {
			if (points[i] != null) {
				mValues[mValueCount++] = (Float) points[i];
			}
		}
	}

	private void drawLine(GL10 gl, float x1, float y1, float x2, float y2) {
		mLineBuffer.clear();
		mLineBuffer.put(x1).put(y1).put(x2).put(y2);
		mLineBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mLineBuffer);
		gl.glDrawArrays(GL10.GL_LINES, 0, 2);
	}

	/**
	 * Maps a data x (a point index for the wave) in mXMin..mXMax to a pixel x inside the left and
	 * right paddings.
	 */
	float toX(float x) {
		float width = mWidth - mView.mPadLeft - mView.mPadRight;
		return mView.mPadLeft + (x - mView.mXMin) * width / (mView.mXMax - mView.mXMin);
	}

	/**
	 * Maps a data y (a point value for the wave) in mYMin..mYMax to a pixel y inside the bottom and
	 * top paddings, y upwards.
	 */
	float toY(float y) {
		float height = mHeight - mView.mPadTop - mView.mPadBottom;
		return mView.mPadBottom + (y - mView.mYMin) * height / (mView.mYMax - mView.mYMin);
	}
}
