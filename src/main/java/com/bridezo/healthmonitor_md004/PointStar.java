/*
 * Score display made of TOTAL_STAR star views inflated once in the constructor. setPoint maps a
 * score to a star count, gives the first that many children the selected drawable and gives the
 * rest the unselected one.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

// 得分星级显示
public class PointStar extends LinearLayout {
    private Context mConext;

    public final static int TOTAL_STAR = 5;

    public PointStar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mConext = context;

        // 初始化
        for (int i = 0; i < TOTAL_STAR; i++) {
            LayoutInflater.from(mConext).inflate(R.layout.star,
                    PointStar.this);
        }
    }

    public void setPoint(int point) {
        // 把分数(最高100分)映射到0-5颗星
        int star = 0;

        if (point > 100) {
            point = 100;
        }

        // Scores above 100 are clamped first, and anything below 10, negatives included, gives no
        // stars. For example, 85 falls in 77 to 93 and lights four stars.
        if (point < 10) {
            star = 0;
        } else if (point < 30) {
            star = 1;
        } else if (point < 60) {
            star = 2;
        } else if (point < 77) {
            star = 3;
        } else if (point < 94) {
            star = 4;
        } else {
            star = 5;
        }
        
        for (int i = 0; i < star; i++) {
            getChildAt(i).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.star_select));
        }

        for (int i = star; i < TOTAL_STAR; i++) {
            getChildAt(i).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.star_not_select));
        }
    }
}
