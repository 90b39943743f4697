/*
 * Builds a city's home page: a cover with the city name that opens the favourites screen, a
 * hot-search child fragment, and a list that mixes cached activities with product groups loaded
 * from the server. onCreate hands its own arguments bundle to the hot-search child. onCreateView
 * binds the views, attaches both child fragments and starts the group request while groupData is
 * null. On success, initView stores the groups, caches them, passes them to the hot-search child
 * and calls initData, which fills the header, wires the favourites block, builds the list and
 * hides the loading overlay. Any load failure shows the failure child, and its reload repeats the
 * same two steps.
 */
package cc.privarel.travel.view.city.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtActivity;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.city.activity.CityGroupDetailActivity;
import cc.privarel.travel.view.city.activity.EmptyFavouriteListActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.request.JsonData;
import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductGroupListFragment extends BaseFragment {

    private HTDestination city;
    public ListView listView;
    private LinearLayout myFavouriteBlock;

    private HTImageView favouriteCover;
    private TextView favouriteCityName;
    private ImageView favouriteBorder;

    private JsonData groupData;
    private List<HTProductGroup> groupList;

    private LoadFailedFragment loadFailedFragment;
    /**
     * Created with the field so it exists before onCreate gives it arguments.
     */
    private CityHotSearchFragment cityHotSearchFragment = new CityHotSearchFragment();

    public RelativeLayout loading;
    private ImageView loadingCircle;
    /**
     * Loaded in onCreate, once the fragment is attached and getContext() is available.
     */
    private Animation loadingA;
    public ObservableScrollView obScrollV;
    public ObservableScrollView.OnScrollListener listener;
    public View.OnTouchListener touchListener;
    /**
     * Handler() binds to the looper of the thread that builds the fragment; it is used only to
     * delay hiding the loading overlay.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private Bundle dataBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingA = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        dataBundle = getArguments();
        city = (HTDestination) dataBundle.getSerializable("city");
        // The child receives this same Bundle instance, so both fragments read the same "city"
        // entry.
        dataBundle.putSerializable("city", city);
        cityHotSearchFragment.setArguments(dataBundle);
    }

    /*===========================Init Mothods===============================*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout root's own layout parameters are not
        // applied.
        View view = inflater.inflate(R.layout.city_fragment_product_group, null);
        loading = (RelativeLayout) view.findViewById(R.id.loading);
        loadingCircle = (ImageView) view.findViewById(R.id.loading_circle);
        listView = (ListView) view.findViewById(R.id.city_product_group_list);
        myFavouriteBlock = (LinearLayout) view.findViewById(R.id.my_favourite_block);
        favouriteCover = (HTImageView) view.findViewById(R.id.city_favourite_cover);
        favouriteCityName = (TextView) view.findViewById(R.id.city_favourite_city_name);
        favouriteBorder = (ImageView) view.findViewById(R.id.city_favourite_border);
        obScrollV = (ObservableScrollView) view.findViewById(R.id.city_scroll_view);
        // The listener is a public field and must be assigned by the owner before the view is
        // created, or this call installs whatever it holds at that moment.
        obScrollV.setOnScrollListener(listener);

        loadingCircle.startAnimation(loadingA);
        // The child fragments are replaced on every view creation, so a rebuilt view never holds
        // two hot-search fragments.
        getChildFragmentManager().beginTransaction().replace(R.id.city_top_search_fragment, cityHotSearchFragment, "topSearch").commit();

        loadFailedFragment = new ReloadFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        // On the first view only the request runs, because groupList is still null. On a later
        // view, groups loaded earlier are shown at once by initData while the request also runs
        // again.
        if (groupData == null) {
            initView();
        }
        if (groupList != null) {
            initData();
        }

        return view;
    }

    public void initView() {
        Map<String, String> param = new HashMap<>();
        param.put("city_code", city.code);
        VolleyRequestManager.getInstance().post(URLProvider.productGroupsURL, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response's "data" field holds the JSON array of groups, which fastjson maps
                // onto HTProductGroup.
                groupList = JSON.parseArray(response.opt("data").toString(), HTProductGroup.class);
                Log.e("list", groupList.toString());
                // Cached under "cityAllProducts" so other screens can read the same list without
                // another request.
                DataProvider.getInstance().put("cityAllProducts", groupList);
                cityHotSearchFragment.updateProductGroups(groupList);

                initData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    public void initData() {
        // The cover spans the screen width and is 291 design dp high.
        favouriteCover.loadImage(city.cover_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(291));
        favouriteCityName.setText(city.cn_name);
        // The underline width grows with the name. For a 3-character name it is 60 × (3 + 2) − 40
        // = 260 px, and it is 1 px high with a 36 px top margin. LayoutParams values are raw
        // pixels.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(60 * (city.cn_name.length() + 2) - 40, 1);
        llp.topMargin = 36;
        favouriteBorder.setLayoutParams(llp);

        // The runnable is shared by all the favourites paths: it is run at once on failure and
        // posted 300 ms after a successful launch.
        final Runnable hideLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                loadingCircle.clearAnimation();
            }
        };

        myFavouriteBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the block stops repeated taps from starting parallel requests. It is
                // enabled again on each exit path below.
                myFavouriteBlock.setEnabled(false);
                loading.setVisibility(View.VISIBLE);
                loadingCircle.startAnimation(loadingA);

                if (AccountManager.getInstance().isLogined()) {
                    final Intent myFavouriteProductIntent = new Intent(getContext(), CityGroupDetailActivity.class);
                    myFavouriteProductIntent.putExtra("goWhere", "favourite");
                    myFavouriteProductIntent.putExtra("favouriteCity", city);

                    String sUserID = AccountManager.getInstance().currentAccount.getUserId();
                    String sCityCode = city.code;

                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("customer_id", sUserID);
                    parameters.put("city_code", sCityCode);
                    final String url = URLProvider.createUrl(URLProvider.customerFavoriteURL, parameters);

                    VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONObject data = response.optJSONObject("data");
                            // A missing "data" object or a missing "products" key yields null,
                            // which is treated as a failure. An empty array instead opens the
                            // screen with isEmptyFavourite set to true.
                            ArrayList<HTProduct> favouriteProductList = (data == null || !data.has("products")) ? null : (ArrayList<HTProduct>) JSON.
                                    parseArray(data.optString("products"), HTProduct.class);
                            if (favouriteProductList == null) {
                                myFavouriteBlock.setEnabled(true);
                                hideLoadingRunnable.run();
                                loadFailedFragment.showMe();
                                return;
                            }
                            if (favouriteProductList.size() > 0) {
                                myFavouriteProductIntent.putExtra("favouriteProductList", favouriteProductList);
                                myFavouriteProductIntent.putExtra("isEmptyFavourite", false);
                            } else {
                                myFavouriteProductIntent.putExtra("isEmptyFavourite", true);
                            }
                            // The response can arrive after the fragment has left its activity,
                            // and Fragment.startActivity throws IllegalStateException when it is
                            // not attached.
                            if (!isAdded()) {
                                myFavouriteBlock.setEnabled(true);
                                return;
                            }
                            startActivity(myFavouriteProductIntent);
                            // Hiding the overlay is delayed 300 ms so that it stays visible while
                            // the new activity opens.
                            handler.postDelayed(hideLoadingRunnable, 300);
                            myFavouriteBlock.setEnabled(true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the block is enabled again, the loading overlay is
                            // hidden and the failure view is shown.
                            myFavouriteBlock.setEnabled(true);
                            hideLoadingRunnable.run();
                            loadFailedFragment.showMe();
                        }
                    });
                } else {
                    // When no one is logged in, no request is made and the empty-favourites screen
                    // opens directly with the city.
                    final Intent myFavouriteProductIntent = new Intent(getContext(), EmptyFavouriteListActivity.class);
                    myFavouriteProductIntent.putExtra("favouriteCity", city);
                    startActivity(myFavouriteProductIntent);

                    handler.postDelayed(hideLoadingRunnable, 300);
                    myFavouriteBlock.setEnabled(true);
                }

            }
        });

        List<Object> cityHomeDataList = new ArrayList<>();
        List<HtActivity> activityList = new ArrayList<>();
        // Activities are cached under the city code followed by "activities"; for example, code
        // "SH" gives the key "SHactivities". When nothing is cached, the list starts with no
        // activities.
        if (DataProvider.getInstance().get(city.code + "activities") != null) {
            activityList = (List<HtActivity>) DataProvider.getInstance().get(city.code + "activities");
        }
        // Activities come first and groups follow. Because the adapter holds plain Objects, its
        // view holder must handle both types.
        cityHomeDataList.addAll(activityList);
        cityHomeDataList.addAll(groupList);
        ListViewDataAdapter<Object> groupAdapter = new ListViewDataAdapter<>();
        // The view holder class is given this fragment plus the city code and Chinese name as
        // extra constructor arguments.
        groupAdapter.setViewHolderClass(this, ProductGroupListViewHolder.class, city.code, city.cn_name);
        groupAdapter.getDataList().addAll(cityHomeDataList);
        listView.setAdapter(groupAdapter);
        ListViewHelper.setListViewHeightBasedOnChildren(listView);
        // This runs after the helper has set a height, and it adds 120 dp of space below the last
        // row.
        listView.getLayoutParams().height += LocalDisplay.dp2px(120);
        groupAdapter.notifyDataSetChanged();

        // Each rebuild scrolls back to the top and then removes the loading overlay started in
        // onCreateView.
        obScrollV.setScrollY(0);
        loading.setVisibility(View.GONE);
        loadingCircle.clearAnimation();

    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            // The cast holds because this fragment is attached only as a child of
            // ProductGroupListFragment. The steps mirror the two checks in onCreateView.
            ProductGroupListFragment fragment = (ProductGroupListFragment) getParentFragment();
            if (fragment.groupData == null) {
                fragment.initView();
            }
            if (fragment.groupList != null) {
                fragment.initData();
            }
        }
    }
}
