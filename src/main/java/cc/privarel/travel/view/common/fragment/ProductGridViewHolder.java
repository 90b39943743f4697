/*
 * Binds one HTProduct into a grid card and opens its detail page on tap. createView inflates the
 * card layout and keeps its four child views in fields, so it must run before showData, which
 * fills those views for each item. The click listener builds an intent for ProductDetailActivity
 * carrying the product, group and activity ids. It records a "from_activity" event with both Umeng
 * and Mixpanel, then starts the activity from the application context.
 */
package cc.privarel.travel.view.common.fragment;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtActivity;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.HashMap;
import java.util.Map;

public class ProductGridViewHolder extends ViewHolderBase<HTProduct> {

    private View view;
    private HTImageView product_cover;
    private TextView product_name;
    private TextView price;
    private TextView origPrice;

    @Override
    public View createView(LayoutInflater inflater) {
        // With a null parent, the root's layout_* attributes are not applied, so the grid decides
        // the card's size.
        view = inflater.inflate(R.layout.common_view_holder_product_grid_card,null);
        product_cover = (HTImageView) view.findViewById(R.id.product_cover);
        product_name = (TextView) view.findViewById(R.id.product_name);
        price = (TextView) view.findViewById(R.id.price);
        origPrice = (TextView) view.findViewById(R.id.orig_price);
        return view;
    }

    @Override
    public void showData(int position, final HTProduct product) {
        // The image is requested at half the screen width and 135dp high; on a 1080px wide screen
        // that is 540px wide.
        product_cover.loadImage(product.cover_image,
                LocalDisplay.SCREEN_WIDTH_PIXELS / 2, LocalDisplay.dp2px(135));
        product_name.setText(product.name);
        price.setText("￥" + product.show_prices.price);
        SpannableStringBuilder origPriceStr = new SpannableStringBuilder("￥" + product.show_prices.orig_price);
        // The strikethrough spans the whole string, including the ￥ sign.
        origPriceStr.setSpan(new StrikethroughSpan(), 0, origPriceStr.length(), 0);
        origPrice.setText(origPriceStr);

        // The listener is replaced on each bind, so a recycled card always opens the product bound
        // last; product is captured as a final parameter for that reason.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent productDetailIntent = new Intent(HiApplication.privarel, ProductDetailActivity.class);
                productDetailIntent.putExtra("product_id", product.product_id);
                productDetailIntent.putExtra("groupId",product.groupId);
                productDetailIntent.putExtra("activityId",product.activityId);
                // Required because startActivity is called on the application context rather than
                // on an Activity.
                productDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                //umeng event post
                Map<String,String> umengEvent = new HashMap<String,String>();
                // The label joins the activity id, that activity's name looked up by id, the
                // product id and the product name; the same string is built again for Mixpanel
                // below.
                umengEvent.put("from_activity", StringUtil.arg2String(product.activityId,HtActivity.getActivityByID(product.activityId).name,product.product_id, product.name));
                UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);

                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_activity", StringUtil.arg2String(product.activityId,HtActivity.getActivityByID(product.activityId).name,product.product_id, product.name));
                HiApplication.privarel.startActivity(productDetailIntent);
            }
        });
    }
}
