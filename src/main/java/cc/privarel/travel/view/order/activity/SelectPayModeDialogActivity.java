package cc.privarel.travel.view.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.payment.PaymentService;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择支付方式
 * 
 */
public class SelectPayModeDialogActivity extends BaseActivity {

	private LinearLayout alipay;
	private LinearLayout wxpay;
	/**
	 * Index 0 is the alipay option and 1 the wxpay option; imageList uses the same order so
	 * changePayItem indexes match.
	 */
	private List<LinearLayout> payList;
	private LinearLayout cancel;
	/**
	 * Current method code; null or empty means nothing is chosen yet.
	 */
	private String payment_method;
	private String url;
	private LinearLayout goPay;
	private LoadingFragment loadingFragment;
	private ImageView aliImage;
	private ImageView wxImage;
	private List<ImageView> imageList;
	private View back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same animation pair is applied again in finish, so the dialog plays it on both open
		// and close.
		overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);

		setContentView(R.layout.order_activity_select_pay_mode);
		loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
		// The loading indicator starts hidden and is shown only after a weixinpay payment is
		// started.
		loadingFragment.hideMe();

		Intent extras = getIntent();
		payment_method = extras.getStringExtra("payment_method");
		url = extras.getStringExtra("url");
		HTLog.e("url", "https://" + URLProvider.getHost() + url + "/payment_method/" + payment_method);
		alipay = (LinearLayout) findViewById(R.id.alipay);
		wxpay = (LinearLayout) findViewById(R.id.wxpay);
		cancel = (LinearLayout) findViewById(R.id.cancel);
		goPay = (LinearLayout) findViewById(R.id.go_pay);
		aliImage = (ImageView) findViewById(R.id.alipay_img);
		wxImage = (ImageView) findViewById(R.id.wxpay_img);
		payList = new ArrayList<LinearLayout>();
		payList.add(alipay);
		payList.add(wxpay);
		imageList = new ArrayList<ImageView>();
		imageList.add(aliImage);
		imageList.add(wxImage);
		back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the two known codes preselect an option; any other value leaves the highlight as
		// the layout draws it, though the value itself is still kept.
		if ("alipay_app".equals(payment_method)) {
			changePayItem(0);

		} else if ("weixinpay_app".equals(payment_method)) {
			changePayItem(1);

		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		alipay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePayItem(0);
				payment_method = "alipay_app";
			}
		});

		wxpay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePayItem(1);
				payment_method = "weixinpay_app";
			}
		});

		goPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty choice shows a toast and starts no payment.
				if (payment_method == null || payment_method.length() == 0) {
					Toast.makeText(SelectPayModeDialogActivity.this, "请先选择支付方式。", Toast.LENGTH_LONG).show();
				} else {
					// The URL is rebuilt here from the current selection, so a method changed by
					// tapping is reflected in it.
					PaymentService.payOrder(payment_method,
							"https://" + URLProvider.getHost() + url + "/payment_method/" + payment_method,
							SelectPayModeDialogActivity.this, null);
					// Only the weixinpay path shows the loading overlay.
					if (payment_method.equals("weixinpay_app")) {
						loadingFragment.showMe();
					}
				}
			}
		});

	}

	/**
	 * The item at num gets the selected background and icon, and every other item gets the
	 * unselected ones; a num outside 0..1 leaves all unselected.
	 */
	private void changePayItem(int num) {
		for (int i = 0; i < payList.size(); i++) {
			if (i == num) {
				payList.get(i).setBackgroundResource(R.drawable.pay_selected);
			} else {
				payList.get(i).setBackgroundResource(R.drawable.pay_unselected);
			}
		}
		for (int i = 0; i < imageList.size(); i++) {
			if (i == num) {
				imageList.get(i).setImageResource(R.mipmap.pay_selected);
			} else {
				imageList.get(i).setImageResource(R.mipmap.pay_unselected);
			}
		}
	}

	@Override
	public void finish() {
		super.finish(); 
		overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
	}
}
