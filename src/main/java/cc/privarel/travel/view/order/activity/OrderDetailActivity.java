/*
 * Shows one order's details: it reads the order id, image and product type from the launching
 * intent, posts a request to one of two endpoints, and on a 200 reply fills the shared header
 * views and commits one fragment transaction for the voucher, info, service and related sections.
 * A loading fragment covers the screen from onCreate until a view-building method finishes. A
 * failed request or a non-200 code shows the failed fragment instead, and its reload re-runs
 * initData. The bottom pay button and the action button are set from order flags. A confirmed
 * cancel or return sends a GET to a URL from the order and finishes with a DATA_CHANGED result.
 */
package cc.privarel.travel.view.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTLandinfo;
import cc.privarel.travel.models.HTLandinfoGroup;
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtExpressOrderTicket;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.DialogHelper;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.order.fragment.ExpressOrderInfoFragment;
import cc.privarel.travel.view.order.fragment.PrivaRelCustomerServiceFragment;
import cc.privarel.travel.view.order.fragment.OrderInfoFragment;
import cc.privarel.travel.view.order.fragment.OrderLocationFragment;
import cc.privarel.travel.view.order.fragment.OrderVoucherExpressFragment;
import cc.privarel.travel.view.order.fragment.OrderVoucherNormalFragment;
import cc.privarel.travel.view.order.fragment.ReturnPolicyFragment;
import cc.privarel.travel.view.order.fragment.UsageFragment;
import cc.privarel.travel.view.product.activity.MerchantListActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 订单详情界面
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener, DialogHelper.DialogActionHandler {
    /**
     * Filled from the "order" object of the normal detail response; onClick and onResult read its
     * flags and URLs.
     */
    private HTOrder order;
    /**
     * Parsed from the "data" field of the express ticket response and read by initExpressOrderView
     * and its listeners.
     */
    private HtExpressOrderTicket expressOrder;
    /**
     * Parsed from the "product" field of the normal response; it is also stored in DataProvider
     * under "orderProduct" plus the order id.
     */
    private HTProduct product;
    /**
     * Both come from intent extras in initData; the image is only loaded into the header when it
     * is non-empty.
     */
    private String order_id, order_image;
    private TextView title;
    /**
     * Stays null when the response has no "vouchers" key; every later check tests for null before
     * reading it.
     */
    private ArrayList<HtVoucher> voucher;
    /**
     * Records which confirmation the action button opened, so that onResult can pick the matching
     * cancel or return request.
     */
    enum ACTION_TYPE {
        ACTION_TYPE_CANCEL,
        ACTION_TYPE_RETURN
    }
    /**
     * Set in initView just before initAction; while it is null, onResult sends no request.
     */
    private ACTION_TYPE actionType;
    /**
     * Hidden on the express path; on the normal path its text and listener come from initAction.
     */
    public Button btnAction;
    /**
     * Found in the layout and shown in onCreate; each view-building method hides it as its last
     * step.
     */
    private LoadingFragment loadingFragment;
    /**
     * Created as a ReloadFragment so that a retry re-runs initData.
     */
    private LoadFailedFragment loadFailedFragment;

    public static final String VOUCHER_BASE_URL = "voucher_base_url";
    public static final String VOUCHER_PDF_FILES = "voucher_pdf_files";
    public static final String COULD_VIEW_VOUCHER = "could_view_voucher";
    public static final String PDF_FILE = "pdf_file";
    /**
     * Intent extra key for the order id, read in initData and passed on to OrderVoucherActivity.
     */
    public static final String ORDER_ID = "order_id";
    /**
     * Result extra set to true after a cancel or return, so the calling screen knows the order
     * changed.
     */
    public static final String DATA_CHANGED = "data_changed";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_order_detail);
        ViewHelper.changeTitle("订单号", this,
                getResources().getColor(R.color.ht_white), R.mipmap.back_white_new);

        // title_word is the header TextView that initData overwrites with the order id.
        title = (TextView) findViewById(R.id.title_word);
        btnAction = (Button) findViewById(R.id.btn_action);

        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        // The loading overlay stays visible from here until initView or initExpressOrderView hides
        // it.
        loadingFragment.showMe();

        // Placed in its container right away so response callbacks can call showMe. Plain commit
        // is used here, which is allowed because onCreate runs before any state is saved.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        initData();
    }

    /**
     * Reads the launch extras and starts one of the two loads; ReloadFragment calls it again for a
     * retry, which re-reads the same intent.
     */
    private void initData() {
        final Intent intent = getIntent();
        order_id = intent.getStringExtra(ORDER_ID);
        order_image=intent.getStringExtra("order_image");
        title.setText(String.format("订单号:%s", order_id));

        final String product_type = intent.getStringExtra("product_type");
        // A product_type extra of "11" selects the express ticket endpoint. Any other value takes
        // the normal path, and so does a missing extra, since "11".equals(null) is false.
        if ("11".equals(product_type)) {
            loadExpressOrderDetailData();
        } else {
            loadOrderDetailData();
        }
    }

    /**
     * Posts the current account's user id and the order id, so a logged-in account is required
     * before this runs.
     */
    private void loadExpressOrderDetailData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        params.put("order_id", order_id);

        VolleyRequestManager.getInstance().post(URLProvider.getExpressOrderTicketURL, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt returns 0 for a missing code, which is treated as a failure.
                        int code = response.optInt("code");
                        if (code == 200) {
                            expressOrder = JSON.parseObject(response.optString("data"), HtExpressOrderTicket.class);
                            // The reply can arrive after the user has left; building views on a
                            // finishing activity is skipped, which also leaves the loading overlay
                            // up.
                            if (!OrderDetailActivity.this.isFinishing()) {
                                initExpressOrderView();
                            }
                        } else {
                            loadFailedFragment.showMe();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadFailedFragment.showMe();
                    }
                }
        );
    }

    /**
     * Fills the header from the ticket, queues the voucher, info and service fragments in one
     * transaction, and then sets the bottom bar; the action button is always hidden on this path.
     */
    private void initExpressOrderView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TextView product_english_name = (TextView) findViewById(R.id.product_english_name);
        TextView product_chines_name = (TextView) findViewById(R.id.product_chines_name);
        product_chines_name.setText(expressOrder.product_cn_name);
        product_english_name.setText(expressOrder.product_en_name);
        if(StringUtil.isNotEmpty(order_image)){

            HTImageView order_iv = (HTImageView)findViewById(R.id.order_iv);
            // The image is requested at 65 design dp on both sides, converted through
            // LocalDisplay.
            order_iv.loadImage(order_image, LocalDisplay.designedDP2px(65f), LocalDisplay.designedDP2px(65f));
        }

        LinearLayout product_name_ll = (LinearLayout) findViewById(R.id.product_name_ll);
        // The header opens the merchant list only when the ticket names a merchant; otherwise no
        // click listener is set.
        if(StringUtil.isNotEmpty(expressOrder.merchant_id)){
            product_name_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OrderDetailActivity.this, MerchantListActivity.class);
                    intent.putExtra("merchant_id", expressOrder.merchant_id);
                    startActivity(intent);
                }
            });
        }

        transaction.replace(R.id.voucher_item, OrderVoucherExpressFragment.newInstance(expressOrder));

        // The info section is shown when any of price, total or trade time is present, and
        // collapsed otherwise.
        if(StringUtil.isNotEmpty(expressOrder.orig_local_price) || StringUtil.isNotEmpty(expressOrder.total)
                || StringUtil.isNotEmpty(expressOrder.trade_time)) {
            transaction.replace(R.id.order_info_fragment, ExpressOrderInfoFragment.newInstance(expressOrder));
        } else {
            findViewById(R.id.order_info_fragment).setVisibility(View.GONE);
        }

        // Only supports that have a phone number reach the service fragment; an empty list is
        // still passed when none qualify.
        ArrayList<HTLocalSupport> localSupports = new ArrayList<HTLocalSupport>();
        if (expressOrder.local_supports != null && expressOrder.local_supports.size() > 0) {
            for (HTLocalSupport s : expressOrder.local_supports) {
                if (StringUtil.isNotEmpty(s.phone)) {
                    localSupports.add(s);
                }
            }
        }
        transaction.replace(R.id.hi_tour_service_fragment, PrivaRelCustomerServiceFragment.newInstance(order_id, expressOrder.product_cn_name, localSupports));

        // commitAllowingStateLoss lets this run from a network callback even after
        // onSaveInstanceState without throwing, but the change may be lost on restore.
        transaction.commitAllowingStateLoss();

        RelativeLayout viewBuy = (RelativeLayout) findViewById(R.id.view_buy);
        // An allow_comment value of "1" turns the pay button into a share-order button with its
        // own listener.
        if ("1".equals(expressOrder.allow_comment)) {
            viewBuy.setVisibility(View.VISIBLE);
            final Button showOrder = (Button) findViewById(R.id.btn_pay);
            showOrder.setText("去晒单");
            showOrder.setBackground(getResources().getDrawable(R.drawable.button_show_order_bg));
            showOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(OrderDetailActivity.this, ShowOrderDetailActivity.class);
                    // The order passed to the share screen comes from the "list_order" extra, not
                    // from this screen's loaded data.
                    HTOrder order = (HTOrder) getIntent().getSerializableExtra("list_order");
                    intent.putExtra("order", order);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        } else {
            viewBuy.setVisibility(View.GONE);
        }

        btnAction.setVisibility(View.GONE);

        loadingFragment.hideMe();
    }

    /**
     * Posts the same two parameters to the order-with-voucher endpoint, caches the product and
     * vouchers in DataProvider, then builds the normal view.
     */
    private void loadOrderDetailData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        params.put("order_id", order_id);
        VolleyRequestManager.getInstance().post(URLProvider.orderDetailWithVoucherURL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        // A missing data object also counts as a failure, so the parsing below
                        // always has data to read.
                        if (response.optInt("code") != 200 || data == null) {
                            loadFailedFragment.showMe();
                            return;
                        }
                        order = JSON.parseObject(data.optString("order"), HTOrder.class);

                        product = JSON.parseObject(data.optString("product"), HTProduct.class);
                        // Cached under a key built from the order id; for example, order 123 gives
                        // "orderProduct123".
                        DataProvider.getInstance().put("orderProduct" + order_id, product);
                        if(data.has("vouchers"))
                            voucher = (ArrayList<HtVoucher>) JSON.parseArray(data.optString("vouchers"), HtVoucher.class);
                        // Stored even when null, under "voucher" plus the order id.
                        DataProvider.getInstance().put("voucher"+order_id, voucher);
                        // The first voucher's product is also published under a fixed key, so each
                        // order opened replaces the previous entry.
                        if(voucher!=null&&voucher.size()>0) {
                            DataProvider.getInstance().put("order_product",voucher.get(0).product);
                        }
                        if (!OrderDetailActivity.this.isFinishing()) {
                            initView();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadFailedFragment.showMe();
                    }
                }
        );
    }

    /**
     * Builds the normal order view. The header, return policy, voucher, info, customer service,
     * usage and pickup sections go into one transaction, and then the bottom bar and action button
     * are set from the order's flags.
     */
    private void initView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TextView product_english_name = (TextView) findViewById(R.id.product_english_name);
        TextView product_chines_name = (TextView) findViewById(R.id.product_chines_name);
        product_chines_name.setText(product.product_name);
        product_english_name.setText(product.product_en_name);
        if(StringUtil.isNotEmpty(order_image)){

            HTImageView order_iv = (HTImageView)findViewById(R.id.order_iv);
            order_iv.loadImage(order_image, LocalDisplay.designedDP2px(65f), LocalDisplay.designedDP2px(65f));
        }

        LinearLayout product_name_ll = (LinearLayout) findViewById(R.id.product_name_ll);
        product_name_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.goProductDetail(product.product_id, product.type);
            }
        });
        // With no return text the policy is hidden, and product type 18 always shows it. Any other
        // type hides it for confirmed, payment-failed or unpaid-expired orders and otherwise shows
        // it only when couldReturn is true; for example, type 5 with ORDER_CONFIRMED hides it.
        if (StringUtil.isNotEmpty(product.return_info)) {
            if (product.type == 18) {
                transaction.replace(R.id.return_policy_fragment, ReturnPolicyFragment.newInstance(product.return_info));
            } else {
                int status = order.getStatus();
                if (status == HTOrder.ORDER_CONFIRMED || status == HTOrder.ORDER_PAYMENT_FAILED || status == HTOrder.ORDER_NOTPAY_EXPIRED) {
                    hideView(R.id.return_policy_fragment);
                } else {
                    if (order.couldReturn()) {
                        transaction.replace(R.id.return_policy_fragment, ReturnPolicyFragment.newInstance(product.return_info));
                    } else {
                        hideView(R.id.return_policy_fragment);
                    }
                }
            }
        } else {
            hideView(R.id.return_policy_fragment);
        }

        // The voucher fragment is added only for a shipped order with at least one voucher;
        // otherwise the container keeps its layout content.
        if (order.shipped()) {
            if (voucher != null) {
                if(voucher.size()>0)
                    transaction.replace(R.id.voucher_item, OrderVoucherNormalFragment.newInstance(order));
            }
        }
        transaction.replace(R.id.order_info_fragment, OrderInfoFragment.newInstance(order, product));

        ArrayList<HTLocalSupport> localSupports = new ArrayList<HTLocalSupport>();
        ArrayList<ArrayList<String>> usages = new ArrayList<ArrayList<String>>();
        // Service contacts and usage notes are taken only from an order with exactly one voucher;
        // with zero or several vouchers both lists stay empty.
        if (voucher != null && voucher.size() == 1) {
            HtVoucher voucher_1 = voucher.get(0);

            if (voucher_1.product != null &&
                    voucher_1.product.local_supports != null && voucher_1.product.local_supports.size() > 0) {
                for (HTLocalSupport s : voucher_1.product.local_supports) {
                    if (StringUtil.isNotEmpty(s.phone)) {
                        localSupports.add(s);
                    }
                }
            }

            if (voucher_1.product != null && StringUtil.isNotEmpty(voucher_1.product.usage)) {
                addUsage(usages, voucher_1.product.usage);
            }
        }
        // The service fragment is always added, with an empty support list when no contact
        // qualified.
        transaction.replace(R.id.hi_tour_service_fragment, PrivaRelCustomerServiceFragment.newInstance(order_id, product.product_name, localSupports));
        LinearLayout usage = (LinearLayout) findViewById(R.id.usage_ll);
        // Fragments already in this container are queued for removal first, so a reload does not
        // stack a second set. Usage blocks use add rather than replace because each block is its
        // own fragment.
        removeFragments(transaction, R.id.usage_ll);
        if (usages.size() > 0) {
            usage.setVisibility(View.VISIBLE);
            for (ArrayList<String> u : usages) {
                transaction.add(R.id.usage_ll, UsageFragment.newInstance(u));
            }
        } else {
            usage.setVisibility(View.GONE);
        }

        ArrayList<HTLandinfo> locationList = new ArrayList<HTLandinfo>();
        // Pickup locations follow the same single-voucher rule; an entry is kept when any of its
        // name, English name, address or coordinates is non-empty.
        if (voucher != null && voucher.size() == 1) {
            if (voucher.get(0).product != null &&
                    voucher.get(0).product.pickup_land_groups != null &&
                    voucher.get(0).product.pickup_land_groups.pickLandGroups != null &&
                    voucher.get(0).product.pickup_land_groups.pickLandGroups.size() > 0) {
                for (HTLandinfoGroup group : voucher.get(0).product.pickup_land_groups.pickLandGroups) {
                    if (group.landinfos != null && group.landinfos.size() > 0) {
                        for (HTLandinfo info : group.landinfos) {
                            if (StringUtil.isNotEmpty(info.name)
                                    || StringUtil.isNotEmpty(info.en_name)
                                    || StringUtil.isNotEmpty(info.address)
                                    || StringUtil.isNotEmpty(info.location_latlng)) {
                                locationList.add(info);
                            }
                        }
                    }
                }
            }
        }

        LinearLayout locationLayout = (LinearLayout) findViewById(R.id.location_item_ll);
        // Clears earlier location fragments for the same reason as the usage container.
        removeFragments(transaction, R.id.location_item_ll);
        if (locationList.size() > 0) {
            locationLayout.setVisibility(View.VISIBLE);
            for (HTLandinfo info : locationList) {
                transaction.add(R.id.location_item_ll, OrderLocationFragment.newInstance(info));
            }
        } else {
            locationLayout.setVisibility(View.GONE);
        }

        transaction.replace(R.id.order_info_fragment, OrderInfoFragment.newInstance(order, product));

        // Committed once, after every replace, add and remove above, so all sections change
        // together.
        transaction.commitAllowingStateLoss();

        RelativeLayout viewBuy = (RelativeLayout) findViewById(R.id.view_buy);
        // The bar shows when the order needs payment, but the comment check below can make it
        // visible anyway.
        if (order.needPay()) {
            viewBuy.setVisibility(View.VISIBLE);
        } else {
            viewBuy.setVisibility(View.GONE);
        }

        // Unlike the express path, no listener is set here; onClick handles btn_pay and checks
        // allow_comment before anything else.
        if ("1".equals(order.allow_comment)) {
            viewBuy.setVisibility(View.VISIBLE);
            final Button showOrder = (Button) findViewById(R.id.btn_pay);
            showOrder.setText("去晒单");
            showOrder.setBackground(getResources().getDrawable(R.drawable.button_show_order_bg));
        }

        // Cancel takes precedence over return when the order allows both.
        if (order.couldCancel()) {
            actionType = ACTION_TYPE.ACTION_TYPE_CANCEL;
            initAction();
        } else if(order.couldReturn()) {
            actionType = ACTION_TYPE.ACTION_TYPE_RETURN;
            initAction();
        } else {
            btnAction.setVisibility(View.GONE);
        }

        loadingFragment.hideMe();
    }

    /**
     * Queues removal of every fragment the support manager holds in the given container.
     * getFragments can return null in the support library, which is treated as nothing to remove,
     * and null entries in the list are skipped.
     */
    private void removeFragments(FragmentTransaction transaction, int containerId) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment f : fragments) {
            if (f != null && f.getId() == containerId) {
                transaction.remove(f);
            }
        }
    }

    /**
     * Splits usage HTML into sections, each becoming a list of a title followed by its list items.
     * For example, "<h2 id=\"\">Use</h2><ol><li>A</li><li>B</li></ol>" gives ["Use", "A", "B"];
     * the empty text before the marker is skipped.
     */
    private void addUsage(ArrayList<ArrayList<String>> usages, String u) {
        String[] usageStrings = u.split("<h2 id=\"\">");
        if (usageStrings.length > 0) {
            for (String usage : usageStrings) {
                // Line breaks are removed first so titles and items come out on one line; the
                // alternation tries \r\n before a single \r or \n.
                usage = usage.replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "");
                // A part with no </h2> is skipped, and so is one whose body is empty, because
                // split drops trailing empty strings and returns only the title.
                if (usage.split("</h2>").length == 2) {
                    ArrayList<String> usageList = new ArrayList<String>();
                    String usageTitle = usage.split("</h2>")[0];
                    usageList.add(usageTitle);
                    String usageBody = usage.split("</h2>")[1];

                    usageBody = usageBody.replaceAll("<ol>", "").replaceAll("</ol>", "");
                    String[] usageLines = usageBody.split("<li>");

                    for (String s : usageLines) {
                        // The piece before the first <li> is empty and is dropped here.
                        if (StringUtil.isNotEmpty(s)) {
                            s = s.replaceAll("</li>", "");
                            usageList.add(s);
                        }
                    }
                    usages.add(usageList);
                }
            }
        }
    }

    /**
     * Sets the action button's text and a listener that opens a confirmation dialog, with this
     * activity as the handler that receives onResult. The button's visibility is left as the
     * layout set it.
     */
    private void initAction() {
        if (actionType == ACTION_TYPE.ACTION_TYPE_CANCEL) {
            btnAction.setText("取消订单");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getFragmentManager is the platform manager, not the support manager that
                    // holds the page fragments.
                    DialogHelper.showConfirmation(getFragmentManager(), "提示", "取消本订单？", OrderDetailActivity.this);
                }
            });
        } else if (actionType == ACTION_TYPE.ACTION_TYPE_RETURN) {
            btnAction.setText("申请退订");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showConfirmation(getFragmentManager(), "提示", "申请退订本订单？", OrderDetailActivity.this);
                }
            });
        }
    }


    /**
     * Runs when the confirmation dialog closes; only an OK result does anything, and actionType
     * decides which order URL is requested.
     */
    @Override
    public void onResult(ACTION_RESULT actionResult) {
        // The order's cancel and return URLs are appended to the server base with its trailing
        // slash removed.
        String server = URLProvider.getServerWithoutTrailingSlash();
        if (actionResult == ACTION_RESULT.ACTION_RESULT_OK) {
            if (actionType == ACTION_TYPE.ACTION_TYPE_CANCEL) {
                loadingFragment.showMe();
                VolleyRequestManager.getInstance().get(false, server + order.cancel_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The code is compared as a string; optString turns a numeric 200 in the
                        // JSON into "200", so both forms match.
                        if (response.optString("code").equals("200")) {
                            loadingFragment.hideMe();
                            DialogHelper.showMessage(getFragmentManager(), "提示", "订单取消成功！");

                            // The result is set before finish so the calling screen receives
                            // DATA_CHANGED.
                            Intent intent=new Intent();
                            intent.putExtra(DATA_CHANGED, true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            loadingFragment.hideMe();
                            DialogHelper.showMessage(getFragmentManager(), "提示", "订单取消失败！");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadFailedFragment.showMe();
                    }
                });
            } else if (actionType == ACTION_TYPE.ACTION_TYPE_RETURN) {
                loadingFragment.showMe();
                VolleyRequestManager.getInstance().get(false, server + order.return_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The return reply's code is not checked: its msg is shown in a toast, and
                        // the screen finishes with DATA_CHANGED either way.
                        Toast.makeText(OrderDetailActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent();
                        intent.putExtra(DATA_CHANGED, true);
                        setResult(RESULT_OK, intent);
                        loadingFragment.hideMe();
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadFailedFragment.showMe();
                    }
                });
            }
        }
    }

    /**
     * Handles the back and pay buttons. For the pay button the order state is checked in this
     * order: comment allowed, then shipped, then payment needed.
     */
    @Override
    public void onClick(View v) {
        HTLog.d("onClick", "clicked");
        if(v.getId() == R.id.btn_return) { // return button
            finish();
        } else if(v.getId() == R.id.btn_pay) { // pay button
            if("1".equals(order.allow_comment)) {
                final Intent intent = new Intent(this, ShowOrderDetailActivity.class);
                // This local order hides the field and comes from the "list_order" extra.
                HTOrder order = (HTOrder) getIntent().getSerializableExtra("list_order");
                intent.putExtra("order", order);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if(order.shipped()) { // has shipped
                // Redeem type 1 opens the in-app voucher screen with the order id; any other type
                // opens the supplier's voucher PDFs through IntentHelper.
                if (product.getRedeemType() == 1) {
                    Intent intent = new Intent(this, OrderVoucherActivity.class);
                    intent.putExtra(OrderDetailActivity.ORDER_ID, order.order_id);
                    startActivity(intent);
                } else {
                    IntentHelper.viewVoucherPDFs(this, product.supplierOrder.voucher_ref, order.order_id, order.voucher_base_url);
                }
            } else { // need pay
                // An unpaid order goes to the pay-mode picker with the order's payment URL and
                // payment method.
                Intent intent = new Intent(this, SelectPayModeDialogActivity.class);
                intent.putExtra("url", order.payment_url);
                intent.putExtra("payment_method", order.payment_method);
                startActivity(intent);
            }
        }
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Shows the loading overlay and reloads through initData; getActivity is cast, so this
         * fragment must be hosted by OrderDetailActivity.
         */
        @Override
        public void reload() {
            OrderDetailActivity activity = (OrderDetailActivity) getActivity();
            activity.loadingFragment.showMe();
            activity.initData();
        }
    }
}
