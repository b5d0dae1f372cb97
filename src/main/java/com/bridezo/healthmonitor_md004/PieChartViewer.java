/*
 * Draws a pie chart centred in the view, with a two-line label for each slice. The push and set
 * methods fill the values, colors and label arrays, and init seeds them with sample data. onLayout
 * stores the size and centre, and onDraw moves the origin to that centre before drawPie walks the
 * values in order. Each slice gets an angle in proportion to the total, and drawLabel adds its
 * leader line and text; value i pairs with color i and label i by position.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * 扇形统计图: 
 * 1. 扇形块放置在View的中心, 扇形块与View等长或等宽缩进
 * 2. 扇形的各部分是挨着的, sum(扇形各部分pushOneValue的值)表示扇形块的总值
 * 3. 扇形各部分的具体数值可以计算出它的圆心角
 * 4. 需要在扇形顶部和底部各显示一行label
 */
public class PieChartViewer extends View {
    private ArrayList<Float> mValueList;
    private ArrayList<Integer> mColorList;
    private int mViewWidth, mViewHeight;
    private String mLabelText1[];
    private String mLabelText2[];
    /**
     * Read from dimension resources in init; being static, all instances share the last values
     * read.
     */
    private static float LINE1_OFFSET_X, LINE1_OFFSET_Y, LINE2_LENGTH;
    private Matrix mUpsideDownMatrix;
    private Point mChartOriginPosition;

    public PieChartViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PieChartViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChartViewer(Context context) {
        super(context);
        init();
    }

    /**
     * 初始化一些数据成员
     */
    private void init() {
        mChartOriginPosition = new Point();
        mUpsideDownMatrix = new Matrix();
        mValueList = new ArrayList<Float>();
        mColorList = new ArrayList<Integer>();
        
        LINE1_OFFSET_X = getResources().getDimension(R.dimen.pie_chart_line1_offset_x);
        LINE1_OFFSET_Y = getResources().getDimension(R.dimen.pie_chart_line1_offset_y);
        LINE2_LENGTH   = getResources().getDimension(R.dimen.pie_chart_line2_length);
        
        // 创建一些默认的统计数据, 测试
        pushOneValue(60f);
        pushOneValue(80f);
        pushOneValue(90f);
        pushOneValue(100f);
        pushOneColor(getResources().getColor(R.color.statis_red));
        pushOneColor(getResources().getColor(R.color.statis_yellow));
        pushOneColor(getResources().getColor(R.color.statis_yellow_green));
        pushOneColor(getResources().getColor(R.color.statis_green));
        setLabelTextTop(new String[]{getResources().getString(R.string.sleep_awake),
                getResources().getString(R.string.sleep_low),
                getResources().getString(R.string.sleep_middle),
                getResources().getString(R.string.sleep_high)});
        setLabelTextBottom(new String[]{getResources().getString(R.string.default_time),
                "1小时21分",
                "1小时21分",
                "1小时21分"});
    }

    /**
     * 获取Layout参数, 该函数在控件创建和属性(宽或高)发生变化时被调用, 一般做一些必须要做的初始化
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        mViewWidth  = right  - left;
        mViewHeight = bottom - top;
        mChartOriginPosition.set(mViewWidth / 2, mViewHeight / 2);
        // Matrix: 
        // 1.0f  0.0f  0.0f
        // 0.0f -1.0f  mViewHeight (上下翻转)
        // 0.0f  0.0f  1.0f
        mUpsideDownMatrix.setValues(new float[]{1.0f, 0f, 0f, 0f, -1.0f,
                mViewHeight, 0f, 0f, 1.0f});
    }

    /**
     * 控件绘制入口函数
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(mChartOriginPosition.x, mChartOriginPosition.y);
        drawPie(canvas);
        canvas.restore();
    }

    /**
     * 扇形饼图绘制操作
     * @param canvas 画布
     */
    private void drawPie(Canvas canvas) {
        if(mValueList.size() == 0) {
            return;
        }
        float radius;
        double startAngle, sweepAngle;

        // Radius is half the smaller half-dimension, a quarter of the shorter side. A 400x300 view
        // gives centre (200,150) and radius 75, leaving room outside the pie for the labels.
        radius = (mChartOriginPosition.x < mChartOriginPosition.y ? 
                mChartOriginPosition.x : mChartOriginPosition.y) / 2.0f;
        
        // Bounds are centred on the origin because onDraw has already translated the canvas to the
        // view centre.
        RectF oval = new RectF(-radius, -radius, radius, radius);

        float sum = 0;
        for(int i = 0; i < mValueList.size(); i++) {
            sum += mValueList.get(i);
        }

        // Angles are in degrees, with 0 pointing right on the canvas and positive sweeps going
        // clockwise.
        startAngle = 0;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.RED);

