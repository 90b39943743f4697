/*
 * Shows one pickup point of a combo voucher: the group's title, the point's address, and a tap
 * that opens the map for that point. OrderVoucherComboFragment creates one per point and assigns
 * its public fields before adding it.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTLandinfo;
import cc.privarel.travel.models.HTLandinfoGroup;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.util.IntentHelper;

/**
 * The host must set order, landInfo, landInfoItem and voucher before the view is created, because
 * initView dereferences landInfo and landInfoItem with no null check; they are kept in the saved
 * state for a re-created fragment.
 */
public class OrderVoucherComboExchangeFragment extends BaseFragment{
    public View view;
    private TextView title;
    private TextView info;
    public HTOrder order;
    public HTLandinfoGroup landInfo;
    public HTLandinfo landInfoItem;
    public HtVoucher voucher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are restored only on re-creation; on a first creation they keep whatever the
        // host assigned before adding the fragment.
        if (savedInstanceState != null) {
            order = (HTOrder) savedInstanceState.getSerializable("order");
            landInfo = (HTLandinfoGroup) savedInstanceState.getSerializable("landInfo");
            landInfoItem = (HTLandinfo) savedInstanceState.getSerializable("landInfoItem");
            voucher = (HtVoucher) savedInstanceState.getSerializable("voucher");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads.
        outState.putSerializable("order", order);
        outState.putSerializable("landInfo", landInfo);
        outState.putSerializable("landInfoItem", landInfoItem);
        outState.putSerializable("voucher", voucher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.order_voucher_combo_exchange_fragment, container, false);
        title = (TextView) view.findViewById(R.id.exchange_title);
        info = (TextView) view.findViewById(R.id.exchange_info);
        // initView must run after both TextViews are looked up, because it writes into them.
        initView();
        return view;
    }

    /**
     * The title comes from the group and the address from the single point. A tap passes that
     * point's coordinates, English name and address to the map.
     */
    public void initView(){
        title.setText(landInfo.title);
        info.setText(landInfoItem.address);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.showMapView(getActivity(), landInfoItem.location_latlng, landInfoItem.en_name, landInfoItem.address);
            }
        });
    }
}
