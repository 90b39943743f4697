/*
 * Shows a city picker as a RecyclerView that fills and empties one row at a time. The full row
 * list, cityList, is built from the shared DataProvider cache: a location row, a label, the hot
 * cities, a second label and the remaining cities, with the city list fetched from the server when
 * the cache lacks it. hideOrShow copies rows from cityList into cityDataList, the adapter's
 * backing list, on a short timer, and removes them from the end when closing, while isAnimationing
 * blocks a new toggle until the pass ends. Choosing a row stores the city in DataProvider and then
 * either hands back to HomeActivity or finishes AllCitySelectActivity with RESULT_OK.
 */
package cc.privarel.travel.view.home.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.home.activity.AllCitySelectActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.json.JSONObject;

public class CitySelectNFragment extends BaseFragment {


    public View selectView;

    /**
     * Rows currently shown. The adapter is built on this same list, so adding to it or removing
     * from it changes the adapter's data, and the notify calls then report the change.
     */
    public List<Object> cityDataList;
    /**
     * Full set of rows that the show pass copies from. Position 0 is the location row, and
     * bindViews reads its text from here rather than from the shown list.
     */
    public List<Object> cityList;
    public RecyclerView city_pick_rv;
    public CityPickAdapter cityPickAdapter;
    public boolean isShow=false;
    /**
     * Delay in milliseconds between inserting or removing two consecutive rows.
     */
    private int animationTime=5;
    /**
     * True while an insert or remove pass runs; hideOrShow ignores calls while it is set.
     */
    public boolean isAnimationing=false;
    /**
     * Index in cityList of the next row to insert.
     */
    private int insertItem;
    /**
     * Count of rows still to remove; the next removal takes index removeItem-1.
     */
    private int removeItem;
    public HomeActivity homeActivity;

    private Animation show;
    private Animation hidden;
    public HTDestination locationCity;
    /**
     * Index of the second label row, set by getAllCityList, so city rows before it are hot cities.
     * Example: a location row, a label and three hot cities give 5.
     */
    public int hotLabel;

    /**
     * Builds the full row list before the view exists. The shown list starts empty, so the picker
     * has no rows until hideOrShow fills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityDataList=new ArrayList<>();
        cityList=getAllCityList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selectView = inflater.inflate(R.layout.city_fragment_select_n, container, false);
        city_pick_rv=(RecyclerView)selectView.findViewById(R.id.city_pick_rv);
        cityPickAdapter=new CityPickAdapter(cityDataList);
        city_pick_rv.setLayoutManager(new LinearLayoutManager(getContext()));
        city_pick_rv.setAdapter(cityPickAdapter);
        // Under HomeActivity the picker starts hidden and waits for a toggle. Any other host is
        // cast to AllCitySelectActivity and opens the list at once with the row animation.
        if(getActivity() instanceof HomeActivity){
            city_pick_rv.setItemAnimator(new FadeInAnimator());
            selectView.setVisibility(View.GONE);
            ((HomeActivity)getActivity()).initByLocation();
        }else{
            hideOrShow();
            ((AllCitySelectActivity)getActivity()).updateTitle();
        }

        return selectView;
    }

    /**
     * Both handlers use the no-argument constructor, so they post on the looper of the thread that
     * builds the fragment.
     */
    Handler insertHandler=new Handler();
    Runnable insertItemRun=new Runnable() {
        @Override
        public void run() {
            insertItem();
        }
    };
    /**
     * Appends cityList[insertItem] to the shown list and schedules itself again until every row is
     * copied, then clears isAnimationing. cityList always holds the two label strings, so the
     * first call from hideOrShow has a row to read.
     */
    private void insertItem(){
        cityPickAdapter.insertItem(cityList.get(insertItem));
        cityPickAdapter.notifyItemInserted(insertItem);
        insertItem++;
        if(insertItem<cityList.size()){
            insertHandler.postDelayed(insertItemRun,animationTime);
        }else{
            isAnimationing=false;
        }
    }

    Handler removeHandler=new Handler();
    Runnable removeItemRun=new Runnable() {
        @Override
        public void run() {
            removeItem();
        }
    };
    /**
     * Removes rows from the end, one per tick, so each index stays valid without shifting the rows
     * before it. Once none remain it clears the flag and hides the view. Example: 10 rows removes
     * indexes 9 down to 0, then hides.
     */
    private void removeItem(){
        if(removeItem>0){
            --removeItem;
            cityPickAdapter.mDataList.remove(removeItem);
            cityPickAdapter.notifyItemRemoved(removeItem);
            removeHandler.postDelayed(removeItemRun,animationTime);
        }else{
            isAnimationing=false;
            selectView.setVisibility(View.GONE);
        }
    }

