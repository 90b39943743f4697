/*
 * Shows an order's redemption section: child rows for voucher codes, combo rows when there are
 * several vouchers, the validity dates, and supplier notes parsed from HTML. The voucher list
 * comes from DataProvider under "voucher" plus the order_id. onCreateView calls getRedeemStatus,
 * which builds the children with loadItem in one child transaction and then starts polling with
 * getData. Each poll schedules the next one 5 seconds later through handler and timerRun, posts to
 * the redeem status endpoint, copies redeem_info into the stored vouchers by product id, and has
 * every item row refresh. onDestroyView stops both the poll and any start-time countdown.
 */
package cc.privarel.travel.view.order.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.models.HtVoucherDetail;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 兑换券
 */
public class OrderVoucherNormalFragment extends BaseFragment {
    private static final String ORDER = "order";
    /**
     * The order shown by this instance, set in onCreate.
     */
    private HTOrder order;
    private List<HtVoucher> voucherGet;
    /**
     * This list is shared. getData overwrites the redeem_info of its entries, and each item
     * fragment matches against it in upData.
     */
    private List<HtVoucher> voucherPost;
    /**
     * Holds only the code rows added by loadCode, not combo or waiting rows, so update reaches
     * code rows only. It is recreated in each onCreateView.
     */
    public List<OrderVoucherItemFragment> itemFragments;
    private LinearLayout itemLayout;
    /**
     * A single transaction is shared across calls. loadItem opens it, readRedeem, loadCode and
     * loadPadding add to it, and loadItem commits it. Those helpers are therefore only valid while
     * loadItem is running.
     */
    private FragmentTransaction ft;
    private TextView title;
    private TextView dateInfo;
    private TextView dateInfoTitle;
    /**
     * Top margin applied to each section title in createTitle.
     */
    private int titleM = LocalDisplay.designedDP2px(0);
    private LinearLayout addInfoLayout;
    /**
     * This handler runs the repeating status poll. timerRun is removed in onDestroyView, so polling
     * stops when the view is gone.
     */
    private Handler handler = new Handler();
    private CountDownTimer redeemTimer;


