/*
 * Row of page dots, built by inflating one layout per dot into this LinearLayout and restyled by
 * swapping child backgrounds. setIndicatorNum must run before setSelected, because it rebuilds the
 * children and sets the count that setSelected checks. The first and last dots use their own
 * prev/next drawables and the middle ones share a common one. mSelectedIndex records which child
 * carries the selected drawable, so that child can be reset later.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * 圆点指示器, 数目动态定
 */
public class PageIndicator extends LinearLayout {
    private static final String TAG = "PageIndicator";

    private int mSelectedIndex = 0;
    private int mIndicatorNum;
    private Context mConext;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mConext = context;

        // 第一个指示点是选中状态
        LayoutInflater.from(mConext).inflate(R.layout.indicator_selected,
                PageIndicator.this);
    }

    public void setIndicatorNum(int num) {
        mIndicatorNum = num;

        // Drops whatever row was there before, either the single dot from the constructor or an
        // earlier row. For num of 2 or more the child count then equals num; below that, a first
        // and a last dot are still both inflated, giving two.
        removeAllViews();

        // 第一个指示点是未选中状态
        LayoutInflater.from(mConext).inflate(R.layout.indicator_prev_not_select,
                PageIndicator.this);
        
        // 中间的指示点是未选中状态
        for(int i = 1; i < num - 1; i++) {
            LayoutInflater.from(mConext).inflate(R.layout.indicator_not_selected,
                    PageIndicator.this);
        }
        
        // 最后一个指示点是未选中状态
        LayoutInflater.from(mConext).inflate(R.layout.indicator_next_not_select,
                PageIndicator.this);
    }
    
    /**
     * 设置被选中的指示图标
     */
    public void setSelected(int index) {
        // Indices at or past mIndicatorNum are ignored. Otherwise the old selection gets its
        // unselected look back, then the new index gets its selected one.
        if(index < mIndicatorNum) {
            // 设置现在的选中状态为未选中
            if(mSelectedIndex > mIndicatorNum - 1) {
                mSelectedIndex = 0; 
            }
            if(mSelectedIndex == 0) {
                getChildAt(mSelectedIndex).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.indicator_prev_not_select));
            } else if(mSelectedIndex == mIndicatorNum - 1) {
                getChildAt(mSelectedIndex).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.indicator_next_not_select));
            } else {
                getChildAt(mSelectedIndex).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.indicator_not_select));
            }

            // 选择并显示新的指示点
            mSelectedIndex = index;
            if(mSelectedIndex == 0) {
                getChildAt(mSelectedIndex).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.indicator_prev_select));
            } else if(mSelectedIndex == mIndicatorNum - 1) {
                getChildAt(mSelectedIndex).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.indicator_next_select));
            } else {
                getChildAt(mSelectedIndex).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.indicator_selected));
            }
            
        }
    }
}
