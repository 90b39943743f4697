/*
 * Shows one coupon card in the coupon selection list and lets the user pick or drop it.
 * newInstance packs the coupon and product id into arguments, onCreate unpacks them and fetches
 * the product's HTProductDataHolder, and onCreateView fills the amount, limit, conditions and
 * expiry text. The card's look and click action follow the coupon's bookingSelected flag: picking
 * marks only this coupon in the shared "couponList", stores it in the holder and closes the
 * activity with RESULT_OK; dropping clears every flag and the holder's choice and redraws the card
 * in place.
 */
package cc.privarel.travel.view.booking.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;

import java.util.ArrayList;

/**
 * 选择优惠券列表中,某个优惠券项的Fragment
 */
public class CouponItemFragment extends BaseFragment {
    private HTCouponExt coupon;
    private HTProductDataHolder productDataHolder;
    public static final String COUPON_EXT = "couponExt";
    public static final String PRODUCT_ID = "product_id";
    private String product_id;
    private TextView use_coupon_tv;
    private TextView coupon_title;
    private ImageView right_icon;
    private TextView limitPrice;
    private View view;

    /**
     * 创建优惠券项Fragment
     *
     * @param coupon 选择优惠券列表中某个优惠券的数据
     * @param product_id 产品ID
     * @return CouponItemFragment实例
     */
    public static CouponItemFragment newInstance(HTCouponExt coupon, String product_id) {
        CouponItemFragment fragment = new CouponItemFragment();
        Bundle args = new Bundle();
        // The coupon travels as a Serializable in the arguments, so the fragment can be rebuilt
        // from them.
        args.putSerializable(COUPON_EXT, coupon);
        args.putString(PRODUCT_ID, product_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            coupon = (HTCouponExt) getArguments().getSerializable(COUPON_EXT);
            product_id = getArguments().getString(PRODUCT_ID);
        }
        // If no arguments were set, product_id is null and the holder is looked up with null.
        productDataHolder = DataProvider.getInstance().getProductDataHolder(product_id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_booking_coupon_item,
                container, false);
        right_icon = (ImageView) view.findViewById(R.id.right_icon);
        TextView coupon_amount1 = (TextView) view
                .findViewById(R.id.coupon_amount1);
        TextView coupon_amount2 = (TextView) view
                .findViewById(R.id.coupon_amount2);
        use_coupon_tv = (TextView) view.findViewById(R.id.use_coupon_tv);
        TextView coupon_date_tv = (TextView) view
                .findViewById(R.id.coupon_date_tv);
        TextView condition = (TextView) view
                .findViewById(R.id.coupon_condition_tv);
        coupon_title = (TextView) view.findViewById(R.id.coupon_title);
        limitPrice = (TextView) view.findViewById(R.id.coupon_limit);
        // An empty description leaves the layout's default title.
        if (StringUtil.isNotEmpty(coupon.description)) {
            coupon_title.setText(coupon.description);
        }
        // Type "P" is shown as a rate with 折, e.g. discount 8.5 shows "8.5" and "折", while exactly
        // 100 shows 全额抵扣; any other type is shown as a fixed amount.
        if (coupon.type.equals("P")) {
            if (coupon.discount == 100f) {
                coupon_amount1.setText("全额抵扣");
            } else {
                coupon_amount1.setText(String.valueOf(coupon.discount));
                coupon_amount2.setText("折");
            }
            // The cap is shown only when non-zero, truncated to whole yuan, e.g. 50.0 shows
            // "最高优惠50元".
            if (coupon.discount_upper_limit != 0) {
                limitPrice.setVisibility(View.VISIBLE);
                limitPrice.setText(String.format("最高优惠%d元", (int) coupon.discount_upper_limit));
            }
            coupon_amount1.setTextSize(16);
            coupon_amount2.setTextSize(16);
        } else {
            coupon_amount1.setText("￥");
            coupon_amount1.setTextSize(16);
            // The cast drops the fraction, e.g. 20.9 shows "20" after the ￥ sign.
            coupon_amount2.setText(String.valueOf((int) coupon.discount));
            coupon_amount2.setTextSize(36);
        }
        condition.setText(StringUtil.isEmpty(coupon.use_desc) ? "" : coupon.use_desc);
        coupon_date_tv.setText("有效期至:  " + coupon.date_end);
        initBackground();
        return view;
    }

    private void initBackground() {
        // The flag decides both the appearance and which click handler is installed; each handler
        // replaces the previous one.
        if (coupon.bookingSelected) {
            initChecked();
        } else {
            initUnChecked();
        }
    }

    private void initUnChecked() {
        view.setBackground(getActivity().getResources().getDrawable(R.drawable.booking_coupon_item));
        right_icon.setVisibility(View.INVISIBLE);
        use_coupon_tv.setText("使用");
        use_coupon_tv.setBackgroundColor(getActivity().getResources().getColor(R.color.ht_green));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coupon.bookingSelected = true;
                // Reads the list stored under "couponList" by the booking subtotal screen; it must
                // be stored there before any card is tapped.
                ArrayList<HTCouponExt> couponList = (ArrayList<HTCouponExt>) DataProvider.getInstance().get("couponList");
                for (HTCouponExt htCoupon : couponList) {
                    // Matching by coupon_id leaves exactly the clicked coupon flagged, whether or
                    // not this card holds the same object as the list entry.
                    htCoupon.bookingSelected = htCoupon.coupon_id.equals(coupon.coupon_id);
                }
                // The result is set before finish so the caller receives RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                productDataHolder.selectCoupon = coupon;
                // Both holder fields receive the coupon; the subtotal screen computes the discount
                // from selectedCoupon.
                productDataHolder.selectedCoupon = productDataHolder.selectCoupon;
                getActivity().finish();
            }
        });

    }

    private void initChecked() {
        view.setBackground(getActivity().getResources().getDrawable(R.drawable.booking_coupon_item_checked));
        use_coupon_tv.setText("不使用");
        right_icon.setVisibility(View.VISIBLE);
        use_coupon_tv.setBackgroundColor(getActivity().getResources().getColor(R.color.hi_login_logining_color));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping keeps the activity open and sets no result; the holder's choice and all
                // flags are cleared together.
                coupon.bookingSelected = false;
                ArrayList<HTCouponExt> couponList = (ArrayList<HTCouponExt>) DataProvider.getInstance().get("couponList");
                for (HTCouponExt htCoupon : couponList) {
                    htCoupon.bookingSelected = false;
                }
                productDataHolder.selectCoupon = null;
                productDataHolder.selectedCoupon = null;
                // Redraws the card unchecked and swaps in the select handler.
                initBackground();
            }
        });
    }
}
