/*
 * Builds the voucher card of a combo order. It shows the product name, one exchange child per
 * pickup point across all pickup land groups, and one item child per redeem detail, all added in a
 * single child transaction. It then shows the redemption date window and turns the supplier's
 * additional info into title and bullet rows. A button opens OrderRedeemUsageActivity for the
 * order. order and voucher must be set before onCreateView, which reads them without a null check.
 */
package cc.privarel.travel.view.order.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.models.HTLandinfo;
import cc.privarel.travel.models.HTLandinfoGroup;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.models.HtVoucherDetail;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.order.activity.OrderRedeemUsageActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host must set order and voucher before onCreateView; both are kept in the saved state for a
 * re-created fragment. Child fragments are built from the voucher's pickup land groups and redeem
 * details.
 */
public class OrderVoucherComboFragment extends BaseFragment{
    /**
     * One transaction, begun in onCreateView, collects the exchange and item children so that they
     * are all committed together.
     */
    private FragmentTransaction ft;

    /**
     * Intent extra keys that OrderRedeemUsageActivity receives from the enter_info button.
     */
    public static final String ORDER_ID = "order_id";
    public static final String TITLE = "title";
    public static final String COULD_VIEW_VOUCHER = "could_view_voucher";
    public static final String VOUCHER_BASE_URL = "voucher_base_url";

    private LinearLayout addInfoLayout;
    private TextView name;
    private TextView dateInfo;
    private TextView dateInfoTitle;
    public HTOrder order;
    public HtVoucher voucher;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            order = (HTOrder) savedInstanceState.getSerializable("order");
            voucher = (HtVoucher) savedInstanceState.getSerializable("voucher");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("order", order);
        outState.putSerializable("voucher", voucher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_voucher_combo_fragment, container, false);
        dateInfo = (TextView) view.findViewById(R.id.date_info);
        dateInfoTitle = (TextView) view.findViewById(R.id.date_info_title);
        name = (TextView) view.findViewById(R.id.name);
        addInfoLayout = (LinearLayout) view.findViewById(R.id.add_info_layout);
        name.setText(voucher.product.product_name);
        ft = getChildFragmentManager().beginTransaction();
        // A null or empty pickup group list hides the exchange divider. Otherwise every point of
        // every group gets its own child, in order: two groups with 2 and 1 points add 3 fragments
        // to exchange_layout.
        if (voucher.product.pickup_land_groups == null || voucher.product.pickup_land_groups.pickLandGroups == null || voucher.product.pickup_land_groups.pickLandGroups.size() <= 0) {
            view.findViewById(R.id.exchange_line).setVisibility(View.GONE);
        } else {
            for (HTLandinfoGroup landInfo : voucher.product.pickup_land_groups.pickLandGroups) {
                for (HTLandinfo landInfoItem : landInfo.landinfos) {
                    OrderVoucherComboExchangeFragment exchangeFragment = new OrderVoucherComboExchangeFragment();
                    exchangeFragment.landInfo = landInfo;
                    exchangeFragment.landInfoItem = landInfoItem;
                    ft.add(R.id.exchange_layout, exchangeFragment);
                }
            }
        }

        // Each redeem detail gets its own item child; all of them share the same order and voucher
        // objects.
        if (voucher.redeem_info != null && voucher.redeem_info.details != null && voucher.redeem_info.details.length > 0) {
            for (HtVoucherDetail detail : voucher.redeem_info.details) {
                OrderVoucherComboItemFragment itemFragment = new OrderVoucherComboItemFragment();
                itemFragment.detail = detail;
                itemFragment.order = order;
                itemFragment.voucher = voucher;
                ft.add(R.id.voucher_rl, itemFragment);
            }
        }

        // When the activity is finishing the commit is skipped, so none of the queued children are
        // shown.
        if(!getActivity().isFinishing()) {
            ft.commit();
        }

        // The date line is set only when an expiry date is present. formatDate can yield null, and
        // the branches pick the message: both dates give a range, only the end gives "before",
        // only the start gives "after", and neither hides the line and its title. With no expiry
        // date the layout's default text stays.
        if (voucher.product.redeem_expire_date_local != null && voucher.product.redeem_expire_date_local.length() > 0) {
            String startDate = DateHelper.formatDate(voucher.product.redeem_start_date_local);
            String endDate = DateHelper.formatDate(voucher.product.redeem_expire_date_local);
            if (startDate != null && endDate != null) {
                dateInfo.setText(String.format("·　请于%s至%s期间兑换", startDate, endDate));
            } else if (endDate != null) {
                dateInfo.setText(String.format("·　请于%s之前兑换", endDate));
            } else if (startDate != null) {
                dateInfo.setText(String.format("·　请于%s之后兑换", startDate));
            }else {
                dateInfo.setVisibility(View.GONE);
                dateInfoTitle.setVisibility(View.GONE);
            }
        }

