/*
 * Shows up to four discount cards for the current city as child fragments inside discount_ll, plus
 * a title and a load-more area that opens DiscountGroupActivity. onCreateView finds the views and
 * calls upData, which reads "cityInfo" from DataProvider and hides the whole discountRl block when
 * there is nothing to show. Each card is a DiscountRoughFragment that is given its HTDiscount
 * before being added, and all cards go in one child transaction.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.DiscountGroupActivity;

import java.util.ArrayList;
import java.util.List;

public class DiscountFragment extends BaseFragment {
    private View view;
    public List<HTDiscount> discounts;
    private ArrayList<ImageView> dotList;
    public ViewPager vp;
    public TextView titleTv;
    public LinearLayout dots;
    private HTCityInfo cityInfo;
    public RelativeLayout loadMore;
    public RelativeLayout discountRl;
    public LinearLayout discountLl;
    public int fragmentPosetion;
    public ArrayList<DiscountRoughFragment> discountList;
    public FragmentTransaction fragmentTransaction;
    public ObservableScrollView scroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_fragment_discount, null);
        discountRl = (RelativeLayout) view.findViewById(R.id.discount_rl);
        loadMore = (RelativeLayout) view.findViewById(R.id.load_more_rl);
        discountLl = (LinearLayout) view.findViewById(R.id.discount_ll);
        titleTv = (TextView) view.findViewById(R.id.fragment_title);

        upData();

        return view;
    }

    public void upData(){
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");

        // A missing cityInfo, a null discounts list or an empty one all hide the block, and in
        // that case no load-more listener is set.
        if ((cityInfo == null) || (cityInfo.discounts == null) || (cityInfo.discounts.size() == 0)){
            discountRl.setVisibility(View.GONE);
        }else {
            discountRl.setVisibility(View.VISIBLE);

            titleTv.setText(cityInfo.city_info.cn_name + "购物折扣券");

            fragmentTransaction = getChildFragmentManager().beginTransaction();
            // Clears the container's views before the new cards are added to it.
            discountLl.removeAllViews();
            discountList = new ArrayList<>();

            // show at most four discounts
            int index = 1;
            discounts = cityInfo.discounts;
            for (HTDiscount discount : discounts) {
                // index starts at 1 and is checked before it grows, so cards are added at 1, 2, 3
                // and 4; the fifth discount sees 5 > 4 and the loop stops. Two discounts give two
                // cards.
                if (index > 4) break;
                index++;
                DiscountRoughFragment discountFragment = new DiscountRoughFragment();
                // Must be set before the transaction adds the fragment, because
                // DiscountRoughFragment returns no view when discount is null.
                discountFragment.discount = discount;
                discountList.add(discountFragment);

                fragmentTransaction.add(R.id.discount_ll, discountFragment);
            }
            // commitAllowingStateLoss lets the commit go through even after the host state is
            // saved, at the cost of losing the change if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();

            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent info = new Intent(getContext(), DiscountGroupActivity.class);
                    getActivity().startActivity(info);
                }
            });
        }
    }
}
