/*
 * Receives the result of a Weixin authorization and turns it into a login broadcast. An incoming
 * intent's extras are read as a SendAuth.Resp. On success, the returned code is exchanged for an
 * access token, and then the user profile is fetched with that token and openid, both through
 * Volley GET requests. The token path always ends in a local "weixinLogin" broadcast followed by
 * finish(). On success that broadcast carries the nickname, avatar, openid and unionid; on any
 * failure it carries four empty strings. Cancel, send failure, denial and other codes only show a
 * toast and finish, without broadcasting.
 */
package cc.privarel.travel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.view.common.fragment.DialogHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String LOG_TAG = "Weixin";

    /**
     * App credentials sent as query parameters by getAccessToken; because the secret ends up
     * inside the request url, that url is not written to the log.
     */
    private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
    private static final String APP_SECRET = "YOUR_WEIXIN_APP_SECRET";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HTLog.d(LOG_TAG, "WXEntryActivity.create");
        // The launching intent carries the SDK response in its extras; onNewIntent routes a reused
        // instance's new intent through the same handling.
        handleIntent(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HTLog.d(LOG_TAG, "WXEntryActivity.onNewIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Every incoming intent is read as an authorization response; only errCode and, on
        // success, code are used from it.
        final SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());

        // Only ERR_OK goes on to the network, and in that branch the activity stays open: the
        // token or profile callbacks are what call finish().
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Toast.makeText(this, "请求成功", Toast.LENGTH_LONG).show();
            getAccessToken(resp.code);

        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            Toast.makeText(this, "操作被取消", Toast.LENGTH_LONG).show();
            finish();

        } else if (resp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
            Toast.makeText(this, "发送请求失败", Toast.LENGTH_LONG).show();
            finish();

        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            Toast.makeText(this, "没有权限", Toast.LENGTH_LONG).show();
            finish();

        } else {
            Toast.makeText(this, ":-( 系统不支持", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Maps null to the literal "null" so the isEmpty() test in the token callback cannot throw; an
     * empty string is returned unchanged.
     */
    private String toSafeString(String value) {
        if (value == null) {
            return "null";
        } else {
            return value;
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // No request type has a case, so every request is ignored.
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // 商品支付
        Toast.makeText(this, "微信结果" + resp.getType() + ";code=" + String.valueOf(resp.errCode), Toast.LENGTH_LONG).show();
        // For a pay response, code 0 shows a success dialog and sends "local_action_data_changed"
        // through the application context's local broadcaster. -2 and -1 show cancel and failure
        // dialogs, and any other code shows no dialog. Every pay response then goes home.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayResp payResp = (PayResp) resp;
            HTLog.e("weixinpay", "errCode: " + resp.errCode);

            Toast.makeText(this, "微信结果" + resp.errStr + ";code=" + String.valueOf(resp.errCode), Toast.LENGTH_LONG).show();
            switch (resp.errCode) {
                case 0:
                    DialogHelper.showMessage(getFragmentManager(), "提示", "支付成功！");
                    LocalBroadcastManager.getInstance(HiApplication.getAppContext()).sendBroadcast(new Intent("local_action_data_changed"));
                    break;
                case -2:
                    DialogHelper.showMessage(getFragmentManager(), "提示", "支付已取消！");
                    break;
                case -1:
                    DialogHelper.showMessage(getFragmentManager(), "提示", "支付失败！");
                    break;
            }
            IntentHelper.goHome(this);
        }
        // 微信登陆
        else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            int stringId;
            // Chooses a string resource for the toast: success, cancel, deny, or unknown for every
            // other code such as ERR_SENT_FAILED.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    stringId = R.string.errcode_success;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    stringId = R.string.errcode_cancel;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    stringId = R.string.errcode_deny;
                    break;
                default:
                    stringId = R.string.errcode_unknown;
                    break;
            }
            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First of two chained requests. A JSON reply containing "errcode" is a failure. Otherwise its
     * access_token and openid feed getUserInfo. A transport error is reported with the step tag
     * "access_token".
     */
    void getAccessToken(String code) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appid", APP_ID);
        params.put("secret", APP_SECRET);
        params.put("grant_type", "authorization_code");
        params.put("code", code);

        String url = URLHelper.createUrl("https://api.weixin.qq.com/sns/oauth2/access_token", params);
        // The full url carries the app secret, so only the endpoint is logged
        HTLog.d(LOG_TAG, "https://api.weixin.qq.com/sns/oauth2/access_token");

        VolleyRequestManager.getInstance().get(false, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.has("errcode")) {
                            String accessToken = response.optString("access_token");
                            String openId = response.optString("openid");
                            // Logs "***" when a token is present and "" when it is absent, so the
                            // token value itself never reaches the log.
                            HTLog.d(LOG_TAG, "accessToken = %s", toSafeString(accessToken).isEmpty() ? "" : "***");
                            getUserInfo(accessToken, openId);
                        } else {
                            String errcode = response.optString("errcode");
                            HTLog.d(LOG_TAG, "jsonData = %s", response.toString());
                            broadcastWeixinLoginFailMessage(errcode);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        HTLog.d(LOG_TAG, "onRequestFail");
                        broadcastWeixinLoginFailMessage("access_token");
                    }
                });
    }

    /**
     * Second step. Its success broadcasts the profile fields, while an "errcode" reply or a
     * transport error (tagged "userinfo") broadcasts the empty failure message.
     */
    void getUserInfo(String accessToken, String openId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken);
        params.put("openid", openId);

        String url = URLHelper.createUrl("https://api.weixin.qq.com/sns/userinfo", params);
        // The full url carries the access token, so only the endpoint is logged
        HTLog.d(LOG_TAG, "https://api.weixin.qq.com/sns/userinfo");

        VolleyRequestManager.getInstance().get(false, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.has("errcode")) {
                            String nickName = response.optString("nickname");
                            String avatarUrl = response.optString("headimgurl");
                            String openId = response.optString("openid");
                            // The unionid is carried to receivers under the extra name "ouId".
                            String ouId = response.optString("unionid");
                            broadcastWeixinLoginMessage(nickName, avatarUrl, openId, ouId);
                        } else {
                            String errcode = response.optString("errcode");
                            broadcastWeixinLoginFailMessage(errcode);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        broadcastWeixinLoginFailMessage("userinfo");
                    }
                });
    }

    /**
     * Success and failure share the action "weixinLogin" and the same four extras, and the message
     * goes only to receivers registered with this process's LocalBroadcastManager.
     */
    void broadcastWeixinLoginMessage(String nickName, String avatarUrl, String openId, String ouId) {
        final String action = "weixinLogin";
        Intent intent = new Intent(action);
        intent.putExtra("nick_name", nickName);
        intent.putExtra("avatar_url", avatarUrl);
        intent.putExtra("openid", openId);
        intent.putExtra("ouId", ouId);

        String debugMessage = String.format("openid=%s, nickName=%s, avatarUrl=%s", openId, nickName, avatarUrl);
        HTLog.d(LOG_TAG, debugMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    void broadcastWeixinLoginFailMessage(String debugInfo) {
        HTLog.d(LOG_TAG, "fail at %s", debugInfo);
        // Failure reuses the success broadcast with empty strings, so receivers tell a failed
        // login apart by an empty openid rather than by a different action.
        broadcastWeixinLoginMessage("", "", "", "");
        finish();
    }
}
