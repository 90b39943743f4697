/*
 * Shows the receipt for a quick-pay order whose id arrives in the launching intent. onCreate shows
 * the loading view, installs a retry fragment and calls initData, which sets the title and posts
 * the customer id and order id to the ticket endpoint. A JSON body with code 200 is parsed into
 * the order field, and initView fills the labels, builds one tappable row per local support phone
 * and wires the chat, dial and review actions. Any other code, or a network error, shows the
 * failure fragment instead. Retrying through that fragment shows the loading view again and
 * repeats initData.
 */
package cc.privarel.travel.view.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HtExpressOrderTicket;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.ArrayUtil;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.product.activity.MerchantListActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 小票页面
 * 
 */
public class ExpressOrderDetailActivity extends BaseActivity {

	private TextView title;
	private LoadingFragment loadingFragment;
	private LoadFailedFragment loadFailedFragment;
	/**
	 * Parsed ticket from the last successful response; the click listeners read it at tap time, so
	 * it must be set before initView runs.
	 */
	private HtExpressOrderTicket order;
	/**
	 * Order id from the intent, sent with the request and shown both in the title and in the local
	 * support hint.
	 */
	private String order_id;
	/**
	 * Copied from the ticket; whether it has entries decides if the local support section is built
	 * or hidden.
	 */
	private ArrayList<HTLocalSupport> localSupports;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_order_detail);

		ViewHelper.changeTitle("订单号", this,
				getResources().getColor(R.color.ht_white),
				R.mipmap.back_white_new);

		// Looked up before initData, which writes the order id into this view.
		title = (TextView) findViewById(R.id.title_word);

		loadingFragment = (LoadingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.loading_fragment);
		loadingFragment.showMe();
		// Committed before the request starts, so both failure callbacks can show an attached
		// fragment.
		loadFailedFragment = new ReloadFragment();

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.load_failed_fragment, loadFailedFragment)
				.commit();
		initData();
	}

	/**
	 * 拿到intent传值后，获取相应下单信息
	 */
	private void initData() {
		// Read again on every retry, because ReloadFragment calls initData rather than
		// loadOrderDetailData.
		order_id = getIntent().getStringExtra("order_id");
		HTLog.d("order_id", order_id);
		title.setText("订单号:" + order_id);
	
		loadOrderDetailData();
	}

	/**
	 * 调用相应接口拿到下单信息
	 */
	private void loadOrderDetailData() {

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("customer_id",
				AccountManager.getInstance().currentAccount.getUserId());
		parameters.put("order_id", order_id);

		// Asynchronous; the listeners run later, so onCreate returns while the loading view is
		// still showing.
		VolleyRequestManager.getInstance().post(
				URLProvider.getExpressOrderTicketURL, parameters,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						// Success is judged by the code field inside the JSON body, not by the
						// HTTP status; a body with no code field reads as 0 and takes the failure
						// branch.
						if (response.optInt("code") == 200) {
							order = JSON.parseObject(
									response.optString("data"),
									HtExpressOrderTicket.class);
							initView();

						} else {
							loadFailedFragment.showMe();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadFailedFragment.showMe();
					}
				});

	}

	/**
	 * 初始化下单数据
	 */
	private void initView() {
		// The loading view is hidden only on this success path.
		loadingFragment.hideMe();
		RelativeLayout product_name_relativelaout = (RelativeLayout) findViewById(R.id.product_name_relativelaout);
		product_name_relativelaout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the merchant list for this ticket's merchant; order is read when tapped,
				// so after a reload the target follows the newer ticket.
				Intent merchantInfoIntent = new Intent(
						ExpressOrderDetailActivity.this,
						MerchantListActivity.class);
				merchantInfoIntent.putExtra("merchant_id", order.merchant_id);
				startActivity(merchantInfoIntent);
			}
		});
		
		TextView product_english_name = (TextView) findViewById(R.id.product_english_name);
		product_english_name.setText(order.product_en_name);

		TextView product_chines_name = (TextView) findViewById(R.id.product_chines_name);
		product_chines_name.setText(order.product_cn_name);

		TextView money_tv1 = (TextView) findViewById(R.id.money_tv1);
		// The label carries the currency name from the ticket, e.g. a name of USD gives 消费全额(USD).
		money_tv1.setText("消费全额(" + order.currency_name + ")");
		TextView money_tv2 = (TextView) findViewById(R.id.money_tv2);
		// The two symbols wrap the local price: a left symbol of $, a price of 12.50 and an empty
		// right symbol give $12.50.
		money_tv2.setText(order.currency_symbol_left + order.orig_local_price
				+ order.currency_symbol_right);

		TextView rmb_tv1 = (TextView) findViewById(R.id.rmb_tv1);
		rmb_tv1.setText("实付金额(人民币)");
		TextView rmb_tv2 = (TextView) findViewById(R.id.rmb_tv2);
		// The paid amount always gets a fixed ￥ prefix, unlike the local amount, whose symbols
		// come from the ticket.
		rmb_tv2.setText("￥" + order.total);

		TextView order_currency_symbol_tv = (TextView) findViewById(R.id.order_currency_symbol_tv);
		// Joins both symbols with no price between them; when one is empty only the other is
		// shown.
		order_currency_symbol_tv
				.setText(order.currency_symbol_left + order.currency_symbol_right);
		TextView order_money_tv = (TextView) findViewById(R.id.order_money_tv);
		order_money_tv.setText(order.orig_local_price);

		TextView order_time_tv = (TextView) findViewById(R.id.order_time_tv);
		order_time_tv.setText(order.trade_time);

		TextView order_id_tv = (TextView) findViewById(R.id.order_id_tv);
		order_id_tv.setText(order.order_id);

		RelativeLayout online_service_rl = (RelativeLayout) findViewById(R.id.online_service_rl);
		online_service_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpressOrderDetailActivity.this,
						IMRobotActivity.class);
				intent.putExtra("fromWhere", "order");
				intent.putExtra("need_expand_message", true);
				intent.putExtra("type", "order");
				intent.putExtra("order_id", order.order_id);
				intent.putExtra("order_product_cn_name",
						order.product_cn_name);
				intent.putExtra("user_id", AccountManager.getInstance().currentAccount.getUserId());
				// umengEvent is not declared in this class; it is inherited. The same IM event is
				// sent to Umeng and to Mixpanel before the chat screen starts.
				umengEvent.put("from_order", "");
				UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);

				// for mixpanel
				MixpanelHelper.getInstance(HiApplication.privarel).track(
						UmengEvent.IM, "from_order", "");

				startActivity(intent);
			}
		});

		RelativeLayout view_dial_out_of_china = (RelativeLayout) findViewById(R.id.view_dial_out_of_china);
		view_dial_out_of_china.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both service lines pass a fixed label and number to dial; the local rows below
				// use the same helper with numbers taken from the ticket.
				dial("悦行服务电话--海外", "+861055500100");
			}
		});
		RelativeLayout view_dial_in_china = (RelativeLayout) findViewById(R.id.view_dial_in_china);
		view_dial_in_china.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dial("悦行服务电话--国内", "4005550100");
			}
		});

		LinearLayout view_dial_in_local = (LinearLayout) findViewById(R.id.view_dial_in_local);
		LinearLayout local_support_detail = (LinearLayout) findViewById(R.id.local_support_detail);
		localSupports = order.local_supports;
		
		// A null or empty list hides the whole local dial block, so initLocalSupport runs only
		// when there is at least one entry.
		if (ArrayUtil.isNotEmpty(localSupports)) {
			initLocalSupport(local_support_detail);
		} else {
			view_dial_in_local.setVisibility(View.GONE);
		}

		RelativeLayout show_order_rl = (RelativeLayout) findViewById(R.id.show_order_rl);
		TextView show_order = (TextView) findViewById(R.id.show_order);
		// Comparing from the literal means a null allow_comment hides the review entry instead of
		// throwing.
		if ("1".equals(order.allow_comment)) {
			show_order_rl.setVisibility(View.VISIBLE);
			show_order.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent activityIntent = new Intent(
							ExpressOrderDetailActivity.this,
							ShowOrderDetailActivity.class);
					// Forwards whatever order object the launching screen put under list_order,
					// not the fetched ticket.
					HTOrder htOrder = (HTOrder) getIntent()
							.getSerializableExtra("list_order");
					activityIntent.putExtra("order", htOrder);
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(activityIntent);
				}
			});
		} else {
			show_order_rl.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化本地联系人信息
	 * 
	 * @param local_support_detail
	 */
	private void initLocalSupport(LinearLayout local_support_detail) {

		int index = 0;

		for (HTLocalSupport localSupport : localSupports) {

			// Separators go only between rows: three supports give two lines, each 1dp high and
			// indented 46dp from the left.
			if (index > 0) {
				ImageView separatorLine = new ImageView(this);
				separatorLine.setBackgroundColor(getResources().getColor(
						R.color.hi_order_detail_separator_line_color));
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LocalDisplay.dp2px(1));
				layoutParams.setMargins(LocalDisplay.dp2px(46), 0, 0, 0);
				local_support_detail.addView(separatorLine, layoutParams);
			}

			// Inflated with no parent, so the LayoutParams passed to addView below decide its
			// width and height.
			LinearLayout local_support_view = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.order_detail_local_support_item, null);

			TextView service_phone_number = (TextView) local_support_view
					.findViewById(R.id.service_phone_number);
			service_phone_number.setText(localSupport.phone);

			// A null or empty language or office hours value leaves that TextView with its layout
			// default.
			if (localSupport.language_name != null
					&& localSupport.language_name.length() > 0) {
				TextView service_language = (TextView) local_support_view
						.findViewById(R.id.service_language);
				service_language.setText("服务语言："
						+ localSupport.language_name);
			}

			if (localSupport.office_hours != null
					&& localSupport.office_hours.length() > 0) {
				TextView service_time = (TextView) local_support_view
						.findViewById(R.id.service_time);
				service_time.setText("服务时间：" + localSupport.office_hours);
			}

			// The number is kept on the view tag so the shared listener reads the tapped row's
			// phone from v.
			local_support_view.setTag(localSupport.phone);
			local_support_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dial("当地服务电话", v.getTag().toString());
				}
			});

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Rows are appended to whatever the container already holds; nothing here clears it
			// first.
			local_support_detail.addView(local_support_view, layoutParams);
			index++;
		}
		
		TextView local_support_additional_info = (TextView) findViewById(R.id.local_support_additional_info);
		// Uses the order_id from the intent, not the order_id inside the ticket.
		local_support_additional_info.setText("拨打电话时需提供本单编码：" + order_id);
	}

	private void dial(String title, String phone) {
		// Every call on this screen goes through here, passing the label shown with the number.
		IntentHelper.dial(this, title, phone);
	}

	/** The failure view; a named class, so the fragment manager can re-create it on restore. */
	public static class ReloadFragment extends LoadFailedFragment {
		@Override
		public void reload() {
			// The cast means this fragment works only inside this activity; it reuses
			// loadingFragment, which onCreate assigned.
			ExpressOrderDetailActivity activity = (ExpressOrderDetailActivity) getActivity();
			activity.loadingFragment.showMe();
			activity.initData();
		}
	}
}