    /**
     * Flips isShow and starts the matching pass. A call made while a pass runs does nothing, so
     * isShow never changes mid-animation.
     */
    public void hideOrShow(){
        if(!isAnimationing){
            isAnimationing=true;
            isShow=!isShow;
            if(isShow){
                selectView.setVisibility(View.VISIBLE);
                insertItem=0;
                insertItem();

            }else{
                city_pick_rv.smoothScrollToPosition(0);
                removeItem=cityDataList.size();
                removeItem();

            }
        }
    }
    /**
     * Clears the list without animation and cancels any pending insert or remove run, so
     * isAnimationing is cleared as well.
     */
    public void hideImmediately(){
        insertHandler.removeCallbacks(insertItemRun);
        removeHandler.removeCallbacks(removeItemRun);
        isAnimationing=false;
        isShow=false;
        cityPickAdapter.mDataList.clear();
        cityPickAdapter.notifyDataSetChanged();
        selectView.setVisibility(View.GONE);
    }
    /**
     * Changes only cityList. Row 0's binding reads cityList.get(0), so redrawing item 0 shows the
     * new title even though the shown list keeps the old string.
     */
    public void setLocationTitle(String title){
        cityList.set(0,title);
        cityPickAdapter.notifyItemChanged(0);
    }
    /**
     * Rebuilds the full row list from DataProvider and sets hotLabel as a side effect. Rows come
     * in this order: the location message, the hot label, the hot cities, the other label, then
     * the remaining cities.
     */
    private List getAllCityList(){
        List<Object> allCityList=new ArrayList<>();
        //定位位置
        switch (DataProvider.LOCATION_STATUS){
            case "noLocationService":
                    allCityList.add("玩途希望您能打开位置");
                    break;
            case "gettingLocation":
                                    allCityList.add("正在获取您的位置");
                    break;
            case "inService":
                                    HTDestination locationCity= (HTDestination) DataProvider.getInstance().get("locationCity");
                                    allCityList.add("当前定位："+locationCity.cn_name);
                    break;
            case "notInservice":
                                    allCityList.add("您当前所在位置还未开通玩途当地服务，先看看其他目的地吧");
                    break;
        }

        //热门目的地
        allCityList.add("热门目的地");
        if(DataProvider.getInstance().get("hot_city")!=null){
            allCityList.addAll((Collection) DataProvider.getInstance().get("hot_city"));
        }
        // Taken before the other label is added, so it equals that label's index.
        hotLabel=allCityList.size();
        //其他目的地
        allCityList.add("其它目的地");
        List<HTDestination> cityList= (List<HTDestination>) DataProvider.getInstance().get("cityDataList");
        // With no cached city list, the returned list ends at the other label. getCityList fills
        // the cache and rebuilds the list when the server answers.
        if(cityList==null){
            getCityList();
        }else{
            // Cities already added as hot cities are skipped, so each city appears once.
            for (HTDestination city:cityList) {
                if(!allCityList.contains(city)){
                    allCityList.add(city);
                }
            }
        }
        return allCityList;
    }


