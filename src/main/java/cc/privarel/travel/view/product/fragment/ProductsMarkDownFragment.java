/*
 * Turns the product's standard_info HTML into a vertical stack of views. Headings become centered
 * titles, and every other chunk becomes a text row, with a bullet when it holds list-item tags.
 * onCreateView takes the product detail from the hosting ProductDetailActivity, so the fragment
 * needs that activity with productDetail already set. initView splits the HTML on closing h2 tags
 * and passes each piece to createTitle or createText, which append views to the stand_info layout
 * in document order.
 */
package cc.privarel.travel.view.product.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductsMarkDownFragment extends BaseFragment {
    public View view;
    public ProductDetailActivity activity;
    private LinearLayout infoLl;
    private HTProductDetail productDetail;
    /**
     * Heading margin: 30 design dp converted to pixels once per instance and applied to the left,
     * top and right of each title.
     */
    private int titleM = LocalDisplay.designedDP2px(30);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater
                .inflate(R.layout.product_markdown_fragment, container, false);
        infoLl = (LinearLayout) view.findViewById(R.id.stand_info);
        activity = (ProductDetailActivity) getActivity();
        productDetail = activity.productDetail;
        initView();
        return view;
    }


    private void initView() {
        if (productDetail.standard_info != null) {
            // Example: "<h2>Fees</h2><li>Tax</li>" splits into "<h2>Fees" and "<li>Tax</li>". The
            // first piece gets its closing tag back and becomes a title. split drops trailing
            // empty pieces, so content ending in </h2> adds no blank row. Any text before an <h2
            // in the same piece is rendered as part of that title.
            String[] h2Parts = productDetail.standard_info.split("</h2>");
            for (String text : h2Parts) {
                if (text.contains("<h2")) {
                    text = text + "</h2>";
                    createTitle(text);
                } else {
                    createText(text);
                }
            }
        }
    }

    public void createTitle(String text) {
        TextView title = new TextView(getContext());
        // The view is added before its layout params are read because addView assigns default
        // LinearLayout params; calling getLayoutParams first would return null.
        infoLl.addView(title);
        title.setText(android.text.Html.fromHtml(text, null, new HiHtmlTagHandler()));
        LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleLp.setMargins(titleM, titleM, titleM, 0);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setLayoutParams(titleLp);
        title.setTextColor(getResources().getColor(R.color.ht_black));
        title.setTextSize(20);
    }

    public void createText(String text) {
        LinearLayout tip = new LinearLayout(getContext());
        tip.setPadding(0, LocalDisplay.designedDP2px(5), 0, LocalDisplay.designedDP2px(18));
        tip.setOrientation(LinearLayout.HORIZONTAL);
        int ht_gray = getResources().getColor(R.color.ht_gray);
        infoLl.addView(tip);
        // Bullet column: a middle dot followed by two non-breaking spaces, bold and centered,
        // placed to the left of the text.
        if (text.contains("<li>") || text.contains("</li>")) {
            TextView tv1 = ViewHelper.getNewTextView(getContext(), 20, ht_gray, Html.fromHtml("·&#160;&#160;").toString());
            tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tv1.setGravity(Gravity.CENTER);
            tip.addView(tv1);
        }
        String tv2text = text.replace("<li>", "");
        tv2text = tv2text.replace("</li>", "");
        // Only the first anchor opening tag in the piece is found, but replace removes every
        // identical copy of it. The closing </a> is left in place. Example: "<li>See <a
        // href="u">map</a></li>" becomes "See map</a>", so no URLSpan is created for the link
        // text.
        Pattern p = Pattern.compile("<a href(.+?)>");
        Matcher m = p.matcher(text);
        if (m.find()) {
            tv2text = tv2text.replace(m.group(), "");
        }
        TextView tv2 = new TextView(getContext());
        tv2.setTextColor(ht_gray);
        tv2.setTextSize(12);
        tv2.setText(Html.fromHtml(tv2text, null, new HiHtmlTagHandler()));
        tv2.setLineSpacing(LocalDisplay.designedDP2px(5), 1);
        tv2.setPadding(0, 0, 0, LocalDisplay.designedDP2px(5));
        tip.addView(tv2);
    }
}
