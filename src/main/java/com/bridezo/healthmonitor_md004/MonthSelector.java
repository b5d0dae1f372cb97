/*
 * A month picker that shows the selected year and month, starting at the current date. Its
 * previous and next buttons step one month and then notify an optional listener. Months are
 * zero-based like Calendar.MONTH and are only shifted for display. set changes the selection
 * without notifying the listener.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class MonthSelector extends LinearLayout {
	private Context mConext = null;
	
	private Calendar mRightNow = null;
	private TextView mText = null;
	private ImageView mPrevMonthBtn = null;
	private ImageView mNextMonthBtn = null;
	
	/**
	 * mSelectedMonth runs from 0 to 11, and mSelectedDay is only recorded in init and has no
	 * getter.
	 */
	private int mSelectedYear = 0, mSelectedMonth = 0, mSelectedDay = 0;
	
	private OnMonthSelectedListener mOnMonthSelectedListener = null;
	
	public int getYear(){
		return mSelectedYear;
	}
	
	public int getMonth(){
		return mSelectedMonth;
	}
	
	private OnClickListener mOnPrevMonthClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showPrevMonth();
			// The listener fires after the new month is stored and shown, so onMonthChange can
			// read getYear and getMonth.
			if(mOnMonthSelectedListener != null){
				mOnMonthSelectedListener.onMonthChange();
			}
		}
		
	};
	
	private OnClickListener mOnNextMonthClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showNextMonth();
			if(mOnMonthSelectedListener != null){
				mOnMonthSelectedListener.onMonthChange();
			}
		}
		
	};
	
	public MonthSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mConext = context;
		LayoutInflater.from(mConext).inflate(R.layout.month_selector, this);
		mPrevMonthBtn = (ImageView) findViewById(R.id.month_selector_prev);
		mNextMonthBtn = (ImageView) findViewById(R.id.month_selector_next);
		mPrevMonthBtn.setOnClickListener(mOnPrevMonthClick);
		mNextMonthBtn.setOnClickListener(mOnNextMonthClick);
		mText = (TextView) findViewById(R.id.month_selector_text);
		init();
	}
	
	private void init(){
		mRightNow = Calendar.getInstance();
		mSelectedYear = mRightNow.get(Calendar.YEAR);
		mSelectedMonth = mRightNow.get(Calendar.MONTH);
		mSelectedDay = mRightNow.get(Calendar.DAY_OF_MONTH);
		updateView();
	}
	
	public void set(int year, int month){
		mSelectedMonth = month;
		mSelectedYear = year;
		updateView();
	}
	
	private void updateView(){
		// Year 2015 with month 2 displays as "2015-3", without zero padding.
		mText.setText(new StringBuilder(String.valueOf(mSelectedYear)).append("-").append(mSelectedMonth + 1).toString());
	}
	
	protected void showNextMonth(){
		// Stepping forward from month 11 wraps to month 0 of the next year, so 2015-12 becomes
		// 2016-1 on screen.
		if(mSelectedMonth == 11){
			mSelectedMonth = 0;
			mSelectedYear++;
		}else{
			mSelectedMonth++;
		}
		updateView();
	}
	
	protected void showPrevMonth(){
		// Stepping back from month 0 wraps to month 11 of the previous year.
		if(mSelectedMonth == 0){
			mSelectedMonth = 11;
			mSelectedYear--;
		}else{
			mSelectedMonth--;
		}
		updateView();
	}
	
	public interface OnMonthSelectedListener {
		public void onMonthChange();
	}
	
	public void setOnMonthSelectedListener(OnMonthSelectedListener onMonthSelectedListener){
		mOnMonthSelectedListener = onMonthSelectedListener;
	}
}
