/*
 * Shows text cut to a set number of lines ending in "..", and animates the view's height between
 * folded and full when a linked view is clicked. The first onMeasure measures twice, once
 * unlimited for the full height and once with the line limit for the folded height, and marks
 * short text as not foldable. setText keeps the original text, and both setText and every onDraw
 * rebuild the displayed text from it for the current fold state and layout width. fold animates
 * the layout height and reports the new state to the listener when the animation ends.
 */
package com.talvolio.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

public class FolderTextView extends AppCompatTextView {

    /**
     * Log tag for the measure and setFoldView debug output.
     */
    private final static String TAG = "AutoFoldTextView";

    /**
     * 默认显示行数
     */
    private int mDefaultLines = 3;

    /**
     * 原始内容
     */
    private CharSequence mOrigText;
    /**
     * 是否折叠，这里需要注意的是初始化需要measure两次，第一次获取原始内容高度，第二次获取折叠后的高度
     */
    private boolean mIsFolded = true;
    /**
     * 折叠后的高度
     */
    private int mFoldHeight;
    /**
     * 原始内容高度
     */
    private int mUnFoldHeight;

    /**
     * The layout used for truncation: the DynamicLayout built in getNewTextByConfig, or else the
     * TextView's own.
     */
    private Layout mLayout;
    private int mFoldDuration = 300;
    private BufferType mBufferType = BufferType.NORMAL;
    private TextPaint mTextPaint;
    /**
     * Wrapping width for truncation; once positive it is kept across calls when no layout exists.
     */
    private int mLayoutWidth = 0;
    private int mFutureTextViewWidth = 0;
    /**
     * Line count of the last rebuilt layout, reset to -1 before each rebuild.
     */
    private int mTextLineCount = -1;

    private ObjectAnimator mHeightObjectAnimator;

    private OnFoldListener mOnFoldListener;
    private ValueAnimator foldAnimator;

    public FolderTextView(Context context) {
        super(context);
    }

