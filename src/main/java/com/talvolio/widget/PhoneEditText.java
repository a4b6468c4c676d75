package com.talvolio.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class PhoneEditText extends CustomEditText {

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		//只能为单行
		setMaxLines(1);
	}

	@Override
	protected void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
		try {
			String str = s.toString();
			if (str.contains(".")) {
				setText(str.replace(".", ""));
				// str still holds the text before removal, so the cursor is placed at the end of
				// the text now shown.
				setSelection(length());
			}
			if (str.length() > 11) {
				// Keeps the first 11 characters. setText re-enters this method with the shorter
				// text.
				setText(str.substring(0, 11));
				setSelection(length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setInputType() {
		// The class values are 2 and 3, so the OR equals TYPE_CLASS_PHONE.
		this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE );
	}

	@Override
	public void setInputType(int type) {
		super.setInputType(type);
	}
}
