/*
 * Stand-in for the old WeChat SDK's PayResp (not the SDK): WeChat's answer to a PayReq, as the
 * stand-in IWXAPI reads it back from the intent that reaches the app's pay entry activity.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String prepayId;

    @Override
    public int getType() {
        return PayReq.TYPE;
    }
}
