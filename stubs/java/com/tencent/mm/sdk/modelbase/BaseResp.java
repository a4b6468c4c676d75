/*
 * Stand-in for the old WeChat SDK's BaseResp (not the SDK): WeChat's answer to a request, with
 * its error code (0 = done) and error text.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;

    /** The kind of request this answers; 5 is a payment. */
    public abstract int getType();
}