    public FolderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A zero mUnFoldHeight means not yet measured, so this block runs once.
        // getLineTop(lineCount) is the bottom of the last line, and adding the compound padding
        // gives the full height.
        if (mUnFoldHeight == 0) {
            mUnFoldHeight = getLayout().getLineTop(getLineCount()) + getCompoundPaddingTop() + getCompoundPaddingBottom();
            // The second pass with the line limit yields the folded height.
            setMaxLines(mDefaultLines);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mFoldHeight = getMeasuredHeight();

            Log.d(TAG, "onMeasure() called with: mUnFoldHeight = [" + mUnFoldHeight + "], mFoldHeight = [" + mFoldHeight + "]");

            // Equal heights mean the text already fits and stays unfolded; otherwise lines are
            // unlimited again and the height is capped at the folded height.
            if (mUnFoldHeight == mFoldHeight) {
                mIsFolded = false;
            } else {
                setMaxLines(Integer.MAX_VALUE);
                setMaxHeight(mFoldHeight);
            }
        }
    }

    public void setOnFoldListener(OnFoldListener onFoldListener) {
        this.mOnFoldListener = onFoldListener;
    }

    public void setFoldView(View flodView) {
        Log.d(TAG, "setFlodView() called with: mFlodView = [" + flodView + "]");
        // Relies on mIsFolded set by the first onMeasure; called before that, the flag still holds
        // its initial true, so even short text gets a click listener.
        if (!mIsFolded) {
            flodView.setVisibility(View.GONE);
        } else {
            flodView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fold(!mIsFolded);
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Each draw rebuilds the shown text from mOrigText, so a fold change appears on the next
        // draw and truncation uses the width known after layout.
        setTextInternal(getNewTextByConfig(), mBufferType);
    }


    private void fold(boolean isFold) {
        mIsFolded = isFold;

        // mIsFolded is already updated, so cancelling an old animation makes its end callback
        // report the new state.
        if (foldAnimator != null && foldAnimator.isRunning()) {
            foldAnimator.cancel();
        }
        // Always starts from the opposite height, not from where a cancelled animation stopped.
        if (mIsFolded) {
            foldAnimator = ValueAnimator.ofInt(mUnFoldHeight, mFoldHeight);


        } else {
            foldAnimator = ValueAnimator.ofInt(mFoldHeight, mUnFoldHeight);
        }
        foldAnimator.setDuration(mFoldDuration);
        foldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                // Writes an explicit height each frame, so the view must already have layout
                // params.
                layoutParams.height = (int) animation.getAnimatedValue();
                setLayoutParams(layoutParams);
            }
        });
        foldAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is told only when an animation ends.
                notifyListener();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        foldAnimator.start();
    }

    private void notifyListener() {

        if (mOnFoldListener != null) {
            mOnFoldListener.onFold(mIsFolded);
        }
    }

    public boolean getIsFolded() {
        return mIsFolded;
    }

    public void setIsFolded(boolean isFolded) {
        // Ignores requests until onMeasure has recorded both heights.
        if (mFoldHeight != 0 && mUnFoldHeight != 0) {
            fold(isFolded);
        }
    }

    public void setFoldDuration(int foldDuration) {
        mFoldDuration = foldDuration;
    }

    public void setDefaultLines(int defaultLines) {
        mDefaultLines = defaultLines;
        // Only truncation picks up the new count; the measured heights stay because mUnFoldHeight
        // is already nonzero.
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (foldAnimator != null && foldAnimator.isRunning()) {
            foldAnimator.cancel();
            foldAnimator.removeAllListeners();
            foldAnimator = null;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keeps the untruncated text; truncation always starts from it, never from the displayed
        // text.
        mOrigText = text;
        mBufferType = type;
        setTextInternal(getNewTextByConfig(), type);
    }

    private void setTextInternal(CharSequence text, BufferType type) {
        // Calls the superclass directly so that truncated text never overwrites mOrigText.
        super.setText(text, type);
    }

    private CharSequence getNewTextByConfig() {
        if (TextUtils.isEmpty(mOrigText)) {
            return mOrigText;
        }

        mLayout = getLayout();
        if (mLayout != null) {
            mLayoutWidth = mLayout.getWidth();
        }

        // Width falls back from the layout width to the view width minus padding; if neither is
        // known, the text is shown unchanged.
        if (mLayoutWidth <= 0) {
            if (getWidth() == 0) {
                if (mFutureTextViewWidth == 0) {
                    return mOrigText;
                } else {
                    mLayoutWidth = mFutureTextViewWidth - getPaddingLeft() - getPaddingRight();
                }
            } else {
                mLayoutWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            }
        }

        mTextPaint = getPaint();
        mTextLineCount = -1;

        if (mIsFolded) {
            // Uses a fresh layout at the known width so the line count ignores the current
            // maxLines.
            mLayout = new DynamicLayout(mOrigText, mTextPaint, mLayoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            mTextLineCount = mLayout.getLineCount();

            if (mTextLineCount <= mDefaultLines) {
                return mOrigText;
            }

            int lineEndIndex = getValidLayout().getLineEnd(mDefaultLines - 1);
            int lineStartIndex = getValidLayout().getLineStart(mDefaultLines - 1);

            // Moves the end back two characters to make room for "..", unless that would reach the
            // line start.
            lineEndIndex = ((lineEndIndex - getLengthOfString("..")) <= lineStartIndex) ? lineEndIndex : (lineEndIndex - getLengthOfString(".."));
            int end = lineEndIndex;
            int expandWidth = getValidLayout().getWidth() - (int) (mTextPaint.measureText(mOrigText.subSequence(
                    lineStartIndex, end).toString()) + 0.5);

            float moreWidth = mTextPaint.measureText(getContentOfString(".."));
            // 根据最后一行剩余宽度，向后补字符或向前删字符，以便放下省略号
            if ((float) expandWidth > moreWidth) {
                int i = 0;
                int width = 0;
                while ((float) expandWidth > width + moreWidth) {
                    i++;
                    if ((end + i) > mOrigText.length()) {
                        break;
                    }
                    width = (int) (mTextPaint.measureText(mOrigText
                            .subSequence(end, end + i).toString()) + 0.5);
                }
                // The loop exits one character past the fit, so it steps back one.
                i = i - 1;
                end = end + i;
            } else {
                int i = 0;
                int width = 0;
                // Drops characters until the freed width plus the free space covers "..", stopping
                // before the line start.
                while (width + expandWidth < moreWidth) {
                    i--;
                    if ((end + i) <= lineStartIndex) {
                        break;
                    }
                    width = (int) (mTextPaint.measureText(mOrigText
                            .subSequence(end + i, end).toString()) + 0.5);
                }
                end = end + i;
            }

            // Trailing newlines are stripped so ".." follows the text on the same line.
            CharSequence foldedText = removeEndLineBreak(mOrigText.subSequence(0, end));

            SpannableStringBuilder result = new SpannableStringBuilder(foldedText).append("..");
            return result;

        } else {
            mLayout = new DynamicLayout(mOrigText, mTextPaint, mLayoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            mTextLineCount = mLayout.getLineCount();

            if (mTextLineCount <= mDefaultLines) {
                return mOrigText;
            }

            // When unfolded, long text is shown in full, wrapped in a builder.
            SpannableStringBuilder result = new SpannableStringBuilder(mOrigText);
            return result;
        }
    }

    private Layout getValidLayout() {
        return mLayout != null ? mLayout : getLayout();
    }


    private int getLengthOfString(String string) {
        return string == null ? 0 : string.length();
    }

    private CharSequence removeEndLineBreak(CharSequence text) {
        while (text.toString().endsWith("\n")) {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }

    private String getContentOfString(String str) {
        return str == null ? "" : str;
    }

    public interface OnFoldListener {
        void onFold(boolean isFolded);
    }
}
