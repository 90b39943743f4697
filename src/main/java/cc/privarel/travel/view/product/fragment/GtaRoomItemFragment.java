/*
 * Shows one hotel room category as a list row, with its name, its nightly price, a special-offer
 * marker and a buy button. The owner must set room and activity before onCreateView, since
 * initView reads both. Tapping buy checks login through AccountManager. A logged-in user gets
 * CHECKOUT events posted to Umeng and Mixpanel, then the shared HTProductDataHolder for the
 * product is filled with the filter, passenger counts and room before BookingActivity opens.
 * Otherwise LoginActivity opens and nothing is stored.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HtGtaRoomCategoryItem;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.product.activity.GtaHotelActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

public class GtaRoomItemFragment extends BaseFragment {
    /**
     * Host activity that supplies the product id, product detail and filter; the owner sets it,
     * and goOrder reassigns it from getActivity.
     */
    public GtaHotelActivity activity;

    /** The view */
    public View view;

    /** The data item */
    public HtGtaRoomCategoryItem room;

    /** The title of the room */
    public TextView title;

    /** Mark if the room price is special price */
    public ImageView specialPrice;

    /** The price of the room */
    public TextView price;
    /** Starts the booking of this room */
    public TextView buyBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_gta_room_adapter_item, container, false);

        title = (TextView) view.findViewById(R.id.room_name);
        specialPrice = (ImageView) view.findViewById(R.id.special_price);
        price = (TextView)view.findViewById(R.id.price);
        buyBtn = (TextView)view.findViewById(R.id.buy_btn);

        initView();

        return view;
    }

    private void initView(){
        title.setText(room.getRoomName());
        // Integer division of the total room price by the filter's day count, e.g. 900 over 3 days
        // shows "￥300"; a day count of 0 throws ArithmeticException.
        price.setText(String.format("￥%d", room.price / activity.filtrate.day));
        // Any non-empty offer code marks the price as a special price; a null or empty code hides
        // the marker.
        if(room.offer_code != null && room.offer_code.length() > 0) {
            specialPrice.setVisibility(View.VISIBLE);
        } else {
            specialPrice.setVisibility(View.GONE);
        }

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goOrder(room);
            }
        });
    }

    void goOrder(HtGtaRoomCategoryItem room){
        // Refreshes the host reference so that the click uses the activity currently attached.
        activity = (GtaHotelActivity)getActivity();
        if(AccountManager.getInstance().isLogined())
        {
            Toast.makeText(activity.getApplicationContext(), "准备进入下单页面", Toast.LENGTH_SHORT).show();

            // The same product label, built from the id and the product name, goes to both Umeng
            // and Mixpanel under the CHECKOUT event.
            umengEvent.put("product" , StringUtil.arg2String(activity.product_id, activity.productDetail.description.name));
            UmengEvent.postUmengEvent(UmengEvent.CHECKOUT, umengEvent);
            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CHECKOUT, "product" , StringUtil.arg2String(activity.product_id, activity.productDetail.description.name));

            enterBookingActivity(room);

        }
        else
        {
            Intent myFavouriteProductIntent = new Intent(activity, LoginActivity.class);
            activity.startActivity(myFavouriteProductIntent);
        }
    }

    /** 进入订单详情页面 */
    private void enterBookingActivity(HtGtaRoomCategoryItem room) {
        Intent forward = new Intent(activity, BookingActivity.class);
        forward.putExtra("product_id", activity.product_id);

        HTProductDataHolder dataHolder = DataProvider.getInstance().getProductDataHolder(activity.product_id);
        dataHolder.updateFiltrate(activity.filtrate);
        // Passenger counts are written under keys "2" and "3": the adult count and the number of
        // child ages, with a null child list counted as 0.
        dataHolder.changePaxQtyDesc("2", activity.filtrate.adults);
        dataHolder.changePaxQtyDesc("3", activity.filtrate.childAges == null ? 0:activity.filtrate.childAges.size());

        // Only the product id goes in the intent; the filter, counts and room are left in the
        // shared holder under that id before the activity starts.
        dataHolder.updateRoom(room);

        activity.startActivity(forward);
    }

}
