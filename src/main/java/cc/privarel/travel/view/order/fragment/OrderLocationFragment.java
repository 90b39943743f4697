/*
 * Shows one place's details (name, English name, address, opening and closing times, pass benefit)
 * from an HTLandinfo that newInstance stores in the arguments and onCreate reads back.
 * onCreateView fills each row and hides any row whose text is empty, and makes the whole card open
 * a map for the place. When the host is ProductUsageActivity, each instance measures its own
 * height after the first layout and appends it to the activity's heightList. The instance whose
 * height completes that list calls the activity's initHeight.
 */
package cc.privarel.travel.view.order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTLandinfo;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.home.cityFragment.BanerFragment;
import cc.privarel.travel.view.product.activity.ProductUsageActivity;

/**
 * Use the {@link OrderLocationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OrderLocationFragment extends BanerFragment {
    /**
     * Bundle key under which newInstance stores the HTLandinfo and onCreate reads it back; both
     * must use the same key.
     */
    private static final String LANDINFO = "landInfo";

    private HTLandinfo landinfo;
    private View view;
    /**
     * Pixel height measured after the first layout; it stays 0 until then, and always 0 when the
     * host is not ProductUsageActivity, because only that case registers the listener.
     */
    private int height;

    public static OrderLocationFragment newInstance(HTLandinfo landinfo) {
        OrderLocationFragment fragment = new OrderLocationFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable in the arguments, so the framework hands it back when it
        // re-creates the fragment.
        args.putSerializable(LANDINFO, landinfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so state
     * travels in the arguments and not in constructor parameters.
     */
    public OrderLocationFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments landinfo stays null, and onCreateView reads its fields directly, so
        // instances must come from newInstance.
        if (getArguments() != null) {
            landinfo = (HTLandinfo) getArguments().getSerializable(LANDINFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_order_location, container, false);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView en_name = (TextView) view.findViewById(R.id.en_name);
        TextView address = (TextView) view.findViewById(R.id.address);
        LinearLayout open_time_ll = (LinearLayout) view.findViewById(R.id.open_time_ll);
        LinearLayout close_time_ll = (LinearLayout) view.findViewById(R.id.close_time_ll);
        LinearLayout pass_benefit_ll = (LinearLayout) view.findViewById(R.id.pass_benefit_ll);
        TextView open_time_tv = (TextView) view.findViewById(R.id.open_time_tv);
        TextView close_time_tv = (TextView) view.findViewById(R.id.close_time_tv);
        TextView pass_benefit_tv = (TextView) view.findViewById(R.id.pass_benefit_tv);

        // Each text field follows the same rule: show it when non-empty, otherwise hide its view.
        if (StringUtil.isNotEmpty(landinfo.name)) {
            name.setText(landinfo.name);
        } else {
            name.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(landinfo.en_name)) {
            en_name.setText(landinfo.en_name);
        } else {
            en_name.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(landinfo.address)) {
            address.setText(landinfo.address);
        } else {
            address.setVisibility(View.GONE);
        }

        // For times and pass benefit the whole LinearLayout row is hidden, so its label disappears
        // together with the empty value.
        if (StringUtil.isNotEmpty(landinfo.open_time)) {
            open_time_tv.setText(landinfo.open_time);
        } else {
            open_time_ll.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(landinfo.close_time)) {
            close_time_tv.setText(landinfo.close_time);
        } else {
            close_time_ll.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(landinfo.pass_benefit)) {
            pass_benefit_tv.setText(landinfo.pass_benefit);
        } else {
            pass_benefit_ll.setVisibility(View.GONE);
        }

        // The click is set on the root view, so a tap anywhere on the card opens the map with the
        // place's coordinates, English name and address.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.showMapView(getActivity(), landinfo.location_latlng, landinfo.en_name, landinfo.address);
            }
        });

        if (getActivity() instanceof ProductUsageActivity) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A global layout listener fires on every layout pass; removing it first makes
                    // each fragment report its height only once, which keeps heightList in step
                    // with the count of places.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    height = view.getHeight();
                    ProductUsageActivity activity = (ProductUsageActivity) getActivity();
                    activity.heightList.add(height);
                    // initHeight runs only when the sizes become equal: with three places in
                    // land_info_list, the first two reports only add to heightList and the third
                    // triggers it.
                    if (activity.heightList.size() == activity.land_info_list.size()) {
                        activity.initHeight();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Returns 0 until the first layout has been measured.
     */
    public int getHeight() {
        return height;
    }
}
