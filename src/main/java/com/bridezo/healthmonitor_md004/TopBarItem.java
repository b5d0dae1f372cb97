/*
 * A LinearLayout where only the first instance created in the process gets the selected-tab
 * background; the static flag then stays false, so later items are left untouched.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TopBarItem extends LinearLayout {
	public static boolean mIsFirstInit = true;
	
	private Context mContext;
	
	public TopBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		mContext = context;
	}

	public TopBarItem(Context context) {
		super(context);
		init();
		mContext = context;
	}

	private void init(){
		if(mIsFirstInit)
		{
			setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar_tab_background_selected));
		}
		mIsFirstInit = false;
	}
}
