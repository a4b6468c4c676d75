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
     * Each call closes and replaces the held dialog, so only the dialog shown most recently stays
     * open for dissmissLoading.
     */
    public static void showLoading(Context mContext, String loadingTxt) {
        dissmissLoading();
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
