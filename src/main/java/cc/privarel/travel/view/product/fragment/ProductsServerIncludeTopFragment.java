/*
 * Builds the top of a product's service-included section from the hosting ProductDetailActivity's
 * productDetail: an optional link to more details, then a list of service entries. The link is
 * hidden unless has_detail is set. When shown, it opens ProductWebView on the product's H5 page,
 * except for merchant products, whose click calls the activity's intentToExpressCheckOut instead.
 * Each service_include entry adds an optional bold title and then one horizontal row per paragraph
 * of its HTML detail, with a bullet for list items, all appended to server_include in order. The
 * activity's productDetail, including introduction, must be ready before the view is created.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiHtmlTagHandler;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductWebView;

import in.srain.cube.util.LocalDisplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductsServerIncludeTopFragment extends BaseFragment {
    public View view;
    public ProductDetailActivity activity;
    public TextView intentText;
    public LinearLayout serverInlude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_server_include_top_fragment, container,
                false);
        intentText = (TextView) view.findViewById(R.id.intent_text);
        serverInlude = (LinearLayout) view.findViewById(R.id.server_include);
        activity = (ProductDetailActivity) getActivity();
        initView();
        return view;
    }

    //是否有查看详情按钮
    private void initView() {
        if (activity.productDetail.has_detail) {
            // Default action for every product type: open the web view titled "View details" with
            // a URL made of the H5 base URL plus productId.
            intentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent forward = new Intent(getActivity(), ProductWebView.class);
                    forward.putExtra("title", "查看详情");
                    forward.putExtra("url", URLProvider.productDetailH5Url + activity.productId);
                    getActivity().startActivity(forward);
                }
            });
            // The label follows the type: "19" for souvenirs, "5" for itinerary and "20" for
            // pickup guide. "19" is tested before the merchant check, so such a product keeps the
            // web-view click. A merchant product with a null merchant falls through to the type
            // checks. Other types keep the layout's own label. type must be non-null because
            // equals is called on it.
            if (activity.productDetail.type.equals("19")) {
                intentText.setText("查看更多伴手礼详情");
            } else if (activity.productDetail.isMerchant() && activity.productDetail.merchant != null) {
                intentText.setText("查看更多餐厅详情");
                // Replaces the web-view listener set above, so a tap on a merchant product passes
                // the merchant to the activity.
                intentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.intentToExpressCheckOut(activity.productDetail.merchant);
                    }
                });
            } else if (activity.productDetail.type.equals("5")) {
                intentText.setText("查看行程详情");
            } else if (activity.productDetail.type.equals("20")) {
                intentText.setText("查看接送指南");
            }
        } else {
            intentText.setVisibility(View.GONE);
        }
        // A null or empty list adds nothing, leaving only the link above.
        if (activity.productDetail.introduction.service_include != null
                && activity.productDetail.introduction.service_include.length > 0) {
            for (int i = 0; i < activity.productDetail.introduction.service_include.length; i++) {
                // Splitting on closing p tags gives one row per paragraph. For example,
                // "<p>Hotel</p><p><li>Breakfast</li></p>" yields "<p>Hotel" and
                // "<p><li>Breakfast</li>", and split drops the trailing empty piece. detail must
                // be non-null.
                String[] newWord = activity.productDetail.introduction.service_include[i].detail.split("</p>");
                if (activity.productDetail.introduction.service_include[i].title != null
                        && activity.productDetail.introduction.service_include[i].title.length() > 0) {
                    TextView server_title = new TextView(getContext());
                    server_title.setTextColor(Color.parseColor("#333333"));
                    server_title.setTextSize(14);
                    TextPaint tp = server_title.getPaint();
                    tp.setFakeBoldText(true);
                    // Titles above list-style detail are shifted 5 dp to the right. Every title
                    // gets 13 dp of top spacing.
                    if (activity.productDetail.introduction.service_include[i].detail.contains("<li>")) {
                        server_title.setPadding(LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(13), 0, 0);
                    } else {
                        server_title.setPadding(0, LocalDisplay.designedDP2px(13), 0, 0);
                    }
                    server_title.setText(activity.productDetail.introduction.service_include[i].title);
                    serverInlude.addView(server_title);
                }
                for (String word : newWord) {
                    // Same row layout as the markdown fragment's text rows, but with 2 dp vertical
                    // padding, and opening p tags are stripped as well.
                    LinearLayout tip = new LinearLayout(getContext());
                    tip.setPadding(0, LocalDisplay.designedDP2px(2), 0, LocalDisplay.designedDP2px(2));
                    tip.setOrientation(LinearLayout.HORIZONTAL);
                    int ht_gray = getResources().getColor(R.color.ht_gray);
                    serverInlude.addView(tip);
                    if (word.contains("<li>") || word.contains("</li>")) {
                        TextView tv1 = ViewHelper.getNewTextView(getContext(), 20, ht_gray, Html.fromHtml("·&#160;&#160;").toString());
                        tv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tv1.setGravity(Gravity.CENTER);
                        tip.addView(tv1);
                    }
                    String tv2text = word.replace("<p>", "").replace("<li>", "").replace("</li>", "");
                    // Removes the first anchor opening tag found in the raw piece, along with
                    // identical copies. For "<p><li>Breakfast</li>" the row gets a bullet and the
                    // text "Breakfast".
                    Pattern p = Pattern.compile("<a href(.+?)>");
                    Matcher m = p.matcher(word);
                    if (m.find()) {
                        tv2text = tv2text.replace(m.group(), "");
                    }
                    TextView tv2 = new TextView(getContext());
                    tv2.setTextColor(ht_gray);
                    tv2.setTextSize(12);
                    tv2.setLineSpacing(LocalDisplay.designedDP2px(5), 1);
                    tv2.setPadding(0, 0, 0, LocalDisplay.designedDP2px(5));
                    tv2.setText(Html.fromHtml(tv2text, null, new HiHtmlTagHandler()));
                    tip.addView(tv2);
                }
            }
        }
    }
}
