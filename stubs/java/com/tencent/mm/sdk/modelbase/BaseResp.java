/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelbase.BaseResp), which cannot be had
 * for this build. WeChat's answer to a request, carried to the app's callback activity in the
 * Intent's extras (toBundle) and read back from them (fromBundle).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    /** Extra holding the command type of the response. */
    public static final String KEY_COMMAND_TYPE = "wxapi_resp_command_type";
    private static final String KEY_ERR_CODE = "wxapi_resp_err_code";
    private static final String KEY_ERR_STR = "wxapi_resp_err_str";
    private static final String KEY_TRANSACTION = "wxapi_resp_transaction";
    private static final String KEY_OPEN_ID = "wxapi_resp_open_id";

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    /** The command type, one of ConstantsAPI.COMMAND_*. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, getType());
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
        bundle.putString(KEY_OPEN_ID, openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
        openId = bundle.getString(KEY_OPEN_ID);
    }
}