    public static OrderVoucherNormalFragment newInstance(HTOrder order) {
        OrderVoucherNormalFragment fragment = new OrderVoucherNormalFragment();
        Bundle args = new Bundle();
        args.putSerializable(ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            order = (HTOrder) getArguments().getSerializable(ORDER);
            // The list must already be stored under this key when the fragment is created. The
            // cast assumes it was stored as an ArrayList.
            voucherPost = (ArrayList<HtVoucher>) DataProvider.getInstance().get("voucher" + order.order_id);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_voucher_noraml_fragment, container, false);
        itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
        itemFragments = new ArrayList<>();
        title = (TextView) view.findViewById(R.id.title);
        dateInfo = (TextView) view.findViewById(R.id.date_info);
        dateInfoTitle = (TextView) view.findViewById(R.id.date_info_title);
        addInfoLayout = (LinearLayout) view.findViewById(R.id.add_info_layout);
        getRedeemStatus();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing timerRun ends the loop, because each getData posts it again. Cancelling the
        // countdown keeps its onFinish from calling loadItem after the view is gone.
        handler.removeCallbacks(timerRun);
        if (redeemTimer != null)
            redeemTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Draws the rows from the stored list first, then fires the first status request right away
     * rather than after 5 seconds.
     */
    public void getRedeemStatus() {
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        params.put("order_id", order.order_id);
        voucherGet = new ArrayList<>();
        loadItem();
        getData();
    }

    public void getData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        params.put("order_id", order.order_id);
        voucherGet = new ArrayList<>();
        // poll the redeem status again in 5 seconds
        handler.postDelayed(timerRun, 5000);
        VolleyRequestManager.getInstance().post(URLProvider.getRedeemStatus, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parses data.vouchers into HtVoucher objects. A null parse result ends the
                // handling without updating anything.
                voucherGet = JSON.parseArray(response.optJSONObject("data").optString("vouchers"), HtVoucher.class);
                if (voucherGet == null)
                    return;
                // Each stored voucher's product.product_id is compared with the response voucher's
                // top-level product_id, and the first match supplies the new redeem_info. For
                // example, if the stored product is "A" and the response holds "B" and then "A",
                // the second response entry is used.
                for (HtVoucher v : voucherPost) {
                    for (HtVoucher t : voucherGet) {
                        if (v.product.product_id.equals(t.product_id)) {
                            v.redeem_info = t.redeem_info;
                            break;
                        }
                    }
                }
                // Rows are refreshed only when the response contained at least one voucher.
                if (voucherGet != null && voucherGet.size() > 0)
                    update();
            }
        });
    }

    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            getData();
        }
    };

    public void update() {
        for (OrderVoucherItemFragment item : itemFragments) {
            item.upData(voucherPost);
        }
    }

    /**
     * With more than one voucher, each gets a combo row and the date lines are hidden. With one
     * voucher, it goes through readRedeem and the date text comes from its product. The
     * transaction is committed unless the host activity is finishing.
     */
    public void loadItem() {
        ft = getChildFragmentManager().beginTransaction();
        // Clears views left from an earlier run, for example when the countdown finishes and calls
        // loadItem again.
        itemLayout.removeAllViews();
        if (voucherPost.size() > 1) {
            title.setText("兑换信息");
            for (HtVoucher v : voucherPost) {
                OrderVoucherComboFragment orderVoucherComboFragment = new OrderVoucherComboFragment();
                orderVoucherComboFragment.voucher = v;
                orderVoucherComboFragment.order = order;
                ft.add(R.id.item_layout, orderVoucherComboFragment);
            }
            dateInfo.setVisibility(View.GONE);
            dateInfoTitle.setVisibility(View.GONE);
        } else {
            //TODO 有效期问题（目前只有1个）
            for (HtVoucher v : voucherPost
                    ) {
                readRedeem(v);
            }

            // The date text is set only when an expiry date string is present. The message then
            // depends on which formatted dates are non-null. For example, a start that formats to
            // null with a valid expiry gives the "before expiry" message, and if both format to
            // null the line is hidden.
            if ((voucherPost.get(0).product.redeem_expire_date_local != null) && (voucherPost.get(0).product.redeem_expire_date_local.length() > 0)) {
                String redeemStartDate = DateHelper.formatDate(voucherPost.get(0).product.redeem_start_date_local);
                String expireDate = DateHelper.formatDate(voucherPost.get(0).product.redeem_expire_date_local);
                if (redeemStartDate != null && expireDate != null) {
                    dateInfo.setText(String.format("请于%s至%s期间兑换", redeemStartDate, expireDate));
                } else if (expireDate != null) {
                    dateInfo.setText(String.format("请于%s之前兑换", expireDate));
                } else if (redeemStartDate != null) {
                    dateInfo.setText(String.format("请于%s之后兑换", redeemStartDate));
                } else {
                    dateInfo.setVisibility(View.GONE);
                }
            }
            if (StringUtil.isNotEmpty(voucherPost.get(0).supplier_order.additional_info_md))
                initMarkDown(voucherPost.get(0).supplier_order.additional_info_md);
        }
        if (!activity.isFinishing())
            ft.commit();
    }


    /**
     * Splits the HTML on "</h2>" and then on "<h2 ". For example, "<h2
     * id=\"\">Notes</h2><ul><li>A</li><li>B</li></ul>" yields "", "id=\"\">Notes" and the list
     * part. The piece carrying the id="" prefix becomes the title "Notes". The list splits on
     * "</li>" into "<ul><li>A", "<li>B" and "</ul>", and each of those, like the leading "",
     * becomes a createText row.
     */
    private void initMarkDown(String text) {
        ArrayList<String> data = new ArrayList<>();
        for (String t : text.split("</h2>")
                ) {
            for (String str : t.split("<h2 ")
                    ) {
                data.add(str);
            }
        }
        for (String str : data
                ) {
            if (str.contains("id=\"\">")) {
                str = str.replace("id=\"\">", "");
                createTitle(str);
            } else {
                for (String text1 : str.split("</li>")
                        ) {
                    createText(text1);
                }
            }
        }
    }


    /**
     * The view is added before its layout params are read because addView assigns the
     * LinearLayout.LayoutParams that the cast needs.
     */
    public void createTitle(String str) {
        TextView text = new TextView(getContext());
        addInfoLayout.addView(text);
        text.setText(str);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text
                .getLayoutParams();
        params.setMargins(0, titleM, 0, 0);
        text.setLayoutParams(params);
        text.setTextColor(getResources().getColor(R.color.ht_orange));
        text.setTextSize(12);
    }

    /**
     * A piece that contains an li tag gets a bold bullet in front. The li tags are stripped, and
     * only the first "<a href...>" opening tag found is removed. For example, "<li>See <a
     * href=\"x\">map" becomes a bullet plus "See map", rendered as HTML with HiHtmlTagHandler.
     */
    public void createText(String str) {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setPadding(0, LocalDisplay.designedDP2px(5), 0, 0);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int color = getResources().getColor(R.color.ht_a3);
        addInfoLayout.addView(layout);
        if (str.contains("<li>") || str.contains("</li>")) {
            TextView tv = ViewHelper.getNewTextView(getContext(), 12, color, Html.fromHtml("·&#160;&#160;").toString());
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            layout.addView(tv);
        }
        String text2Str = str.replace("<li>", "").replace("</li>", "");
        final String regPatternUnit = "<a href(.+?)>";
        Pattern pUnit = Pattern.compile(regPatternUnit);
        Matcher mUnit = pUnit.matcher(str);
        if (mUnit.find()) {
            String targetStrUnit = mUnit.group();
            text2Str = text2Str.replace(targetStrUnit, "");
        }
        TextView text2 = new TextView(getContext());
        text2.setTextColor(color);
        text2.setTextSize(12);
        text2.setText(Html.fromHtml(text2Str, null, new HiHtmlTagHandler()));
        text2.setLineSpacing(LocalDisplay.designedDP2px(5), 1);
        text2.setPadding(0, 0, 0, LocalDisplay.designedDP2px(5));

        layout.addView(text2);
    }

    private void readRedeem(final HtVoucher v) {
        // For product_type "14" with a start time still in the future, a waiting row is shown and
        // a countdown starts. When it ends, the start diff is cleared and the whole list is rebuilt
        // so the codes appear.
        if (v.product.product_type != null && v.product.product_type.equals("14") && v.product.redeem_start_diff > 0) {
            loadPadding(v.product.getBeginTime(), "当地时间");
            // The duration is redeem_start_diff seconds in milliseconds with 1-second ticks; for
            // example, 90 gives 90000 ms. Only the most recent timer is kept in redeemTimer for
            // cancelling.
            CountDownTimer timer = new CountDownTimer((long) v.product.redeem_start_diff * 1000L, 1000) {
                @Override
                public void onTick(long leaveTime) {

                }

                @Override
                public void onFinish() {
                    v.product.redeem_start_diff = 0;
                    loadItem();
                }
            };
            timer.start();
            redeemTimer = timer;
        } else {
            loadCode(v);
        }
    }

    /**
     * Adds one item row per redeem detail. Each row's fields are set directly and also put into
     * its arguments, and the row is tracked in itemFragments so that update can refresh it.
     */
    private void loadCode(HtVoucher v) {
        for (HtVoucherDetail d : v.redeem_info.details
                ) {
            OrderVoucherItemFragment orderVoucherItemFragment = new OrderVoucherItemFragment();
            orderVoucherItemFragment.detail = d;
            orderVoucherItemFragment.voucher = v;
            orderVoucherItemFragment.order = order;
            Bundle args = new Bundle();
            args.putSerializable(OrderVoucherItemFragment.VOUCHER, v);
            args.putSerializable(OrderVoucherItemFragment.DETAIL, d);
            args.putSerializable(OrderVoucherItemFragment.ORDER, order);
            orderVoucherItemFragment.setArguments(args);
            ft.add(R.id.item_layout, orderVoucherItemFragment);
            itemFragments.add(orderVoucherItemFragment);
        }
    }

    /**
     * Adds the waiting row, which shows the begin time and a local-time label, to the shared
     * transaction.
     */
    public void loadPadding(String str, String local) {
        OrderPaddingFragment fragment = new OrderPaddingFragment();
        fragment.paddingTimeText = str;
        fragment.localText = local;
        ft.add(R.id.item_layout, fragment);
    }
}
