package com.talvolio.utils;

import android.content.Context;
import android.text.TextUtils;

import com.talvolio.widget.WaitDialog;

/**
 * 对Loading框的管理，提供dialog实例，统一控制dismiss
 */

public class LoadingManager {
    private static WaitDialog mWaitDialog;

    /**
     * Each call replaces the held dialog, so dissmissLoading can only reach the dialog shown most
     * recently.
     */
    public static void showLoading(Context mContext, String loadingTxt) {
        mWaitDialog = new WaitDialog(mContext);
        // The literal text "null" (MyUtils.NULL) is treated like empty text, so the dialog keeps
        // its default content.
        if (loadingTxt != null && !TextUtils.isEmpty(loadingTxt) && !loadingTxt.equals(MyUtils.NULL)) {
            mWaitDialog.setContent(loadingTxt);
        }
        mWaitDialog.show();
    }

    public static void dissmissLoading() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }
}
