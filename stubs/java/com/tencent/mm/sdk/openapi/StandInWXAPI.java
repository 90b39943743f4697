/*
 * Part of the stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which cannot be had
 * for this build; there is no WeChat here. The stand-in plays a WeChat whose user backs out of
 * every request: sendReq accepts a well-formed request and answers it with ERR_USER_CANCEL by
 * starting the app's callback activity (<package>.wxapi.WXEntryActivity for sign-in and share,
 * <package>.wxapi.WXPayEntryActivity for pay) with the response in the Intent's extras, which
 * handleIntent turns back into a SendAuth.Resp / PayResp / SendMessageToWX.Resp. "Installed"
 * means the app declares the callback activity that such answers come back through.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class StandInWXAPI implements IWXAPI {

    private static final String TAG = "WXAPI";
    /** API level of the stand-in WeChat. */
    private static final int SUPPORTED_API = 0x22000001;
    /** Lowest API level that handles WeChat Pay. */
    private static final int PAY_SUPPORTED_API = 0x21020001;

    private final Context context;
    private String appId;

    StandInWXAPI(Context context, String appId, boolean checkSignature) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
        Log.d(TAG, "created for app id " + appId + ", checkSignature " + checkSignature);
    }

    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            Log.w(TAG, "sendReq: no WeChat callback activity in " + context.getPackageName());
            return false;
        }
        if (!req.checkArgs()) {
            Log.w(TAG, "sendReq: request of type " + req.getType() + " is missing arguments");
            return false;
        }
        BaseResp resp;
        String callback;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp authResp = new SendAuth.Resp();
            authResp.state = ((SendAuth.Req) req).state;
            resp = authResp;
            callback = ".wxapi.WXEntryActivity";
        } else if (req instanceof PayReq) {
            PayResp payResp = new PayResp();
            payResp.prepayId = ((PayReq) req).prepayId;
            payResp.extData = ((PayReq) req).extData;
            resp = payResp;
            callback = ".wxapi.WXPayEntryActivity";
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
            callback = ".wxapi.WXEntryActivity";
        } else {
            Log.w(TAG, "sendReq: unsupported request type " + req.getType());
            return false;
        }
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "user cancelled";
        resp.transaction = req.transaction;
        resp.openId = req.openId;

        Bundle extras = new Bundle();
        resp.toBundle(extras);
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + callback);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(extras);
        Log.d(TAG, "request " + req.getType() + " for app " + appId + " answered: cancelled");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(BaseResp.KEY_COMMAND_TYPE)) {
            return false;
        }
        BaseResp resp;
        switch (extras.getInt(BaseResp.KEY_COMMAND_TYPE)) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                resp = new SendAuth.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        Intent callback = new Intent();
        callback.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        return context.getPackageManager().resolveActivity(callback, 0) != null;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return getWXAppSupportAPI() >= PAY_SUPPORTED_API;
    }

    @Override
    public int getWXAppSupportAPI() {
        return isWXAppInstalled() ? SUPPORTED_API : 0;
    }
}
