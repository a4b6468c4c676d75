/*
 * A vertical index strip that draws each string of INDEX_STRING in an equal-height row and maps
 * touches to the row under the finger. While the finger moves, each newly hit entry is reported to
 * the listener, shown in the optional mTextDialog, and highlighted through choose. On release or
 * cancel the highlight is cleared and the dialog is hidden after 500 ms. INDEX_STRING is static,
 * so setIndexString on one bar changes the entries of every SideBar.
 */
package com.talvolio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvolio.R;

public class SideBar extends View {

    /**
     * Shared by every instance; its length must stay above zero, because onDraw divides the height
     * by it.
     */
    public static String[] INDEX_STRING = {""};

    // 选中
    private int choose = -1;
    /**
     * One Paint reused for every row and reset after each, so the highlight colour and fake bold
     * do not carry over to the next row.
     */
    private Paint paint = new Paint();

    private TextView mTextDialog;

    public void setIndexString(String[] indexString) {
        INDEX_STRING = indexString;
        invalidate();
    }

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // With a height of 520 and 26 entries, each row is 20 px and row i has its baseline at
        // 20*i+10; integer division leaves any remainder blank at the bottom.
        int singleHeight = height / INDEX_STRING.length;// 获取每一个字母的高度

        for (int i = 0; i < INDEX_STRING.length; i++) {
            paint.setColor(Color.parseColor("#606060"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(getResources().getDimension(R.dimen.common_text_size_h6));
            // 选中的状态
            if (i == choose) {
                paint.setColor(Color.parseColor("#4F41FD"));
                paint.setFakeBoldText(true);
            }
            // x坐标等于中间-字符串宽度的一半.
            float xPos = width / 2 - paint.measureText(INDEX_STRING[i]) / 2;
            float yPos = singleHeight * i + singleHeight / 2;
            canvas.drawText(INDEX_STRING[i], xPos, yPos, paint);
            paint.reset();// 重置画笔
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // For y=250 on a 520 px bar with 26 entries, 250/520*26 is 12.5, truncated to 12. A touch
        // beyond the bottom gives an index at or above the length, which the range check below
        // filters out.
        final int c = (int) (y / getHeight() * INDEX_STRING.length);// 点击y坐标所占总高度的比例*INDEX_STRING数组的长度就等于点击
        // 的INDEX_STRING的索引.

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_UP and ACTION_CANCEL clear the selection. Every other action is handled
                // as a move.
                setBackgroundColor(Color.parseColor("#F0F0F0"));
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    // The dialog is hidden half a second after release, through a runnable posted
                    // to mHandler.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTextDialog.setVisibility(View.GONE);
                        }
                    }, 500);
                }
                break;

            default:
                // Callbacks fire only when the row changes, so holding still on one entry reports
                // it once; ACTION_DOWN also lands here, so a press selects at once.
                if (oldChoose != c) {
                    if (c >= 0 && c < INDEX_STRING.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(INDEX_STRING[c]);
                        }
                        if (mTextDialog != null) {
                            mTextDialog.setText(INDEX_STRING[c]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        choose = c;
                        invalidate();
                    }
                }
                break;
        }
        // Returning true consumes every event, including ACTION_DOWN, so the rest of the gesture
        // keeps arriving here.
        return true;
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the view.
     */
    private Handler mHandler = new Handler();

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    /**
     * Receives the string of the entry the finger has just moved onto.
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

}
