/*
 * Part of the stand-in for the old WeChat SDK (not the SDK): the IWXAPI that WXAPIFactory makes.
 * See WXAPIFactory for what it does.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Answers payment requests from inside the app. Whether WeChat counts as installed or supported
 * depends only on WXAPIFactory.testPayAnswer and detach. The real SDK instead checks the device
 * for the WeChat app.
 */
final class StandInWXAPI implements IWXAPI {

    /** The API level the simulated WeChat reports. */
    private static final int SUPPORTED_API = 0x22000001;

    private static final String EXTRA_TYPE = "wx_standin.type";
    private static final String EXTRA_APP_ID = "wx_standin.app_id";
    private static final String EXTRA_ERR_CODE = "wx_standin.err_code";
    private static final String EXTRA_ERR_STR = "wx_standin.err_str";
    private static final String EXTRA_PREPAY_ID = "wx_standin.prepay_id";

    private Context context;
    private String appId;
    private boolean detached;

    StandInWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean isWXAppInstalled() {
        return !detached && WXAPIFactory.testPayAnswer != null;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return isWXAppInstalled();
    }

    @Override
    public int getWXAppSupportAPI() {
        return isWXAppInstalled() ? SUPPORTED_API : 0;
    }

    @Override
    public boolean registerApp(String appId) {
        if (!isWXAppInstalled() || TextUtils.isEmpty(appId)) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Integer answer = WXAPIFactory.testPayAnswer;
        if (!isWXAppInstalled() || answer == null || TextUtils.isEmpty(appId) || !(req instanceof PayReq)) {
            return false;
        }
        PayReq pay = (PayReq) req;
        boolean complete = TextUtils.equals(pay.appId, appId)
                && !TextUtils.isEmpty(pay.partnerId) && !TextUtils.isEmpty(pay.prepayId)
                && !TextUtils.isEmpty(pay.nonceStr) && !TextUtils.isEmpty(pay.timeStamp)
                && !TextUtils.isEmpty(pay.packageValue) && !TextUtils.isEmpty(pay.sign);
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        // The real SDK hands the request to the WeChat app. This instead starts the app's own
        // WXPayEntryActivity directly, with the answer carried as extras.
        intent.setClassName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        intent.putExtra(EXTRA_TYPE, pay.getType());
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ERR_CODE, complete ? answer : BaseResp.ErrCode.ERR_COMM);
        intent.putExtra(EXTRA_ERR_STR, complete ? "" : "incomplete pay request");
        intent.putExtra(EXTRA_PREPAY_ID, pay.prepayId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (detached || intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        if (appId != null && !TextUtils.equals(appId, intent.getStringExtra(EXTRA_APP_ID))) {
            return false;
        }
        if (intent.getIntExtra(EXTRA_TYPE, 0) != PayReq.TYPE) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
        handler.onResp(resp);
        return true;
    }

    @Override
    public void detach() {
        detached = true;
        context = null;
    }
}
