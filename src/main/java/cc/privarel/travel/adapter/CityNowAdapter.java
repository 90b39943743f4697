/*
 * Shows a list of city events as cards with a cover image, a name and a date range. Each bind
 * parses the event's from and to dates as yyyy-MM-dd and shows them in a year-month-day pattern
 * with Chinese unit characters. A tap records the event with Umeng and Mixpanel and opens the
 * detail screen, passing both the info id and the event object. There is one view type, and taps
 * launch through the application object rather than mContext.
 */
package cc.privarel.travel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityNowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public LayoutInflater mLayoutInflater;
    public ArrayList<HtCityNowActivity> mList;
    public Context mContext;
    public boolean isVertical;
    public boolean delView;
    public List<Integer> checkPositionlist;
    protected Map<String, String> umengEvent;
    /**
     * sdf parses the server's date strings and sdf2 renders the parsed dates for display.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");


    public CityNowAdapter(Context context, ArrayList<HtCityNowActivity> mList) {
        mContext = context;
        this.mList = mList;
        mLayoutInflater = LayoutInflater.from(mContext);
        checkPositionlist = new ArrayList<Integer>();
        umengEvent = new HashMap<String, String>();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single card layout.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CityNowViewHolder(mLayoutInflater.inflate(R.layout.city_view_holder_city_now_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The list is typed, so this check only filters out null entries.
        if (mList.get(position) instanceof HtCityNowActivity) {
            final HtCityNowActivity activity = mList.get(position);
            CityNowViewHolder viewHolder = (CityNowViewHolder) holder;
            // The cover is requested at full screen width and 130 design dp tall.
            viewHolder.backImage.loadImage(activity.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(130));
            viewHolder.title.setText(activity.cn_name);
            // The sort label gets placeholder text but is hidden right away.
            viewHolder.sort.setText("#" + "unknown~");
            viewHolder.sort.setVisibility(View.GONE);
            // Parsing with a ParsePosition returns null instead of throwing on bad input; a date
            // that does not parse is then shown as the server sent it.
            viewHolder.dateStart=sdf.parse(activity.from_date, new ParsePosition(0));
            viewHolder.dateEnd=sdf.parse(activity.to_date, new ParsePosition(0));
            // Each side of the range falls back independently, so one bad date does not hide the
            // other formatted one.
            viewHolder.date.setText((viewHolder.dateStart != null ? sdf2.format(viewHolder.dateStart) : activity.from_date) + " - "
                    + (viewHolder.dateEnd != null ? sdf2.format(viewHolder.dateEnd) : activity.to_date));


            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built on the application object rather than an Activity, so NEW_TASK is
                    // needed to start the screen.
                    Intent productGroupIntent = new Intent(HiApplication.privarel, CityNowDetailActivity.class);
                    productGroupIntent.putExtra("info_id", activity.info_id);
                    // Passing the whole event as an extra needs HtCityNowActivity to be
                    // Serializable or Parcelable.
                    productGroupIntent.putExtra("cityNow", activity);
                    productGroupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The same reused map is posted to Umeng, and the same joined code, id and
                    // name string goes to Mixpanel.
                    umengEvent.put("from_city", StringUtil.arg2String(activity.city_code,activity.info_id, activity.cn_name));
                    UmengEvent.postUmengEvent(UmengEvent.CITYNOW, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITYNOW,"from_city",StringUtil.arg2String(activity.city_code,activity.info_id,activity.cn_name));
                    HiApplication.privarel.startActivity(productGroupIntent);
                }
            });
        }
    }

    /**
     * Caches the card's views; binding uses only title, sort, date, backImage and the root view,
     * and stores the parsed dates here.
     */
    public class CityNowViewHolder extends RecyclerView.ViewHolder {
        private View bl2;
        private LinearLayout activity;
        private TextView title,sort,date,monthTitle;
        private HTImageView backImage;
        private View bl;
        private View view;
        /**
         * Overwritten on every bind; null means that date did not parse.
         */
        private Date dateStart,dateEnd;
        private RelativeLayout loadMore;
        private ImageView month;
        private RelativeLayout monthRl;

        CityNowViewHolder(View mview) {
            super(mview);
            view = mview;
            title = (TextView) view.findViewById(R.id.activity_title);
            sort = (TextView) view.findViewById(R.id.activity_sort);
            date = (TextView) view.findViewById(R.id.activity_date);
            backImage = (HTImageView) view.findViewById(R.id.city_now_activity_cover);
            loadMore = (RelativeLayout) view.findViewById(R.id.load_more_rl);
        }
    }


}
