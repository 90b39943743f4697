/*
 * Binds one row of the flattened list built by CityNowFragment, which is either a month header (a
 * String) or an HtCityNowActivity. createView inflates the row once and caches its subviews.
 * showData runs on every bind, chooses which half of the layout is visible and fills it. Activity
 * rows show a cover, a name and a reformatted date range, and a tap opens the detail screen and
 * reports an event to Umeng and Mixpanel. Month rows show a fixed tagline and the image for the
 * month code.
 */
package cc.privarel.travel.view.city.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.CityNowDetailActivity;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ViewHolderBase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CityNowListViewHolder extends ViewHolderBase<Object> {
    private LinearLayout activity;
    private HTImageView backImage;
    private View bl;
    private View bl2;
    private TextView date;
    /**
     * Overwritten on every activity bind; the dates are kept only to build the date text.
     */
    private Date dateEnd;
    private Date dateStart;
    private ImageView month;
    private RelativeLayout monthRl;
    private TextView monthTitle;
    private TextView sort;
    private TextView title;
    private View view;
    /**
     * sdf reads the dates in the API's "yyyy-MM-dd" form, and sdf2 writes them back as year, month
     * and day with Chinese unit characters. Each holder has its own pair of formatters.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");

    @Override
    public View createView(LayoutInflater layoutInflater) {
        // Inflated without a parent, so the layout_ attributes of the XML root are not applied.
        this.view = layoutInflater.inflate(R.layout.city_view_holder_city_now_list, null);
        this.title = (TextView) this.view.findViewById(R.id.activity_title);
        this.sort = (TextView) this.view.findViewById(R.id.activity_sort);
        this.date = (TextView) this.view.findViewById(R.id.activity_date);
        this.backImage = (HTImageView) this.view.findViewById(R.id.city_now_activity_cover);
        this.monthRl = (RelativeLayout) this.view.findViewById(R.id.month_rl);
        this.month = (ImageView) this.view.findViewById(R.id.month);
        this.monthTitle = (TextView) this.view.findViewById(R.id.month_title);
        this.activity = (LinearLayout) this.view.findViewById(R.id.activity);
        this.bl = this.view.findViewById(R.id.bl);
        this.bl2 = this.view.findViewById(R.id.bl2);
        return this.view;
    }

    @Override
    public void showData(int i, Object obj) {
        if (obj instanceof HtCityNowActivity) {
            // Hides the month header and shows the activity block, reversing whatever the recycled
            // row showed before.
            this.monthRl.setVisibility(8);
            this.activity.setVisibility(0);
            final HtCityNowActivity htCityNowActivity = (HtCityNowActivity) obj;
            // Rows are reused, so both divider states are set on every bind.
            if (htCityNowActivity.last) {
                this.bl.setVisibility(8);
                this.bl2.setVisibility(0);
            } else {
                this.bl.setVisibility(0);
                this.bl2.setVisibility(8);
            }
            // The cover spans the full screen width and is 150 designed dp tall.
            this.backImage.loadImage(htCityNowActivity.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(150.0f));
            this.title.setText(htCityNowActivity.cn_name);
            // The sort label is filled and then hidden straight away, so it never shows.
            this.sort.setText("#unknown~");
            this.sort.setVisibility(8);
            // Parsing starts at index 0 and stops after the pattern, so any text after the date is
            // ignored.
            this.dateStart = this.sdf.parse(htCityNowActivity.from_date, new ParsePosition(0));
            this.dateEnd = this.sdf.parse(htCityNowActivity.to_date, new ParsePosition(0));
            // Both ends are joined with " - " into a single range string.
            this.date.setText(this.sdf2.format(this.dateStart) + " - " + this.sdf2.format(this.dateEnd));
            // A new listener is made on each bind and captures this row's activity, so a reused
            // row opens the item it now shows.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HiApplication.privarel, CityNowDetailActivity.class);
                    intent.putExtra("info_id", htCityNowActivity.info_id);
                    // The whole activity object is sent along with its info_id.
                    intent.putExtra("cityNow", htCityNowActivity);
                    intent.addFlags(268435456);
                    Map<String, String> hashMap = new HashMap<>();
                    // The analytics value joins the activity's city code, info id and name through
                    // arg2String. The same value goes to both trackers.
                    hashMap.put("from_city", StringUtil.arg2String(htCityNowActivity.city_code, htCityNowActivity.info_id, htCityNowActivity.cn_name));
                    UmengEvent.postUmengEvent(UmengEvent.CITYNOW, hashMap);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITYNOW, "from_city", StringUtil.arg2String(htCityNowActivity.city_code, htCityNowActivity.info_id, htCityNowActivity.cn_name));
                    HiApplication.privarel.startActivity(intent);
                }
            });
        } else if (obj instanceof String) {
            this.monthRl.setVisibility(0);
            this.activity.setVisibility(8);
            // The tagline is the same for every month.
            this.monthTitle.setText("与陌生城市的精彩活动，不期而遇");
            // Only the two-digit codes "01" to "11" are matched. Any other string, including "12"
            // but also "3" with no leading zero, falls through to the December image. A row of
            // neither type keeps whatever it showed at its last bind.
            if (obj.equals("01")) {
                this.month.setImageResource(R.mipmap.month_1_2x);
            } else if (obj.equals("02")) {
                this.month.setImageResource(R.mipmap.month_2_2x);
            } else if (obj.equals("03")) {
                this.month.setImageResource(R.mipmap.month_3_2x);
            } else if (obj.equals("04")) {
                this.month.setImageResource(R.mipmap.month_4_2x);
            } else if (obj.equals("05")) {
                this.month.setImageResource(R.mipmap.month_5_2x);
            } else if (obj.equals("06")) {
                this.month.setImageResource(R.mipmap.month_6_2x);
            } else if (obj.equals("07")) {
                this.month.setImageResource(R.mipmap.month_7_2x);
            } else if (obj.equals("08")) {
                this.month.setImageResource(R.mipmap.month_8_2x);
            } else if (obj.equals("09")) {
                this.month.setImageResource(R.mipmap.month_9_2x);
            } else if (obj.equals("10")) {
                this.month.setImageResource(R.mipmap.month_10_2x);
            } else if (obj.equals("11")) {
                this.month.setImageResource(R.mipmap.month_11_2x);
            } else {
                this.month.setImageResource(R.mipmap.month_12_2x);
            }
        }
    }
}
