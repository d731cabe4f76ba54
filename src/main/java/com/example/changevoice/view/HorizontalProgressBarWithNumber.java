/*
 * Draws a horizontal progress bar as two stroked lines with the progress number and a percent sign
 * between them. The constructor sets pixel defaults, lets XML attributes override them and primes
 * the shared paint. onMeasure and onSizeChanged keep contentWidth (view width minus horizontal
 * padding) current, and onDraw places the text and both bars from that width. One Paint serves the
 * text and both bars, so onDraw sets color and stroke width again before each draw.
 */
package com.example.changevoice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.qwert.cn.R;

/**
 * description ：带有进度文字的ProgressBar
 */
public class HorizontalProgressBarWithNumber extends ProgressBar
{
    //进度条已到达的颜色
    protected int reachedBarColor;
    //进度条未到达的颜色
    protected int unreachedBarColor;
    //进度文字颜色
    protected int textColor;

    //进度条已到达的高度
    protected int reachedBarHeight;
    //进度条未到达的高度
    protected int unreachedBarHeight;

    //进度条画笔
    protected Paint paint = new Paint();
    //文字大小
    protected int textSize;
    //进度条与文字之间的距离
    protected int textMargin;
    //是否显示文字
    protected boolean isTextVisible;
    //ProgressBar的实际宽度（layout_width - getPaddingRight() - getPaddingLeft()）
    protected int contentWidth;

    public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        //初始化自定义属性
        textColor = 0xFFFC00D1;
        // 10sp is converted to pixels with the current display metrics, then truncated to an int.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        textMargin = dipToPx(10);
        reachedBarHeight = dipToPx(2);
        reachedBarColor = textColor;
        unreachedBarColor = 0xFFD3D6DA;
        unreachedBarHeight = dipToPx(2);
        isTextVisible = true;


        // Each getter below falls back to the default already assigned above, so an absent
        // attribute keeps that default.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBarWithNumber);
        textColor = arr.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_text_color, textColor);
        textSize = (int) arr.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_size, textSize);
        // The fallback is textColor as already read, so overriding the text color also recolors
        // the reached bar unless progress_reached_color is set.
        reachedBarColor = arr.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_reached_color, textColor);
        unreachedBarColor = arr.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_color, unreachedBarColor);
        // getDimension returns pixels as a float; the cast truncates, so 2.7px becomes 2.
        reachedBarHeight = (int) arr.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_reached_bar_height, reachedBarHeight);
        unreachedBarHeight = (int) arr.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_bar_height, unreachedBarHeight);
        textMargin = (int) arr.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_offset, textMargin);
        // Any nonzero progress_text_visibility hides the text; 0 or an absent attribute keeps it
        // visible.
        int textVisible = arr.getInt(R.styleable.HorizontalProgressBarWithNumber_progress_text_visibility, 0);
        if (textVisible != 0) {
            isTextVisible = false;
        }
        // The array is recycled only after the last attribute is read.
        arr.recycle();

        // The text size is set here so that onMeasure's ascent and descent reflect it before the
        // first draw.
        paint.setTextSize(textSize);
        paint.setColor(textColor);
    }

    /**
     * This is called during layout when the size of this view has changed. If
     * you were just added to the view hierarchy, you're called with the old
     * values of 0.
     *
     * @param w    Current width of this view.
     * @param h    Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Subtracts the same padding as onMeasure, so both paths give the same contentWidth for
        // the same width.
        contentWidth = w - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is taken from the spec size whatever its mode, so the bar fills the offered width.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // For EXACTLY the given height is kept; otherwise the height is vertical padding plus the
        // larger of the thicker bar and the text line, capped by the spec size under AT_MOST.
        if (heightMode != MeasureSpec.EXACTLY) {
            // ascent is negative, so descent minus ascent is the positive line height.
            float textHeight = paint.descent() - paint.ascent();
            int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + Math.max(Math.max(reachedBarHeight, unreachedBarHeight), Math.abs(textHeight)));
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(desiredHeight, height);
            } else {
                height = desiredHeight;
            }
        }
        setMeasuredDimension(width, height);

        // Uses the measured width, so contentWidth is set even before onSizeChanged runs.
        contentWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        canvas.save();
        // Moves the origin to the left padding and the vertical centre, so every draw below uses y
        // = 0 as the centre line.
        canvas.translate(getPaddingLeft(), getHeight() / 2);

        //已到达进度条终点的标识
        boolean isFullDraw = false;

        // For example progress 30, max 100 and contentWidth 200 give ratio 0.3 and barPosition 60;
        // the int cast drops any fractional pixel.
        float ratio = getProgress() * 1.0f / getMax();
        float barPosition = (int) (contentWidth * ratio);

        // The label is the raw progress value plus "%", so it reads as a percentage only when max
        // is 100.
        String progressText = getProgress() + "%";
        float textWidth = paint.measureText(progressText);
        // Half of descent plus ascent is usually negative; drawing the baseline at its negation
        // centres the glyphs on y = 0.
        float textHeight = (paint.descent() + paint.ascent()) / 2;

        // If the text would run past the right edge it is pinned flush to it: contentWidth 200,
        // textWidth 30 and barPosition 180 give 170, and no unreached bar is drawn.
        if (barPosition + textWidth > contentWidth) {
            barPosition = contentWidth - textWidth;
            isFullDraw = true;
        }

        // textMargin / 2 is integer division, so a margin of 25 leaves a 12-pixel gap before the
        // text.
        float endX = barPosition - textMargin / 2;
        
        // At low progress endX can be zero or negative, and then no reached bar is drawn.
        if (endX > 0) {
            paint.setColor(reachedBarColor);
            paint.setStrokeWidth(reachedBarHeight);
            canvas.drawLine(0, 0, endX, 0, paint);
        }

        if (isTextVisible) {
            paint.setColor(textColor);
            canvas.drawText(progressText, barPosition, -textHeight, paint);
        }

        if (!isFullDraw) {
            // The unreached bar begins half the margin past the end of the text and runs to
            // contentWidth.
            float unreachedBarStartX = barPosition + textMargin / 2 + textWidth;
            paint.setColor(unreachedBarColor);
            paint.setStrokeWidth(unreachedBarHeight);
            canvas.drawLine(unreachedBarStartX, 0, contentWidth, 0, paint);
        }

        // Undoes the translate so the canvas returns to the caller unchanged.
        canvas.restore();
    }

    private int dipToPx(int dip)
    {
        // Converts dp to pixels with the display density and truncates the result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
