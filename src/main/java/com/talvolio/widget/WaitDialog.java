/*
 * A loading dialog with a spinning indicator and a message. The message can be set before or after
 * the layout exists: setContent stores it in contentString, and show copies it into the TextView.
 */
package com.talvolio.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.talvolio.R;
import com.victor.loading.rotate.RotateLoading;

public class WaitDialog extends Dialog {

	private String contentString = "";

	private Context mContext;

	private RotateLoading loading;

	private TextView content;

	public WaitDialog(Context context) {
		super(context, R.style.normal_dialog);
		this.mContext = context;
	}

	private void initWidget() {
		content = findViewById(R.id.dialog_wait_content);
		loading = findViewById(R.id.rotate_loading);
	}

	public void setContent(String string) {
		this.contentString = string;
		if (content != null) {
			content.setText(string);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_wait);
		initWidget();
	}

	public void show() {
		super.show();
		// Dialog.show runs onCreate on the first show, so content and loading are already found by
		// the time these lines run.
		content.setText(contentString);
		loading.start();
	}
}
