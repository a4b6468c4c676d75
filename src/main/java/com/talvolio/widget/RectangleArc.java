/*
 * Draws a filled shape in one colour: a rectangle over the top half of the view and an oval over
 * the whole view, which together give square top corners and a rounded bottom.
 */
package com.talvolio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvolio.R;

/**
 * 类名：RectangleArc
 * 描述：一半方一半弧型
 */

public class RectangleArc extends View {

    /**
     * Fill colour from the attribute at index 0, blue by default; it stays 0, which is
     * transparent, when the one-argument constructor is used.
     */
    private int backgroundColor;

    public RectangleArc(Context context) {
        super(context);
    }

    public RectangleArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RectangleArc);
        backgroundColor = ta.getColor(0, Color.BLUE);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        RectF rectF = new RectF((float) 0, (float) 0, this.getWidth(), this.getHeight());
        RectF rectf_rect = new RectF(0, 0, getWidth(), getHeight() / 2);

        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(rectf_rect, paint);
        // A sweep from 0 to 360 degrees with useCenter set fills the whole oval inscribed in the
        // view's bounds.
        canvas.drawArc(rectF, 0, 360, true, paint);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Any requested colour is replaced with transparent, so only the drawn shape is visible.
        super.setBackgroundColor(Color.TRANSPARENT);
    }
}
