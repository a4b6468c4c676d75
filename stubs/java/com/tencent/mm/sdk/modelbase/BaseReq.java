/*
 * Stand-in for the old WeChat SDK's BaseReq (not the SDK): a request the app sends to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** The request kind; 5 is a payment. */
    public abstract int getType();
}
