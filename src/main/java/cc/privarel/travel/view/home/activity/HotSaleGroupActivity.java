/*
 * Shows one city's daily sale group: a cover image, an optional brief and description, one card
 * per product, and a countdown to the sale's start or end. The group comes from an object stored
 * in DataProvider under "hotSale", or from the group request when the intent carries a city code.
 * Either way the time request runs next, and only its response calls init, so the views and
 * countdown are built once both the group and the intervals are known. If a request fails, the
 * loading view is hidden and a failure view is shown, whose retry requests the group again.
 */
package cc.privarel.travel.view.home.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtCityHotSale;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.cityFragment.HotSaleFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HotSaleGroupActivity extends BaseActivity {
    public LinearLayout list;
    public FragmentTransaction fragmentTransaction;
    public TextView sale_time_tv, before_hour, before_minute, before_second;
    /**
     * Seconds until the sale starts, counted from the time request, and negative once it has
     * begun. It stays null until loadTime's response sets it, so initTime must not run before then
     * or unboxing it would throw.
     */
    public Long start_interval;
    /**
     * Seconds until the sale ends, counted from the same moment as start_interval.
     */
    public Long end_interval;
    public String cityCode;
    public HtCityHotSale hotSale;
    public HTImageView hot_sale_cover_iv;
    /**
     * Holds the one countdown that is running; initTime replaces it when the start countdown hands
     * over to the end countdown.
     */
    private CountDownTimer timer;

    public TextView group_brief_tv, group_description_tv;
    public LinearLayout group_info_ll;

    public LoadingFragment loadingFragment;
    public LoadFailedFragment loadFailedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_hot_sale_group);
        ViewHelper.changeTitle("今日特卖", this);
        list = (LinearLayout) findViewById(R.id.list_ll);
        // The loading view is declared in the layout, so it is looked up rather than created, and
        // it stays visible until a request answers.
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        // The failure view is created here but stays hidden until an error listener calls showMe.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        cityCode = getIntent().getStringExtra("hot_sale_city_code");
        // Without an intent extra, the group must already be in DataProvider, and only its time
        // needs fetching.
        if (cityCode == null) {
            hotSale = (HtCityHotSale) DataProvider.getInstance().get("hotSale");
            cityCode = hotSale.city_code;
            loadTime();
        } else {
            loadHotSale();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops ticks from writing to destroyed views and stops the start timer's
        // onFinish from starting the end countdown.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void init() {
        hot_sale_cover_iv = (HTImageView) findViewById(R.id.hot_sale_cover_iv);
        group_brief_tv = (TextView) findViewById(R.id.group_brief_tv);
        group_description_tv = (TextView) findViewById(R.id.group_description_tv);
        sale_time_tv = (TextView) findViewById(R.id.sale_time_tv);
        before_hour = (TextView) findViewById(R.id.before_hour);
        before_minute = (TextView) findViewById(R.id.before_minute);
        before_second = (TextView) findViewById(R.id.before_second);
        group_info_ll = (LinearLayout) findViewById(R.id.group_info_ll);

        // The three countdown fields share one digital font loaded from the app's assets.
        Typeface type = Typeface.createFromAsset(this.getAssets(), "fonts/digital_numbers.ttf");
        before_hour.setTypeface(type);
        before_minute.setTypeface(type);
        before_second.setTypeface(type);

        // This needs both intervals, which is why init is called only from the time response.
        initTime();

        fragmentTransaction = getSupportFragmentManager().beginTransaction();


        // With no group, nothing is loaded and the transaction is never committed.
        if (hotSale != null) {
            // The cover fills the screen width at a fixed height of 250 dp.
            hot_sale_cover_iv.loadImage(hotSale.cover_image_url, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(250));
            // The info block appears if either text exists, and inside it each empty text is
            // hidden on its own.
            if (StringUtil.isNotEmpty(hotSale.brief) || StringUtil.isNotEmpty(hotSale.description)) {
                group_info_ll.setVisibility(View.VISIBLE);
                if (StringUtil.isNotEmpty(hotSale.brief)) {
                    group_brief_tv.setText(hotSale.brief);
                } else {
                    group_brief_tv.setVisibility(View.GONE);
                }
                if (StringUtil.isNotEmpty(hotSale.description)) {
                    group_description_tv.setText(hotSale.description);
                } else {
                    group_description_tv.setVisibility(View.GONE);
                }
            } else {
                group_info_ll.setVisibility(View.GONE);
            }

            // Each product becomes its own fragment, added in list order in one transaction and
            // committed once; a re-created activity already holds its restored cards.
            if (getSupportFragmentManager().findFragmentById(R.id.list_ll) == null) {
                for (HTProduct product : hotSale.products) {
                    HotSaleFragment hotSaleFragment = HotSaleFragment.newInstance(product, false);
                    fragmentTransaction.add(R.id.list_ll, hotSaleFragment);
                }
            }
            // The response can arrive after the activity has saved its state, and a plain commit
            // would throw then.
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    private void initTime() {
        // A negative start means the sale is running, so the end is counted down. Zero or positive
        // means it has not started.
        if (start_interval < 0) {
            sale_time_tv.setText("距本期结束");
            // Seconds become milliseconds, with a tick about once a second.
            timer = new CountDownTimer(end_interval * 1000, 1000) {
                @Override
                public void onTick(long leaveTime) {
                    // leaveTime is a long and the divisors are ints, so each division already
                    // truncates and floor changes nothing. For example, 3,725,000 ms gives day 0,
                    // hour 1, min 2, sec 5, shown as "01", "02", "05".
                    int day = (int) Math.floor(leaveTime / (24 * 3600 * 1000));
                    int hour = (int) Math.floor(leaveTime / (3600 * 1000) - day * 24);
                    int min = (int) Math.floor(leaveTime / (60 * 1000) - day * 24 * 60 - hour * 60);
                    int sec = (int) Math.floor(leaveTime / (1000) - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

                    // Each field is padded to two digits. Whole days are removed from hour but
                    // shown nowhere.
                    if (hour < 10) {
                        before_hour.setText("0" + hour);
                    } else {
                        before_hour.setText(hour + "");
                    }

                    if (min < 10) {
                        before_minute.setText("0" + min);
                    } else {
                        before_minute.setText(min + "");
                    }

                    if (sec < 10) {
                        before_second.setText("0" + sec);
                    } else {
                        before_second.setText(sec + "");
                    }
                }

                @Override
                public void onFinish() {
                    // The sale has ended, so the countdown stops at zero.
                    before_hour.setText("00");
                    before_minute.setText("00");
                    before_second.setText("00");
                }
            };
            timer.start();
        } else {
            sale_time_tv.setText("距本期开始");
            // start_interval of zero also takes this branch, giving a zero-length timer that
            // finishes at once and moves on to the end countdown.
            timer = new CountDownTimer(start_interval * 1000, 1000) {
                @Override
                public void onTick(long leaveTime) {
                    // Same breakdown as the end countdown, applied to the time left before the
                    // sale starts.
                    int day = (int) Math.floor(leaveTime / (24 * 3600 * 1000));
                    int hour = (int) Math.floor(leaveTime / (3600 * 1000) - day * 24);
                    int min = (int) Math.floor(leaveTime / (60 * 1000) - day * 24 * 60 - hour * 60);
                    int sec = (int) Math.floor(leaveTime / (1000) - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

                    if (hour < 10) {
                        before_hour.setText("0" + hour);
                    } else {
                        before_hour.setText(hour + "");
                    }

                    if (min < 10) {
                        before_minute.setText("0" + min);
                    } else {
                        before_minute.setText(min + "");
                    }

                    if (sec < 10) {
                        before_second.setText("0" + sec);
                    } else {
                        before_second.setText(sec + "");
                    }
                }

                @Override
                public void onFinish() {
                    // The sale has begun: the time until the end shrinks by the time waited, and
                    // start_interval is marked negative so the end countdown runs next.
                    end_interval = end_interval - start_interval;
                    start_interval = -1L;
                    // The recursion takes the negative branch and replaces timer with the end
                    // countdown.
                    initTime();
                }
            };
            timer.start();
        }
    }

    /**
     * 请求城市热销时间
     */
    private void loadTime() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("city_code", cityCode);
        String url = URLHelper.createUrl(URLProvider.cityHotSaleTime, params);
        // The response sets both intervals, then builds the page, so hideMe runs only after the
        // views are filled.
        VolleyRequestManager.getInstance().get(false, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        // optLong gives 0 when a key is absent, so a missing start_interval takes
                        // the not-yet-started branch with a zero-length timer.
                        start_interval = data.optLong("start_interval");
                        end_interval = data.optLong("end_interval");
                        init();
                        loadingFragment.hideMe();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The page is left unbuilt, and only the failure view's retry can load it.
                        loadFailedFragment.showMe();
                        loadingFragment.hideMe();
                    }
                }
        );
    }

    /**
     * 请求今日特卖组团
     */
    private void loadHotSale() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("city_code", cityCode);
        String url = URLHelper.createUrl(URLProvider.homeHotSale, params);
        VolleyRequestManager.getInstance().get(true, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        // The group is parsed with fastjson into the model, and the time request
                        // is chained, so init sees both the group and the intervals.
                        hotSale = JSON.parseObject(data.toString(), HtCityHotSale.class);
                        loadTime();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loading view is hidden here because loadTime, which would hide it,
                        // is never reached.
                        loadFailedFragment.showMe();
                        loadingFragment.hideMe();
                    }
                }
        );
    }

    /**
     * The failure view, whose retry shows the loading view and fetches the group again. A named
     * class, so the fragment manager can re-create it when the activity is restored.
     */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            // onCreate sets cityCode on both entry paths before any request, so a retry always
            // refetches the group from the network.
            HotSaleGroupActivity activity = (HotSaleGroupActivity) getActivity();
            activity.loadingFragment.showMe();
            activity.loadHotSale();
        }
    }
}
