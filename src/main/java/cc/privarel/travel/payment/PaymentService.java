/*
 * Runs an in-app payment for an order through either the Alipay or the WeChat SDK. payOrder stores
 * the activity and listener in static fields, fetches the signed order payload from the order URL,
 * then hands it to the SDK on a worker thread. The worker posts a flag message to PayHandler,
 * which reports the outcome, moves the screen on and calls the stored listener. Because the fields
 * are static, a second payOrder before the first finishes replaces the activity and listener that
 * PayHandler will use.
 */
package cc.privarel.travel.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.view.product.activity.ProductExpressCheckOutProductCanScanActivity;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentService {

    /**
     * Message codes shared by the worker threads and PayHandler; SDK_PAY_FLAG carries the Alipay
     * result string in msg.obj, while the two SENT flags carry nothing.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private static final int SDK_PAY_SENT_OK_FLAG = 3;
    private static final int SDK_PAY_SENT_FAILED_FLAG = 4;
    /**
     * Written by payOrder and read by PayHandler once the SDK answers, so they always hold the
     * most recent call's values.
     */
    public static Activity mActivity = null;
    public static OnPaymentFinishListener mFinishListener;

    /**
     * paymentMethod must be non-null, since equals is called on it; only "alipay_app" and
     * "weixinpay_app" lead to a payment thread.
     */
    public static void payOrder(final String paymentMethod, final String payUrl, final Activity activity, final OnPaymentFinishListener listener) {
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);
        // The server is asked for JSON by appending this suffix, e.g. "/pay/12" becomes
        // "/pay/12/format/json/".
        final String orderUrl = payUrl + "/format/json/";
        mActivity = activity;
        mFinishListener = listener;
        if (paymentMethod.equals("alipay_app")) {
        } else if (paymentMethod.equals("weixinpay_app")){
            // WeChat is checked before any network call, so a missing or too old client ends the
            // flow at once with a toast and the listener call.
            if (!msgApi.isWXAppInstalled()) {
                Toast.makeText(HiApplication.getAppContext(), "请先安装微信。", Toast.LENGTH_LONG).show();
                finished(listener);
                return;
            } else if (!msgApi.isWXAppSupportAPI()) {
                Toast.makeText(HiApplication.getAppContext(), "微信版本低，请先升级微信。", Toast.LENGTH_LONG).show();
                finished(listener);
                return;
            }
        }

        // The no-argument Handler binds to the calling thread's Looper, so payOrder needs a thread
        // with a Looper, such as the main thread, for results to be handled.
        final PayHandler payHandler = new PayHandler();
        VolleyRequestManager.getInstance().getNoJson(false, orderUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Only a code of 200 in the response body counts; anything else shows the server's
                // msg and ends the flow.
                if (response.optInt("code") == 200) {
                    if (paymentMethod.equals("alipay_app")) {
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(activity);
                                // PayTask.pay blocks until the Alipay flow returns, which is why
                                // it runs on its own thread; the "data" field is passed unchanged
                                // as the order string.
                                String result = alipay.pay(response.optString("data"));
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else if (paymentMethod.equals("weixinpay_app")) {
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // For WeChat, "data" is a query-style string whose keys (appid,
                                // partnerid, prepayid, package, noncestr, timestamp, sign) fill
                                // the PayReq.
                                Map<String,String> resultunifiedorder = getData(response.optString("data"));
                                PayReq request = genPayReq(resultunifiedorder);
                                // The app is registered with the appid from the same payload
                                // before the request is sent.
                                msgApi.registerApp(resultunifiedorder.get("appid"));
                                boolean result = msgApi.sendReq(request);
                                Message msg = new Message();
                                // sendReq only reports whether the request was handed to WeChat,
                                // so PayHandler can say sent or not sent, not whether the payment
                                // succeeded.
                                msg.what = result ? SDK_PAY_SENT_OK_FLAG : SDK_PAY_SENT_FAILED_FLAG;
                                payHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                } else {
                    Toast.makeText(HiApplication.getAppContext(), "支付失败:" + response.optString("msg"), Toast.LENGTH_SHORT).show();
                    finished(listener);
                }
            }
        });
    }

    /**
     * Splits "k1=v1&k2=v2" into a map, e.g. "appid=wx1&sign=AB" gives {appid=wx1, sign=AB}. A pair
     * must split into exactly two parts: "a=b=c" and "k=" (which splits to one part) are dropped,
     * and a repeated key keeps its last value. Values stay URL-encoded.
     */
    private static Map<String,String>getData(String responseString){
        Map<String,String> result = new HashMap<String, String>();
        String[] parts = responseString.split("&");
        for (String s : parts) {
            String[] keyvalue = s.split("=");
            if(keyvalue.length==2) {
                result.put(keyvalue[0], keyvalue[1]);
            }
        }
        return result;
    }

    private static PayReq genPayReq(Map<String, String> resultunifiedorder) {
        PayReq req = new PayReq();
        req.appId			= resultunifiedorder.get("appid");
        req.partnerId		= resultunifiedorder.get("partnerid");
        req.prepayId		= resultunifiedorder.get("prepayid");
        try {
            // Only package is URL-decoded; a missing value or a bad escape throws, and the catch
            // falls back to "Sign=WXPay".
            req.packageValue	= URLDecoder.decode(resultunifiedorder.get("package"), "UTF-8");
        } catch (Exception e) {
            HTLog.e("package", e.getMessage());
            req.packageValue = "Sign=WXPay";
        }
        req.nonceStr	    = resultunifiedorder.get("noncestr");
        req.timeStamp	    = resultunifiedorder.get("timestamp");
        req.sign			= resultunifiedorder.get("sign");
        return req;
    }

    /**
     * A null listener is allowed and simply skipped.
     */
    private static void finished(OnPaymentFinishListener listener) {
        if (listener != null) listener.onFinish();
    }

    /**
     * Handles one flag per payment on the Looper it was created on; every branch, unknown flags
     * included, ends with the listener call below.
     */
    static class PayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(HiApplication.getAppContext(), "支付成功", Toast.LENGTH_SHORT).show();
                        // The checkout screen shows the ticket on success; any other activity is
                        // sent home.
                        if (mActivity instanceof ProductExpressCheckOutProductCanScanActivity) {
                            ProductExpressCheckOutProductCanScanActivity activity = (ProductExpressCheckOutProductCanScanActivity) mActivity;
                            activity.showTicket();
                        } else {
                            IntentHelper.goHome(mActivity);
                        }

                    } else {
                        // Default text for every status other than 8000 and 6001.
                        String sMsg = "支付失败";
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            sMsg = "支付结果确认中";
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            sMsg = "支付已取消";
                        }
                        Toast.makeText(HiApplication.getAppContext(), sMsg, Toast.LENGTH_SHORT).show();
                        if (mActivity instanceof ProductExpressCheckOutProductCanScanActivity) {
                            ProductExpressCheckOutProductCanScanActivity activity = (ProductExpressCheckOutProductCanScanActivity) mActivity;
                            activity.noPay();
                        } else {
                            IntentHelper.goHome(mActivity);
                        }
                    }
                    break;
                case SDK_PAY_SENT_OK_FLAG:
                    // Only the send is confirmed here; no navigation happens for this flag.
                    Toast.makeText(HiApplication.getAppContext(), "微信支付请求已发送", Toast.LENGTH_SHORT).show();
                    break;
                case SDK_PAY_SENT_FAILED_FLAG:
                    Toast.makeText(HiApplication.getAppContext(), "微信支付请求发送失败", Toast.LENGTH_SHORT).show();
                    if (mActivity instanceof ProductExpressCheckOutProductCanScanActivity) {
                        ProductExpressCheckOutProductCanScanActivity activity = (ProductExpressCheckOutProductCanScanActivity) mActivity;
                        activity.noPay();
                    } else {
                        IntentHelper.goHome(mActivity);
                    }
                    break;
                case SDK_CHECK_FLAG:
                    Toast.makeText(HiApplication.getAppContext(), "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Reads the static field, so it reaches whichever listener the latest payOrder stored.
            finished(mFinishListener);
        }
    }

    /**
     * Called when payOrder's flow ends: after a failed WeChat install or version check, on a
     * non-200 response code, or after PayHandler handles a flag.
     */
    public interface OnPaymentFinishListener {
        public void onFinish();
    }
}
