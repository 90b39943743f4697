/*
 * Lets the user pick a city from two views filled from DataProvider: a grid of hot cities and,
 * below it, a list of the remaining cities. initData reads "cityDataList" and "hot_city". It puts
 * every hot city in the grid set, and every listed city not already in that set in the second
 * list. initView then attaches the adapters and sets both views' heights from their row counts.
 * Tapping a city in either view caches it under "city", sets the selection flags, logs an
 * analytics event, returns RESULT_OK and finishes the host activity.
 */
package cc.privarel.travel.view.home.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.UmengEvent;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.ArrayList;
import java.util.List;

public class CitySelectFragment extends BaseFragment {
    public static final int SELECT_CITY = 501;
    private GridView grid;
    private ListView otherCity;
    private List<HTDestination> cityList;
    private List<HTDestination> cityTopList;
    private List<HTDestination> cityOtherList;
    private ImageView footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.city_select_fragment, null);
        // The footer holds the "more cities" image with a 1-pixel divider over its top edge, inset
        // 20 design-dp on each side. -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        RelativeLayout foot = new RelativeLayout(getContext());
        grid = (GridView) view.findViewById(R.id.grid);
        otherCity = (ListView) view.findViewById(R.id.other_city_list);
        footer = new ImageView(getContext());
        footer.setImageResource(R.mipmap.more_city);
        footer.setAdjustViewBounds(true);
        footer.setScaleType(ImageView.ScaleType.FIT_XY);
        footer.setLayoutParams(new RelativeLayout.LayoutParams(-1,-2));
        foot.addView(footer);
        View line = new View(getContext());
        foot.addView(line);
        line.setLayoutParams(new RelativeLayout.LayoutParams(-1,1));
        line.setBackgroundColor(Color.parseColor("#eaeaea"));
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) line.getLayoutParams();
        rl.setMargins(LocalDisplay.designedDP2px(20),0,LocalDisplay.designedDP2px(20),0);
        line.setLayoutParams(rl);
        // Added here, before initView calls setAdapter, because older platform versions of
        // ListView reject a footer added after an adapter is set.
        otherCity.addFooterView(foot);
        initData();
        initView();
        return view;
    }

    private void initData() {
        cityTopList = new ArrayList<>();
        cityOtherList = new ArrayList<>();
        // If the read fails, cityList stays null and the check below turns it into an empty list,
        // so only hot cities are shown.
        try {
            cityList = (List<HTDestination>) DataProvider.getInstance().get("cityDataList");
        } catch (Exception e) {
        }
        if (cityList == null) {
            cityList = new ArrayList<>();
        }
        List<HTDestination> hotList = new ArrayList<>();
        // With no "hot_city" entry, hotList stays empty and every city goes into the second list.
        if (DataProvider.getInstance().get("hot_city") != null) {
            hotList = (List<HTDestination>) DataProvider.getInstance().get("hot_city");
        }
        cityTopList.addAll(hotList);
        for (HTDestination city : cityList) {
            // Matching uses HTDestination's equals; e.g. cities A, B, C with hot list [A] leave B
            // and C for the second list.
            if (!cityTopList.contains(city)) {
                cityOtherList.add(city);
            }
        }
    }

    private void initView() {

        ListViewDataAdapter<HTDestination> groupAdapter = new ListViewDataAdapter<>();
        groupAdapter.setViewHolderClass(this, CitySelectViewHolder.class);
        groupAdapter.getDataList().addAll(cityTopList);
        grid.setAdapter(groupAdapter);
        // Rows are the hot-city count divided by 3, rounded up, at 107 design-dp each. For
        // example, 7 hot cities give 3 rows (321 design-dp), 6 give 2, and none give a zero-height
        // grid.
        int gridH = 0;
        if(cityTopList.size()%3>0){
            gridH = LocalDisplay.designedDP2px(107)* (cityTopList.size()/3+1);
        }else {
            gridH = LocalDisplay.designedDP2px(107)* (cityTopList.size()/3);
        }
        // Uses LinearLayout params, so the grid's parent in the layout has to be a LinearLayout.
        grid.setLayoutParams(new LinearLayout.LayoutParams(-1,gridH));

        ListViewDataAdapter<HTDestination> groupAdapter2 = new ListViewDataAdapter<>();
        groupAdapter2.setViewHolderClass(this, CityOtherViewHolder.class);
        groupAdapter2.getDataList().addAll(cityOtherList);
        otherCity.setAdapter(groupAdapter2);
        // Height is one 43 design-dp row per other city plus 55 for the footer, e.g. 10 other
        // cities give 485 design-dp. It counts the rows of cityOtherList.
        otherCity.getLayoutParams().height = cityOtherList.size()*LocalDisplay.designedDP2px(43)+LocalDisplay.designedDP2px(55);

    }

    /**
     * Grid cell for a hot city, showing its cover image and its Chinese and English names.
     */
    private class CitySelectViewHolder extends ViewHolderBase<HTDestination> {
        private View view;
        private HTImageView cityImage;
        private TextView cnName;
        private TextView enName;

        public CitySelectViewHolder() {}

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.activity_city_select_item, null);
            cityImage = (HTImageView) view.findViewById(R.id.city_cover);
            cnName = (TextView) view.findViewById(R.id.cn_name);
            enName = (TextView) view.findViewById(R.id.en_name);
            return view;
        }

        @Override
        public void showData(int position, final HTDestination htDestination) {
            // The cover is requested at full screen width and 107 dp tall.
            cityImage.loadImage(htDestination.cover_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(107));
            cnName.setText(htDestination.cn_name);
            enName.setText(htDestination.en_name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen city is cached and both static flags are set before the activity
                    // finishes, so whatever handles RESULT_OK can read them.
                    DataProvider.selectCity = true;
                    DataProvider.selectCityThisTime = true;
                    DataProvider.getInstance().put("city", htDestination);
                    FragmentActivity activity = getActivity();
                    // setResult has to come before finish for the result to reach the caller.
                    activity.setResult(FragmentActivity.RESULT_OK);
                    // Logged as the CITY event under the key "from_top_city" with the city's code.
                    umengEvent.put("from_top_city", htDestination.code);
                    UmengEvent.postUmengEvent(UmengEvent.CITY, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_top_city", htDestination.code);
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Text-only row for a city outside the hot set; its click handler follows the same steps as
     * the grid cell.
     */
    private class CityOtherViewHolder extends ViewHolderBase<HTDestination> {
        private View view2;
        private TextView cnName;
        private TextView enName;
        private RelativeLayout forward;

        public CityOtherViewHolder() {}

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view2 = layoutInflater.inflate(R.layout.activity_city_other_item, null);
            cnName = (TextView) view2.findViewById(R.id.cn_name);
            enName = (TextView) view2.findViewById(R.id.en_name);
            forward = (RelativeLayout) view2.findViewById(R.id.forward);
            return view2;
        }

        @Override
        public void showData(int position, final HTDestination htDestination) {
            cnName.setText(htDestination.cn_name);
            enName.setText(htDestination.en_name);

            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataProvider.selectCity = true;
                    DataProvider.selectCityThisTime = true;
                    DataProvider.getInstance().put("city", htDestination);
                    FragmentActivity activity = getActivity();
                    activity.setResult(FragmentActivity.RESULT_OK);
                    // The same event and key as the grid cell are used here, so analytics record
                    // both views' picks alike.
                    umengEvent.put("from_top_city", htDestination.code);
                    UmengEvent.postUmengEvent(UmengEvent.CITY, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_top_city", htDestination.code);
                    getActivity().finish();
                }
            });
        }
    }

}
