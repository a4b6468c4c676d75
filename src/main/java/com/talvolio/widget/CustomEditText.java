/*
 * Abstract EditText base whose three constructors each call setInputType right after the
 * superclass constructor, so the subclass override runs before that subclass's own field
 * initializers.
 */
package com.talvolio.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public abstract class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        setInputType();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType();
    }

    public abstract void setInputType();    //设置输入类型,抽象方法


}
