/*
 * Draws a ring and, over it, a clockwise arc from the top whose length is progress times a full
 * circle. Colours and ring width come from a styleable resolved by name. The getter, the setter
 * and progressUpdater all guard progress with the view's monitor, and each change requests a
 * redraw through postInvalidate, which may be called from any thread.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.system.util.DeviceUtils;

public class RoundProgressView extends View {

    public Paint paint;
    public int circleColor;
    public int circleProgressColor;
    /**
     * Fraction of a full circle; 1.0 draws a complete arc, and the setter keeps it at 0.01 or
     * above.
     */
    public float progress;
    public float roundWidth;
    public int textColor;
    public float textSize;

    public Handler handler;
    /**
     * Once posted, each run adds 0.01, requests a redraw and reschedules itself 500 ms later on
     * the main looper until it is removed. That is 0.02 per second, about 50 seconds from empty to
     * a full ring.
     */
    public Runnable progressUpdater = new Runnable() {
        public void run() {
            synchronized (RoundProgressView.this) {
                progress += 0.01f;
                postInvalidate();
                handler.postDelayed(progressUpdater, 500);
            }
        }
    };

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * readAttributes overwrites the colour defaults set here, using the same literal values as its
     * own fallbacks rather than these fields.
     */
    public RoundProgressView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        handler = new Handler(Looper.getMainLooper());

        paint = new Paint();
        circleColor = 0xFF888888;
        circleProgressColor = 0xFFFFFFFF;
        progress = 0.01f;

        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Any exception while resolving or reading is printed and swallowed, leaving earlier reads
     * applied and later fields at their defaults, with roundWidth at 0. The array is recycled
     * after the try, so it is released even when a read failed.
     */
    public final void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = null;
        try {
            int[] styleable = DeviceUtils.getStyleableArray(context, "PSRRoundProgressView");
            typedArray = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
            circleColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRRoundProgressView", "roundColor"), 0xFF888888);
            circleProgressColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRRoundProgressView", "roundProgressColor"), 0xFFFFFFFF);
            roundWidth = typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRRoundProgressView", "roundWidth"), 0);
            typedArray.getInt(DeviceUtils.getResourceIdByName(context, "PSRRoundProgressView", "RoundProgerssViewStyle"), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (typedArray != null)
            typedArray.recycle();
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
    }

    public synchronized float getProgress() {
        return this.progress;
    }

    public synchronized void setProgress(float progress) {
        // Clamps to 0.01 and requests a redraw only when the stored value changes. Example:
        // setProgress(0) on a view still at its initial 0.01 stores nothing new and triggers no
        // redraw.
        progress = Math.max(progress, 0.01f);
        if (progress != this.progress) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 画最外层的大圆环
         */
        int centre = getWidth() / 2; //获取圆心的x坐标
        // Keeps the stroke inside the view: width 200 and roundWidth 20 give centre 100 and radius
        // 90, with the stroke covering 80 to 100. The y centre also comes from the width, so in a
        // view taller than it is wide the ring sits against the top.
        int radius = (int) (centre - roundWidth / 2); //圆环的半径


        paint.setColor(circleColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        /**
         * 圆中央文字的画笔
         */
        Log.e("log", "" + centre);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体

        /**
         * 画圆弧 ，画圆环的进度
         */
        //设置进度是实心还是空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(circleProgressColor);  //设置进度的颜色
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限

        paint.setStyle(Paint.Style.STROKE);
        // Starts at 270 degrees, the top, and sweeps clockwise 360 × progress: 0.25 gives 90
        // degrees ending at three o'clock, and 1.0 or more closes the ring.
        canvas.drawArc(oval, 270, 360 * progress, false, paint);  //根据进度画圆弧

    }

}
