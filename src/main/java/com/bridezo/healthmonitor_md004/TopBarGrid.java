/*
 * A GridView that swallows every ACTION_MOVE event before the grid sees it, so dragging cannot
 * scroll it while taps and other actions pass through.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class TopBarGrid extends GridView {
	
	public TopBarGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TopBarGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopBarGrid(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_MOVE )
		{
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