    /**
     * Fetches all destinations and the top codes, caches both in DataProvider, and then rebuilds
     * cityList from the cache.
     */
    void getCityList(){
        VolleyRequestManager.getInstance().get(true, URLProvider.destinationsV2URLV2, new com.android.volley.Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data=response.optJSONObject("data");

                List<HTDestination>cityListGet= JSON.parseArray(data.opt("all_destinations").toString(),HTDestination.class);
                // Stored before getAllCityList runs below, so the rebuild finds the cache and does
                // not call getCityList again.
                DataProvider.getInstance().put("cityDataList",cityListGet);
                List<String>top_city_codes= JSON.parseArray(data.opt("top_codes").toString(),String.class);
                for (HTDestination city:cityListGet) {
                    // Drops each destination's cached activities entry, keyed by its code followed
                    // by "activities".
                    DataProvider.getInstance().clear(city.code+"activities");
                }
                List<HTDestination>cityListFirstSix=new ArrayList<>();
                // Hot cities follow the order of top_codes, and each one is looked up by its code
                // through DataProvider.getCityInfo.
                for(String city_code:top_city_codes){
                    cityListFirstSix.add(DataProvider.getInstance().getCityInfo(city_code));
                }
                DataProvider.getInstance().put("hot_city",cityListFirstSix);
                // cityList is replaced with the rebuilt list. The call also recomputes hotLabel as a
                // side effect.
                cityList=getAllCityList();
                // An open list shows the rebuilt rows at once.
                if(isShow&&!isAnimationing){
                    // During a pass the shown list is left to the running cursors, and the rebuilt
                    // rows appear on the next show.
                    cityPickAdapter.mDataList.clear();
                    cityPickAdapter.mDataList.addAll(cityList);
                    cityPickAdapter.notifyDataSetChanged();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity.getApplicationContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Maps each row to one of four view types using its position, its class and hotLabel.
     */
    public class CityPickAdapter extends RecyclerView.Adapter<LabelHolder>{

        public List mDataList;
        public LayoutInflater mLayoutInflater;
        public static final int LOCATION=1;
        public static final int LABEL=2;
        public static final int HOTCITY=3;
        public static final int OTHERCITY=4;

        public CityPickAdapter(List mDataList) {
            this.mDataList = mDataList;
            this.mLayoutInflater = LayoutInflater.from(getContext());
        }

        public void insertItem(Object city){
            mDataList.add(city);
        }

        @Override
        public int getItemCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LabelHolder holder;
            switch (viewType){
                case LOCATION:
                            holder= new LabelHolder(mLayoutInflater.inflate(R.layout.city_view_holder_picker_local, parent, false),viewType);
                    break;
                case LABEL:
                            holder= new LabelHolder(mLayoutInflater.inflate(R.layout.city_view_holder_picker_label, parent, false),viewType);
                    break;

                // Hot and other cities share one layout. The type only changes how the holder
                // binds and what a click does.
                case HOTCITY:
                            holder=new LabelHolder(mLayoutInflater.inflate(R.layout.city_view_holder_picker_hot_city, parent, false),viewType);
                    break;

                case OTHERCITY:
                            holder=new LabelHolder(mLayoutInflater.inflate(R.layout.city_view_holder_picker_hot_city, parent, false),viewType);
                    break;

                default:
                            holder=new LabelHolder(mLayoutInflater.inflate(R.layout.city_view_holder_picker_label, parent, false),viewType);
                    break;

            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // Row 0 is always treated as the location row, whatever its element.
            if (position == 0) {
                type=LOCATION;
            }else{
                Object data = mDataList.get(position);
                if (data instanceof String) {
                    type=LABEL;
                } else {
                    // cities before the "other" label are hot cities
                    if(position<hotLabel){
                        type=HOTCITY;
                    }else{
                        type=OTHERCITY;
                    }
                }
            }
            return type;
        }

        @Override
        public void onBindViewHolder(LabelHolder holder, int position) {
            holder.bindViews(mDataList.get(position),position);
        }
    }

    /**
     * Holds one row's views. Its viewType is fixed at creation, so the holder looks up, binds and
     * handles clicks only for that type.
     */
    public class LabelHolder extends RecyclerView.ViewHolder{
        private View holderView;

        public ImageView leftIv;
        public TextView nameTv;
        private HTDestination mCity;

        private int viewType;
        public View bottomLine;
        public View bottomLineRight;
        public TextView labelTv;
        public ImageView enter_icon;

        public LabelHolder(View itemView,int viewType) {
            super(itemView);
            holderView=itemView;
            this.viewType=viewType;
            getViewHolderViews();

            // Clicks act on city rows, and on the location row only when the status is inService;
            // label rows ignore clicks.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (LabelHolder.this.viewType){
                        case CityPickAdapter.LOCATION:
                            if(DataProvider.LOCATION_STATUS.equals("inService")){
                                toLocation();
                            }
                            break;
                        case CityPickAdapter.HOTCITY:
                            goCity();
                            break;
                        case CityPickAdapter.OTHERCITY:
                            goCity();
                            break;
                    }
                }
            });
        }

