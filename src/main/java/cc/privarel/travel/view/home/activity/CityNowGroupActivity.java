/*
 * Shows a city's current activities as one scrolling list in which each month group's header row
 * sits directly above that group's activities. onCreate reads the city info from DataProvider
 * under "cityInfo" and flattens every HtCityNow group, then all activities of all its dates, into
 * a single Object list. It hands that list to a ListViewDataAdapter. One view-holder class renders
 * both kinds of row by checking the item's runtime type: a group row shows a month image, and an
 * activity row shows a cover, a title and a date range, and opens CityNowDetailActivity when
 * tapped. The city info must already be stored in DataProvider before this screen starts.
 */
package cc.privarel.travel.view.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HtCityNow;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.models.HtCityNowDates;
import cc.privarel.travel.util.DataProvider;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CityNowGroupActivity extends BaseActivity {

    private List<HtCityNowActivity> activityList;

    private HTCityInfo cityInfo;

    private ListView cityNowList;

    private RelativeLayout back;

    /**
     * Typed as Object because its list mixes HtCityNow header items with HtCityNowActivity items.
     */
    private ListViewDataAdapter<Object> groupAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_city_now_group);
        cityNowList = (ListView)findViewById(R.id.city_now_list);
        back = (RelativeLayout)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The key must match the one used when the city info was stored; a missing entry gives
        // null, and the next line dereferences it.
        cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");

        activityList = new ArrayList<>();

        // Example: group A with two dates holding 1 and 2 activities, then group B, yields [A, a1,
        // a2, a3, B, ...]; the header row's position comes only from this insertion order.
        List<Object> dataList = new ArrayList<>();
        // A null or empty city_now leaves dataList empty, so the list shows no rows; the inner
        // loops expect every dates and activities list to be non-null.
        if (cityInfo.city_now != null && cityInfo.city_now.size() > 0) {
            //把活动组里面的活动添加到一个list里面就好了
            for (HtCityNow cityInfoIn : cityInfo.city_now) {
                dataList.add(cityInfoIn);
                for (HtCityNowDates data : cityInfoIn.dates) {
                    for (HtCityNowActivity activity : data.activities) {
                        dataList.add(activity);
                    }
                }
            }
        }
        groupAdapter = new ListViewDataAdapter<Object>();
        // CityNowListViewHolderIn is a non-static inner class, so it can only be constructed with
        // an enclosing CityNowGroupActivity instance, which is why this is passed along.
        groupAdapter.setViewHolderClass(this, CityNowListViewHolderIn.class);
        groupAdapter.getDataList().addAll(dataList);
        cityNowList.setAdapter(groupAdapter);
        // Items were added straight into the adapter's backing list, so the adapter is told
        // afterwards that its data changed.
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * List rows are reused, so showData sets the visibility of both the month header and the
     * activity block on every bind; otherwise a reused row could keep showing the other kind's
     * content.
     */
    private class CityNowListViewHolderIn extends ViewHolderBase<Object> {
        private TextView title;
        private TextView sort;
        private TextView date;
        private HTImageView backImage;
        private RelativeLayout monthRl;
        private LinearLayout activityLl;
        private ImageView month;
        private View view;
        private Date dateStart;
        private Date dateEnd;
        private View bl2;
        private View bl;

        private LinearLayout activity;
        /**
         * sdf reads hyphen-separated year-month-day dates from the server; sdf2 writes the same
         * date back with Chinese year, month and day characters.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.city_view_holder_city_now_list, null);
            title = (TextView) view.findViewById(R.id.activity_title);
            sort = (TextView) view.findViewById(R.id.activity_sort);
            date = (TextView) view.findViewById(R.id.activity_date);
            backImage = (HTImageView) view.findViewById(R.id.city_now_activity_cover);
            monthRl = (RelativeLayout) view.findViewById(R.id.month_rl);
            activityLl = (LinearLayout) view.findViewById(R.id.activity);
            month = (ImageView) view.findViewById(R.id.month);
            return view;
        }

        @Override
        public void showData(int position, Object obj) {
            if (obj instanceof HtCityNowActivity) {
                monthRl.setVisibility(View.GONE);
                activityLl.setVisibility(View.VISIBLE);
                final HtCityNowActivity activity = (HtCityNowActivity) obj;
                // The cover is requested at full screen width and 150 design dp high.
                backImage.loadImage(activity.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(150));
                title.setText(activity.cn_name);
                sort.setText("#unknown~");
                sort.setVisibility(View.GONE);
                // Parsing with a ParsePosition returns null instead of throwing when the text
                // doesn't match; such a date is shown as the server sent it.
                dateStart = sdf.parse(activity.from_date, new ParsePosition(0));
                dateEnd = sdf.parse(activity.to_date, new ParsePosition(0));
                String startDate = dateStart != null ? sdf2.format(dateStart) : activity.from_date;
                String endDate = dateEnd != null ? sdf2.format(dateEnd) : activity.to_date;
                // The two parts are joined with " - "; a part that failed to parse appears
                // unchanged.
                date.setText(startDate + " - " + endDate);
                // The listener is set again on every bind, so it captures this row's activity
                // instead of the one a reused row showed before.
                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 去活动详情页
                        Intent productGroupIntent = new Intent(HiApplication.privarel, CityNowDetailActivity.class);
                        productGroupIntent.putExtra("info_id", activity.info_id);
                        // Passing the whole activity object as an extra requires its model type to
                        // be Serializable or Parcelable.
                        productGroupIntent.putExtra("cityNow", activity);
                        // The start goes through HiApplication.privarel rather than this
                        // activity's own context, and Android requires the new-task flag when the
                        // starting context is not an Activity.
                        productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HiApplication.privarel.startActivity(productGroupIntent);
                    }
                });
            } else if (obj instanceof HtCityNow) {
                monthRl.setVisibility(View.VISIBLE);
                activityLl.setVisibility(View.GONE);
                HtCityNow cityInfoIn = (HtCityNow) obj;
                // Only two-digit, zero-padded months match; any other value, such as "1", falls
                // through to the final branch and gets the month-12 image, as "12" does.
                if (cityInfoIn.month.equals("01")) {
                    month.setImageResource(R.mipmap.month_1_2x);
                } else if (cityInfoIn.month.equals("02")) {
                    month.setImageResource(R.mipmap.month_2_2x);
                } else if (cityInfoIn.month.equals("03")) {
                    month.setImageResource(R.mipmap.month_3_2x);
                } else if (cityInfoIn.month.equals("04")) {
                    month.setImageResource(R.mipmap.month_4_2x);
                } else if (cityInfoIn.month.equals("05")) {
                    month.setImageResource(R.mipmap.month_5_2x);
                } else if (cityInfoIn.month.equals("06")) {
                    month.setImageResource(R.mipmap.month_6_2x);
                } else if (cityInfoIn.month.equals("07")) {
                    month.setImageResource(R.mipmap.month_7_2x);
                } else if (cityInfoIn.month.equals("08")) {
                    month.setImageResource(R.mipmap.month_8_2x);
                } else if (cityInfoIn.month.equals("09")) {
                    month.setImageResource(R.mipmap.month_9_2x);
                } else if (cityInfoIn.month.equals("10")) {
                    month.setImageResource(R.mipmap.month_10_2x);
                } else if (cityInfoIn.month.equals("11")) {
                    month.setImageResource(R.mipmap.month_11_2x);
                } else {
                    month.setImageResource(R.mipmap.month_12_2x);
                }
            }

        }
    }
}
