/*
 * Lists the coupons held in DataProvider for one product and lets the user pick one to apply to
 * that product's booking data. onCreate resets the product's total and coupon choice, initView
 * wires the apply and enter-code buttons and loads the list, and upView builds one row per coupon
 * in code. Tapping a row only stages the coupon in selectCoupon; the apply button copies it to
 * selectedCoupon and returns RESULT_OK. Entering a code opens ValidateCouponActivity, and its
 * success closes this screen as well.
 */
package cc.privarel.travel.view.booking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;

/**
 * 选择优惠券
 */
public class SelectCouponActivity extends BaseActivity {
	private LinearLayout listll;
	/**
	 * Clickable row views, one per coupon, in couponList order.
	 */
	private ArrayList<RelativeLayout>listView;
	private TextView title;
	private ArrayList<HTCouponExt> couponList;
	private TextView makeSure;
	private TextView inputCoupon;
	private String productId;
	private HTProductDataHolder productDataHolder;
	private LoadingFragment loadingFragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_activity_select_coupon);

		// The product id from the launching intent keys the shared HTProductDataHolder that this
		// screen and ValidateCouponActivity both edit.
		productId = getIntent().getStringExtra("product_id");
		productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
		// Opening the screen drops any earlier discount: the payable total goes back to the
		// subtotal, and both the staged and the applied coupon are cleared.
		productDataHolder.paymentTotal = productDataHolder.subTotal;
		productDataHolder.selectedCoupon = null;
		productDataHolder.selectCoupon = null;
		
		listll = (LinearLayout) findViewById(R.id.coupon_list);
		ViewHelper.changeTitle("优惠券",SelectCouponActivity.this);

		initView();
		upView();
	}
	//初始化控件
	private void initView(){
		makeSure = (TextView) findViewById(R.id.head_save);
		makeSure.setText("应用");
		makeSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				// Commits the staged choice; if no row was tapped, selectCoupon is still null, so
				// selectedCoupon ends up null.
				productDataHolder.selectedCoupon = productDataHolder.selectCoupon;

				finish();
			}
		});
		inputCoupon = (TextView) findViewById(R.id.input_coupon);
		inputCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_select=new Intent(getApplicationContext(), ValidateCouponActivity.class);
				intent_select.putExtra("product_id", productId);
				startActivityForResult(intent_select, DataProvider.FLAG_COUPON);
				
			}
		});
		
		
		couponList = new ArrayList<HTCouponExt>();
		// The first list is replaced by the one stored under couponList. That list must be present
		// before this screen opens, because upView reads its size.
		couponList = (ArrayList<HTCouponExt>)DataProvider.getInstance().get("couponList");
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK closes this screen with RESULT_OK too, so a coupon
		// validated on the code-entry screen, already written to selectedCoupon there, passes
		// through to the caller.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Selection indicator per row, filled in the same order as listView.
	 */
	private ArrayList<ImageView> imgList;
	public void upView(){
		listView = new ArrayList<RelativeLayout>();
		imgList = new ArrayList<ImageView>();
        for (int i = 0; i < couponList.size(); i++) {
        	// Each coupon gets a 1px divider followed by a row 60 design-dp high.
        	View line = new View(getApplicationContext());
        	listll.addView(line);
        	line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
        	line.setBackgroundColor(getResources().getColor(R.color.ht_order_part_line));
        	
        	RelativeLayout couponItem = new RelativeLayout(getApplicationContext());
        	listll.addView(couponItem);
        	couponItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(60)));
        	
        	LinearLayout info = new LinearLayout(getApplicationContext());
        	couponItem.addView(info);
        	// addView runs first so the child gets default RelativeLayout.LayoutParams from its
        	// parent; the casts here depend on that order.
        	RelativeLayout.LayoutParams  infoRl = (RelativeLayout.LayoutParams)info.getLayoutParams();
			infoRl.setMargins(LocalDisplay.designedDP2px(18), 0, 0, 0);
        	infoRl.addRule(RelativeLayout.CENTER_VERTICAL);
        	info.setLayoutParams(infoRl);

        	ImageView select = new ImageView(getApplicationContext());
        	couponItem.addView(select);
        	RelativeLayout.LayoutParams  imageRl = (RelativeLayout.LayoutParams)select.getLayoutParams();
        	imageRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	imageRl.addRule(RelativeLayout.CENTER_VERTICAL);
        	imageRl.setMargins(0, 0, LocalDisplay.designedDP2px(30), 0);
        	select.setLayoutParams(imageRl);
        	// A row starts marked only if its code equals the applied coupon's code.
        	if (productDataHolder.selectedCoupon != null && productDataHolder.selectedCoupon.code.equals(couponList.get(i).code)) {
                select.setImageResource(R.mipmap.pay_selected);
        	}else{
	        	select.setImageResource(R.mipmap.pay_unselected);
			}
        	imgList.add(select);
        	info.setOrientation(LinearLayout.VERTICAL);

        	LinearLayout top = new LinearLayout(getApplicationContext());
        	info.addView(top);
        	top.setOrientation(LinearLayout.HORIZONTAL);
        	
        	// Row text: the discount on top, the validity dates 7 design-dp to its right, and the
        	// usage limits below.
        	TextView money = new TextView(getApplicationContext());
        	top.addView(money);
		    money.setText(couponList.get(i).getDiscountDesc());
		    money.setTextSize(15);
		    money.setTextColor(getResources().getColor(R.color.black));
		    
		    TextView data = new TextView(getApplicationContext());
		    top.addView(data);
            LinearLayout.LayoutParams  dataLp = (LinearLayout.LayoutParams)data.getLayoutParams();
			dataLp.setMargins(LocalDisplay.designedDP2px(7), 0, 0, 0);
			data.setLayoutParams(dataLp);
		    data.setText(couponList.get(i).getUseDateDesc());
		    data.setTextSize(10);
		    data.setTextColor(getResources().getColor(R.color.black));
		    
		    TextView use_condition = new TextView(getApplicationContext());
		    info.addView(use_condition);
		    use_condition.setText(couponList.get(i).getUseLimitDesc());
		    use_condition.setTextSize(11);
		    use_condition.setTextColor(getResources().getColor(R.color.ht_gray));
            LinearLayout.LayoutParams  conditionParams = (LinearLayout.LayoutParams)use_condition.getLayoutParams();
            conditionParams.setMargins(0, LocalDisplay.designedDP2px(7), 0, 0);
            
            listView.add(couponItem);
        }
        for (int i = 0; i < listView.size(); i++) {
        	// Copied to a final local so the listener keeps this row's index.
        	final int finalI = i;
        	listView.get(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap clears every indicator, stages this row's coupon in selectCoupon and
					// marks only this row, so at most one row shows as selected.
					for (int j = 0; j < imgList.size(); j++) {
						imgList.get(j).setImageResource(R.mipmap.pay_unselected);
					    productDataHolder.selectCoupon = couponList.get(finalI);
					}
					imgList.get(finalI).setImageResource(R.mipmap.pay_selected);
				}
			});
		}
	}
}
