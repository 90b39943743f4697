/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelbase.BaseReq), which cannot be had for
 * this build. A request the app sends to WeChat through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
    public String openId;

    /** The command type, one of ConstantsAPI.COMMAND_*. */
    public abstract int getType();

    /** Whether the request carries what WeChat needs; sendReq refuses it otherwise. */
    public abstract boolean checkArgs();
}
