/*
 * Builds the home tab's mixed list from cached home info, or fetches the home info when none is
 * cached. initView reads "homeInfo" from DataProvider. When it is present, initView flattens it
 * into one list for HomeFirstTabAdapter and hides the loading view. When it is absent, reloadData
 * requests it, caches it with its products and calls initView again. A null parse or a network
 * error shows the failure view, whose retry calls reloadData.
 */
package cc.privarel.travel.view.home.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.HomeFirstTabAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTDestinationGroup;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtHomeInfo;
import cc.privarel.travel.models.HtRecommend;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityListNewFragment extends BaseFragment {
    private RecyclerView cityList;
    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;

    private List<HTProductGroup> groups;
    private List<HTDestinationGroup> destination_groups;

    private List<HtRecommend> recommends;
    public HomeFirstTabAdapter adapter;
    /**
     * Mixed row list: the recommends list and the destination-group list each form one element,
     * then each group is followed by its products, e.g. [recommends, destinations, groupA, pA1,
     * pA2, groupB, pB1].
     */
    private List<Object> dataList;

    public RelativeLayout giveCoupon;

    public ArrayList<Object> cityListDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_city_list_new, null);
        cityListDate = new ArrayList<>();
        cityList = (RecyclerView) view.findViewById(R.id.city_list_recycler);
        cityList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The failure screen's retry button calls back into this fragment's load.
        loadFailedFragment = new ReloadFragment();
        loadingFragment = (LoadingFragment) getChildFragmentManager().findFragmentById(R.id.loading_fragment);
        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
        initView();
        return view;
    }

    /**
     * Resets every list first, so a second call from reloadData rebuilds the data instead of
     * appending to the old list.
     */
    void initView() {
        HtHomeInfo homeInfo = (HtHomeInfo) DataProvider.getInstance().get("homeInfo");
        recommends = new ArrayList<>();
        destination_groups = new ArrayList<>();
        groups = new ArrayList<>();
        dataList = new ArrayList<>();
        // The loading view stays shown until the fetched data comes back through initView.
        if (homeInfo == null) {
            reloadData();
        } else {
            if (homeInfo.recommends != null) {
                recommends = homeInfo.recommends;
                dataList.add(recommends);
            }
            if (homeInfo.destination_groups != null) {
                destination_groups = homeInfo.destination_groups;
                dataList.add(destination_groups);
            }
            if (homeInfo.groups != null) {
                groups = homeInfo.groups;
                for (HTProductGroup group : groups) {
                    dataList.add(group);
                    // Products are looked up by id among those cached through putProduct;
                    // reloadData caches them before it calls initView again.
                    dataList.addAll(DataProvider.getInstance().getProducts(group.product_ids));
                }
            }
            // The cast means this fragment must be hosted by HomeActivity.
            adapter = new HomeFirstTabAdapter(dataList,(HomeActivity)getActivity());
            cityList.setAdapter(adapter);
            loadingFragment.hideMe();
        }
    }

    private void reloadData() {
        VolleyRequestManager.getInstance().get(true, URLProvider.homeV2Url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                HtHomeInfo homeInfo = JSON.parseObject(response.optString("data"), HtHomeInfo.class);
                // A response with no usable data is handled like a network error.
                if (homeInfo == null) {
                    loadFailedFragment.showMe();
                    return;
                }
                // Caching comes before initView because initView reads both the home info and the
                // products from DataProvider.
                DataProvider.getInstance().put("homeInfo", homeInfo);
                DataProvider.getInstance().putProduct(homeInfo.products);
                initView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            ((CityListNewFragment) getParentFragment()).reloadData();
        }
    }
}
