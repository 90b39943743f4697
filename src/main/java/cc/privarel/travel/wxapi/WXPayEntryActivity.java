/*
 * Receives a Weixin pay result and passes it to the checkout screen held in
 * PaymentService.mActivity. The code reads errCode from the intent extras and shows a toast. It
 * then calls showTicket() on success and noPay() on cancel or any other code. When the stored
 * activity is null or of another type, it navigates home instead, and only the checkout branch
 * finishes this activity.
 */
package cc.privarel.travel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cc.privarel.travel.payment.PaymentService;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.view.product.activity.ProductExpressCheckOutProductCanScanActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调的activity
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String LOG_TAG = "Weixin";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HTLog.d(LOG_TAG, "WXEntryActivity.create");
		handleIntent(getIntent());
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HTLog.d(LOG_TAG, "WXEntryActivity.onNewIntent");
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// The extras are parsed as an authorization response, but only errCode is read, so the
		// outcome depends on that single field.
		final SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());

		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
			// mActivity is a shared static reference; the cast happens only after the instanceof
			// test, so a stored activity of another class goes home instead of failing the cast.
			if (null != PaymentService.mActivity && PaymentService.mActivity instanceof ProductExpressCheckOutProductCanScanActivity) {
				ProductExpressCheckOutProductCanScanActivity mActivity = (ProductExpressCheckOutProductCanScanActivity) PaymentService.mActivity;
				mActivity.showTicket();
				finish();
			} else {
				IntentHelper.goHome(this);
			}
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			Toast.makeText(this, "支付取消", Toast.LENGTH_LONG).show();
			if (null != PaymentService.mActivity && PaymentService.mActivity instanceof ProductExpressCheckOutProductCanScanActivity) {
				ProductExpressCheckOutProductCanScanActivity mActivity = (ProductExpressCheckOutProductCanScanActivity) PaymentService.mActivity;
				mActivity.noPay();
				finish();
			} else {
				IntentHelper.goHome(this);
			}
		} else {
			Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
			if (null != PaymentService.mActivity && PaymentService.mActivity instanceof ProductExpressCheckOutProductCanScanActivity) {
				ProductExpressCheckOutProductCanScanActivity mActivity = (ProductExpressCheckOutProductCanScanActivity) PaymentService.mActivity;
				mActivity.noPay();
				finish();
			} else {
				IntentHelper.goHome(this);
			}
		}
	}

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
	}
}
