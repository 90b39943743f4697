/*
 * Collects passengers, contact and payment method for one product and submits the order. onCreate
 * looks up the product's HTProductDataHolder by the "product_id" extra and resets its total and
 * coupon. initView stacks card, passenger, contact, payment method and subtotal fragments in one
 * scroll container, adding passenger and contact only when the pax rule asks for them. The commit
 * button validates through those fragments, posts the order, then goes home or starts payment
 * depending on which URL comes back; picker results refresh the fragments, the bottom bar and the
 * scroll position.
 */
package cc.privarel.travel.view.booking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.payment.PaymentService;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.booking.fragment.BookingCardFragment;
import cc.privarel.travel.view.booking.fragment.BookingContactFragment;
import cc.privarel.travel.view.booking.fragment.BookingPaxFragment;
import cc.privarel.travel.view.booking.fragment.BookingPaymentMethodFragment;
import cc.privarel.travel.view.booking.fragment.BookingSubtotalFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.Map;

import org.json.JSONObject;

public class BookingActivity extends BaseActivity {

    /**
     * Booking state for this product, read from DataProvider by productId; rules, selections,
     * totals and coupon are all read from it.
     */
    private HTProductDataHolder productDataHolder;
    private TextView btnCommit;
    private RelativeLayout maskView;
    private ScrollView bookingScrollView;

    /**
     * Stays null when the pax rule needs no passengers; onResume checks for that before using it.
     */
    private BookingPaxFragment bookingPaxFragment;
    private BookingContactFragment bookingContactFragment;
    private BookingPaymentMethodFragment bookingPaymentMethodFragment;
    private BookingSubtotalFragment bookingSubtotalFragment;

