/*
 * Shows a message on a red background that blinks. The constructor posts a runnable that flips
 * visibility between VISIBLE and INVISIBLE and re-posts itself every 300 ms on the same handler.
 * Detaching from the window removes the pending runnable, which ends the loop.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class OverlaysTextView extends TextView {
	@SuppressWarnings("unused")
	private final String TAG = OverlaysTextView.class.getSimpleName();
	
	private Handler handler = null;

    public OverlaysTextView(Context context, String msg) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.overlays_text_size));
        setText(msg);
        setBackgroundColor(0xffff0000); //红色背景
        setTextColor(0xff000000); //黑色字体
        
        //new 出一个闪烁动作的对象
        handler = new Handler();
        // The runnable field is initialised before the constructor body runs, so it already exists
        // here. The first toggle happens as soon as the handler's queue reaches it.
        handler.post(update);
    }

    private void update() {
    	if (getVisibility() == View.VISIBLE) {
    		setVisibility(View.INVISIBLE);
    	} else {
    		setVisibility(View.VISIBLE);
    	}
    }

    // A removed overlay stops blinking, so the handler no longer holds it.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(update);
    }

    //消息发送、运行闪烁
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(update, 300);  // 闪烁频率 300 ms
        }
    };
}
