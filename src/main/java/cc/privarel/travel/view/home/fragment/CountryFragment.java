/*
 * Shows details for the destination stored in DataProvider under "city": a banner, recommended
 * product groups, product groups, cities and a footer, built as one mixed list for
 * CountryDetailAdapter. onResume calls upData, which requests the country only when the
 * destination code has changed or needLoad is set. loadCountry parses the response and builds the
 * list in a fixed order, then initView binds it and slides the title bar as the list scrolls.
 * needLoad starts true, is cleared after a success and is set again on detach, so a reattached
 * fragment reloads. Tapping the title flips the arrow and asks HomeActivity's location fragment to
 * show or hide the city picker.
 */
package cc.privarel.travel.view.home.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.CountryDetailAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTCountry;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CountryFragment extends BaseFragment {
    public View view;
    public RecyclerView recycler;
    public HTCountry country;
    /**
     * Holds String section markers such as "countryBanner" mixed with model objects, in display
     * order.
     */
    public ArrayList<Object> list = new ArrayList<>();
    public HTDestination destination;
    public HTDestination newDestination;
    public TextView location_fragment_titlt_tv; // 城市标题
    private LoadingFragment loadingFragment;
    public CountryDetailAdapter adapter;
    private LoadFailedFragment loadFailedFragment;
    /**
     * Rebuilt by initRecommendGroup. It holds title arrays, products and group objects in display
     * order.
     */
    public ArrayList<Object> recommend_groups_view_list = new ArrayList<>();
    public ArrayList<Object> recommend_groups_groups = new ArrayList<>();
    public ArrayList<Object> product_groups_groups = new ArrayList<>();
    private ImageView location_select_btn;
    /**
     * Flipped after each title tap and used to choose the arrow icon.
     */
    private boolean isExpand = false;
    private RelativeLayout title_rl;
    private boolean needLoad = true;
    /**
     * Running sum of vertical scroll deltas since the adapter was last set.
     */
    public int scrollY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_country, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.country_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        title_rl = (RelativeLayout) view.findViewById(R.id.title_rl);
        location_select_btn = (ImageView) view.findViewById(R.id.location_select_btn);
        title_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the state before the flip: collapsed shows the up arrow,
                // expanded shows the down arrow.
                if (isExpand) {
                    location_select_btn.setImageDrawable(getResources().getDrawable(R.mipmap.city_select_down_btn));
                } else {
                    location_select_btn.setImageDrawable(getResources().getDrawable(R.mipmap.city_select_up_btn));
                }
                ((HomeActivity) getActivity()).blankLocationFragment.hideOrShowCitySelectNFragment();
                isExpand = !isExpand;
            }
        });

        // Looked up in the layout's child container, unlike the failure view, which is created and
        // added below.
        loadingFragment = (LoadingFragment) getChildFragmentManager().findFragmentById(R.id.loading_fragment);

        loadFailedFragment = new ReloadFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        upData();
    }

    @Override
    public void onDetach() {
        // Forces the next upData to reload even if the destination code is unchanged.
        needLoad = true;
        super.onDetach();
    }

    public void upData() {
        // A destination must already be stored under "city", because its code is read below.
        newDestination = (HTDestination) DataProvider.getInstance().get("city");
        if (destination != null) {
            // Same code and already loaded: only the spinner is hidden, and the existing adapter
            // stays.
            if (destination.code.equals(newDestination.code) && !needLoad)
                loadingFragment.hideMe();
            else
                loadCountry();
        } else {
            loadCountry();
        }
    }

    private void loadCountry() {
        loadingFragment.showMe();
        Map<String, String> params = new HashMap<>();
        // Built from newDestination. destination is updated only on success, so after a failure
        // the next upData requests again.
        params.put("country_code", newDestination.code);
        String url = URLHelper.createUrl(URLProvider.countryDetailURL, params);
        VolleyRequestManager.getInstance().get(true, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt gives 0 when "code" is absent, so a missing code takes the failure
                // branch.
                if (response.optInt("code") == 200) {
                    needLoad = false;
                    destination = newDestination;
                    JSONObject data = response.optJSONObject("data");

                    country = JSON.parseObject(data.toString(), HTCountry.class);
                    // Hands the country's products to DataProvider before the list is rebuilt.
                    DataProvider.getInstance().putProduct(country.products);
                    list.clear();

                    /**
                     * country 页面排序顺序 :
                     * 1. Country banner
                     * 2. 国家 recommend_groups
                     * 3. Country groups
                     * 4. Country city
                     * 5. 底部
                     */
                    list.add("countryBanner");
                    /* 目的地首页推荐商品枚举页 */
                    if (country.recommend_groups.size() > 0) {
                        // Recommended rows are placed right after the banner marker.
                        initRecommendGroup();
                        list.addAll(recommend_groups_view_list);
                    }
                    if (country.groups.size() > 0) {
                        list.add("countryGroups");

                        /** 添加专属小秘书 */
                        if (DataProvider.getInstance().get("secretary") != null) {
                            // The secretary row sits between the "countryGroups" marker and the
                            // groups, and only when there are groups.
                            HtSecretary secretary = (HtSecretary) DataProvider.getInstance().get("secretary");
                            list.add(secretary);
                        }

                        list.addAll(country.groups);
                    }

                    // The cities marker is added only when there are cities. The footer marker
                    // below is always the last entry.
                    if (country.cities.size() > 0) {
                        list.add("countryCities");
                        list.addAll(country.cities);
                    }

                    list.add("countryDetailBottom");
                    // On a code other than 200 a toast and the failure view show; needLoad stays
                    // true.
                    loadingFragment.hideMe();
                    // Each success builds a new adapter and resets the scroll offset.
                    initView();
                } else {
                    Toast toast = Toast.makeText(getActivity(), "目的地数据出错", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    loadFailedFragment.showMe();
                    loadingFragment.hideMe();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
                loadingFragment.hideMe();
            }
        });
    }

    private void initRecommendGroup() {
        recommend_groups_view_list.clear();
        product_groups_groups.clear();
        for (HTProductGroup recommendGroup : country.recommend_groups) {
            // One String[] row per group, holding name, summary and type.
            String[] title = {"", "", ""};
            title[0] = recommendGroup.name;
            title[1] = recommendGroup.summary;
            title[2] = recommendGroup.type;
            recommend_groups_view_list.add(title);
            ArrayList<HTProduct> productList = getRecommendGroup(recommendGroup.product_ids);
            // product_count must be a numeric string, because parseInt throws on anything else.
            int product_count = Integer.parseInt(recommendGroup.product_count);
            // Compared with the id count, not with the products found. If some ids have no
            // product, the sublist is cut to the products found.
            if (product_count >= recommendGroup.product_ids.size()) {
                recommend_groups_view_list.addAll(productList);
                continue;
            } else {
                // Example: 5 ids, all found, and a count of 3 give the first 3 products followed
                // by the group object marked isRecommend. A count of 5 or more would list all 5
                // products and add no group row.
                recommend_groups_view_list.addAll(productList.subList(0, Math.min(product_count, productList.size())));
                recommendGroup.isRecommend = true;
                recommend_groups_view_list.add(recommendGroup);
            }
        }
    }

    /**
     * Walks the ids in order and takes the first product with a matching id from country.products.
     * Ids with no match are skipped, so the result can be shorter than the id list.
     */
    private ArrayList<HTProduct> getRecommendGroup(ArrayList<String> product_ids) {
        ArrayList<HTProduct> productList = new ArrayList<>();
        boolean flag = true;
        for (String product_id : product_ids) {
            for (HTProduct product : country.products) {
                if (product_id.equals(product.product_id)) {
                    // Only the first product found is marked firstInList. The flags are set on the
                    // shared objects in country.products.
                    if (flag) {
                        product.firstInList = true;
                        flag = flag ? false : true;
                    }

                    product.fromCountry = true;
                    productList.add(product);
                    break;
                }
            }
        }

        return productList;
    }

    private void initView() {

        location_fragment_titlt_tv = (TextView) view.findViewById(R.id.location_fragment_titlt_tv);
        location_fragment_titlt_tv.setText(newDestination.cn_name);
        title_rl.setFocusable(true);
        // A new adapter is built over the current country and list, with isAdded passed along.
        adapter = new CountryDetailAdapter(getActivity(), country, list, isAdded());
        scrollY = 0;
        // The title is moved back to the top to match the reset scroll offset.
        title_rl.setY(0);
        recycler.setAdapter(adapter);
        // setOnScrollListener replaces any earlier listener, so repeated initView calls do not
        // stack listeners.
        recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollY += dy;
                // The title moves up by the scrolled distance; for example, after scrolling 120 px
                // down it sits at y = -120. A negative total leaves it where it was.
                if (scrollY >= 0) {
                    title_rl.setY(-scrollY);
                }
            }
        });
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Retries through upData, so the same code and needLoad check applies.
         */
        @Override
        public void reload() {
            ((CountryFragment) getParentFragment()).upData();
        }
    }
}
