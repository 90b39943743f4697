/*
 * Builds the booking summary card for one product. onCreateView inflates the layout and fetches
 * the shared HTProductDataHolder for productId from DataProvider. It then runs initView, which
 * fills the cover, name and price views, and initInfoItemViews, which appends title/value rows
 * into the info card container. productId must be set before the view is created, since the lookup
 * keys on it. Product type "18" swaps the normal price views for gta_price and uses its own row
 * set; type "15" adds a room count row.
 */
package cc.privarel.travel.view.booking.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.Map;

public class BookingCardFragment extends BaseFragment {
    /**
     * Root view from onCreateView; both init methods find their children in it, so they must run
     * only after inflation.
     */
    private View view;

    /**
     * Public key, assigned by the creator before onCreateView runs; it selects which holder
     * DataProvider returns.
     */
    public String productId;
    private HTProductDataHolder productDataHolder;

    /**
     * Container that initInfoItemViews appends rows to; it is found in initView, which is why
     * initView runs first.
     */
    private LinearLayout infoCardLinearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.booking_fragment_booking_card, container, false);
        // Fetched before the init calls because both read productDetail and the booking data from
        // this holder.
        productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);

        initView();
        initInfoItemViews();

        return this.view;
    }

    private void initView() {
        infoCardLinearLayout = (LinearLayout) view.findViewById(R.id.info_card_container);

        HTImageView productCover = (HTImageView) view.findViewById(R.id.booking_product_cover);
        // The cover is requested at 110 by 72 dp, converted to pixels for the current screen.
        productCover.loadImage(productDataHolder.productDetail.images.cover.image_url, LocalDisplay.dp2px(110), LocalDisplay.dp2px(72));

        TextView productName = (TextView) view.findViewById(R.id.booking_product_name);
        productName.setText(productDataHolder.productDetail.description.name);

        TextView productMarketPrice = (TextView) view.findViewById(R.id.booking_product_market_price);
        // Adds the strike-through flag, keeping any paint flags already on the TextView.
        productMarketPrice.setPaintFlags(productMarketPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Without productDetail or show_prices both price views are hidden; otherwise each price
        // is shown with a ￥ prefix, or hidden on its own when its value is null.
        if (productDataHolder.productDetail != null && productDataHolder.productDetail.show_prices != null){
            if (productDataHolder.productDetail.show_prices.orig_price != null){
                productMarketPrice.setText("￥" + productDataHolder.productDetail.show_prices.orig_price);
            }else{
                view.findViewById(R.id.booking_product_market_price).setVisibility(View.GONE);
            }

            if (productDataHolder.productDetail.show_prices.price != null){
                TextView productPrice = (TextView) view.findViewById(R.id.booking_product_price);
                productPrice.setText("￥" + productDataHolder.productDetail.show_prices.price);
            }else{
                view.findViewById(R.id.booking_product_price).setVisibility(View.GONE);
            }
        }else{
            view.findViewById(R.id.booking_product_price).setVisibility(View.GONE);
            view.findViewById(R.id.booking_product_market_price).setVisibility(View.GONE);
        }

        //酒店的价格显示
        if (productDataHolder.productDetail.type.equals("18")){
            // For type "18" this runs after the branch above, so it hides both normal prices
            // whatever that branch decided and shows gta_price, whose text is set later in
            // initInfoItemViews.
            view.findViewById(R.id.booking_product_market_price_title).setVisibility(View.GONE);
            view.findViewById(R.id.gta_price).setVisibility(View.VISIBLE);
            view.findViewById(R.id.booking_product_price).setVisibility(View.GONE);
            view.findViewById(R.id.booking_product_market_price).setVisibility(View.GONE);
        }
    }

    /**
     * Rows appear in the order added. Types other than "18" get one row per entry of
     * getBookingPreviewInfo(), in that map's iteration order. Type "15" then adds a room count
     * row. Type "18" adds check-in, check-out with night count and room type, then the rows of
     * getBookingPreviewInfo called with a title string.
     */
    private void initInfoItemViews() {
        //type==18 以外的产品展示预订信息
        if (!productDataHolder.productDetail.type.equals("18")){
            Map<String, String> infoItemMap = productDataHolder.getBookingPreviewInfo();
            for (String title : infoItemMap.keySet()){
                //酒店展示时，把体验日期隐藏
                if (productDataHolder.productDetail.type.equals("18") && title.equals("体验日期")){
                    continue;
                }
                // Each row is a fresh inflation of the same item layout, filled with the map key
                // as title and its value as text.
                LinearLayout infoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.booking_info_item_fragment, null);
                ((TextView)infoItem.findViewById(R.id.info_title)).setText(title);
                ((TextView)infoItem.findViewById(R.id.info_value)).setText(infoItemMap.get(title));

                infoCardLinearLayout.addView(infoItem);
            }
        }

        if (productDataHolder.productDetail.type.equals("15")){
            // Room count is roomNum followed by the unit character, so a roomNum of 2 shows "2间".
            LinearLayout infoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.booking_info_item_fragment, null);
            ((TextView)infoItem.findViewById(R.id.info_title)).setText("房间数");
            ((TextView)infoItem.findViewById(R.id.info_value)).setText(productDataHolder.roomNum + "间");

            infoCardLinearLayout.addView(infoItem);
        }

        if (productDataHolder.productDetail.type.equals("18")){
            LinearLayout infoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.booking_info_item_fragment, null);
            ((TextView)infoItem.findViewById(R.id.info_title)).setText("入住日期");
            ((TextView)infoItem.findViewById(R.id.info_value)).setText(DateHelper.dateToString(productDataHolder.filtrate.check_in_date));
            infoCardLinearLayout.addView(infoItem);

            // The check-out value joins the formatted date with the night count: filtrate.day of 3
            // gives the date followed by " 共3晚". %d needs an integer type, or String.format throws
            // IllegalFormatConversionException.
            infoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.booking_info_item_fragment, null);
            ((TextView)infoItem.findViewById(R.id.info_title)).setText("退房日期");
            ((TextView)infoItem.findViewById(R.id.info_value)).setText(String.format("%s 共%d晚",
                    DateHelper.dateToString(productDataHolder.filtrate.check_out_date), productDataHolder.filtrate.day));
            infoCardLinearLayout.addView(infoItem);

            // The room type row always shows a quantity of one after the room name.
            infoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.booking_info_item_fragment, null);
            ((TextView)infoItem.findViewById(R.id.info_title)).setText("选择房型");
            ((TextView)infoItem.findViewById(R.id.info_value)).setText(String.format(" %s x 1间", productDataHolder.room.name));
            infoCardLinearLayout.addView(infoItem);

            ((TextView)view.findViewById(R.id.gta_price)).setText(String.format("￥%d,含%s",
                    productDataHolder.room.price, "税和服务费"));

            Map<String, String> infoItemMap = productDataHolder.getBookingPreviewInfo("入住人数");
            for (String title : infoItemMap.keySet()){
                infoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.booking_info_item_fragment, null);
                ((TextView)infoItem.findViewById(R.id.info_title)).setText(title);
                ((TextView)infoItem.findViewById(R.id.info_value)).setText(infoItemMap.get(title));

                infoCardLinearLayout.addView(infoItem);
            }
        }
    }
}
