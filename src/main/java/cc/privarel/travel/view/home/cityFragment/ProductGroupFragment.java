/*
 * Builds the city's product section: a list led by optional secretary and hot-sale rows and
 * followed by product groups, an all-products link, and a grid of hot search words. onCreateView
 * finds the views and calls upData, which reads "city" and "cityInfo" from DataProvider, fills
 * each group's products and merchants, and stores the filled groups back under "cityAllProducts".
 * List rows are drawn by ProductGroupListViewHolder with the city code and name; grid cells are
 * drawn by HotSearchViewHolder, whose taps open SearchActivity.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiGirdView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtCityHotSale;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.view.city.activity.CityAllProductsActivity;
import cc.privarel.travel.view.city.fragment.ProductGroupListViewHolder;
import cc.privarel.travel.view.search.SearchActivity;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.ArrayList;
import java.util.List;

public class ProductGroupFragment extends BaseFragment {
    private ListView listView;
    private HiGirdView hotSearchGird;
    private TextView hotSearchTitle;
    public HTDestination cityGet;
    public HTCityInfo cityInfo;
    private RelativeLayout allProduct;
    private List<HTProductGroup> groupList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_product_group, null);
        listView = (ListView) view.findViewById(R.id.city_product_group_list);
        hotSearchGird = (HiGirdView) view.findViewById(R.id.hot_search);
        hotSearchTitle = (TextView) view.findViewById(R.id.hot_search_title);
        allProduct = (RelativeLayout) view.findViewById(R.id.load_more_rl);

        upData();

        return view;
    }

    public void upData(){
        cityGet = (HTDestination) DataProvider.getInstance().get("city");
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");

        groupList = new ArrayList<HTProductGroup>();
        // Each group object is changed in place, so cityInfo.groups and groupList hold the same
        // filled objects.
        for (HTProductGroup group : cityInfo.groups) {
            group.products = DataProvider.getInstance().getGroupProduct(group);
            group.merchants = DataProvider.getInstance().getGroupMerchant(group);
            groupList.add(group);
        }

        // The stored list also holds groups with on_top equal to 1, which the visible list below
        // leaves out.
        DataProvider.getInstance().put("cityAllProducts", groupList);

        ListViewDataAdapter<Object> groupAdapter = new ListViewDataAdapter<Object>();
        // The city code and cn_name are passed along with the holder class and the fragment.
        groupAdapter.setViewHolderClass(this, ProductGroupListViewHolder.class, cityInfo.city_info.city_code, cityInfo.city_info.cn_name);
        // Row order follows insertion: secretary, then hot sale, then groups. With a secretary, no
        // hot sale, and groups marked on_top 0, 1 and 0, the list shows the secretary, the first
        // group and the third group.
        if (DataProvider.getInstance().get("secretary") != null) {
            HtSecretary secretary = (HtSecretary) DataProvider.getInstance().get("secretary");
            groupAdapter.getDataList().add(secretary);
        }

        // In location mode the hot-sale row is skipped entirely; otherwise it needs a stored
        // hotSale with at least one product.
        if (!DataProvider.getInstance().locationMode){
            HtCityHotSale cityHotSale = (HtCityHotSale) DataProvider.getInstance().get("hotSale");
            if (cityHotSale != null && cityHotSale.products.size() > 0) {
                groupAdapter.getDataList().add(cityHotSale);
            }
        }

        for (HTProductGroup group : cityInfo.groups) {
            // Groups with on_top equal to 1 are left out here but stay in cityAllProducts.
            if (group.on_top != 1) {
                groupAdapter.getDataList().add(group);
            }
        }

        allProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added; the city's city_info is passed as the "city"
                // extra.
                Intent allProductsIntent = new Intent(HiApplication.privarel, CityAllProductsActivity.class);
                allProductsIntent.putExtra("city", cityInfo.city_info);
                allProductsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HiApplication.privarel.startActivity(allProductsIntent);
            }
        });
        listView.setAdapter(groupAdapter);

        ListViewHelper.setListViewHeightBasedOnChildren(listView);
        // Adds 13 designed dp to the height the helper set from the rows.
        listView.getLayoutParams().height = listView.getLayoutParams().height + LocalDisplay.designedDP2px(13);

        // The title and the grid are shown or hidden together; a null or empty top_search hides
        // both.
        if (cityInfo.city_info.top_search != null && cityInfo.city_info.top_search.size() > 0) {
            hotSearchTitle.setVisibility(View.VISIBLE);
            hotSearchGird.setVisibility(View.VISIBLE);
            ListViewDataAdapter<String> hotSearchAdapter = new ListViewDataAdapter<String>();
            hotSearchAdapter.setViewHolderClass(this, HotSearchViewHolder.class);
            hotSearchAdapter.getDataList().addAll(cityInfo.city_info.top_search);
            hotSearchGird.setAdapter(hotSearchAdapter);
        }else {
            hotSearchTitle.setVisibility(View.GONE);
            hotSearchGird.setVisibility(View.GONE);
        }
    }

    private class HotSearchViewHolder extends ViewHolderBase<String> {
        private View view;
        private TextView searchWord;

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.hotsearch_grid_card, null);
            searchWord = (TextView) view.findViewById(R.id.search_word);
            return view;
        }

        @Override
        public void showData(int i, final String s) {
            searchWord.setText(s);
            // Only the word's text view takes the tap, not the whole cell.
            searchWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent searchIntent = new Intent(HiApplication.privarel, SearchActivity.class);
                    Bundle searchBundle = new Bundle();
                    searchBundle.putString("words", s);
                    // Besides the tapped word, the search screen gets the city code, a "search"
                    // marker and the full top_search list; the cast requires that list to be an
                    // ArrayList at runtime.
                    searchBundle.putString("city_code", cityInfo.city_info.city_code);
                    searchBundle.putString("search","search");
                    searchBundle.putStringArrayList("top_search", (ArrayList<String>) cityInfo.city_info.top_search);
                    searchIntent.putExtras(searchBundle);
                    searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(searchIntent);
                }
            });
        }
    }

}
