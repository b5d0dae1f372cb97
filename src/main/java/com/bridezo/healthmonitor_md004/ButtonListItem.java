/*
 * Text-view list entry that shows whether it is selected through its background and text colour,
 * and keeps its own integer id.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ButtonListItem extends TextView implements ButtonListItemInterface {

	public boolean mSelected;
	private int mId;
	
	public ButtonListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonListItem(Context context) {
		super(context);
	}

	@Override
	public void setSelected(boolean selected){
		// mSelected is public and records the last value passed in; the drawable and colour are
		// set again on every call, even when the value has not changed.
		mSelected = selected;
		if (!selected){
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.more_set_tab_background));
			this.setTextColor(getResources().getColor(R.color.black));
		}
		else{
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.more_set_tab_background_selected));
			this.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	@Override
	public void setId(int id) {
		// The id is stored only in mId, and View.setId is not called, so getId returns this field.
		mId = id;
	}

	@Override
	public int getId() {
		return mId;
	}
}