        if (StringUtil.isNotEmpty(voucher.supplier_order.additional_info_md)) {
            initMarkDown(voucher.supplier_order.additional_info_md);
        }

        view.findViewById(R.id.enter_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), OrderRedeemUsageActivity.class);
                intent.putExtra(ORDER_ID, order.order_id);
                intent.putExtra(TITLE, "使用及兑换");
                intent.putExtra(VOUCHER_BASE_URL, order.voucher_base_url);
                // COULD_VIEW_VOUCHER is added only for a shipped, not returned order; otherwise
                // the extra is absent.
                if (order.shipped() && !order.returned()) {
                    intent.putExtra(COULD_VIEW_VOUCHER, true);
                }
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Splits the text on "</h2>" and then each piece on "<h2 ". A piece that still holds the
     * marker id="">, with the marker removed, becomes a title. Any other piece is cut at each
     * "</li>" into rows. For example, <h2 id="">Notes</h2><li>A</li><li>B</li> gives the title
     * "Notes" and the bullet rows "A" and "B". Only an h2 with exactly that empty id is recognised
     * as a title.
     */
    private void initMarkDown(String textIn) {
        ArrayList<String> textData = new ArrayList<String>();
        String[] h2Parts = textIn.split("</h2>");
        for (String part : h2Parts) {
            String[] h2PartsArr = part.split("<h2 ");
            for (String textSplit : h2PartsArr) {
                textData.add(textSplit);
            }
        }
        for (String text : textData) {
            if (text.contains("id=\"\">")) {
                text = text.replace("id=\"\">", "");
                createTitle(text);
            } else {
                String[] string = text.split("</li>");
                for (String info : string) {
                    createText(info);
                }
            }
        }
    }

    /**
     * The view is added to addInfoLayout before its layout params are read, because params are
     * null until the view has a parent. The cast holds because the parent is a LinearLayout.
     */
    public void createTitle(String text) {
        TextView title = new TextView(getContext());
        addInfoLayout.addView(title);
        title.setText(text);
        LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleLp.setMargins(0, 0, 0, 0);
        title.setLayoutParams(titleLp);
        title.setTextColor(getResources().getColor(R.color.ht_orange));
        title.setTextSize(12);
    }

    /**
     * Builds one horizontal row: a bold bullet when the piece had list tags, then the text with
     * <li> and </li> removed, rendered as HTML through HiHtmlTagHandler. All rows share the gray
     * colour, 12 size and 5dp spacing.
     */
    public void createText(String text) {
        // 创建容器
        LinearLayout tip = new LinearLayout(getContext());
        tip.setPadding(0, LocalDisplay.designedDP2px(5f), 0, 0);
        tip.setOrientation(LinearLayout.HORIZONTAL);
        int ht_gray = getResources().getColor(R.color.ht_a3);
        addInfoLayout.addView(tip);

        // 黑点
        if (text.contains("<li>") || text.contains("</li>")) {
            TextView tv1 = ViewHelper.getNewTextView(getContext(), 12, ht_gray, Html
                    .fromHtml("·&#160;&#160;").toString());
            tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tip.addView(tv1);
        }
        // 内容
        String tv2text = text.replace("<li>", "").replace("</li>", "");

        // 有a标签就去掉
        Pattern p = Pattern.compile("<a href(.+?)>");
        Matcher m = p.matcher(text);
        if (m.find()) {
            tv2text = tv2text.replace(m.group(),"");
        }
        TextView tv2 = new TextView(getContext());
        tv2.setTextColor(ht_gray);
        tv2.setTextSize(12);
        tv2.setText(Html.fromHtml(tv2text, null, new HiHtmlTagHandler()));
        tv2.setLineSpacing(LocalDisplay.designedDP2px(5f), 1);
        tv2.setPadding(0, 0, 0, LocalDisplay.designedDP2px(5f));
        tip.addView(tv2);
    }
}
