/*
 * Loads the dated "city now" activities for the HTDestination passed as the "city" argument and
 * shows them in a ListView that is stretched to its full content height. onCreateView places a
 * ReloadFragment in the failure slot and starts the request. A successful response is parsed,
 * cached in DataProvider under cityCode + "cityNowDate", and then counted down in requestCount
 * before initView runs. initView flattens months and their activities into one list for
 * CityNowListViewHolder. On error the failure view is shown, and its reload issues the same
 * request again.
 */
package cc.privarel.travel.view.city.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HtCityNow;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ListViewHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityNowFragment extends BaseFragment {
    private HTDestination city;
    private String cityCode;
    private List<HtCityNow> cityNowDate;
    private int cityNowH;
    private ListView cityNowList;
    public ObservableScrollView cityNowSrollView;
    private Bundle dataBundle;
    private ListViewDataAdapter<Object> groupAdapter;
    public ObservableScrollView.OnScrollListener listener;
    private LoadFailedFragment loadFailedFragment;
    /**
     * Counts the responses still outstanding; initView builds the list only once this reaches
     * zero. It starts at 1 because there is one request.
     */
    private int requestCount = 1;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.dataBundle = getArguments();
        // The arguments must hold a serializable "city"; there is no null check, so creating the
        // fragment without them fails here.
        this.city = (HTDestination) this.dataBundle.getSerializable("city");
        this.cityCode = this.city.code;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.city_fragment_city_now, viewGroup, false);
        this.cityNowList = (ListView) view.findViewById(R.id.city_now_list);
        // Reset on every view creation because initView keeps adding to it.
        this.cityNowH = 0;
        // A named static subclass is used so the child can find this fragment through
        // getParentFragment on reload.
        this.loadFailedFragment = new ReloadFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, this.loadFailedFragment).commit();
        loadProductDetailData();
        return view;
    }

    private void loadProductDetailData() {
        VolleyRequestManager.getInstance().get(true, URLProvider.cityNowDataURL + this.cityCode, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The "data" field of the response is parsed as an array of HtCityNow. The result
                // is also cached, and initView reads that cached copy rather than this field.
                CityNowFragment.this.cityNowDate = JSON.parseArray(response.optString("data"), HtCityNow.class);
                DataProvider.getInstance().put(CityNowFragment.this.cityCode + "cityNowDate", CityNowFragment.this.cityNowDate);
                synchronized (this) {
                    CityNowFragment.this.requestCount--;
                }
                CityNowFragment.this.initView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CityNowFragment.this.loadFailedFragment.showMe();
            }
        });
    }

    private void initView() {
        // Nothing is built while any response is still pending.
        if (this.requestCount <= 0) {
            List<Object> dateHolder = new ArrayList<>();
            List<HtCityNow> nowList = new ArrayList<>();
            // If no cached list exists, nowList stays empty and the adapter is set with no rows.
            if (DataProvider.getInstance().get(this.cityCode + "cityNowDate") != null) {
                nowList = (List) DataProvider.getInstance().get(this.cityCode + "cityNowDate");
            }
            // Each month contributes its month string followed by every activity of every date.
            // For example, month "03" with date d0 holding two activities and d1 holding one gives
            // ["03", a00, a01, a10].
            for (int i = 0; i < nowList.size(); i++) {
                dateHolder.add(nowList.get(i).month);
                for (int j = 0; j < nowList.get(i).dates.length; j++) {
                    // Adds 15 designed dp of extra height for each date, however many activities
                    // it holds. The total is added to the list height at the end.
                    this.cityNowH += LocalDisplay.designedDP2px(15.0f);
                    for (int k = 0; k < nowList.get(i).dates[j].activities.length; k++) {
                        // Only the final activity of the month's final date gets last = true (a10
                        // in the example). The others are set false explicitly, because these
                        // objects come from the shared cache.
                        if (j == nowList.get(i).dates.length - 1 && k == nowList.get(i).dates[j].activities.length - 1) {
                            nowList.get(i).dates[j].activities[k].last = true;
                        } else {
                            nowList.get(i).dates[j].activities[k].last = false;
                        }
                        // Stamps the city's Chinese name onto each activity, so the row and the
                        // detail screen carry it.
                        nowList.get(i).dates[j].activities[k].city_name = this.city.cn_name;
                        dateHolder.add(nowList.get(i).dates[j].activities[k]);
                    }
                }
            }
            this.groupAdapter = new ListViewDataAdapter<>();
            this.groupAdapter.setViewHolderClass(this, CityNowListViewHolder.class);
            this.groupAdapter.getDataList().addAll(dateHolder);
            this.cityNowList.setAdapter(this.groupAdapter);
            // Sets the height to the measured sum of the rows. The next line adds 200 px plus the
            // per-date spacing, so three dates add 200 + 3 × designedDP2px(15).
            ListViewHelper.setListViewHeightBasedOnChildren(this.cityNowList);
            this.cityNowList.getLayoutParams().height += 200 + this.cityNowH;
        }
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Re-issues the request on the parent, which must be a CityNowFragment for the cast to
         * succeed.
         */
        @Override
        public void reload() {
            ((CityNowFragment) getParentFragment()).loadProductDetailData();
        }
    }
}