        /**
         * Uses mCity, the city last bound to this holder. Under HomeActivity it logs a country
         * event when type is "2" and a city event otherwise, closes the list without animation and
         * hands over to blankLocationFragment. Under AllCitySelectActivity it always logs a city
         * event, sets RESULT_OK and finishes.
         */
        public void goCity(){
            if(getActivity() instanceof HomeActivity){
                homeActivity= (HomeActivity) getActivity();
                DataProvider.getInstance().put("city",mCity);
                DataProvider.selectCity=true;
                DataProvider.selectCityThisTime=true;
                if("2".equals(mCity.type)){
                    //country select
                    umengEvent.put("from_top_city",mCity.code);
                    UmengEvent.postUmengEvent(UmengEvent.COUNTRY,umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.COUNTRY, "from_top_city", mCity.code);
                }else{
                    //destination
                    umengEvent.put("from_top_city",mCity.code);
                    UmengEvent.postUmengEvent(UmengEvent.CITY,umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_top_city", mCity.code);

                }

                // hideImmediately is used rather than hideOrShow, so the list is cleared even
                // while a pass runs.
                hideImmediately();
                homeActivity.blankLocationFragment.setLocationFragment();
            }else if(getActivity() instanceof AllCitySelectActivity){
                DataProvider.selectCity=true;
                DataProvider.selectCityThisTime=true;
                DataProvider.getInstance().put("city",mCity);
                getActivity().setResult(Activity.RESULT_OK);
                umengEvent.put("from_top_city",mCity.code);
                UmengEvent.postUmengEvent(UmengEvent.CITY,umengEvent);
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_top_city", mCity.code);
                getActivity().finish();
            }



        }
        /**
         * Selects the cached locationCity. Under HomeActivity it closes the list through
         * hideOrShow, which does nothing while a pass runs, and logs no event. Under
         * AllCitySelectActivity it logs a city event and finishes with RESULT_OK.
         */
        public void toLocation(){
            if(getActivity() instanceof HomeActivity){
                homeActivity= (HomeActivity) getActivity();
                locationCity= (HTDestination) DataProvider.getInstance().get("locationCity");
                DataProvider.getInstance().put("city",locationCity);
                DataProvider.selectCity=true;
                DataProvider.selectCityThisTime=true;
                hideOrShow();
                homeActivity.blankLocationFragment.setLocationFragment();
            }else if(getActivity() instanceof AllCitySelectActivity){
                locationCity= (HTDestination) DataProvider.getInstance().get("locationCity");
                DataProvider.getInstance().put("city",locationCity);
                DataProvider.selectCity=true;
                DataProvider.selectCityThisTime=true;
                getActivity().setResult(Activity.RESULT_OK);
                umengEvent.put("from_top_city",locationCity.code);
                UmengEvent.postUmengEvent(UmengEvent.CITY,umengEvent);
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_top_city", locationCity.code);
                getActivity().finish();

            }

        }

        /**
         * mCity is reset on every bind of a city row, because holders are reused for other
         * positions.
         */
        public void bindViews(Object object,int position){
            switch (viewType){
                case CityPickAdapter.LOCATION:
                    nameTv.setText(cityList.get(0).toString());
                    // The enter arrow is hidden whenever the status is not inService, and shown
                    // again once it is.
                    if(!DataProvider.LOCATION_STATUS.equals("inService")){
                        enter_icon.setVisibility(View.GONE);
                    }else{
                        enter_icon.setVisibility(View.VISIBLE);
                    }
                    break;
                case CityPickAdapter.LABEL:
                    labelTv.setText(object.toString());
                    break;
                case CityPickAdapter.HOTCITY:
                    mCity= (HTDestination) object;
                    leftIv.setImageDrawable(getResources().getDrawable(R.mipmap.star_green));
                    nameTv.setText(mCity.cn_name+"  "+mCity.en_name);
                        // Every hot city but the last gets the right-side line, and the last one,
                        // at hotLabel-1, gets the full line. Example: hotLabel 5 gives right lines
                        // at positions 2 and 3 and a full line at 4.
                        if(position<hotLabel-1){
                            bottomLineRight.setVisibility(View.VISIBLE);
                            bottomLine.setVisibility(View.GONE);
                        }else{
                            bottomLine.setVisibility(View.VISIBLE);
                            bottomLineRight.setVisibility(View.GONE);
                        }
                    break;
                case CityPickAdapter.OTHERCITY:
                    mCity= (HTDestination) object;
                    leftIv.setImageDrawable(getResources().getDrawable(R.mipmap.location_gray));
                    nameTv.setText(mCity.cn_name+"  "+mCity.en_name);
                    // Compares with the current item count, so only the row bound as the last one
                    // gets the full line.
                    if(position<cityPickAdapter.getItemCount()-1){
                        bottomLineRight.setVisibility(View.VISIBLE);
                        bottomLine.setVisibility(View.GONE);
                    }else{
                        bottomLine.setVisibility(View.VISIBLE);
                        bottomLineRight.setVisibility(View.GONE);

                    }
                    break;
                default:
                    labelTv.setText(object.toString());
                    break;
            }

        }

        /**
         * The switch looks up only the views that each type binds; bottomLine is looked up for
         * every type after it.
         */
        public void getViewHolderViews(){
            switch (viewType){
                case CityPickAdapter.LOCATION:
                    nameTv= (TextView) holderView.findViewById(R.id.city_name);
                    enter_icon= (ImageView) holderView.findViewById(R.id.enter_icon);
                    break;
                case CityPickAdapter.LABEL:
                    labelTv= (TextView) holderView.findViewById(R.id.label_text);
                    break;
                case CityPickAdapter.HOTCITY:
                    leftIv= (ImageView) holderView.findViewById(R.id.city_left_image);
                    nameTv= (TextView) holderView.findViewById(R.id.city_name);
                    bottomLineRight=holderView.findViewById(R.id.bottom_line_right);
                    break;
                case CityPickAdapter.OTHERCITY:
                    leftIv= (ImageView) holderView.findViewById(R.id.city_left_image);
                    nameTv= (TextView) holderView.findViewById(R.id.city_name);
                    bottomLineRight=holderView.findViewById(R.id.bottom_line_right);
                    break;
                default:
                    labelTv= (TextView) holderView.findViewById(R.id.label_text);
                    break;
            }
            bottomLine=holderView.findViewById(R.id.bottom_line);

        }
    }

}
