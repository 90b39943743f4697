package cc.privarel.travel.view.product.fragment;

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
import cc.privarel.travel.models.HTPleaseRead;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

/**
 * 购买须知：把 introduction.please_read 的须知(buy_note)、规则(rule_label + rules)和小贴士(tips)
 * 拆成若干段，每段交给一个 ProductOrderNoticeItemFragment（h2 标题加若干 li 条目）。
 * Only works when hosted by ProductDetailActivity whose productDetail is already loaded.
 */
public class ProductSomeThingToBuyYouNeedKnowFragment extends BaseFragment {
    public View view;
    public ProductDetailActivity activity;
    private TextView title;
    private LinearLayout noticeLl;
    private HTProductDetail productDetail;
    /**
     * Number of notice sections added; with none the whole block is hidden.
     */
    private int sectionCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_some_thing_to_buy_you_need_know_fragment, container, false);
        title = (TextView) view.findViewById(R.id.title);
        noticeLl = (LinearLayout) view.findViewById(R.id.notice_ll);
        activity = (ProductDetailActivity) getActivity();
        productDetail = activity.productDetail;
        initView();
        return view;
    }

    private void initView() {
        title.setText("购买须知");
        sectionCount = 0;
        HTPleaseRead pleaseRead = productDetail.introduction == null ? null : productDetail.introduction.please_read;
        if (pleaseRead != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            addNotices(fragmentTransaction, pleaseRead.buy_note, "须知");
            if (pleaseRead.rule_label != null && pleaseRead.rules != null) {
                addRule(fragmentTransaction, pleaseRead.rule_label.sale_desc, pleaseRead.rules.sale_desc);
                addRule(fragmentTransaction, pleaseRead.rule_label.shipping_desc, pleaseRead.rules.shipping_desc);
                addRule(fragmentTransaction, pleaseRead.rule_label.redeem_desc, pleaseRead.rules.redeem_desc);
                addRule(fragmentTransaction, pleaseRead.rule_label.return_desc, pleaseRead.rules.return_desc);
            }
            addNotices(fragmentTransaction, pleaseRead.tips, "小贴士");
            // Same reason as ProductMenuFragment: the commit must not throw once state is saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
        if (sectionCount == 0) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Splits an HTML text into its h2 sections, e.g. "<h2 id="">A</h2><ul><li>a</li></ul><h2
     * id="">B</h2>..." gives one section for A and one for B. Text before the first h2 becomes a
     * section under defaultTitle. A section without li items gets its body as a single item,
     * because the item fragment only shows what sits in li tags.
     */
    private void addNotices(FragmentTransaction fragmentTransaction, String html, String defaultTitle) {
        if (StringUtil.isEmpty(html)) {
            return;
        }
        for (String part : html.split("(?=<h2)")) {
            String head;
            String body;
            if (part.contains("</h2>")) {
                String[] temp = part.split("</h2>", 2);
                head = temp[0] + "</h2>";
                body = temp[1];
            } else {
                head = "<h2 id=\"\">" + defaultTitle + "</h2>";
                body = part;
            }
            if (!body.contains("</li>")) {
                // A heading with nothing under it, or blank text between sections, is skipped:
                // the item fragment needs text after "</h2>".
                if (isBlank(body)) {
                    continue;
                }
                body = "<li>" + body + "</li>";
            }
            // The item fragment shows what precedes each "</li>" except the last part of the
            // split, and String.split drops a trailing empty part; a body ending in "</li>" is
            // closed with a list tag so that its last item is kept.
            if (body.trim().endsWith("</li>")) {
                body = "<ul>" + body + "</ul>";
            }
            addSection(fragmentTransaction, head + body);
        }
    }

    /**
     * One rule (sale, shipping, redeem or return) as its own section, titled by its label. The
     * rule text is plain, so its line breaks are kept as br tags. Generated headings use the same
     * <h2 id=""> form as the server's, which the item fragment strips.
     */
    private void addRule(FragmentTransaction fragmentTransaction, String label, String desc) {
        if (StringUtil.isNotEmpty(label) && StringUtil.isNotEmpty(desc)) {
            addSection(fragmentTransaction, "<h2 id=\"\">" + label + "</h2><ul><li>" + desc.replace("\n", "<br>") + "</li></ul>");
        }
    }

    private void addSection(FragmentTransaction fragmentTransaction, String infoText) {
        ProductOrderNoticeItemFragment noticeItemFragment = new ProductOrderNoticeItemFragment();
        noticeItemFragment.infoText = infoText;
        fragmentTransaction.add(R.id.notice_ll, noticeItemFragment);
        sectionCount++;
    }

    private boolean isBlank(String html) {
        return Html.fromHtml(html).toString().trim().length() == 0;
    }
}
