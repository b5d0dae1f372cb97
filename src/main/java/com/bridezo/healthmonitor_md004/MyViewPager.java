/*
 * ViewPager subclass that adds only the context and attribute-set constructors, so layouts can
 * inflate it; all paging behaviour comes from the base class.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the trend and statistics tabs (trend_viewpager, statis_viewpager).
 */
public class MyViewPager extends ViewPager {
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
