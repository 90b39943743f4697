/*
 * Renders one compact product card with a cover image, a flash-shipping badge, current and
 * struck-through original prices, a thickened title, a sold count, an optional benefit strip and
 * wrapping rows of tag chips, and opens the product's detail page when tapped. The creator sets
 * product, and optionally hiddenLine, before the view is built, because onCreateView binds the
 * widgets and then initView reads product at once. A tap on the card reports a PRODUCTMORE event
 * to both analytics trackers before navigating.
 */
package cc.privarel.travel.view.product.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTTag;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;

import in.srain.cube.util.LocalDisplay;

public class ProductOtherProductItemFragment extends BaseFragment {

    public HTImageView coverImg;
    public TextView price;
    public TextView title;
    public TextView origPrice;
    /**
     * When true, initView hides the divider; when false the divider keeps whatever visibility the
     * layout gives it.
     */
    public boolean hiddenLine;
    /**
     * Must be non-null before onCreateView runs, since every value shown on the card is read from
     * it.
     */
    public HTProduct product;
    public View view;
    public LinearLayout tagLl;
    public LinearLayout infoLl;
    public TextView saleNum;
    public View line;
    public TextView flash_textView;
    public LinearLayout benefit_ll;
    public TextView benefit_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_other_product_item_fragment, container, false);
        coverImg = (HTImageView) view.findViewById(R.id.product_cover_img);
        flash_textView = (TextView) view.findViewById(R.id.flash_textView);
        title = (TextView) view.findViewById(R.id.product_title);
        saleNum = (TextView) view.findViewById(R.id.product_sale_num);
        origPrice = (TextView) view.findViewById(R.id.orig_price);
        // Strike-through is added to the existing paint flags, so any flags the TextView had set
        // are kept.
        origPrice.getPaint().setFlags(origPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tagLl = (LinearLayout) view.findViewById(R.id.product_tags);
        price = (TextView) view.findViewById(R.id.product_price);
        infoLl = (LinearLayout)view.findViewById(R.id.product_info_ll);
        benefit_ll = (LinearLayout) view.findViewById(R.id.benefit_ll);
        benefit_tv = (TextView) view.findViewById(R.id.benefit_tv);
        line = view.findViewById(R.id.line);

        initView();
        return view;
    }

    private void initView() {
        // The image is requested at a fixed 130 by 130 design size, converted to pixels.
        coverImg.loadImage(product.cover_image, LocalDisplay.designedDP2px(130), LocalDisplay.designedDP2px(130));
        if (product.isFlashShipping()) {
            flash_textView.setVisibility(View.VISIBLE);
        } else {
            flash_textView.setVisibility(View.GONE);
        }
        price.setText("￥" + product.show_prices.price);
        origPrice.setText("￥" + product.show_prices.orig_price);

        // Filling and stroking the glyphs with a 1 pixel stroke thickens the title without
        // switching typeface.
        TextPaint tp = title.getPaint();
        tp.setStrokeWidth(1);
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        title.setText(product.name);
        // The sold count sits in full-width parentheses after a bar separator, so sale_num 12
        // shows the sold label followed by 12 in parentheses.
        saleNum.setText("| 已售（" + product.sale_num + "）");
        if (StringUtil.isNotEmpty(product.benefit)) {
            benefit_ll.setVisibility(View.VISIBLE);
            benefit_tv.setText(product.benefit);
        } else {
            benefit_ll.setVisibility(View.GONE);
        }
        // Clearing first stops chips from piling up if initView runs again on the same view.
        tagLl.removeAllViews();
        // Width one row of tags may use: the screen width minus 185 design dp.
        int str = LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.designedDP2px(185);
        // Starting below zero makes the first tag open a new row, so ll is set before the first
        // chip is added to it.
        int w = -1;
        if (product.in_tags != null && product.in_tags.size() > 0) {
            LinearLayout ll = null;
            TextView tv;
            for (HTTag t : product.in_tags) {
                // Chip width is estimated, not measured: 10 design dp per character plus 6. With a
                // row width of 100 and names of 2, 3 and 4 characters (h = 26, 36 and 46), the
                // first tag gives -27, opens a row and leaves 74. The second leaves 38 on the same
                // row. The third would give -8, so it opens a second row and leaves 54.
                int h = LocalDisplay.designedDP2px(t.name.length() * 10 + 6);
                w = w - h;
                // start a new row once the remaining width is used up
                if (w < 0) {
                    ll = new LinearLayout(getContext());
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    tagLl.addView(ll);
                    // A new view has no layout params until it is added, so these are read only
                    // after addView on tagLl has attached LinearLayout ones.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll.getLayoutParams();
                    layoutParams.setMargins(0, LocalDisplay.designedDP2px(6), 0, 0);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    ll.setLayoutParams(layoutParams);
                    w = str - h;
                }
                tv = new TextView(getContext());
                // The chip is added before its params are read for the same reason: addView gives
                // it LinearLayout params to adjust.
                ll.addView(tv);
                tv.setPadding(LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1), LocalDisplay.designedDP2px(5), LocalDisplay.designedDP2px(1));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
                layoutParams.setMargins(0, 0, LocalDisplay.designedDP2px(6), 0);
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                tv.setLayoutParams(layoutParams);
                tv.setText(t.name);
                tv.setTextColor(getResources().getColor(R.color.ht_black));
                tv.setTextSize(10);
                tv.setBackgroundResource(R.drawable.tag_boder_gray);
            }
        }

        if (hiddenLine) {
            line.setVisibility(View.GONE);
        }
        // The whole card is the click target.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToProduct(product);
            }
        });
    }

    /**
     * Logs the tap to Umeng and Mixpanel under from_product, with the product id and name combined
     * by arg2String, then opens the detail page by id and type.
     */
    public void intentToProduct(HTProduct product) {

        umengEvent.put("from_product", StringUtil.arg2String(product.product_id, product.name));
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCTMORE, "from_product",StringUtil.arg2String(product.product_id, product.name));
        UmengEvent.postUmengEvent(UmengEvent.PRODUCTMORE, umengEvent);
        IntentHelper.goProductDetail(product.product_id, product.type);
    }
}
