/*
 * Lets the user type a coupon code, checks it against the server and, when valid, stores the
 * returned coupon as the product's applied coupon. onCreate clears the applied coupon of the
 * shared HTProductDataHolder, and initView wires the title button, the clear button, the keyboard
 * action and a text watcher. The apply button and the keyboard action both lead to validateCoupon.
 * It posts the code with the product's coupon parameters; on success it finishes with RESULT_OK so
 * the coupon list screen closes too, and otherwise it shows the server message in a dialog.
 */
package cc.privarel.travel.view.booking.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

public class ValidateCouponActivity extends BaseActivity implements TextView.OnEditorActionListener {
    private EditText couponInput;
    private RelativeLayout cancel;
    private TextView error;
    private ProgressBar loading;
    private LoadingFragment loadingFragment;
    private HTProductDataHolder productDataHolder;
    public final static int ACTIVITY_CHOOSE_COUPON = 1;
    private Handler handler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra("product_id");
        // Uses the same holder as SelectCouponActivity, keyed by the product id from the intent.
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Cleared up front, so a failed or abandoned validation leaves no coupon applied.
        productDataHolder.selectedCoupon = null;
        setContentView(R.layout.booking_activity_validate_coupon);
        loading = (ProgressBar)findViewById(R.id.loading);
        initView();
    }

    private void initView() {
        ViewHelper.changeTitle("使用优惠券",ValidateCouponActivity.this);
        TextView save = (TextView) findViewById(R.id.head_save);
        save.setText("应用");
        save.setTextColor(getResources().getColor(R.color.ht_green));
        findViewById(R.id.head_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCoupon();

            }
        });
        error = (TextView) findViewById(R.id.error);
        cancel = (RelativeLayout)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the text watcher, which sets the same green color
                // for empty input.
                couponInput.setText("");
                save.setTextColor(getResources().getColor(R.color.ht_green));


            }
        });

        couponInput = (EditText) findViewById(R.id.input_coupon);
        couponInput.requestFocus();
        couponInput.setOnEditorActionListener(this);

        // Opens the soft keyboard for the focused input when the window shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typed text hides the last error and turns the apply label white; empty input
                // turns it back to green.
                if (s.length() > 0) {
                    error.setVisibility(View.GONE);
                    save.setTextColor(getResources().getColor(R.color.white));

                } else {
                    save.setTextColor(getResources().getColor(R.color.ht_green));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        couponInput.addTextChangedListener(textWatcher);
    }

    private void validateCoupon(){
        final String couponCode = couponInput.getText().toString();

        // The raw text is checked for emptiness but the trimmed text is sent, so typing " AB1 "
        // posts "AB1".
        if(StringUtil.isNotEmpty(couponCode)){
            loading.setVisibility(View.VISIBLE);
            // The product's coupon parameters are extended with coupon_code and posted to the
            // validation URL; the spinner stays up until a response arrives.
            Map<String,Object> orderDataMap = productDataHolder.getCouponParameters();
            orderDataMap.put("coupon_code", couponCode.trim());
            VolleyRequestManager.getInstance().postObject(URLProvider.validateCouponURL, orderDataMap, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    loading.setVisibility(View.GONE);
                    // Only a code field of 200 counts as valid; the data field is parsed into
                    // HTCouponExt and becomes the applied coupon before the screen closes.
                    if(data.optInt("code") == 200) {
                        productDataHolder.selectedCoupon = JSON.parseObject(data.optString("data"), HTCouponExt.class);
                        setResult(RESULT_OK);
                        finish();
                    }else{
                     // Any other code leaves selectedCoupon null and shows the server's msg text
                     // in an error dialog, keeping the user on this screen to retry.
                     final HtInfoDialog dialog = new HtInfoDialog(ValidateCouponActivity.this);
                     dialog.setMessage(data.optString("msg"));
                     dialog.setTitle("验证失败");
                     dialog.setImg(R.mipmap.dialog_error);
                     dialog.setPositiveText("确定");
                     dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles both a hardware Enter key and the IME done action; only the key down of Enter
        // sends the request.
        if(((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
                && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)){
            String couponCode = couponInput.getText().toString();

            if(StringUtil.isNotEmpty(couponCode)) {
                validateCoupon();
            }
        }
        // Returning false leaves the event unconsumed, so the editor's default handling of the
        // action still runs.
        return false;
    }

}