        for(int i = 0; i < mValueList.size(); i++) {
            // A zero value gets no slice and no label, and startAngle is not advanced for it.
            if(mValueList.get(i) == 0) {
                continue;
            }

            // Each value's share of 360 degrees. With the seeded values 60, 80, 90 and 100 the sum
            // is 330, so the first slice spans 60/330*360, about 65.5 degrees, and the next one
            // starts there.
            sweepAngle = mValueList.get(i) / sum * 360;
            
            // 填充扇形部分
            Path onePie = new Path();
            // Starting at the centre and closing back to it turns the arc into a wedge.
            onePie.moveTo(0.0f, 0.0f);
            onePie.arcTo(oval, (float) startAngle, (float) sweepAngle);
            onePie.close();
            // arcTo takes the sweep modulo 360, so a value that fills the pie adds the whole oval
            if(sweepAngle >= 360) {
                onePie.addOval(oval, Path.Direction.CW);
            }
            
            // Slices beyond the end of the color list are drawn red.
            if(i < mColorList.size()) {
                p.setColor(mColorList.get(i));
            } else {
                p.setColor(Color.RED);
            }
            
            canvas.drawPath(onePie, p);
            
            // 绘制标识线
            String str1 = null;
            String str2 = null;
            if(mLabelText1 != null && mLabelText1.length > i) {
                str1 = mLabelText1[i];
            }
            if(mLabelText2 != null && mLabelText2.length > i) {
                str2 = mLabelText2[i];
            }
            // The top-row text may be null here; drawLabel then skips it.
            if(mLabelText2 != null) {
                drawLabel(canvas, radius, startAngle, sweepAngle, str1, str2, p);
            }

            startAngle += sweepAngle;
        }
    }

    /**
     * 扇形饼图标识线和文本绘制函数
     * @param canvas 画布
     * @param radius 扇形半径
     * @param startAngle 扇形起始角度
     * @param sweepAngle 角度跨度
     * @param str1 第一行文本
     * @param str2 第二行文本
     */
    private void drawLabel(Canvas canvas, float radius, double startAngle, double sweepAngle, String str1, String str2, Paint p) {
        // 复制一个新的画笔, 不改动传入的画笔
        Paint mypaint = new Paint(p);
        
        mypaint.setStrokeWidth(2);
        
        // 扇形的中心角在弧度上
        float angleRad = (float)((sweepAngle / 2 + startAngle) / 180 * 
                Math.PI);
        // 标识线起点在扇形弧的中点上
        float mLine1StartX, mLine1StartY, mLine1EndX, mLine1EndY, mLine2EndX;
        mLine1StartX = (float)(radius * Math.cos(angleRad));
        mLine1StartY = (float)(radius * Math.sin(angleRad));
        // x / |x| is the sign of the arc point's x, so the leader line moves outward by
        // LINE1_OFFSET_X on the slice's own side; y works the same way below.
        mLine1EndX  = mLine1StartX + LINE1_OFFSET_X * mLine1StartX /
                Math.abs(mLine1StartX);
        mLine1EndY  = mLine1StartY + LINE1_OFFSET_Y * mLine1StartY / 
                Math.abs(mLine1StartY);
        // 绘制第一条延长线
        canvas.drawLine(mLine1StartX, mLine1StartY, mLine1EndX, mLine1EndY, mypaint);
        // 绘制水平延长线
        mLine2EndX = mLine1EndX + LINE2_LENGTH * mLine1StartX / Math.abs(mLine1StartX);
        canvas.drawLine(mLine1EndX, mLine1EndY, mLine2EndX, mLine1EndY, mypaint);
        
        float textSize = getResources().getDimension(R.dimen.pie_chart_label_text_size);
        mypaint.setTextSize(textSize);
        mypaint.setColor(getResources().getColor(R.color.pie_chart_label_text));
        
        // 文本从水平延长线的左端开始绘制
        mLine1EndX = mLine1EndX < mLine2EndX ? mLine1EndX : mLine2EndX;
        if(str1 != null) {
            // Centres the top text over the horizontal line by taking each character as textSize
            // wide. A 2-character label at size 20 over an 80-pixel line starts 20 pixels in. It
            // sits textSize/4 above the line, and the bottom text starts at the left end one
            // textSize below.
            float xOffset = 0.5f * (getResources().getDimension(R.dimen.pie_chart_line2_length) 
                    - str1.length() * textSize);
            canvas.drawText(str1, mLine1EndX + xOffset, mLine1EndY - textSize / 4, mypaint);
        }
        if(str2 != null) {
            canvas.drawText(str2, mLine1EndX, mLine1EndY + textSize, mypaint);
        }
    }

    /**
     * 向环形统计图填充数据, 注意按照时间先后顺序入队列
     */
    public void pushOneValue(float value) {
        mValueList.add(value);
    }
    
    /**
     * 统计图颜色
     */
    public void pushOneColor(int color) {
        mColorList.add(color);
    }
    
    /**
     * 设置第一行的label文本(一般表示标签或名字)
     */
    public void setLabelTextTop(String labels[]) {
        mLabelText1 = labels;
    }
    
    /**
     * 设置第二行的label文本(一般表示对应的数值)
     */
    public void setLabelTextBottom(String labels[]) {
        mLabelText2 = labels;
    }
    
    /**
     * 清除环形统计图的所有数据
     */
    public void clear() {
        // Only the values are cleared. Colors and label arrays stay and pair by index with values
        // pushed afterwards.
        mValueList.clear();
    }
}
