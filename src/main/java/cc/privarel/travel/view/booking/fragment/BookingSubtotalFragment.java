/*
 * Shows the bottom of the order form: the subtotal, an optional coupon row, the amount to pay and
 * the commit button's text. It reads its HTProductDataHolder by productId, and the host must
 * assign loading and btnCommit, which this class uses but never creates. When the sale rule allows
 * coupons, getCoupon fetches the list, stores it in DataProvider, enables the coupon row and calls
 * updateView. Tapping the row opens the coupon selection screen, and updateView recomputes
 * paymentTotal from subTotal and the selected coupon, writing it back into the holder.
 */
package cc.privarel.travel.view.booking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.booking.activity.SelectAndValidateCouponActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单表单中，应付费用总计及提交区域
 */
public class BookingSubtotalFragment extends BaseFragment implements
        View.OnClickListener {
    private View view;
    public String productId;

    // 应付费用总计和支付/提交按钮
    private TextView txtSubTotal;
    private TextView txtPayTotal;
    public TextView btnCommit;
    private ImageView imgEnterCoupon;
    private TextView txtCouponTitle;
    private TextView txtCouponCode;
    private TextView coupon_number_tv;
    public View loading;
    private RelativeLayout couponContainer;
    private List<HTCouponExt> couponList;

    // 订单数据类
    private HTProductDataHolder productDataHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        view = inflater.inflate(R.layout.booking_subtotal_fragment, container,
                false);
        txtSubTotal = (TextView) view.findViewById(R.id.subtotal_text);
        txtSubTotal.setText("￥" + productDataHolder.subTotal + "元");
        txtPayTotal = (TextView) view.findViewById(R.id.paytotal_text);
        couponContainer = (RelativeLayout) view
                .findViewById(R.id.coupon_item_container);
        couponContainer.setOnClickListener(this);
        imgEnterCoupon = (ImageView) view.findViewById(R.id.coupon_item_enter);
        txtCouponTitle = (TextView) view.findViewById(R.id.coupon_item_title);
        txtCouponCode = (TextView) view.findViewById(R.id.coupon_item_code);
        coupon_number_tv = (TextView) view.findViewById(R.id.coupon_number_tv);
        // The row stays disabled until a code 200 response enables it, so the listener above does
        // nothing before then.
        couponContainer.setEnabled(false);
        // The no-coupon label is shown up front in both cases and hidden only after coupons load.
        view.findViewById(R.id.un_coupon).setVisibility(View.VISIBLE);
        if (!productDataHolder.saleRule.allowUseCoupon()) {
            view.findViewById(R.id.un_coupon).setVisibility(View.VISIBLE);
            // No request is sent in this case, so the loading view is hidden here; otherwise
            // getCoupon's callbacks hide it.
            loading.setVisibility(View.GONE);
        } else {
            getCoupon();
        }
        return view;
    }

    public void getCoupon() {
        // Parameters come from the holder; they are posted to URLProvider.getCouponListURL and the
        // answer arrives as a JSON object.
        Map<String, Object> orderDataMap = productDataHolder
                .getCouponParameters();
        VolleyRequestManager.getInstance().postObject(
                URLProvider.getCouponListURL, orderDataMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading.setVisibility(View.GONE);
                        // Only 200 enables coupons and 401 keeps them disabled; any other code or
                        // a network error leaves the row disabled, and both a response and an
                        // error hide the loading view.
                        int code = response.optInt("code");
                        if (code == 200) {
                            couponList = JSON.parseArray(
                                    response.optString("data"),
                                    HTCouponExt.class);
                            // Stored under "couponList" so the coupon items on the selection
                            // screen work on the same list and flip its bookingSelected flags.
                            DataProvider.getInstance().put("couponList", couponList);
                            view.findViewById(R.id.un_coupon).setVisibility(
                                    View.GONE);
                            couponContainer.setEnabled(true);
                            couponContainer.setOnClickListener(BookingSubtotalFragment.this);
                            // Runs once the list is loaded so the count badge and totals reflect
                            // it.
                            updateView();
                        } else if (code == 401) {
                            view.findViewById(R.id.un_coupon).setVisibility(
                                    View.VISIBLE);
                            couponContainer.setEnabled(false);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading.setVisibility(View.GONE);
                        // The error can arrive after the fragment has left its activity, when
                        // getActivity returns null and no toast can be shown.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "优惠券加载失败",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void updateView() {
        if (productDataHolder.selectedCoupon != null) {
            int discount;
            // The discount is computed from subTotal and subtracted from subTotal,
            // e.g. subTotal 500 and a discount of 50 gives paymentTotal 450.
            discount = productDataHolder.selectedCoupon.calculateDiscountOffByTotal(productDataHolder.subTotal);
            productDataHolder.paymentTotal = productDataHolder.subTotal - discount;
            txtCouponCode.setText(String.format("-￥%d元", discount));
            txtCouponTitle.setText(R.string.booking_use_coupon_title);
            // The second setText replaces the first, so the title shown is
            // booking_used_coupon_title.
            txtCouponTitle.setText(R.string.booking_used_coupon_title);
            txtCouponTitle.setTextColor(getResources().getColor(R.color.black));
            coupon_number_tv.setVisibility(View.GONE);
            // Shown on each updateView call while a coupon is selected.
            Toast.makeText(getActivity().getApplicationContext(), "使用优惠券成功",
                    Toast.LENGTH_LONG).show();
        } else {
            txtCouponTitle.setText(R.string.booking_use_coupon_title);
            txtCouponTitle.setTextColor(getResources().getColor(R.color.ht_green));
            txtCouponCode.setText("");
            // The count badge appears only with no coupon chosen and a non-empty list, e.g. 3
            // coupons shows "3张".
            if (couponList != null && couponList.size() > 0) {
                coupon_number_tv.setVisibility(View.VISIBLE);
                coupon_number_tv.setText(String.format("%d张", couponList.size()));
            } else {
                coupon_number_tv.setVisibility(View.GONE);
            }
            // Without a coupon the amount to pay equals the subtotal.
            productDataHolder.paymentTotal = productDataHolder.subTotal;
        }
        txtPayTotal.setText(String.format("￥%d元", productDataHolder.paymentTotal));
        // A positive total shows the amount with the pay prompt, e.g. 450 gives "￥450去支付"; zero or
        // below shows the fixed "￥0 确认提交".
        btnCommit
                .setText(productDataHolder.paymentTotal > 0 ? "￥"
                        + productDataHolder.paymentTotal + "去支付"
                        : "￥0 确认提交");
    }

    @Override
    public void onClick(View v) {
        if (v == couponContainer) {
            Intent couponItem = new Intent(getContext(),
                    SelectAndValidateCouponActivity.class);
            couponItem.putExtra("product_id",
                    productId);
            // Started through the host activity with request code FLAG_COUPON, so the result
            // arrives in the activity's onActivityResult; product_id lets the coupon screen find
            // the same data holder.
            getActivity().startActivityForResult(couponItem,
                    DataProvider.FLAG_COUPON);
        }
    }
}
