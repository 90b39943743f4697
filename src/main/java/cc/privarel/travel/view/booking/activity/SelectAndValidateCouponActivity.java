/*
 * Lets the user enter a coupon code or pick from a saved coupon list, and checks a typed code
 * against the server. Opening the screen resets the holder's payment total to the subtotal and
 * adds one item fragment per coupon from DataProvider. Validation posts the holder's coupon
 * parameters plus the trimmed code. Code 200 stores the parsed coupon as selectedCoupon, clears
 * the list's selection flags, remembers the code and closes; any other code shows the server
 * message. The overridden finish always reports RESULT_OK, so closing via the title bar returns OK
 * too.
 */
package cc.privarel.travel.view.booking.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HtInfoDialog;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.booking.fragment.CouponItemFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class SelectAndValidateCouponActivity extends BaseActivity {
    private EditText input_coupon_et;
    private TextView submit_tv;
    private FrameLayout loading;
    private String productId;
    private ArrayList<HTCouponExt> couponList;
    private LinearLayout coupons_ll;
    private HTProductDataHolder productDataHolder;
    /**
     * Decides what the next tap on the input does: true means move the cursor to the end, false
     * means select all. A prefilled code sets it to false, so the first tap selects the old code.
     */
    private boolean selectedAllInput = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_and_validate_coupon);
        productId = getIntent().getStringExtra("product_id");
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Payment total restarts at the subtotal each time this screen opens, before any coupon
        // applies.
        productDataHolder.paymentTotal = productDataHolder.subTotal;
        init();
    }

    private void init() {

        RelativeLayout booking_title = (RelativeLayout) findViewById(R.id.booking_title);
        booking_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        input_coupon_et = (EditText) findViewById(R.id.input_coupon_et);
        submit_tv = (TextView) findViewById(R.id.submit_tv);
        coupons_ll = (LinearLayout) findViewById(R.id.coupons_ll);
        loading = (FrameLayout) findViewById(R.id.loading);
        couponList = new ArrayList<>();
        // The shared list may be null; the display step below checks for that.
        couponList =(ArrayList<HTCouponExt> )DataProvider.getInstance().get("couponList");
        submit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCoupon();
            }
        });
        // The key joins the product id and a suffix, e.g. product "A1" gives "A1couponCode"; a
        // successful validation writes the same key.
        String couponCode = (String) DataProvider.getInstance().get(productId + "couponCode");
        if(StringUtil.isNotEmpty(couponCode)){
            input_coupon_et.setText(couponCode);
            input_coupon_et.setSelection(input_coupon_et.getText().length());
            selectedAllInput = false;
        }
        input_coupon_et.setOnEditorActionListener(new TextView. OnEditorActionListener () {

            @Override
            public boolean onEditorAction(TextView v , int actionId , KeyEvent event) {
                // Accepts either the Enter key or the Done action. A key event must be
                // ACTION_DOWN, so one Enter press with down and up events validates once.
                if (((event != null && ( event.getKeyCode() == KeyEvent. KEYCODE_ENTER)) || ( actionId == EditorInfo . IME_ACTION_DONE )) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String couponCode= input_coupon_et.getText().toString();
                    if(StringUtil.isNotEmpty(couponCode)){
                        validateCoupon();
                    }
                }
                // Returning false lets the default editor action handling run as well.
                return false ;
            }
        });

        input_coupon_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedAllInput){
                    selectedAllInput = false;
                    input_coupon_et.setSelection(input_coupon_et.getText().length());
                }else{
                    // The text is set again before selectAll so the whole current code gets
                    // highlighted.
                    input_coupon_et.setText(input_coupon_et.getText().toString());
                    input_coupon_et.selectAll();
                    selectedAllInput = true;
                }
            }
        });


        if(couponList!=null && couponList.size()>0) {
            coupons_ll.setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            for (HTCouponExt couponExt : couponList) {
                fragmentTransaction.add(R.id.coupon_list_ll, CouponItemFragment.newInstance(couponExt, productId));
            }
            // commitAllowingStateLoss still commits if state was already saved.
            fragmentTransaction.commitAllowingStateLoss();
        }else{
            coupons_ll.setVisibility(View.GONE);
        }
    }
    private void validateCoupon() {
        final String couponCode= input_coupon_et.getText().toString();
        // Empty input sends no request and shows nothing.
        if(StringUtil.isNotEmpty(couponCode)) {
            loading.setVisibility(View.VISIBLE);
            Map<String, Object> orderDataMap = productDataHolder.getCouponParameters();
            // The code is trimmed for the request, but the untrimmed text is what gets remembered
            // on success.
            orderDataMap.put("coupon_code", couponCode.trim());
            VolleyRequestManager.getInstance().postObject(URLProvider.validateCouponURL, orderDataMap, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The loading overlay is hidden first so both outcomes leave it hidden.
                    loading.setVisibility(View.GONE);
                    if(response.optInt("code") == 200){//验证成功
                        productDataHolder.selectedCoupon = JSON.parseObject(response.optString("data"),HTCouponExt.class);
                        // Clearing every list item's flag makes the typed coupon replace any
                        // coupon picked from the list.
                        if(couponList!=null&& couponList.size()>0){
                            for(HTCouponExt couponExt:couponList){
                                couponExt.bookingSelected=false;
                            }
                        }
                        // Saving the code lets the next opening of this screen prefill it for the
                        // same product.
                        DataProvider.getInstance().put(productId + "couponCode",couponCode);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        final HtInfoDialog dialog = new HtInfoDialog(SelectAndValidateCouponActivity.this);
                        dialog.setMessage(response.optString("msg"));
                        dialog.setTitle("验证失败");
                        dialog.setImg(R.mipmap.dialog_error);
                        dialog.setPositiveText("确定");
                        dialog.setOnPositiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void finish(){
        setResult(RESULT_OK);
        super.finish();
    }

}
