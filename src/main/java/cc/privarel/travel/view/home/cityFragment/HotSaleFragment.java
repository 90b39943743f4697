/*
 * Renders one hot-sale product card and opens the product's detail screen when tapped. newInstance
 * stores the product and a last-item flag in the arguments, and onCreate reads them back.
 * onCreateView looks up the views and then calls update(), which fills the cover, prices, stock
 * bar and tag from the product. The tap also logs a PRODUCT_HOT_SALE event to Umeng and Mixpanel,
 * with the event key chosen by whether the host is HotSaleGroupActivity.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.HotSaleGroupActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;

/**
 * One hot-sale product card. product and isLastItem come from the arguments newInstance sets, so
 * they are restored if the fragment is recreated.
 */
public class HotSaleFragment extends BaseFragment {
    /**
     * View fields are assigned in onCreateView; update() reads them, so it works only after
     * onCreateView has run.
     */
    public HTImageView cover;
    public TextView tag_tv;
    public TextView product_name_tv;
    public TextView summary_tv;
    public ProgressBar hot_sale_progressBar;
    public TextView current_stock_num_tv;
    public TextView price_tv;
    public TextView orig_price_tv;
    public HTProduct product;
    public RelativeLayout tomorrow_advance;
    /**
     * When true, an extra bottom_view is made visible below the card.
     */
    public boolean isLastItem=false;
    public static final String PRODUCT = "product";
    public static final String IS_LAST_ITEM = "isLastItem";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            product = (HTProduct) getArguments().getSerializable(PRODUCT);
            isLastItem = getArguments().getBoolean(IS_LAST_ITEM);
        }
    }

    public static HotSaleFragment newInstance(HTProduct product,boolean isLastItem) {
        HotSaleFragment fragment= new HotSaleFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT, product);
        args.putBoolean(IS_LAST_ITEM, isLastItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_hot_sale, null);
        cover = (HTImageView) view.findViewById(R.id.cover);
        product_name_tv = (TextView) view.findViewById(R.id.product_name_tv);
        tag_tv = (TextView) view.findViewById(R.id.tag_tv);
        summary_tv = (TextView) view.findViewById(R.id.summary_tv);
        hot_sale_progressBar = (ProgressBar) view.findViewById(R.id.hot_sale_progressBar);
        current_stock_num_tv = (TextView) view.findViewById(R.id.current_stock_num_tv);
        price_tv = (TextView) view.findViewById(R.id.price_tv);
        orig_price_tv = (TextView) view.findViewById(R.id.orig_price_tv);
        tomorrow_advance= (RelativeLayout) view.findViewById(R.id.tomorrow_advance_rl);
        // bottom_view is only ever made visible here, never hidden, so for other items the
        // layout's own visibility applies.
        if(isLastItem)
            view.findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
        // Called after every findViewById above, since update() writes to all of these views.
        update();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started from the application context, hence FLAG_ACTIVITY_NEW_TASK. groupId and
                // activity are sent as empty strings.
                Intent productDetailIntent = new Intent(HiApplication.privarel, ProductDetailActivity.class);
                productDetailIntent.putExtra("product_id", product.product_id);
                productDetailIntent.putExtra("groupId", "");
                productDetailIntent.putExtra("activity", "");
                productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Inside HotSaleGroupActivity the product name is tracked as
                // "from_hot_sale_group"; from any other host it is tracked as "from_city".
                if(getActivity() instanceof HotSaleGroupActivity) {
                    umengEvent.put("from_hot_sale_group", product.product_name);
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT_HOT_SALE, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT_HOT_SALE,
                            "from_hot_sale_group", product.product_name);
                }else{
                    umengEvent.put("from_city", product.product_name);
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT_HOT_SALE, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT_HOT_SALE,
                            "from_city", product.product_name);
                }
                HiApplication.privarel.startActivity(productDetailIntent);
            }
        });
        return view;
    }

    public void update(){
        // Cover is requested at full screen width by 190 designed dp.
        cover.loadImage(product.cover_image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(190));
        product_name_tv.setText(product.name);
        price_tv.setText(String.format("%s", product.show_prices.price));
        // Only the original price gets the ￥ prefix; the current price is shown bare.
        orig_price_tv.setText(String.format("￥%s", product.show_prices.orig_price));
        // OR adds strikethrough while keeping the paint's existing flags.
        orig_price_tv.getPaint().setFlags(orig_price_tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        summary_tv.setText(product.summary);
        // Only status "3" shows stock and hides tomorrow_advance; any other status, including
        // null, shows the upcoming state. Both stock strings go through Integer.parseInt, so
        // non-numeric values throw NumberFormatException.
        if("3".equals(product.status)){
            int all_stock_num=Integer.parseInt(product.stock.all_stock_num);
            int current_stock_num=Integer.parseInt(product.stock.current_stock_num);
            // The bar shows remaining over total stock. For example, all 100 and current 30 fills
            // 30% of the bar and reads "仅剩30份" (only 30 left).
            if(current_stock_num>0){
                hot_sale_progressBar.setMax(all_stock_num);
                hot_sale_progressBar.setProgress(current_stock_num);
                current_stock_num_tv.setText("仅剩"+product.stock.current_stock_num+"份");
            }else{
                // Sold out: a max of Integer.MAX_VALUE with progress 0 draws an empty bar, and the
                // text turns gray and reads "已售罄" (sold out).
                hot_sale_progressBar.setMax(Integer.MAX_VALUE);
                hot_sale_progressBar.setProgress(0);
                current_stock_num_tv.setTextColor(getResources().getColor(R.color.ht_light_gray));
                current_stock_num_tv.setText("已售罄");
            }
            tomorrow_advance.setVisibility(View.GONE);
        }else{
            // 1 of 1 draws a full bar, with green "敬请期待" (coming soon) text.
            hot_sale_progressBar.setMax(1);
            hot_sale_progressBar.setProgress(1);
            current_stock_num_tv.setTextColor(getResources().getColor(R.color.ht_hot_sale_green));
            current_stock_num_tv.setText("敬请期待");
            tomorrow_advance.setVisibility(View.VISIBLE);
        }
        // Only the first tag's name is shown; with no tags, the label is hidden.
        if(product.in_tags != null && product.in_tags.size() > 0){
            tag_tv.setText(product.in_tags.get(0).name);
        }else{
            tag_tv.setVisibility(View.GONE);
        }


    }




}
