/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which cannot be had for this
 * build; there is no Alipay here. The stand-in plays a cashier whose user never pays: pay() reads
 * the order string, answers a malformed one with 4000 (order data error) and any other with 6001
 * (cancelled by the user), in the result format
 * "resultStatus={code};memo={text};result={}". It never answers 9000 (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class PayTask {

    private static final String TAG = "PayTask";
    private static final String STATUS_ORDER_ERROR = "4000";
    private static final String STATUS_USER_CANCEL = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocking call (run off the main thread), as with the real cashier. */
    public String pay(String orderInfo) {
        Map<String, String> order = parseOrder(orderInfo);
        String status;
        String memo;
        if (order.isEmpty()) {
            status = STATUS_ORDER_ERROR;
            memo = "订单信息错误";
        } else {
            status = STATUS_USER_CANCEL;
            memo = "用户中途取消";
        }
        Log.d(TAG, "order " + order.get("out_trade_no") + " from " + activity.getClass().getSimpleName()
                + ": " + status);
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }

    /** The order's key="value" pairs joined by '&'; empty when the string has none. */
    private static Map<String, String> parseOrder(String orderInfo) {
        Map<String, String> order = new LinkedHashMap<String, String>();
        if (orderInfo == null) {
            return order;
        }
        for (String pair : orderInfo.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String value = pair.substring(equals + 1);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            order.put(pair.substring(0, equals), value);
        }
        return order;
    }
}
