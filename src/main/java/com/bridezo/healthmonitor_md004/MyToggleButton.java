/*
 * An image view used as an on/off switch: setOn and setOff record the state and show the matching
 * on or off drawable, toggle flips the current state, and isOn reports it. The state starts off,
 * but no drawable is set until setOn or setOff is first called.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyToggleButton extends ImageView {
	private boolean mIsCheck = false;

	public MyToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyToggleButton(Context context) {
		super(context);
	}
	
	public void setOn(){
		mIsCheck = true;
		setImageDrawable(getResources().getDrawable(R.drawable.on));
	}
	
	public void setOff(){
		mIsCheck = false;
		setImageDrawable(getResources().getDrawable(R.drawable.off));
	}
	
	public void toggle(){
		if(mIsCheck){
			setOff();
		}else{
			setOn();
		}
	}
	
	public boolean isOn(){
		return mIsCheck;
	}
}
