/*
 * A numeric edit field that keeps at most two digits after the first dot by cutting the text on
 * every change.
 */
package com.talvolio.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class MoneyEditText extends CustomEditText {

    public MoneyEditText(Context context) {
        super(context);
    }

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoneyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        if (str.contains(".")) {//小数点后最多保留两位
            int posDot = str.indexOf(".");
            // Index just past the second decimal digit. For "12.345" the dot is at 2, so posDot
            // becomes 5, which is less than 6, and the text is cut to "12.34"; "12.3" gives 5, not
            // less than 4, and is left as is.
            posDot += 3;
            if (posDot < str.length()) {
                str = str.substring(0, posDot);
                // setText re-enters onTextChanged with the shortened text, which then passes the
                // check, so the recursion stops after one round.
                setText(str);
                setSelection(str.length());
            }
        }
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void setInputType() {
        // Requests a numeric keyboard that also accepts a decimal point.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
    }
}
