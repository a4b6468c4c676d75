/*
 * Shows one compound drawable on a chosen side of a text view, scaled to a fixed pixel box. init
 * reads the size, side and drawable from XML attributes. Each setDrawableLeft/Top/Right/Bottom
 * overload sets the side, optionally updates the size and drawable, and then calls setBounds.
 * setBounds sizes the drawable and passes it to setDrawable, which places it according to
 * drawableDirection. The fields width, height, drawableDirection and mDrawable persist between
 * calls, so a later setter given null arguments reuses earlier values. Only one side shows the
 * drawable at a time, because every setCompoundDrawables call passes null for the other three.
 */
package com.talvolio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;

import com.talvolio.R;
import com.talvolio.utils.MyUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ImageText extends CustomTextView {

	/**
	 * Side codes stored in drawableDirection and read from the XML attribute at index 0; any value
	 * outside 0–3 falls to the default branch in setDrawable, which places the drawable on the
	 * left.
	 */
	public static final int LEFT = 0;

	public static final int TOP = 1;

	public static final int RIGHT = 2;

	public static final int BOTTOM = 3;

	/**
	 * With SOURCE retention this only lets lint flag ints other than the four side codes; nothing
	 * checks the value at run time.
	 */
	@IntDef({LEFT, TOP, RIGHT, BOTTOM})
	@Retention(RetentionPolicy.SOURCE)
	@interface DrawableDirection {
	}

	/**
	 * Pixel size used for the drawable's bounds; it stays 0 when the single-argument constructor
	 * is used, because only the attribute constructors run init.
	 */
	private int width;

	private int height;

	@DrawableDirection
	private int drawableDirection = LEFT;

	/**
	 * Last drawable applied; setters whose drawable argument is null reuse it.
	 */
	private Drawable mDrawable;

	/**
	 * Skips init, so the fields keep 0, 0, LEFT and null until a setter is called.
	 */
	public ImageText(Context context) {
		super(context);
	}

	public ImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ImageText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Attributes are read by index with defaults of 32 px for the size and LEFT for the side;
		// a missing drawable leaves mDrawable null.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageText);
		width = ta.getDimensionPixelSize(4, 32);
		height = ta.getDimensionPixelSize(4, 32);
		drawableDirection = ta.getInt(0, LEFT);
		mDrawable = ta.getDrawable(1);
		ta.recycle();

		// When mDrawable is null, setBounds returns at once and the view keeps whatever compound
		// drawables it already had.
		setBounds(width, height, mDrawable);
	}

	/**
	 * 设置图片大小
	 *
	 * @param width     宽度
	 * @param height    高度
	 * @param drawables 需要设置大小的图片
	 */
	private void setBounds(int width, int height, Drawable drawables) {
		// A null drawable changes nothing, so no path through this method clears a drawable that
		// is already shown.
		if (drawables == null) {
			return;
		}
		// 调用setCompoundDrawables时，必须调用Drawable.setBounds()以指定边界
		drawables.setBounds(0, 0, width, height);
		// 传递null值表示没有图片
		setDrawable(drawables);
	}

	/**
	 * 设置图片位置
	 *
	 * @param drawables 图片
	 */
	private void setDrawable(Drawable drawables) {
		if (null == drawables) {
			return;
		}
		switch (drawableDirection) {
			case LEFT:
				setCompoundDrawables(drawables, null, null, null);
				break;
			case TOP:
				setCompoundDrawables(null, drawables, null, null);
				break;
			case RIGHT:
				setCompoundDrawables(null, null, drawables, null);
				break;
			case BOTTOM:
				setCompoundDrawables(null, null, null, drawables);
				break;
			default:
				setCompoundDrawables(drawables, null, null, null);
				break;
		}
	}

	/**
	 * 设置左位置图片大小
	 *
	 * @param width    宽度
	 * @param height   高度
	 * @param drawable 资源图片
	 */
	public void setDrawableLeft(Integer width, Integer height, Drawable drawable) {
		// The call returns with no change, not even to the side, only when there is neither a
		// stored drawable nor a new one. A null width or height keeps the previous pixel size; a
		// non-null one is passed through MyUtils.dip2px before it is stored.
		if (this.mDrawable == null && drawable == null) {
			return;
		}
		this.drawableDirection = LEFT;
		if (width != null) {
			this.width = MyUtils.dip2px(getContext(), width);
		}
		if (height != null) {
			this.height = MyUtils.dip2px(getContext(), height);
		}
		if (drawable == null) {
			setBounds(this.width, this.height, this.mDrawable);
		} else {
			this.mDrawable = drawable;
			setBounds(this.width, this.height, this.mDrawable);
		}
		// Requests a redraw so the moved or resized drawable appears.
		invalidate();
	}

	public void setDrawableLeft(Integer width, Integer height, @DrawableRes int rid) {
		// Loads a fresh drawable from resources on every call through getDrawableById.
		setDrawableLeft(width, height, getDrawableById(rid));
	}

	/**
	 * 设置上位置图片大小
	 *
	 * @param width    宽度
	 * @param height   高度
	 * @param drawable 资源图片
	 */
	public void setDrawableTop(Integer width, Integer height, Drawable drawable) {
		if (this.mDrawable == null && drawable == null) {
			return;
		}
		// Same flow as setDrawableLeft with the side set to TOP; the single setBounds call covers
		// both the new-drawable and the kept-drawable case.
		this.drawableDirection = TOP;
		if (width != null) {
			this.width = MyUtils.dip2px(getContext(), width);
		}
		if (height != null) {
			this.height = MyUtils.dip2px(getContext(), height);
		}
		if (drawable != null) {
			this.mDrawable = drawable;
		}
		setBounds(this.width, this.height, this.mDrawable);
		invalidate();
	}

	public void setDrawableTop(Integer width, Integer height, @DrawableRes int rid) {
		setDrawableTop(width, height, getDrawableById(rid));
	}

	/**
	 * 设置右位置图片大小
	 *
	 * @param width    宽度
	 * @param height   高度
	 * @param drawable 资源图片
	 */
	public void setDrawableRight(Integer width, Integer height, Drawable drawable) {
		if (this.mDrawable == null && drawable == null) {
			return;
		}
		// Same flow as setDrawableLeft, placing the drawable on the right.
		this.drawableDirection = RIGHT;
		if (width != null) {
			this.width = MyUtils.dip2px(getContext(), width);
		}
		if (height != null) {
			this.height = MyUtils.dip2px(getContext(), height);
		}
		if (drawable == null) {
			setBounds(this.width, this.height, this.mDrawable);
		} else {
			this.mDrawable = drawable;
			setBounds(this.width, this.height, this.mDrawable);
		}
		invalidate();
	}

	public void setDrawableRight(Integer width, Integer height, @DrawableRes int rid) {
		setDrawableRight(width, height, getDrawableById(rid));
	}

	/**
	 * 设置下位置图片大小
	 *
	 * @param width    宽度
	 * @param height   高度
	 * @param drawable 资源图片
	 */
	public void setDrawableBottom(Integer width, Integer height, Drawable drawable) {
		if (this.mDrawable == null && drawable == null) {
			return;
		}
		// Same flow as setDrawableLeft, placing the drawable at the bottom.
		this.drawableDirection = BOTTOM;
		if (width != null) {
			this.width = MyUtils.dip2px(getContext(), width);
		}
		if (height != null) {
			this.height = MyUtils.dip2px(getContext(), height);
		}
		if (drawable == null) {
			setBounds(this.width, this.height, this.mDrawable);
		} else {
			this.mDrawable = drawable;
			setBounds(this.width, this.height, this.mDrawable);
		}
		invalidate();
	}

	public void setDrawableBottom(Integer width, Integer height, @DrawableRes int rid) {
		setDrawableBottom(width, height, getDrawableById(rid));
	}

	@SuppressWarnings("deprecation")
	private Drawable getDrawableById(@DrawableRes int rid) {
		// Context.getDrawable exists from API 21, but the strict comparison sends API 21 itself to
		// the deprecated Resources.getDrawable, which is why the deprecation warning is
		// suppressed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			return getContext().getDrawable(rid);
		}
		return getContext().getResources().getDrawable(rid);

	}
}
