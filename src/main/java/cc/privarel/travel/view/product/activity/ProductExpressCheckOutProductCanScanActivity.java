/*
 * Screen for a quick in-store payment at a merchant. The merchant_id extra drives a GET that loads
 * an HtExpressCheckout, and upView fills the screen from it. Each edit of the entered amount then
 * recomputes the discount, the local total and the ￥ total. Tapping pay checks login, runs
 * validateOrderData and posts an order. A non-empty payment_url in the reply is handed to
 * PaymentService, and maskView covers the screen until a finish callback, a failure or onResume
 * hides it. The same payment can also be started by page script through the JSInteraction bridge
 * on web_view.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTDiscountStep;
import cc.privarel.travel.models.HtCurrency;
import cc.privarel.travel.models.HtExpressCheckout;
import cc.privarel.travel.payment.PaymentService;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 快速买单
 * 
 */
public class ProductExpressCheckOutProductCanScanActivity extends BaseActivity {

	public static final String sandBoxCanScanURL = URLProvider.canScanURL;
	private WebView web_view;
	private TextView realPay;
	private ImageView wxcheck;
	private ImageView alicheck;

	private RelativeLayout wxpay;
	private RelativeLayout alipay;

	/**
	 * Parallel lists indexed the same way, with 0 for alipay and 1 for wxpay; changePayItem
	 * depends on that order.
	 */
	private List<RelativeLayout> payList;
	private List<ImageView> imageList;

	private TextView symbol;
	private EditText coastMoney;
	private TextView specificValue;
	private TextView discountName;
	private TextView discountMoney;

	private TextView realCoast;
	private TextView realMoney;
	private TextView payNum;
	private View btnBlock;

	private ImageView logo;
	private Button goPay;
	/**
	 * Discount in whole local-currency units, truncated by calculateDiscountOffByTotal.
	 */
	private int discount;
	/**
	 * Amount charged in ￥, rounded from the discounted local amount; validateOrderData rejects
	 * zero.
	 */
	private int subTotal;
	private HtExpressCheckout expressCheckout;
	private HtCurrency currency;
	private RelativeLayout maskView;
	private RelativeLayout pay_btn_rl;
	private RelativeLayout ticketRl;
	private TextView ticketSymbol;
	private TextView ticketMoney;
	private TextView orderId;
	private TextView ticketTime;
	private String merchantId;
	private String promotion_url;
	private String productId;
	/**
	 * Entered local amount, parsed as a whole number, so no decimal part is kept.
	 */
	private int moneyInput;
	private LoadingFragment loadingFragment;
	private LoadFailedFragment loadFailedFragment;
	/**
	 * Stays null until a pay row is tapped; validateOrderData checks this first.
	 */
	private String payment_method;
	/**
	 * Set from the order reply and also read by the JS bridge when it starts a payment.
	 */
	private String payment_url;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Formats the ticket time with hours, minutes and seconds not zero-padded, for example 9:5:7.
	 */
	SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd H:m:s");
	private ObservableScrollView scroll;
	/**
	 * Groups thousands, for example 12345 becomes "12,345".
	 */
	DecimalFormat df = new DecimalFormat("#,###");// 格式化设置

