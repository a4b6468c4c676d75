/*
 * Renders a circular charging indicator with a ring, a progress arc, a fading end dot and two
 * centred text lines. The constructor reads colors, widths and progress from the NumberProgress
 * styleable, and initPaint then builds one Paint per drawn element from those values. Each onDraw
 * pass works out the centre and radius from the current size and padding. A Runnable posted on a
 * Handler shares the alpha and inc fields and reaches the drawing through pointBigPaint,
 * re-posting itself every 50 ms. Attaching to a window starts that loop, while detaching or
 * setCurrentProgress reaching maxProgress removes it.
 */
package com.talvolio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.talvolio.R;

import ke.core.manager.FontManager;

/**
 * Draws a background ring, a progress arc clockwise from 12 o'clock, a blinking dot at the arc's
 * end, a tip line and the percentage. The blink loop runs while the view is attached and stops
 * when setCurrentProgress reaches maxProgress.
 */
public class ChargingProgress extends View {

    // 中间进度百分比的字符串的颜色
    private int textColor;

    // 中间进度百分比的字符串的字号
    private float textSize;

    /**
     * Color of the full background ring drawn under the arc; the default is a translucent white.
     */
    private int unProgressColor;

    // 圆弧的颜色
    private int progressColor;

    // 背景圆环的线宽
    private float circleWidth;

    /**
     * Stroke width of the progress arc; onDraw also insets the radius by half of it, so the arc's
     * outer edge meets the content edge.
     */
    private float arcWidth;

    // 当前进度
    private int currentProgress = 0;

    // 最大进度
    private int maxProgress = 100;

    /**
     * Paint for the full background ring.
     */
    private Paint circlePaint;

    // 画圆弧的画笔
    private Paint arcPaint;

    /**
     * Paint for the glowing end dot; the blink runnable changes its alpha.
     */
    private Paint pointBigPaint;

    /**
     * Paint for a smaller translucent dark dot drawn over the glowing one at the same angle.
     */
    private Paint pointSmallPaint;

    // 画字符串的画笔
    private Paint textProgressPaint;

    /**
     * Paint for the tip line above the centre; its size comes from a dimension resource, not from
     * the view attributes.
     */
    private Paint textTipPaint;

    // 画字符串的内容
    private String currentDrawText;

    /**
     * Default tip line; setTipText replaces it and redraws.
     */
    private String tipText = "\u6b63\u5728\u5145\u7535";

    /**
     * Field initializers run before the constructor body, so this typeface is already set when
     * initPaint copies it into both text paints.
     */
    private Typeface textTypeface = FontManager.getInstance().getENTypeface();

    /**
     * Reused by every onDraw pass instead of allocating a rect per frame.
     */
    private RectF oval = new RectF(0, 0, 0, 0);


    public ChargingProgress(Context context) {
        this(context, null);
    }


