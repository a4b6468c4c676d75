/*
 * Stand-in for the old WeChat SDK's WXAPIFactory (not the SDK): a billing service that answers
 * unpaid. By default WeChat is not installed on this device: isWXAppInstalled() and
 * isWXAppSupportAPI() are false and sendReq sends nothing, so no payment is made.
 * Only a test may set testPayAnswer; then a simulated WeChat is installed, checks each payment
 * request against the registered app id, and answers it - with that errCode, or ERR_COMM for an
 * incomplete request - in an intent to the app's <package>.wxapi.WXPayEntryActivity, whose
 * handleIntent hands the PayResp to the app's handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    /**
     * FOR TESTS ONLY - no app code sets it. null (the default): WeChat is not installed, nothing
     * is paid. A test may set the errCode the simulated WeChat answers a complete payment request
     * with: 0 paid, a BaseResp.ErrCode value not paid.
     */
    public static volatile Integer testPayAnswer = null;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInWXAPI(context, appId);
    }
}