	private boolean addH = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_product_express_scan_activity);

		// The merchant id is sent in both the product lookup and the order post.
		merchantId = (String) getIntent().getSerializableExtra("merchant_id");
		Log.e("merchant_id", merchantId);

		loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
		// The loading view stays up until upView hides it.
		loadingFragment.showMe();

		// Placed into the load_failed_fragment slot; its reload shows loading again and re-runs
		// initData.
		loadFailedFragment = new ReloadFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
		initView();
		initData();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (maskView != null) {
			maskView.setVisibility(View.GONE);
		}
		goPay.setEnabled(true);
	}

	public void initView() {
		symbol = (TextView) findViewById(R.id.symbol);
		coastMoney = (EditText) findViewById(R.id.coast_money);
		specificValue = (TextView) findViewById(R.id.specific_value);
		discountName = (TextView) findViewById(R.id.discount_name);
		discountMoney = (TextView) findViewById(R.id.discount_money);
		realCoast = (TextView) findViewById(R.id.real_coast);
		realMoney = (TextView) findViewById(R.id.real_money);
		realPay = (TextView) findViewById(R.id.real_pay);
		payNum = (TextView) findViewById(R.id.pay_num);
		btnBlock = findViewById(R.id.button_block);
		goPay = (Button) findViewById(R.id.btn_pay);

		wxcheck = (ImageView) findViewById(R.id.wxpay_check);
		alicheck = (ImageView) findViewById(R.id.alipay_check_img);
		wxpay = (RelativeLayout) findViewById(R.id.wxpay);
		alipay = (RelativeLayout) findViewById(R.id.alipay);

		logo = (ImageView) findViewById(R.id.logo);

		payList = new ArrayList<RelativeLayout>();
		imageList = new ArrayList<ImageView>();
		// Alipay is added first so that it is index 0, matching the changePayItem(0) call below.
		payList.add(alipay);
		payList.add(wxpay);
		imageList.add(alicheck);
		imageList.add(wxcheck);
		maskView = (RelativeLayout) findViewById(R.id.mask_view);

		pay_btn_rl = (RelativeLayout) findViewById(R.id.pay_btn_rl);
		ticketRl = (RelativeLayout) findViewById(R.id.express_ticket_rl);

		ticketSymbol = (TextView) findViewById(R.id.ticket_symbol);
		ticketMoney = (TextView) findViewById(R.id.ticket_money);
		orderId = (TextView) findViewById(R.id.order_id);
		ticketTime = (TextView) findViewById(R.id.ticket_time);
		scroll = (ObservableScrollView) findViewById(R.id.scroll);
		scroll.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
			@Override
			public void onScroll(int scrollY) {
			}
		});
		alipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changePayItem(0);
				payment_method = "alipay_app";
			}
		});
		wxpay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changePayItem(1);
				payment_method = "weixinpay_app";
			}
		});
		goPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The mask goes up before the request; each failure branch in commitOrder hides it
				// again.
				maskView.setVisibility(View.VISIBLE);
				commitOrder();
			}
		});
		web_view = (WebView) findViewById(R.id.web_view);

		WebSettings settings = web_view.getSettings();
		String ua = settings.getUserAgentString();
		// Page requests carry the default user agent with "; privarel" appended.
		settings.setUserAgentString(ua + "; privarel");
		settings.setBuiltInZoomControls(false);
		// Script must be enabled for page calls to the bridge below to run.
		settings.setJavaScriptEnabled(true);
		web_view.addJavascriptInterface(new JSInteraction(), "PrivarelJsBridge");
		web_view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web_view.setWebChromeClient(new WebChromeClient());
		web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// With a WebViewClient set, link navigation loads inside this WebView instead of going to
		// an external browser.
		web_view.setWebViewClient(new WebViewClient());
		web_view.getSettings().setDomStorageEnabled(true);
	}

	public void initData() {
		Map<String, String> param = new HashMap<>();
		param.put("merchant_id", merchantId);
		VolleyRequestManager.getInstance().get(false,
				URLHelper.createUrl(URLProvider.canScanURL, param),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only code 200 counts as success; any other code shows a toast and closes
						// the screen, while a network error shows the reload view.
						if (response.optInt("code") == 200) {
							expressCheckout = JSON.parseObject(response.opt("data").toString(),
									HtExpressCheckout.class);
							// productId is kept for the analytics events and the order post.
							productId = expressCheckout.product.product_id;
							upView();
						} else {
							Toast toast = Toast.makeText(ProductExpressCheckOutProductCanScanActivity.this, "没找到对应商品", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadFailedFragment.showMe();
					}
				});
	}

	public void upView() {
		if (StringUtil.isNotEmpty(expressCheckout.product.product_name)) {
			ViewHelper.changeTitle(expressCheckout.product.product_name, this);
		} else {
			ViewHelper.changeTitle("快捷买单", this);
		}
		findViewById(R.id.top_tran_head).setBackgroundColor(getResources().getColor(R.color.ht_green));
		findViewById(R.id.total_ll).setBackgroundColor(getResources().getColor(R.color.ht_order_back));
		findViewById(R.id.top_image).setVisibility(View.GONE);
		goPay.setBackground(getResources().getDrawable(R.drawable.button_buy_bg));
		findViewById(R.id.ps).setVisibility(View.GONE);
		// Loading is hidden here, so it is hidden only after a code 200 reply.
		loadingFragment.hideMe();
		// A non-empty discount list is required; the listeners and currency are set only inside
		// this branch, so changeMoney never runs without them.
		if (expressCheckout.discount != null && expressCheckout.discount.size() > 0) {
			currency = expressCheckout.currency;
			symbol.setText(currency.symbol_left);
			SpannableString ss = new SpannableString("输入到店消费总额（" + currency.title + "金额）");
			AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
			ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			coastMoney.setHint(new SpannedString(ss));
			if (StringUtil.isNotEmpty(expressCheckout.limit_text)) {
				specificValue.setVisibility(View.VISIBLE);
				specificValue.setText("* " + expressCheckout.limit_text);
			} else {
				specificValue.setVisibility(View.GONE);
			}
			discountName.setText(expressCheckout.name);
			discountMoney.setText("已优惠" + currency.symbol_left + " " + "0");
			realCoast.setText("应付" + currency.title);
			realMoney.setText(currency.symbol_left + " " + "0");
			payNum.setText("￥0");
			goPay.setText("￥0 确认支付");
			ticketSymbol.setText(currency.symbol_left);

			coastMoney.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A large offset scrolls toward the end of the view so that the totals and pay
					// button come into sight while typing.
					scroll.smoothScrollTo(0, 10000);
				}
			});

			coastMoney.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						ViewHelper.hideKeyboard(ProductExpressCheckOutProductCanScanActivity.this);
					}
					// Returning false leaves the default action for the key to run as well.
					return false;
				}
			});
			coastMoney.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					// Every keystroke recomputes all totals.
					changeMoney();
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
		} else {
			Toast toast = Toast.makeText(this, "商品数据有问题，请联系客服", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}

	}

	public void changeMoney() {
		// With text present, for example 1000 with a 10 percent discount step, the discount is
		// 100, the local total is 900, and with specific_value 20 the ￥ total is round(900 / 20) =
		// 45.
		if (coastMoney.getText().length() > 0) {
			moneyInput = Integer.parseInt(coastMoney.getText().toString());
			discount = calculateDiscountOffByTotal(moneyInput);
			discountMoney.setText("已优惠" + currency.symbol_left + " " + df.format(discount));
			realMoney.setText(currency.symbol_left + " " + df.format(moneyInput - discount));
			subTotal = Math.round((moneyInput - discount) * 1 / currency.specific_value);
			payNum.setText("￥ " + df.format(subTotal));
			goPay.setText("￥ " + df.format(subTotal) + " 确认支付");
			// btnBlock is hidden only while an amount is present and shown again when the field is
			// cleared.
			btnBlock.setVisibility(View.GONE);
		} else {
			discountMoney.setText("已优惠" + currency.symbol_left + " " + 0);
			realMoney.setText(currency.symbol_left + " " + 0);
			payNum.setText("￥0");
			goPay.setText("￥0 确认支付");
			btnBlock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Walks the steps in list order and uses the first whose range holds the amount. Both bounds
	 * are inclusive, so when steps share a boundary the earlier one wins. No match gives 0.
	 */
	private int calculateDiscountOffByTotal(int moneyInput) {
		int discount = 0;
		for (HTDiscountStep discountStep : expressCheckout.discount) {
			// end_price 999999 marks an open-ended top step that needs only start_price to match.
			if (discountStep.end_price != 999999) {
				if (discountStep.start_price <= moneyInput && moneyInput <= discountStep.end_price) {
					// The rate is the percentage still paid; for example 150 at rate 85 gives 150
					// × 15 × 0.01 = 22.5, cast down to 22.
					discount = (int) (moneyInput * (100.0F - discountStep.discount_rate) * 0.01);
					break;
				}
			} else {
				if (discountStep.start_price <= moneyInput) {
					discount = (int) (moneyInput * (100.0F - discountStep.discount_rate) * 0.01);
					break;
				}
			}
		}
		return discount;
	}

	private void changePayItem(int num) {
		// Marks only the icon at index num as selected and every other icon as unselected.
		for (int i = 0; i < imageList.size(); i++) {
			if (i == num) {
				imageList.get(i).setImageResource(R.mipmap.pay_selected);
			} else {
				imageList.get(i).setImageResource(R.mipmap.pay_unselected);
			}
		}
	}

	private boolean validateOrderData(StringBuilder sbError) {
		boolean ret = false;
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		// The ticket time is stamped on every check, including checks that fail.
		ticketTime.setText(sdf2.format(curDate));
		// The checks run in order, so only the first problem is reported. subTotal can be 0 even
		// with an amount entered when the discounted total divided by specific_value rounds to 0.
		if (payment_method == null || payment_method.length() == 0) {
			sbError.append("请选择支付方式");
		} else if (moneyInput == 0) {
			sbError.append("请输入金额");
		} else if (subTotal == 0) {
			sbError.append("输入金额不足优惠条件");
		} else {
			ret = true;
		}
		return ret;
	}

	private void commitOrder() {
		// A user who is not logged in is sent to login without validation; the mask stays up until
		// onResume hides it.
		if (!AccountManager.getInstance().isLogined()) {
			Intent myFavouriteProductIntent = new Intent(this, LoginActivity.class);
			startActivity(myFavouriteProductIntent);
		} else {
			StringBuilder sbError = new StringBuilder();
			if (!validateOrderData(sbError)) {
				Toast.makeText(this, sbError.toString(), Toast.LENGTH_SHORT).show();
				maskView.setVisibility(View.GONE);
				goPay.setEnabled(true);
			} else {
				// The product id and name pair is recorded for the PAYORDER event in Umeng and
				// Mixpanel before the request.
				umengEvent.put("product", StringUtil.arg2String(productId, expressCheckout.name));
				UmengEvent.postUmengEvent(UmengEvent.PAYORDER, umengEvent);
				MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PAYORDER, "product",
						StringUtil.arg2String(productId, expressCheckout.name));

				Map<String, Object> param = new HashMap<>();
				param.put("product_id", productId);
				param.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
				param.put("merchant_id", merchantId);
				// Sends the amount as entered, before discount; neither the discount nor the ￥
				// total is posted.
				param.put("orig_local_price", moneyInput);
				param.put("payment_method", payment_method);
				VolleyRequestManager.getInstance().postObject(URLProvider.addExpressCheckoutOrder, param,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								if (response.optInt("code") == 200) {
									JSONObject jsonData = response.optJSONObject("data");
									orderId.setText(jsonData.optString("order_id"));
									payment_url = jsonData.optString("payment_url");
									// A code 200 reply without a payment_url is treated as a
									// failed order.
									if (StringUtil.isNotEmpty(jsonData.optString("payment_url"))) {
										PaymentService.payOrder(payment_method, payment_url,
												ProductExpressCheckOutProductCanScanActivity.this,
												new PaymentService.OnPaymentFinishListener() {
													@Override
													public void onFinish() {
														// On payment finish only the mask is hidden; the
														// button state is left as it is.
														maskView.setVisibility(View.GONE);
													}
												});
									} else {
										HTLog.e("addOrder Failed:", jsonData.toString());
										Toast.makeText(ProductExpressCheckOutProductCanScanActivity.this,
												"提交订单失败。请稍后再试。", Toast.LENGTH_SHORT).show();
										maskView.setVisibility(View.GONE);
										goPay.setEnabled(true);
									}
								} else {
									HTLog.e("addOrder Failed:", response.optString("msg"));
									Toast.makeText(ProductExpressCheckOutProductCanScanActivity.this, "提交订单失败。"+response.optString("msg"),
											Toast.LENGTH_SHORT).show();
									maskView.setVisibility(View.GONE);
									goPay.setEnabled(true);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								HTLog.e("Request Failed:", error.toString());
								Toast.makeText(ProductExpressCheckOutProductCanScanActivity.this, "网络请求发送失败。请稍后再试。",
										Toast.LENGTH_SHORT).show();
								maskView.setVisibility(View.GONE);
								goPay.setEnabled(true);
							}
						});
			}
		}
	}

	/**
	 * Exposed to page scripts as "PrivarelJsBridge". After one payment call the interface is
	 * removed, so it takes effect for later page loads and is not available again until initView
	 * runs.
	 */
	public class JSInteraction {
		/**
		 * Called from page script on a background thread, and uses the payment_method and
		 * payment_url set by the last order.
		 */
		@JavascriptInterface
		public void invokePayment() {
			PaymentService.payOrder(payment_method, payment_url,
					ProductExpressCheckOutProductCanScanActivity.this, new PaymentService.OnPaymentFinishListener() {
						@Override
						public void onFinish() {
							maskView.setVisibility(View.GONE);
						}
					});
			web_view.removeJavascriptInterface("PrivarelJsBridge");
		}
	}

	public void showTicket() {
		ticketMoney.setText(currency.symbol_left + " " + subTotal);
		ticketRl.setVisibility(View.VISIBLE);
		logo.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the ticket and logo and unlocks the screen for another attempt.
	 */
	public void noPay() {
		ticketRl.setVisibility(View.GONE);
		logo.setVisibility(View.GONE);
		maskView.setVisibility(View.GONE);
		goPay.setEnabled(true);
	}

	/** The failure view; a named class, so the fragment manager can re-create it on restore. */
	public static class ReloadFragment extends LoadFailedFragment {
		@Override
		public void reload() {
			// Assumes the host activity is this class; reload shows loading again and repeats the
			// product lookup.
			ProductExpressCheckOutProductCanScanActivity activity = (ProductExpressCheckOutProductCanScanActivity) getActivity();
			activity.loadingFragment.showMe();
			// 请求接口数据
			activity.initData();
		}
	}
}