    public ChargingProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so blink
     * ticks run on that thread.
     */
    Handler handler = new Handler();
    /**
     * Moves in steps of 17 between 0 and 255; since 255 = 15 × 17, each fade takes exactly 15
     * steps and hits both ends exactly.
     */
    private int alpha = 255;
    private boolean inc = true;
    /**
     * Cleared once progress reaches the maximum; onAttachedToWindow starts the loop only while it
     * is true, and nothing in the class sets it back.
     */
    private boolean blinking = true;
    // 让进度端点的亮度来回渐变，形成闪烁效果
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Starting from alpha 255 with inc true, the first tick only flips inc, the next 15
            // fade to 0, one tick flips back and 15 brighten, so a full cycle is 32 ticks, about
            // 1.6 s at 50 ms each.
            if (inc) {
                if (alpha < 255) {
                    alpha += 17;
                } else {
                    inc = false;
                }
            } else {
                if (alpha > 0) {
                    alpha -= 17;
                } else {
                    inc = true;
                }
            }
            pointBigPaint.setAlpha(alpha);
            invalidate();
            // Re-posts itself, so the loop continues until removeCallbacks runs in
            // onDetachedFromWindow or setCurrentProgress.
            handler.postDelayed(runnable, 50);
        }
    };

    public ChargingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.NumberProgress);

        textColor = mTypedArray.getColor(R.styleable.NumberProgress_number_text_color,
                Color.parseColor("#ffffff"));
        // The default text size is converted with scaledDensity and the other defaults with
        // density, so only the default text follows the user's font scale.
        textSize = mTypedArray.getDimension(R.styleable.NumberProgress_number_text_size,
                sp2px(context, 35f));

        unProgressColor = mTypedArray.getColor(R.styleable.NumberProgress_number_un_progress_color,
                Color.parseColor("#66ffffff"));
        progressColor = mTypedArray.getColor(R.styleable.NumberProgress_number_progress_color,
                Color.parseColor("#ffffff"));

        // Progress and maximum can be set from XML; onDraw divides by maxProgress for every angle.
        currentProgress = mTypedArray.getInt(R.styleable.NumberProgress_number_current_progress,
                0);
        maxProgress = mTypedArray
                .getInt(R.styleable.NumberProgress_number_max_progress, 100);

        // The 8dp defaults come from dip2px, whose +0.5 rounding term stays in the value because
        // it is kept as a float.
        circleWidth = mTypedArray.getDimension(R.styleable.NumberProgress_number_circle_width,
                dip2px(context, 8));
        arcWidth = mTypedArray.getDimension(R.styleable.NumberProgress_number_arc_width,
                dip2px(context, 8));
        mTypedArray.recycle();

        // Must follow the attribute reads, because the paints copy the colors and widths once
        // here.
        initPaint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (blinking) {
            // The first tick comes 50 ms after attach, and only if progress has not yet reached
            // the maximum.
            handler.postDelayed(runnable, 50);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending tick, which stops the blink loop; a later attach restarts it while
        // blinking is still true.
        handler.removeCallbacks(runnable);
        super.onDetachedFromWindow();
    }

    private void initPaint() {

        // 画圆背景的画笔
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(unProgressColor);
        circlePaint.setStrokeWidth(circleWidth);
        circlePaint.setDither(true);

        // 画圆弧的画笔
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(progressColor);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(arcWidth);
        arcPaint.setDither(true);

        pointBigPaint = new Paint();
        pointBigPaint.setAntiAlias(true);
        pointBigPaint.setStyle(Paint.Style.STROKE);
        // With a round cap and a near-zero sweep, the stroke width becomes the dot's diameter.
        pointBigPaint.setStrokeWidth(circleWidth * 1.8f);
        pointBigPaint.setStrokeCap(Paint.Cap.ROUND);
        pointBigPaint.setColor(Color.parseColor("#FFFFFF"));
        pointBigPaint.setDither(true);
        // SOLID blur keeps the dot opaque inside and adds a 10-pixel glow around it.
        pointBigPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.SOLID));

        pointSmallPaint = new Paint();
        pointSmallPaint.setAntiAlias(true);
        pointSmallPaint.setStyle(Paint.Style.STROKE);
        pointSmallPaint.setStrokeWidth(circleWidth * 0.5f);
        pointSmallPaint.setStrokeCap(Paint.Cap.ROUND);
        pointSmallPaint.setColor(Color.parseColor("#19000000"));
        pointSmallPaint.setDither(true);

        // 画中间进度百分比的画笔
        textProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textProgressPaint.setColor(textColor);
        textProgressPaint.setTypeface(textTypeface);
        textProgressPaint.setTextSize(textSize);

        textTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textTipPaint.setColor(textColor);
        textTipPaint.setTypeface(textTypeface);
        textTipPaint.setTextSize(getResources().getDimension(R.dimen.common_text_size_h4));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * Measures width from the horizontal padding and the suggested minimum width.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int specMode = MeasureSpec.getMode(measureSpec);
        // An exact spec is used as given; otherwise 100dp plus padding, capped by the spec size
        // under AT_MOST. Example: density 2 gives 200 px, plus padding 20 is 220, and an AT_MOST
        // of 180 yields 180.
        if (specMode == MeasureSpec.EXACTLY) {//match_parent, accurate
            result = specSize;
        } else {
            result = getSuggestedMinimumWidth() + padding;
            if (specMode == MeasureSpec.AT_MOST) {// wrap_content
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return (int) dip2px(getContext(), 100);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return (int) dip2px(getContext(), 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The centre is first taken within the padded content area, and the radius is computed
        // from it before the padding offset is added.
        float centre_x = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f;
        float centre_y = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
        float arcRadius;
        // The smaller dimension sets the radius, e.g. 300×200 with no padding gives centre_y 100
        // and, with arcWidth 8, a radius of 96.
        if (getWidth() >= getHeight()) {
            arcRadius = (centre_y - arcWidth / 2);
        } else {
            arcRadius = (centre_x - arcWidth / 2);
        }
        centre_x += getPaddingLeft();
        centre_y += getPaddingTop();

        // The ring uses the same radius as the arc, so the arc lies exactly over it.
        canvas.drawCircle(centre_x, centre_y, arcRadius, circlePaint);

        oval.left = centre_x - arcRadius;
        oval.right = centre_x + arcRadius;
        oval.top = centre_y - arcRadius;
        oval.bottom = centre_y + arcRadius;
        // Android measures angles clockwise from 3 o'clock, so 270 is 12 o'clock; progress 25 of
        // 100 sweeps 90° and ends at 3 o'clock.
        canvas.drawArc(oval, 270, currentProgress * 360.0f / maxProgress, false, arcPaint);

        // No dot is drawn at progress 0 or 1.
        if (currentProgress > 1) {
            // The start angle is the arc's end moved back by 90°, e.g. 0° for 25 of 100. The sweep
            // is circleWidth over the circumference, times 360, divided by maxProgress: with
            // circleWidth 24, radius 200 and max 100 that is about 0.07°, so the round caps alone
            // form the dot.
            canvas.drawArc(oval, 360.0f * currentProgress / maxProgress - 90, (float) (circleWidth / (2.0f * 3.14 * arcRadius)) * 360.0f / maxProgress,
                    false, pointBigPaint);
            // Drawn second, so the small dark dot sits on top of the glow.
            canvas.drawArc(oval, 360.0f * currentProgress / maxProgress - 90, (float) (circleWidth / (2.0f * 3.14 * arcRadius)) * 360.0f / maxProgress,
                    false, pointSmallPaint);
        }

        float tipWidth = textTipPaint.measureText(tipText);
        // The baseline sits 28 raw pixels above the centre, a value not scaled by density.
        canvas.drawText(tipText, centre_x - tipWidth / 2, centre_y - 28, textTipPaint);

        currentDrawText = Integer.toString(currentProgress) + "%";
        float textWidth = textProgressPaint.measureText(currentDrawText);
        // The baseline sits textSize below the centre, putting the percentage under the tip line.
        canvas.drawText(currentDrawText, centre_x - textWidth / 2, centre_y + textSize, textProgressPaint);

    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingTop() + getPaddingBottom();
        int specMode = MeasureSpec.getMode(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {// match_parent、accurate
            result = specSize;
        } else {
            result = getSuggestedMinimumHeight() + padding;
            if (specMode == MeasureSpec.AT_MOST) {// wrap_content
                result = Math.min(result, specSize);
            }
        }
        return result;
    }


    public void setTipText(String tipText) {
        this.tipText = tipText;
        invalidate();
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Only exact equality with maxProgress stops the blink, so a value past the maximum keeps it
     * running; alpha is pinned at 255 so the dot stays fully lit.
     */
    public void setCurrentProgress(int current, boolean isAnim) {
        currentProgress = current;
        if (currentProgress == maxProgress) {
            blinking = false;
            handler.removeCallbacks(runnable);
            pointBigPaint.setAlpha(255);
        }
        invalidate();
    }

    public void setProgressColor(int color) {
    }


    /**
     * dp 转 px
     *
     * @param context
     * @param dpVal
     * @return
     */
    public static float dip2px(Context context, float dpVal) {
        // The +0.5 makes an int cast round to nearest, e.g. density 2.625 × 100dp = 262.5, plus
        // 0.5 is 263.
        return dpVal * context.getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * sp 转 px
     *
     * @param context
     * @param spVal
     * @return
     */
    public static float sp2px(Context context, float spVal) {
        // scaledDensity includes the user's font scale, unlike density.
        return spVal * context.getResources().getDisplayMetrics().scaledDensity + 0.5f;
    }
}
