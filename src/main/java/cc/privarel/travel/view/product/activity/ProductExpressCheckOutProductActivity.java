/*
 * Lets a signed-in user enter the amount spent at a venue in the product's local currency, applies
 * the product's first discount rule, converts what remains into the ￥ amount to pay, and submits
 * an express order. onCreate binds the views and then requests the checkout data. upView fills the
 * labels and attaches a text watcher, so each edit runs changeMoney. changeMoney sets moneyInput,
 * discount and subTotal, which validation, the order request and the ticket all read. The pay
 * button shows a mask and calls commitOrder, which checks login, validates, posts the order and
 * hands the returned payment URL to PaymentService; each failure branch hides the mask and
 * re-enables the button.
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
import android.view.View;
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
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HtCurrency;
import cc.privarel.travel.models.HtDiscountRule;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//快捷买单界面
public class ProductExpressCheckOutProductActivity extends BaseActivity {
    private TextView symbol;
    private EditText coastMoney;
    private TextView discountName;
    private TextView discountMoney;
    private TextView realCoast;
    private TextView realMoney;
    private TextView realPay;
    private TextView payNum;
    private View btnBlock;
    private Button goPay;
    private RelativeLayout wxpay;
    private RelativeLayout alipay;
    private ImageView wxcheck;
    private ImageView alicheck;
    private List<RelativeLayout> payList;
    private List<ImageView> imageList;
    private String productId;
    private String payment_method;
    private HtDiscountRule rule;
    private HtExpressCheckout expressCheckout;
    /**
     * The integer typed into the amount field, in the product's local currency; changeMoney
     * updates it whenever the field holds text.
     */
    private int moneyInput;
    /**
     * Amount to pay in ￥: local amount after discount divided by currency.specific_value and
     * rounded; validation rejects an order while it is zero.
     */
    private int subTotal;
    /**
     * Amount taken off moneyInput by the selected discount rule, in local currency.
     */
    private int discount;
    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;
    private RelativeLayout maskView;
    private ImageView logo;
    private RelativeLayout ticketRl;
    private HtCurrency currency;
    private TextView ticketMoney;
    private TextView ticketSymbol;
    private TextView ticketTime;
    private TextView orderId;
    /**
     * Parses rule.date_end as a date only, so the parsed value is midnight at the start of that
     * day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Timestamp format for the ticket; single-letter fields mean hour, minute and second are not
     * zero-padded.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd H:m:s");
    /**
     * Groups thousands with no decimals, e.g. 12345 is shown as "12,345".
     */
    DecimalFormat df = new DecimalFormat("#,###");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_product_express_activity);
        ViewHelper.changeTitle("快捷买单", this);
        // The product id must arrive as an intent extra; it is the query key for the checkout
        // request and is sent with the order.
        productId = (String) getIntent().getSerializableExtra("product_id");
        Log.e("product_id",productId);
        // The loading fragment is declared in the layout and stays visible until upView hides it.
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        // The failure fragment retries by showing the loading view again and rerunning the same
        // request.
        loadFailedFragment = new LoadFailedFragment() {
            @Override
            public void reload() {
                loadingFragment.showMe();
                initData();
            }
        };
        // Views must be bound before initData, because the response callbacks write straight into
        // them.
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the login screen or a payment app, the mask is cleared and the button
        // re-enabled so the user can try again.
        if (maskView != null){
            maskView.setVisibility(View.GONE);
        }
        goPay.setEnabled(true);
    }

    public void initView(){
        symbol = (TextView) findViewById(R.id.symbol);
        coastMoney = (EditText) findViewById(R.id.coast_money);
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
        // Both lists share one index order, alipay at 0 and wxpay at 1; the click handlers pass
        // these indices to changePayItem.
        payList = new ArrayList<>();
        imageList = new ArrayList<>();
        payList.add(alipay);
        payList.add(wxpay);
        imageList.add(alicheck);
        imageList.add(wxcheck);
        maskView = (RelativeLayout) findViewById(R.id.mask_view);
        ticketRl = (RelativeLayout) findViewById(R.id.express_ticket_rl);
        ticketSymbol = (TextView) findViewById(R.id.ticket_symbol);
        ticketMoney = (TextView) findViewById(R.id.ticket_money);
        orderId = (TextView) findViewById(R.id.order_id);
        ticketTime = (TextView) findViewById(R.id.ticket_time);


        // Tapping a method sets the payment_method string used by the server and PaymentService;
        // until a method is tapped it stays null and validation rejects the order.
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

        // The mask goes up before commitOrder to block further taps while the order is in flight.
        goPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskView.setVisibility(View.VISIBLE);
                commitOrder();
            }
        });

    }

    public void initData(){
        Map<String,String> param = new HashMap<>();
        param.put("product_id",productId);
        // GET request with product_id as a query parameter; its result decides whether the screen
        // fills, closes, or offers a reload.
        VolleyRequestManager.getInstance().get(false,
                URLHelper.createUrl(URLProvider.expressCheckOut, param),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only code 200 is treated as success; any other code shows a not-found
                        // toast and closes the screen.
                        if(response.optInt("code")==200){
                            expressCheckout = JSON.parseObject(response.opt("data").toString(),HtExpressCheckout.class);
                            upView();
                        }else{
                            Toast to =	Toast.makeText(ProductExpressCheckOutProductActivity.this,"没找到对应商品",Toast.LENGTH_SHORT);
                            to.setGravity(Gravity.CENTER,0,0);
                            to.show();
                            ProductExpressCheckOutProductActivity.this.finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors show the failed-load fragment, whose reload repeats this
                        // request.
                        loadFailedFragment.showMe();
                    }
                }
        );
    }

    public void upView(){
        loadingFragment.hideMe();
        ViewHelper.changeTitle(expressCheckout.product_name,ProductExpressCheckOutProductActivity.this);
        // Only the first discount rule is used; a missing or empty rule list closes the activity
        // with a toast.
        if(expressCheckout.discount_rule!=null && expressCheckout.discount_rule.size()>0){
            rule = expressCheckout.discount_rule.get(0);
            currency = expressCheckout.currency;
            symbol.setText(currency.symbol_left);
            SpannableString ss = new SpannableString("输入到店消费总额（"+currency.title+"金额）");
            // Size 14 in dip units (second argument true), spread over the whole hint text.
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14  , true);
            ss.setSpan( ass , 0 ,  ss.length() ,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            coastMoney.setHint(new SpannedString(ss));
            discountName.setText(rule.name);
            // Until an amount is typed, all totals read zero in their currencies.
            discountMoney.setText("已优惠"+currency.symbol_left+" 0");
            realCoast.setText("应付"+currency.title);
            realMoney.setText(currency.symbol_left+" 0");
            payNum.setText("￥0");
            goPay.setText("￥0 确认支付");
            ticketSymbol.setText(currency.symbol_left);
            // The watcher is attached only in this branch, so changeMoney never runs before rule
            // and currency are set.
            coastMoney.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    changeMoney();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }else{
            Toast to =	Toast.makeText(ProductExpressCheckOutProductActivity.this,"商品数据有问题，请联系客服",Toast.LENGTH_SHORT);
            to.setGravity(Gravity.CENTER,0,0);
            to.show();
            ProductExpressCheckOutProductActivity.this.finish();
        }
        
    }

    public void changeMoney(){
        // An empty field resets the labels to zero rather than parsing, because parseInt would
        // fail on an empty string.
        if(coastMoney.getText().length()>0){
            moneyInput = Integer.parseInt(coastMoney.getText().toString());
            // The discount comes from the rule, based on the full local amount.
            discount = rule.calculateDiscountOffByTotal(moneyInput);
            discountMoney.setText("已优惠"+currency.symbol_left+" "+df.format(discount));
            realMoney.setText(currency.symbol_left+" "+df.format(moneyInput-discount));
            // convert the local amount into the payment currency
            subTotal=Math.round((moneyInput-discount) / currency.specific_value);
            payNum.setText("￥ "+df.format(subTotal));
            goPay.setText("￥ "+df.format(subTotal)+" 确认支付");
            // btnBlock is hidden while an amount is entered and visible while the field is empty.
            btnBlock.setVisibility(View.GONE);
        }else{
            discountMoney.setText("已优惠"+currency.symbol_left+" 0");
            realMoney.setText(currency.symbol_left+" 0");
            payNum.setText("￥0");
            goPay.setText("￥0"+" 确认支付");
            btnBlock.setVisibility(View.VISIBLE);
        }
    }

    /**切换支付按钮选中与非选中状态*/
    private void changePayItem(int num){
        // Every other check image gets the unselected icon, so only the tapped method appears
        // selected.
        for (int i=0;i<imageList.size() ; i++) {
            if(i==num){
                imageList.get(i).setImageResource(R.mipmap.pay_selected);
            }else {
                imageList.get(i).setImageResource(R.mipmap.pay_unselected);
            }
        }
    }

    /**
     * Runs the checks in a fixed order; the first one that fails appends its message for the
     * caller's toast and returns false.
     */
    private boolean validateOrderData(final StringBuilder sbError) {
        boolean valid = false;

        Date curDate = new Date(System.currentTimeMillis());
        // Writes the current time into the ticket's timestamp on each validation.
        ticketTime.setText(sdf2.format(curDate));
        Date toDate = sdf.parse(rule.date_end, new ParsePosition(0));
        // Because toDate is midnight at the start of date_end, any moment later on that end day
        // already counts as expired.
        if(curDate.compareTo(toDate)>0){
            sbError.append("当期优惠已过期！");
        }else if(payment_method == null || payment_method.length()==0){
            sbError.append("请选择支付方式");
        }else if(moneyInput == 0){
            sbError.append("请输入金额");
        }else if(subTotal ==0){
            sbError.append("输入金额不足优惠条件");
        }else{
            valid = true;
        }

        return valid;
    }

    private void commitOrder(){
        // Not signed in: opens the login screen and returns with the mask still shown; onResume
        // clears it when the user comes back.
        if (AccountManager.getInstance().isLogined() == false) {
            Intent myFavouriteProductIntent = new Intent(this, LoginActivity.class);
            startActivity(myFavouriteProductIntent);
            return;
        }
        final StringBuilder sbError = new StringBuilder();
        if (!validateOrderData(sbError))
        {
            Toast.makeText(this, sbError.toString(), Toast.LENGTH_SHORT).show();
            maskView.setVisibility(View.GONE);
            goPay.setEnabled(true);
            return;
        }

        // Analytics events record the product id together with the rule name before the order
        // request is sent.
        umengEvent.put("product", StringUtil.arg2String(productId, rule.name));
        UmengEvent.postUmengEvent(UmengEvent.PAYORDER, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PAYORDER, "product", StringUtil.arg2String(productId, rule.name));

        HTProductDataHolder product = new HTProductDataHolder();
        Map<String,Object> param = new HashMap<>();
        param.put("product_id",productId);
        param.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        // The server receives the original local amount before discount, not subTotal.
        param.put("orig_local_price",moneyInput);
        param.put("payment_method",payment_method);
        VolleyRequestManager.getInstance().postObject(URLProvider.addExpressOrder,
                param, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.optInt("code") == 200) {
                            JSONObject jsonData = response.optJSONObject("data");
                            // A success code alone is not enough; the response must also carry a
                            // non-empty payment_url, and its order_id goes onto the ticket.
                            if(StringUtil.isNotEmpty(jsonData.optString("payment_url"))) {
                                orderId.setText(jsonData.optString("order_id"));
                                // PaymentService takes the chosen method and URL; its finish
                                // callback only hides the mask.
                                PaymentService.payOrder(payment_method, jsonData.optString("payment_url"),
                                        ProductExpressCheckOutProductActivity.this, new PaymentService.OnPaymentFinishListener() {
                                            @Override
                                            public void onFinish() {
                                                maskView.setVisibility(View.GONE);
                                            }
                                        });
                            } else {
                                HTLog.e("addOrder Failed:", jsonData.toString());
                                Toast.makeText(ProductExpressCheckOutProductActivity.this, "提交订单失败。请稍后再试。", Toast.LENGTH_SHORT).show();
                                maskView.setVisibility(View.GONE);
                                goPay.setEnabled(true);
                            }
                        } else {
                            // A non-200 code appends the server's msg to the toast and unlocks the
                            // screen for another attempt.
                            HTLog.e("addOrder Failed:", response.optString("msg"));
                            Toast.makeText(ProductExpressCheckOutProductActivity.this, "提交订单失败。" + response.optString("msg"), Toast.LENGTH_SHORT).show();
                            maskView.setVisibility(View.GONE);
                            goPay.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        HTLog.e("Request Failed:", error.toString());
                        // Transport failures get a generic retry message and unlock the screen the
                        // same way.
                        Toast.makeText(ProductExpressCheckOutProductActivity.this, "网络请求发送失败。请稍后再试。", Toast.LENGTH_SHORT).show();
                        maskView.setVisibility(View.GONE);
                        goPay.setEnabled(true);
                    }
                });

    }

    public void showTicket(){
        // Shows subTotal as plain digits after the local currency's symbol, without the thousands
        // grouping used elsewhere.
        ticketMoney.setText(currency.symbol_left+" "+subTotal);
        ticketRl.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the ticket and logo and restores the pay button and mask to their idle state.
     */
    public void noPay(){
        ticketRl.setVisibility(View.GONE);
        logo.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        goPay.setEnabled(true);
    }
}
