/*
 * Shows the user's coupons as one vertical list. upDataView reads the coupon list cached in
 * DataProvider under "coupons", which UserFragment's coupon request fills. It puts available
 * coupons under a "coupon" marker and the rest under a "cannot" marker, then hands the mixed list
 * to CouponListAdapter. The list is built once per view creation, from whatever is cached at that
 * moment.
 */
package cc.privarel.travel.view.user.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.CouponListAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.util.DataProvider;

import java.util.ArrayList;

public class CouponListFragment extends BaseFragment {
    private View view;
    private RecyclerView recyclerView;
    /**
     * Mixed list of String section markers and HTCouponExt items, in display order.
     */
    private ArrayList<Object> dataList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.common_fragment_coupon_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.coupon_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        upDataView();
        return view;
    }


    public void upDataView() {
        // A missing cache entry becomes an empty list, so both markers are still added with no
        // coupons under them.
        ArrayList<HTCouponExt> couponList = (ArrayList<HTCouponExt>) DataProvider.getInstance().get("coupons");
        if (couponList == null) {
            couponList = new ArrayList<>();
        }
        ArrayList<HTCouponExt> normalList = new ArrayList<>();
        ArrayList<HTCouponExt> outDateList = new ArrayList<>();

        for (HTCouponExt coupon : couponList) {
            if (coupon.isAvailable()) {
                normalList.add(coupon);
            } else {
                outDateList.add(coupon);
            }
        }

        // Example: coupons A (available), B (not available) and C (available) give ["coupon", A,
        // C, "cannot", B], with the original order kept inside each group.
        dataList = new ArrayList<>();
        dataList.add("coupon");
        dataList.addAll(normalList);

        dataList.add("cannot");
        dataList.addAll(outDateList);

        CouponListAdapter couponListAdapter = new CouponListAdapter(getContext(), getActivity(), dataList);
        recyclerView.setAdapter(couponListAdapter);
    }


}
