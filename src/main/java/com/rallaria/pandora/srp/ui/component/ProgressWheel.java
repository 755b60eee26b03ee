/*
 * Draws a circular progress view: a filled disc, an outer ring, a rim with two contour rings, a
 * progress arc from twelve o'clock and centred multi-line text. The constructor seeds sizes and
 * colours from defaults and from a styleable looked up by name. onSizeChanged turns them and the
 * view size into bounding rectangles and configures every paint, so width and colour setters reach
 * the drawing only at the next size change. setProgress stores a sweep in degrees and posts a
 * message whose handler invalidates.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import app.system.util.DeviceUtils;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class ProgressWheel extends View {
    public int barColor = 0xAA000000;
    public int barLength = 60;
    public Paint barPaint = new Paint();
    public int barWidth = 20;
    public Paint circleOuterPaint = new Paint();
    public Paint circlePaint = new Paint();
    public RectF circleOuterBounds = new RectF();
    public int circleOuterWidth = 0;
    public int circleColor = 0x00000000;
    public int circleOuterColor = 0x00000000;
    public int circleRadius = 80;
    public Paint contourPaint;
    public RectF bounds;
    /**
     * Stroke width of the two contour rings drawn against the rim's inner and outer edges; at the
     * default 0 the paint strokes as a hairline.
     */
    public float contourSize;
    public RectF contourOuterBounds;
    public RectF contourInnerBounds;
    public int contourColor;
    public int delayMillis;
    public int spinSpeed;
    public Paint rimPaint;
    public Paint textPaint;
    public float rimWidth;
    public RectF rimBounds;
    public int rimColor;
    public int textColor;
    public int textSize;
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    /**
     * Sweep of the progress arc in degrees, clockwise from the top; 360 covers the whole rim, and
     * the value is not scaled by max.
     */
    public int progress;
    public int width;
    public int max;
    public String text;
    public String[] splitText;
    public int height;
    /**
     * Bound to the looper of the thread that runs the constructor; every message it receives,
     * whatever its code, only invalidates the view.
     */
    public Handler handler;

    /**
     * Recomputes every rectangle and paint from the fields and the new size, then invalidates.
     * Until this has run, the bounds are empty rectangles and the paints keep their defaults.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        int size = 0;
        int minSide = Math.min(w, h);
        // The surplus on the longer side is split between its two paddings, so the rings sit in a
        // centred square. Example: w=300, h=200 gives minSide 200 and a width surplus of 100,
        // adding 50 to the left and right padding and 0 to the top and bottom.
        int width = this.width - minSide;
        int height = this.height - minSide;
        // Rebuilt from the View's own padding on every call, so values set through setPaddingTop
        // and the other padding setters are replaced here.
        this.paddingTop = super.getPaddingTop() + height / 2;
        this.paddingBottom = super.getPaddingBottom() + height / 2;
        this.paddingLeft = super.getPaddingLeft() + width / 2;
        this.paddingRight = super.getPaddingRight() + width / 2;
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        // Innermost square, inset by the padding, the rim width and the outer ring width; the disc
        // fills it. Example: 200x200, no padding, rimWidth 20 and circleOuterWidth 10 give
        // (30,30)-(170,170).
        this.bounds = new RectF(this.paddingLeft + this.rimWidth + circleOuterWidth, this.paddingTop + this.rimWidth + circleOuterWidth, viewWidth - this.paddingRight - this.rimWidth - circleOuterWidth, viewHeight - this.paddingBottom - this.rimWidth - circleOuterWidth);
        float outerCircleRadius = rimWidth / 2;
        // The rim's centre line sits half a rim width outside bounds, so its stroke ends exactly
        // at the disc edge; in the example rimBounds is (20,20)-(180,180), and the stroke covers
        // 10 to 30 from each side.
        this.rimBounds = new RectF(this.bounds.left - outerCircleRadius, this.bounds.top - outerCircleRadius, this.bounds.right + outerCircleRadius, this.bounds.bottom + outerCircleRadius);
        // Each contour centre line lies half a contour width beyond the rim's inner or outer edge,
        // so the inner contour stroke sits just inside the rim and the outer one just outside it.
        this.contourInnerBounds = new RectF(this.rimBounds.left + outerCircleRadius + contourSize / 2, this.rimBounds.top + outerCircleRadius + contourSize / 2, this.rimBounds.right - outerCircleRadius - contourSize / 2, this.rimBounds.bottom - outerCircleRadius - contourSize / 2);
        this.contourOuterBounds = new RectF(this.rimBounds.left - outerCircleRadius - contourSize / 2, this.rimBounds.top - outerCircleRadius - contourSize / 2, this.rimBounds.right + outerCircleRadius + contourSize / 2, this.rimBounds.bottom + outerCircleRadius + contourSize / 2);
        // The outer ring's stroke lies just outside the rim; in the example its rectangle is
        // (5,5)-(195,195), so its 10-wide stroke spans 0 to 10 and meets the view edge.
        this.circleOuterBounds = new RectF(this.rimBounds.left - outerCircleRadius - circleOuterWidth / 2, this.rimBounds.top - outerCircleRadius - circleOuterWidth / 2, this.rimBounds.right + outerCircleRadius + circleOuterWidth / 2, this.rimBounds.bottom + outerCircleRadius + circleOuterWidth / 2);
        // Example: width 200, no padding and barWidth 20 give size 180, max 90 and circleRadius
        // 71.
        size = viewWidth - this.paddingRight - this.barWidth;
        this.max = size / 2;
        this.circleRadius = this.max - this.barWidth + 1;

        // 进度条画笔
        this.barPaint.setColor(this.barColor);
        // The bar is stroked on rimBounds, the same rectangle as the rim, so it is centred on the
        // rim, and a bar wider than the rim spills over both rim edges.
        this.barPaint.setAntiAlias(true);
        this.barPaint.setStyle(Paint.Style.STROKE);
        // 设置进度条宽度
        this.barPaint.setStrokeWidth(this.barWidth);

        // 灰色外环画笔
        this.rimPaint.setColor(this.rimColor);
        this.rimPaint.setAntiAlias(true);
        this.rimPaint.setStyle(Paint.Style.STROKE);
        this.rimPaint.setStrokeWidth(this.rimWidth);


        this.circlePaint.setColor(this.circleColor);
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.FILL);
        this.circleOuterPaint.setColor(this.circleOuterColor);
        this.circleOuterPaint.setAntiAlias(true);
        this.circleOuterPaint.setStyle(Paint.Style.STROKE);
        this.circleOuterPaint.setStrokeWidth(circleOuterWidth);

        // 画文字画笔
        this.textPaint.setColor(this.textColor);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(this.textSize);

        this.contourPaint.setColor(this.contourColor);
        this.contourPaint.setAntiAlias(true);
        this.contourPaint.setStyle(Paint.Style.STROKE);
        this.contourPaint.setStrokeWidth(this.contourSize);
        this.invalidate();
    }

    /**
     * Defaults come from the field initialisers and the assignments below. readAttributes passes
     * each current value as its fallback, so any attribute missing from the XML keeps that
     * default.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        rimPaint = new Paint();
        textPaint = new Paint();
        rimWidth = 20.0f;
        rimBounds = new RectF();
        rimColor = 0xAADDDDDD;

        textColor = 0xFF000000;
        textSize = 20;
        paddingTop = 0;
        paddingBottom = 0;
        paddingLeft = 0;
        paddingRight = 0;
        progress = 0;

        height = 0;
        max = 100;

        text = "";
        splitText = new String[0];

        delayMillis = 0;
        spinSpeed = 2;

        contourColor = 0xAA000000;
        contourPaint = new Paint();
        contourSize = 0.0f;
        bounds = new RectF();
        contourInnerBounds = new RectF();
        contourOuterBounds = new RectF();

        // 收到消息时重绘
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ProgressWheel.this.invalidate();
            }
        };

        // If the styleable cannot be resolved by name, no TypedArray is obtained, no attribute is
        // read and every default stands.
        int[] styleable = DeviceUtils.getStyleableArray(context, "PSRProgressWheel");
        if (styleable != null) {
            this.readAttributes(context, context.obtainStyledAttributes(attrs, styleable));
        } else {
            LogUtil.e("ProgressWheel", "GetStyleableIntArray of PSRProgressWheel is null");
        }
    }

    /**
     * Looks up each attribute's index by name, and dimensions stored in int fields are truncated
     * toward zero. The TypedArray is recycled at the end, so the caller must not use it
     * afterwards.
     */
    public final void readAttributes(Context context, TypedArray typedArray) {
        // 进度条宽度
        this.barWidth = (int) typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "barWidth"), this.barWidth);
        // 圆环宽度
        this.rimWidth = typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "rimWidth"), this.rimWidth);
        // 菊花旋转速度
        this.spinSpeed = (int) typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "spinSpeed"), this.spinSpeed);
        this.delayMillis = typedArray.getInteger(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "delayMillis"), this.delayMillis);

        if (this.delayMillis < 0) {
            this.delayMillis = 0;
        }
        // 进度条颜色
        this.barColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "barColor"), this.barColor);
        // 进度条长度
        this.barLength = (int) typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "barLength"), this.barLength);

        this.textSize = (int) typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "textSize"), this.textSize);

        this.textColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "textColor"), this.textColor);

        // setText runs only when text is present; without it, text stays empty and onDraw draws no
        // lines.
        if (typedArray.hasValue(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "text"))) {
            this.setText(typedArray.getString(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "text")));
        }

        this.rimColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "rimColor"), this.rimColor);
        this.circleColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "circleColor"), this.circleColor);
        this.contourColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "contourColor"), this.contourColor);
        this.contourSize = typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "contourSize"), this.contourSize);
        this.circleOuterColor = typedArray.getColor(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "circleOuterColor"), this.circleOuterColor);
        this.circleOuterWidth = (int) typedArray.getDimension(DeviceUtils.getResourceIdByName(context, "PSRProgressWheel", "circleOuterWidth"), this.circleOuterWidth);

        typedArray.recycle();
    }

    public int getCircleRadius() {
        return this.circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getBarLength() {
        return this.barLength;
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public int getBarColor() {
        return this.barColor;
    }

    /**
     * Stored only; barPaint picks up the colour in the next onSizeChanged, as it does for the
     * other colour, width and text size setters.
     */
    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    public int getBarWidth() {
        return this.barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public int getCircleColor() {
        return this.circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getRimColor() {
        return this.rimColor;
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
    }

    public Shader getRimShader() {
        return this.rimPaint.getShader();
    }

    /**
     * Applied directly to rimPaint, so it takes effect on the next draw; onSizeChanged sets the
     * paint colour but leaves the shader in place.
     */
    public void setRimShader(Shader shader) {
        this.rimPaint.setShader(shader);
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getRimWidth() {
        return this.rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
    }

    public int getSpinSpeed() {
        return this.spinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public int getDelayMillis() {
        return this.delayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingBottom() {
        return this.paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingRight() {
        return this.paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    /**
     * Paints back to front, each ring as a full 360-degree arc: the disc, the outer ring, the rim
     * and both contours, then the progress bar over the rim, and the text last. The disc paint
     * fills, so its arc covers the whole of bounds.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画一个圆
        canvas.drawArc(this.bounds, 360.0F, 360.0F, false, this.circlePaint);

        // 画圆环
        canvas.drawArc(this.circleOuterBounds, 360.0F, 360.0F, false, this.circleOuterPaint);
        canvas.drawArc(this.rimBounds, 360.0F, 360.0F, false, this.rimPaint);
        canvas.drawArc(this.contourOuterBounds, 360.0F, 360.0F, false, this.contourPaint);
        canvas.drawArc(this.contourInnerBounds, 360.0F, 360.0F, false, this.contourPaint);

        // 进度条
        canvas.drawArc(this.rimBounds, -90.0F, progress, false, this.barPaint);

        // Offset from the centre line to the baseline so text is centred vertically. Lines are
        // stacked one text height apart around the centre, each centred by its own width.
        float lineHeight = this.textPaint.descent() - this.textPaint.ascent();
        float textHeight = lineHeight / 2.0F - this.textPaint.descent();
        String[] lines = this.splitText;
        int count = lines.length;

        for (int index = 0; index < count; ++index) {
            String line = lines[index];
            // x centres each line by its measured width; y adds (index - (count - 1) / 2) line
            // heights, so three lines sit at -1, 0 and +1 line heights from the centre and two
            // lines at -0.5 and +0.5.
            canvas.drawText(line, this.getWidth() / 2 - this.textPaint.measureText(line) / 2.0F, this.getHeight() / 2 + textHeight + (index - (count - 1) / 2.0F) * lineHeight, this.textPaint);
        }
    }

    /**
     * Forces a square. The padding fields are removed from the measured size, the smaller of the
     * two extents is used for both, and the padding is added back. Example: 300x200 with zero
     * padding becomes 200x200.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = this.getMeasuredWidth();
        int viewHeight = this.getMeasuredHeight();
        int widthSize = viewWidth - this.paddingLeft - this.paddingRight;
        int heightSize = viewHeight - this.paddingTop - this.paddingBottom;
        if (widthSize > heightSize) {
            widthSize = heightSize;
        }

        this.setMeasuredDimension(widthSize + this.paddingLeft + this.paddingRight, widthSize + this.paddingTop + this.paddingBottom);
    }

    /**
     * String.split drops trailing empty strings, so a trailing newline adds no blank row, while
     * empty lines at the start or in the middle are kept.
     */
    public void setText(String text) {
        this.text = text;
        this.splitText = text.split("\n");
    }


    /**
     * Stores the sweep in degrees, for example 90 for a quarter arc from the top to three o'clock.
     * It then posts an empty message, so the invalidate runs on the handler's thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        this.handler.sendEmptyMessage(0);
    }
}
