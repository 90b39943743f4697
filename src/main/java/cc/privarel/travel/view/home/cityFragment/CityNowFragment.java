/*
 * Lists up to three city activities for the current city and opens either one activity's detail or
 * the full group screen. onCreateView only inflates and finds the views; the list is filled by
 * upData, which must run after onCreateView because it uses cityNowList and loadMore. upData
 * flattens the nested city_now, dates and activities lists into activityList and feeds them to a
 * ListViewDataAdapter whose rows come from CityNowListViewHolder. Each row formats its date range,
 * and a tap records analytics and starts CityNowDetailActivity with the activity attached.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HtCityNow;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.models.HtCityNowDates;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.CityNowDetailActivity;
import cc.privarel.travel.view.home.activity.CityNowGroupActivity;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CityNowFragment extends BaseFragment {
    private View view;
    private ListView cityNowList;
    /**
     * Flattened rows for the current upData call, rebuilt from empty on every call.
     */
    private List<HtCityNowActivity> activityList;
    private ListViewDataAdapter<Object> groupAdapter;
    private HTCityInfo cityInfo;
    private RelativeLayout loadMore;
    public int fragmentPosetion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.city_fragment_city_now, container, false);
        cityNowList = (ListView) view.findViewById(R.id.city_now_list);
        loadMore = (RelativeLayout) view.findViewById(R.id.load_more_rl);

        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent info = new Intent(getContext(), CityNowGroupActivity.class);
                getActivity().startActivity(info);
            }
        });

        return view;
    }

    public void upData(){
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        activityList = new ArrayList<HtCityNowActivity>();

        // collect at most three activities; show "load more" once the limit is hit
        for (HtCityNow cityNow : cityInfo.city_now){
            for (HtCityNowDates date : cityNow.dates){
                for (HtCityNowActivity activity : date.activities){
                    // Once three activities are in the list, the next one found reveals load more,
                    // and break leaves only the innermost loop; each later date hits this check on
                    // its first activity and breaks again, so the list stays at three. Example:
                    // dates holding 2 and 2 activities give 3 rows and a visible load more, while
                    // exactly 3 activities in total never reach this branch and load more keeps
                    // its layout visibility.
                    if (activityList.size() > 2){
                        loadMore.setVisibility(View.VISIBLE);
                        break;
                    }
                    activityList.add(activity);
                }
            }
        }
        groupAdapter = new ListViewDataAdapter<Object>();
        // The fragment is passed along with CityNowListViewHolder, a non-static inner class that
        // needs an enclosing fragment instance.
        groupAdapter.setViewHolderClass(this, CityNowListViewHolder.class);
        groupAdapter.getDataList().addAll(activityList);
        cityNowList.setAdapter(groupAdapter);

        ListViewHelper.setListViewHeightBasedOnChildren(cityNowList);
        // After the helper sizes the list from its rows, 30 dp more is added to the layout height.
        cityNowList.getLayoutParams().height = cityNowList.getLayoutParams().height + LocalDisplay.dp2px(30);
    }

    private class CityNowListViewHolder extends ViewHolderBase<HtCityNowActivity>{
        private View view;
        private RelativeLayout monthRl;
        private ImageView month;
        private TextView monthTitle;
        private LinearLayout activity;
        private TextView title;
        private TextView sort;
        private TextView date;
        private Date dateStart;
        private Date dateEnd;
        /**
         * Parses the incoming yyyy-MM-dd strings; sdf2 then renders them in the display pattern.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");
        private HTImageView backImage;
        private View bl;
        private View bl2;

        public CityNowListViewHolder() {}

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.city_view_holder_city_now_list, null);
            title = (TextView) view.findViewById(R.id.activity_title);
            sort = (TextView) view.findViewById(R.id.activity_sort);
            date = (TextView) view.findViewById(R.id.activity_date);
            backImage = (HTImageView) view.findViewById(R.id.city_now_activity_cover);

            return view;
        }

        @Override
        public void showData(int i, final HtCityNowActivity activity) {
            // The cover is requested at full screen width by 130 designed dp.
            backImage.loadImage(activity.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(130));
            title.setText(activity.cn_name);
            sort.setText("#unknown~");
            // The sort label gets a placeholder and is then hidden, so it never shows.
            sort.setVisibility(View.GONE);
            // The ParsePosition form of parse returns null on text it cannot read instead of
            // throwing, and the next line then falls back to the raw from_date or to_date string
            // for that side only.
            dateStart = sdf.parse(activity.from_date, new ParsePosition(0));
            dateEnd = sdf.parse(activity.to_date, new ParsePosition(0));
            date.setText((dateStart != null ? sdf2.format(dateStart) : activity.from_date) + " - "
                    + (dateEnd != null ? sdf2.format(dateEnd) : activity.to_date));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The application object starts the activity instead of this fragment's
                    // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK when starting from a
                    // non-Activity context.
                    Intent productGroupIntent = new Intent(HiApplication.privarel, CityNowDetailActivity.class);
                    productGroupIntent.putExtra("info_id", activity.info_id);
                    productGroupIntent.putExtra("cityNow", activity);
                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The same string of city code, info id and cn_name goes to both UmengEvent
                    // and Mixpanel under the CITYNOW event before the screen opens.
                    umengEvent.put("from_city", StringUtil.arg2String(activity.city_code, activity.info_id, activity.cn_name));
                    UmengEvent.postUmengEvent(UmengEvent.CITYNOW, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITYNOW, "from_city", StringUtil.arg2String(activity.city_code, activity.info_id, activity.cn_name));
                    HiApplication.privarel.startActivity(productGroupIntent);
                }
            });
        }
    }
}
