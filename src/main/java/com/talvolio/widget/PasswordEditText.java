/*
 * A single-line edit field whose input type masks the typed text as a password.
 */
package com.talvolio.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class PasswordEditText extends CustomEditText {

	/**
	 * The only constructor, so the view can be inflated from XML but not built from a context
	 * alone.
	 */
	public PasswordEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		//密码只能为写的形式，因此只能是单行
		setMaxLines(1);
	}

	@Override
	public void setInputType() {
		this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public void setInputType(int type) {
		super.setInputType(type);
	}
}