    private String productId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productId = getIntent().getStringExtra("product_id");
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Each entry to this screen starts from the undiscounted subtotal with no coupon, so a
        // coupon chosen on an earlier visit is not carried into paymentTotal.
        productDataHolder.paymentTotal = productDataHolder.subTotal;
        productDataHolder.selectedCoupon = null;
        setContentView(R.layout.booking_activity_main);
        initView();
    }

    private void initView() {
        ViewHelper.changeTitle("出行人填写及支付", this);
        maskView = (RelativeLayout) findViewById(R.id.mask_view);
        btnCommit = (TextView) findViewById(R.id.btn_commit);
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask and the disabled button block a second submit; each failure path in
                // commitOrder hides the mask and enables the button again.
                maskView.setVisibility(View.VISIBLE);
                btnCommit.setEnabled(false);
                commitOrder();
            }
        });
        updateBottomBar();
        bookingScrollView = (ScrollView) findViewById(R.id.booking_scroll_view);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BookingCardFragment bookingCardFragment = new BookingCardFragment();
        bookingCardFragment.productId = productId;
        transaction.add(R.id.booking_scroll_content_container, bookingCardFragment);
        if (productDataHolder.paxRule.isNeedPassenger()) {
            bookingPaxFragment = new BookingPaxFragment();
            bookingPaxFragment.productId = productId;
            transaction.add(R.id.booking_scroll_content_container, bookingPaxFragment);
        }
        if (productDataHolder.paxRule.isNeedContact()) {
            bookingContactFragment = new BookingContactFragment();
            bookingContactFragment.productId = productId;
            transaction.add(R.id.booking_scroll_content_container, bookingContactFragment);
            // 为 不需要出行人但需要联系人 情况下的初始化选择
            if (null == bookingPaxFragment) {
                // Passing null runs the check without error text. When there is a passenger
                // fragment, setPaxItemSelect does this step instead, once the passengers are
                // valid.
                boolean contactValidate = bookingContactFragment.validate(null);
                if (!contactValidate) {
                    bookingContactFragment.setViewSelect();
                }
            }
        }
        bookingPaymentMethodFragment = new BookingPaymentMethodFragment();
        bookingPaymentMethodFragment.productId = productId;
        transaction.add(R.id.booking_scroll_content_container, bookingPaymentMethodFragment);
        bookingSubtotalFragment = new BookingSubtotalFragment();
        bookingSubtotalFragment.productId = productId;
        bookingSubtotalFragment.loading = maskView;
        bookingSubtotalFragment.btnCommit = btnCommit;
        transaction.add(R.id.booking_scroll_content_container, bookingSubtotalFragment);
        transaction.commit();
    }

    /**
     * On a validation failure, shows the collected error text and unlocks the button. Otherwise
     * logs the pay-order event to Umeng and Mixpanel with the product id and name, builds the
     * parameters from the holder and posts them to the add-order URL.
     */
    private void commitOrder() {
        StringBuilder sbError = new StringBuilder();
        if (!validateOrderData(sbError)) {
            Toast.makeText(this, sbError.toString(), Toast.LENGTH_SHORT).show();
            maskView.setVisibility(View.GONE);
            btnCommit.setEnabled(true);
        } else {
            umengEvent.put("product", StringUtil.arg2String(productId, productDataHolder.productDetail.description.name));
            UmengEvent.postUmengEvent(UmengEvent.PAYORDER, umengEvent);
            MixpanelHelper.getInstance(this).track(UmengEvent.PAYORDER, "product", StringUtil.arg2String(productId, productDataHolder.productDetail.description.name));
            Map<String, Object> orderParas = this.productDataHolder.getOrderParameters();
            // Orders of product type "18" also carry check-in and check-out dates, the chosen room
            // and per-room occupancy from filtrate. A missing date is sent as "0000-00-00", and
            // the cancel deadline is computed from the check-in date.
            if (productDataHolder.productDetail.type.equals("18")) {
                orderParas.put("tour_date", ((productDataHolder.filtrate.check_in_date != null) ? DateHelper.dateToString(productDataHolder.filtrate.check_in_date) : "0000-00-00"));
                orderParas.put("tour_end_date", ((productDataHolder.filtrate.check_out_date != null) ? DateHelper.dateToString(productDataHolder.filtrate.check_out_date) : "0000-00-00"));
                orderParas.put("room_name", productDataHolder.room.name);
                orderParas.put("room_category_id", productDataHolder.room.room_category_id);
                orderParas.put("pax_rooms", productDataHolder.filtrate.params());
                orderParas.put("return_expire_date", productDataHolder.room.cancelDate(productDataHolder.filtrate.check_in_date));
            }
            VolleyRequestManager.getInstance().postObject(URLProvider.addOrderURL, orderParas,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only code 200 counts as accepted. A success_url takes precedence and
                        // sends the user home with no payment; otherwise a payment_url starts
                        // payment with the selected method.
                        if (response.optInt("code") == 200) {
                            JSONObject jsonData = response.optJSONObject("data");
                            if (StringUtil.isNotEmpty(jsonData.optString("success_url"))) {
                                IntentHelper.goHome(BookingActivity.this);
                            } else if (StringUtil.isNotEmpty(jsonData.optString("payment_url"))) {
                                PaymentService.payOrder(productDataHolder.selectedPaymentMethod.method, jsonData.optString("payment_url"), BookingActivity.this, new PaymentService.OnPaymentFinishListener() {
                                    @Override
                                    public void onFinish() {
                                        // Only the mask is hidden after payment; the commit button
                                        // stays disabled here.
                                        maskView.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                Toast.makeText(BookingActivity.this, "提交订单失败。请稍后再试。", Toast.LENGTH_SHORT).show();
                                maskView.setVisibility(View.GONE);
                                btnCommit.setEnabled(true);
                            }
                        } else {
                            Toast.makeText(BookingActivity.this, "提交订单失败。" + response.optString("msg"), Toast.LENGTH_SHORT).show();
                            maskView.setVisibility(View.GONE);
                            btnCommit.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(BookingActivity.this, "网络请求发送失败。请稍后再试。", Toast.LENGTH_SHORT).show();
                        maskView.setVisibility(View.GONE);
                        btnCommit.setEnabled(true);
                    }
                });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a mask that may still be showing when the user comes back from another screen,
        // such as payment. When a passenger fragment exists, it then reselects the passenger and
        // contact items.
        maskView.setVisibility(View.GONE);
        if (null != bookingPaxFragment)
            setPaxItemSelect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, keyed by the DataProvider flags for the passenger,
        // contact and coupon pickers. After any of them the bottom bar is redrawn to pick up
        // paymentTotal.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DataProvider.FLAG_PAX:
                    bookingPaxFragment.updateView();
                    setPaxItemSelect();
                    break;
                case DataProvider.FLAG_CONTACT:
                    bookingContactFragment.updateView();
                    break;
                case DataProvider.FLAG_COUPON:
                    bookingSubtotalFragment.updateView();
                    break;
                default:
                    break;
            }
            updateBottomBar();
            // The error text is discarded; validation here only decides whether to scroll.
            StringBuilder sbError = new StringBuilder();
            if (validateOrderData(sbError)) {
                scrollViewToPaymentMethod();
            }
        }
    }

    /**
     * Scrolls only when the payment method section's top is below screen height minus its height,
     * that is, when its bottom would be off screen. The offset leaves 60dp under the section: with
     * a 1920px screen, a 400px section at y=1800 and 60dp equal to 180px, fineY = 1800 − (1920 −
     * 400 − 180) = 460. The scroll is posted to the view's queue, and the method returns whether
     * one was scheduled.
     */
    private boolean scrollViewToPaymentMethod() {
        boolean scrolled = true;
        int[] location = new int[2];
        bookingPaymentMethodFragment.getView().getLocationOnScreen(location);
        int bookingPMHeight = bookingPaymentMethodFragment.getView().getHeight();
        if (location[1] > LocalDisplay.SCREEN_HEIGHT_PIXELS - bookingPMHeight) {
            final int fineY = location[1] - (LocalDisplay.SCREEN_HEIGHT_PIXELS - bookingPMHeight - LocalDisplay.dp2px(60));
            bookingScrollView.post(new Runnable() {
                @Override
                public void run() {
                    bookingScrollView.smoothScrollBy(0, fineY);
                }
            });
        } else {
            scrolled = false;
        }
        return scrolled;
    }

    private void updateBottomBar() {
        // A positive total shows the amount between the currency sign and the pay label; zero or
        // less shows the fixed zero-amount confirm text.
        btnCommit.setText((productDataHolder.paymentTotal > 0) ? "￥" + productDataHolder.paymentTotal + "去支付" : "￥0 确认提交");
    }

    /**
     * Returns true only when the date check passes and every fragment the pax rule requires
     * validates. Passengers are checked first and get a label prefix on failure; contact is
     * checked only after passengers pass, and it writes its own message. A null selectedDate skips
     * the date check.
     */
    private boolean validateOrderData(StringBuilder sbError) {
        boolean valid = false;
        if (productDataHolder.dateRule.isNeedTourDate() && productDataHolder.selectedDate != null) {
            String selectedDate = DateHelper.dateToString(productDataHolder.selectedDate);
            String startDate = productDataHolder.dateRule.start;
            //yyyy-MM-dd 可以直接大小
            if (selectedDate.compareTo(startDate)<0) {
                sbError.append("您选择的日期已经不能下单！");
                return valid;
            }
        }
        if (productDataHolder.paxRule.isNeedPassenger() && !bookingPaxFragment.validate(sbError)) {
            sbError.insert(0, "出行人");
        } else if (productDataHolder.paxRule.isNeedContact() && !bookingContactFragment.validate(sbError)) {

        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Marks the passenger items selected. When passengers validate and a contact is needed but
     * does not validate yet, it selects the contact item; null means check without a message.
     */
    private void setPaxItemSelect() {
        bookingPaxFragment.setSelect();
        boolean paxValidate = bookingPaxFragment.validate(null);
        if (paxValidate && productDataHolder.paxRule.isNeedContact()) {
            boolean contactValidate = bookingContactFragment.validate(null);
            if (!contactValidate) {
                bookingContactFragment.setViewSelect();
            }
        }
    }
}
