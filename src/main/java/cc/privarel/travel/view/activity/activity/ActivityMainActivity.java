/*
 * Shows a promotion screen for either a group of activities or a single activity, with a cover, a
 * description, a countdown and one swipeable product page per activity. onCreate shows the loading
 * view and calls initActivityGroupList. That method first fetches and caches the groups when the
 * screen was opened from a push and HTActivityGroup.ActivityListIsNull reports true.
 * initActivityGroup then resolves the group from the intent extras, builds the page fragments and
 * calls initData. initData requests the activity's time status; on success it binds the views,
 * lays out the title tabs and starts a CountDownTimer whose finish calls initData again. Request
 * errors show the reload fragment, whose reload resumes at the step that has not yet succeeded.
 */
package cc.privarel.travel.view.activity.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.ObservableScrollView;
import cc.privarel.travel.models.HTActivityGroup;
import cc.privarel.travel.models.HtActivity;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.activity.fragment.ActivityProductFragment;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.socialize.controller.UMSocialService;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityMainActivity extends BaseActivity {

    /**
     * Digital-number font loaded once in onCreate and applied to the four countdown number views
     * after each successful time request.
     */
    private Typeface type;

    private RelativeLayout activityTab;
    private LinearLayout titleLl, activityTop;
    private RelativeLayout activityTabMini;
    private LinearLayout titleLlMini;
    /**
     * Underlines under the selected title in the full title row and in the mini row; every move in
     * this class sets both to the same x.
     */
    private View block, blockMini;
    private ViewPager viewPager;

    /**
     * Parallel title rows holding one TextView per activity at the same index; tvListMini is the
     * copy shown in activityTabMini once the page is scrolled past the header.
     */
    private List<TextView> tvList, tvListMini;

    private TextView activityName;
    private HTImageView activityCover;
    private TextView activityDesc;
    private TextView listTopBorder;
    private TextView activityTimeLabel;
    private TextView activityTimeDayLabel;
    private TextView activityTimeDayNum;
    private TextView activityTimeHourLabel;
    private TextView activityTimeHourNum;
    private TextView activityTimeMinLabel;
    private TextView activityTimeMinNum;
    private TextView activityTimeSecLabel;
    private TextView activityTimeSecNum;
    private RelativeLayout share;

    private UMSocialService mController;

    private TextView toActivityRule;

    private HTActivityGroup activityGroup;

    private int activityGroupIndex;

    /**
     * Set true at the start of each title pass and cleared at the first overflowing title, so
     * maxNum keeps the lowest overflowing index.
     */
    private boolean first;

    private ObservableScrollView scroll;

    private float tempX;
    /**
     * Width in pixels of each title, indexed like tvList; the entries start at 0 because the views
     * have not been measured when they are added.
     */
    private List<Number> titleX;
    private ListViewDataAdapter<HtActivity> groupAdapter;
    /**
     * True when the intent names an activity group; false when it names one activity, which is
     * then wrapped in a one-item group.
     */
    private boolean isGroup;
    /**
     * Seconds read from the time response; the countdown runs for these values times 1000 ms.
     */
    private Long endInterval;
    private Long startInterval;
    /**
     * Only the latest countdown is kept here, and it is the one onDestroy cancels.
     */
    private CountDownTimer timer;

    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;

    /**
     * One product fragment per activity, built in initActivityGroup in the same order as
     * activityGroup.activities; the pager adapter hands out these instances directly.
     */
    private List<ActivityProductFragment> mActivityProductFragmentList = new ArrayList<ActivityProductFragment>();

    /**
     * Values of data.status in the time response; any other value leaves the time labels as the
     * layout defines them.
     */
    private final int AS_PENDING = 2, AS_ONGOING = 3, AS_OUTDATED = 4;
    /**
     * Height in pixels of the tallest product page, used as the ViewPager height so every page
     * fits.
     */
    private int maxH = 0;
    /**
     * Index of the first title whose right edge passes the screen width; 0 when all titles fit.
     */
    private int maxNum = 0;
    /**
     * Reset on each scroll to activityTop's height, the offset past which the mini title row
     * appears.
     */
    private float tabY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tempX = 0;
        setContentView(R.layout.activity_activity_main);
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        // The loading view stays up until the time request succeeds.
        loadingFragment.showMe();
        // Loaded before any request starts, because the time callback applies it to the countdown
        // numbers.
        type = Typeface.createFromAsset(getAssets(), "fonts/digital_numbers.ttf");
        initActivityGroupList();
        // The failure view shown by every error listener here; its reload retries the step that
        // failed.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
    }

    public void initActivityGroupList() {
        final Bundle bundle = getIntent().getExtras();
        // Bundle must be non-null; the group list is fetched only for a push launch with no cached
        // list, otherwise the lookups below go straight to HTActivityGroup.
        if (bundle.getString("from_push") != null && HTActivityGroup.ActivityListIsNull()) {
            VolleyRequestManager.getInstance().get(true, URLProvider.activityGroupsURL, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    List<HTActivityGroup> activityGroupList = JSON.parseArray(response.optString("data"), HTActivityGroup.class);
                    // The parsed groups are passed through cityActivityListHelper, cached under
                    // activityGroupList, and inserted after the first entry of cityDataList; that
                    // same list object is then stored again as homeDataList.
                    HTActivityGroup.cityActivityListHelper(activityGroupList);
                    DataProvider.getInstance().put("activityGroupList", activityGroupList);
                    List<Object> homeDataList = (List<Object>) DataProvider.getInstance().get("cityDataList");
                    homeDataList.addAll(1, activityGroupList);
                    DataProvider.getInstance().put("homeDataList", homeDataList);
                    // Continues with the same extras once the groups are available.
                    initActivityGroup(bundle);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loadFailedFragment.showMe();
                }
            });
        } else {
            initActivityGroup(bundle);
        }
    }

    public void initActivityGroup(Bundle bundle) {
        // Group mode is the default when the extra is absent.
        isGroup = bundle.getBoolean("isActivityGroup", true);
        if(isGroup) {
            activityGroup = HTActivityGroup.getActivityGroupByID(bundle.getString("friday_sale_id"));
        } else {
            // Single-activity mode builds a group from the owner group's id, link and rule text,
            // so the share and rule buttons behave as for the group, while the name, description
            // and cover come from the activity.
            HtActivity currentActivity = HtActivity.getActivityByID(bundle.getString("activity_id"));
            HTActivityGroup ownerGroup = HTActivityGroup.getActivityGroupByID(currentActivity.ownerActivityGroupID);
            activityGroup = new HTActivityGroup();
            activityGroup.id = ownerGroup.id;
            activityGroup.mobile_link = ownerGroup.mobile_link;
            activityGroup.app_rule_description = ownerGroup.app_rule_description;
            activityGroup.activities = new ArrayList<>();
            activityGroup.activities.add(currentActivity);
            activityGroup.name = currentActivity.name;
            activityGroup.description = currentActivity.description;
            activityGroup.app_cover_image = currentActivity.cover_image;
        }
        for (int i = 0; i < activityGroup.activities.size(); i++) {
            ActivityProductFragment mActivityProductFragment = new ActivityProductFragment();
            mActivityProductFragment.mActivity = activityGroup.activities.get(i);
            // Each activity is tagged with the group's id in both modes.
            mActivityProductFragment.mActivity.groupId = activityGroup.id;
            mActivityProductFragmentList.add(mActivityProductFragment);
            // Products sit two per row, so rows = products / 2 + products % 2, rounded up; each
            // row is 205 designed dp plus 80 designed dp in all. Example, 5 products: 2 + 1 = 3
            // rows, 3 × 205 + 80 = 695 designed dp before conversion to pixels.
            int size = activityGroup.activities.get(i).products.size() / 2;
            int s = (size + activityGroup.activities.get(i).products.size() % 2) * LocalDisplay.designedDP2px(205) + LocalDisplay.designedDP2px(80);
            maxH = Math.max(maxH, s);
        }

        // Runs only after the group is resolved, so the time request always has an id to send.
        initData();
    }

    /*
    * 初始化标题定位
    * */
    public void initTitleX() {
        // The body runs only while the first recorded width is 0, and each such pass re-posts
        // timerRun after 100 ms. It therefore polls until the titles are laid out; the pass that
        // reads a nonzero width stores it, and the following run does nothing, ending the polling.
        if (titleX.get(0).intValue() == 0) {
            int totalX = 0;
            first = true;
            for (int i = 0; i < tvList.size(); i++) {
                totalX = totalX + tvList.get(i).getWidth();
                // Stores each title's own width, not its x position.
                titleX.set(i, tvList.get(i).getWidth());
                // Final copy of i for the click listeners below.
                final int finalI = i;
                /*记录超出屏幕标题数*/
                if (totalX > LocalDisplay.SCREEN_WIDTH_PIXELS) {
                    // Example: screen 1080 px, titles 300 px each; the totals run 300, 600, 900,
                    // 1200, so maxNum becomes 3.
                    if (first) {
                        maxNum = i;
                    }
                    first = false;
                }
                /*监听点击标题到相应页面*/
                tvList.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(finalI);
                    }
                });
                tvListMini.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(finalI);
                    }
                });
            }
            /*设置标题整体方位*/
            if (totalX > 0) {
                // Widens the title row to the titles' total width so it can extend past the screen
                // and be shifted with setX while swiping; skipped while every width is still 0.
                titleLl.setLayoutParams(new RelativeLayout.LayoutParams(totalX, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            /*设置下划线首次定位*/
            block.setX(titleX.get(0).intValue() / 2 - 6);
            // The underline starts centred under the first title, offset 6 px left; a 200 px title
            // puts it at 94.
            blockMini.setX(titleX.get(0).intValue() / 2 - 6);
            // The mini row stays hidden until the scroll listener shows it.
            activityTabMini.setVisibility(View.GONE);
            handler.postDelayed(timerRun, 100);
        }
    }

    /**
     * Re-entry point for the title-measuring loop, posted on the handler created with this
     * activity.
     */
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            initTitleX();
        }
    };

    private Handler handler = new Handler();

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops the running countdown so its ticks and its finish, which calls initData, do not
        // run after the screen is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Looks up the views on every successful time response, and must run before initView, which
     * uses them; the pager height comes from maxH, already set in initActivityGroup.
     */
    public void findID() {
        activityName = (TextView) findViewById(R.id.activity_name);
        activityDesc = (TextView) findViewById(R.id.activity_desc);
        toActivityRule = (TextView) findViewById(R.id.to_activity_rule);
        listTopBorder = (TextView) findViewById(R.id.list_top_border);
        activityTimeLabel = (TextView) findViewById(R.id.activity_time_label);
        activityTimeDayLabel = (TextView) findViewById(R.id.activity_time_day_label);
        activityTimeDayNum = (TextView) findViewById(R.id.activity_time_day_num);
        activityTimeHourLabel = (TextView) findViewById(R.id.activity_time_hour_label);
        activityTimeHourNum = (TextView) findViewById(R.id.activity_time_hour_num);
        activityTimeMinLabel = (TextView) findViewById(R.id.activity_time_min_label);
        activityTimeMinNum = (TextView) findViewById(R.id.activity_time_min_num);
        activityTimeSecLabel = (TextView) findViewById(R.id.activity_time_sec_label);
        activityTimeSecNum = (TextView) findViewById(R.id.activity_time_sec_num);
        activityCover = (HTImageView) findViewById(R.id.activity_cover);
        scroll = (ObservableScrollView) findViewById(R.id.scroll);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH));
        block = findViewById(R.id.activity_name_bottom_border);
        titleLl = (LinearLayout) findViewById(R.id.activity_title_ll);
        share = (RelativeLayout) findViewById(R.id.btn_share);
        activityTab = (RelativeLayout) findViewById(R.id.activity_tab);
        activityTabMini = (RelativeLayout) findViewById(R.id.activity_tab_mini);
        titleLlMini = (LinearLayout) findViewById(R.id.activity_title_ll_mini);
        blockMini = findViewById(R.id.activity_name_bottom_border_mini);
        activityTop = (LinearLayout) findViewById(R.id.activity_top);
    }

    @SuppressWarnings("deprecation")
    public void initView() {
        activityName.setText(activityGroup.name);
        ViewHelper.changeTitle(activityGroup.name, this, R.mipmap.back_white_new, getResources().getColor(R.color.ht_green), getResources().getColor(R.color.ht_white));

        activityDesc.setText(activityGroup.description);
        activityCover.loadImage(activityGroup.app_cover_image, LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(264));
        toActivityRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ruleIntent = new Intent(getApplicationContext(), ActivityRuleActivity.class);
                // The rule text reaches the rule screen through DataProvider under currentRuleDesc
                // rather than as an intent extra.
                DataProvider.getInstance().put("currentRuleDesc", activityGroup.app_rule_description);
                startActivity(ruleIntent);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(ActivityMainActivity.this, ShareActivity.class);
                shareIntent.putExtra("shareContentTitle", activityGroup.name);
                // The shared link is the site address joined with mobile_link; in single-activity
                // mode that is the owner group's link.
                shareIntent.putExtra("targetUrl", "http://www.travel.example/" + activityGroup.mobile_link);
                shareIntent.putExtra("shareImage", activityGroup.app_cover_image);
                startActivity(shareIntent);
                // Passing 0 for both animations shows the share screen with no transition.
                overridePendingTransition(0, 0);
            }
        });

        /*活动组与活动组列表路由*/
        if (isGroup) {
            listTopBorder.setVisibility(View.VISIBLE);
            // The name list adapter holds the group's activities, with rows bound by
            // ActivityNameListHolder.
            groupAdapter = new ListViewDataAdapter<HtActivity>();
            groupAdapter.setViewHolderClass(this, ActivityNameListHolder.class);
            groupAdapter.getDataList().addAll(activityGroup.activities);

            /*设置可以自定义宽度的标题*/
            tvList = new ArrayList<TextView>();
            tvListMini = new ArrayList<TextView>();
            titleX = new ArrayList<Number>();
            titleLl.removeAllViews();
            titleLlMini.removeAllViews();
            for (int i = 0; i < activityGroup.activities.size(); i++) {
                TextView tv = new TextView(this);
                tv.setText(activityGroup.activities.get(i).name);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setSingleLine(true);
                tv.setTextColor(Color.parseColor("#666666"));
                tv.setTextSize(14);
                tv.setPadding(LocalDisplay.designedDP2px(20), 0, LocalDisplay.designedDP2px(20), 0);
                titleLl.addView(tv);
                tvList.add(tv);
                // Adds 0 here, since the new view has not been laid out yet; initTitleX fills in
                // real widths.
                titleX.add(tv.getWidth());

                /*滚动状态时小标题*/
                TextView tv2 = new TextView(this);
                tv2.setText(activityGroup.activities.get(i).name);
                tv2.setGravity(Gravity.CENTER);
                tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tv2.setSingleLine(true);
                tv2.setTextColor(Color.parseColor("#666666"));
                tv2.setTextSize(14);
                tv2.setPadding(LocalDisplay.designedDP2px(20), 0, LocalDisplay.designedDP2px(20), 0);
                titleLlMini.addView(tv2);
                tvListMini.add(tv2);
            }
            // Starts the polling that measures the titles and places the underline.
            initTitleX();
        } else {
            // A single activity has only one page, so the title row, underline and mini row are
            // hidden.
            listTopBorder.setVisibility(View.GONE);
            titleLl.setVisibility(View.GONE);
            block.setVisibility(View.GONE);
            activityTabMini.setVisibility(View.GONE);
        }

        // The adapter returns the fragments built in initActivityGroup.
        viewPager.setAdapter(new ActivityFragmentAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /*滚动时标题定位*/
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Titles move only while the pager is between pages with a nonzero offset; a
                // settled page leaves them where they are.
                if (positionOffsetPixels != 0) {
                    float titleLlMove = 0;
                    // Starts at half the first title width; after the loop further down it is the
                    // centre x of the title at position.
                    float blockMoveCurrent = tvList.get(0).getWidth() / 2;
                    float blockMoveLast = 0;
                    /*滚动下划线超出屏幕处理*/
                    if (maxNum > 0) {
                        // Sum of centre-to-centre distances from title maxNum - 1 up to position:
                        // how far the row shifts left so the current title stays under the parked
                        // underline; 0 when position is maxNum - 1.
                        for (int j = maxNum - 1; j < position; j++) {
                            int blockX = tvList.get(j).getWidth() / 2;
                            int blockX2 = tvList.get(j + 1).getWidth() / 2;
                            titleLlMove = titleLlMove + (blockX + blockX2);
                        }
                        // Widths of titles 0 to maxNum - 1, minus half the width of title maxNum;
                        // with 300 px titles and maxNum 3 that is 900 - 150 = 750, the centre of
                        // title 2.
                        for (int k = 0; k < maxNum; k++) {
                            blockMoveLast = blockMoveLast + tvList.get(k).getWidth();
                        }
                        blockMoveLast = blockMoveLast - tvList.get(maxNum).getWidth() / 2;

                    }

                    // Example, widths 200 and 300 at position 1: 100 + (100 + 150) = 350, the
                    // centre of the second title.
                    for (int j = 0; j < position; j++) {
                        int blockX = tvList.get(j).getWidth() / 2;
                        int blockX2 = tvList.get(j + 1).getWidth() / 2;
                        blockMoveCurrent = blockMoveCurrent + (blockX + blockX2);
                    }

                    float old = tvList.get(position).getWidth() / 2;
                    float newX = tvList.get(position + 1).getWidth() / 2;
                    // Centre-to-centre distance to the next title; multiplied by positionOffset it
                    // gives the part of the slide done so far.
                    float move = (old + newX);
                    // Once the next title is at or past the first overflowing one, the underline
                    // stays parked at blockMoveLast and the rows slide left instead; before that
                    // the rows sit at x 0 and the underline slides.
                    if (maxNum > 0 && position + 1 >= maxNum) {
                        block.setX(blockMoveLast - 6);
                        blockMini.setX(blockMoveLast - 6);
                        titleLl.setX(-titleLlMove - move * positionOffset);
                        titleLlMini.setX(-titleLlMove - move * positionOffset);
                    } else {
                        block.setX(blockMoveCurrent + move * positionOffset - 6);
                        titleLl.setX(0);
                        blockMini.setX(blockMoveCurrent + move * positionOffset - 6);
                        titleLlMini.setX(0);

                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        changeListView();

        scroll.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                // Read on every scroll; in group mode the mini row shows only while the scroll is
                // past the header block, acting as a sticky tab.
                tabY = activityTop.getHeight();
                if (scrollY > tabY && isGroup) {
                    activityTabMini.setVisibility(View.VISIBLE);
                } else {
                    activityTabMini.setVisibility(View.GONE);
                }
            }
        });

    }

    public void changeListView() {
        if (isGroup) {
            // Only group mode creates the adapter.
            groupAdapter.notifyDataSetChanged();
        }
    }

    public void initData() {
        Map<String, String> param = new HashMap<String, String>();
        // The time request is keyed by the group id in group mode, or by the single activity's
        // activity_id otherwise.
        if (isGroup) {
            param.put("activity_group_id", activityGroup.id);
        } else {
            param.put("activity_id", activityGroup.activities.get(0).activity_id);
        }
        VolleyRequestManager.getInstance().get(false, URLHelper.createUrl(URLProvider.activityTimeURL, param), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JSONObject jsonData = response.optJSONObject("data");
                loadingFragment.hideMe();
                // The views are looked up and built only after the time request succeeds. A reload
                // after a failure, or a timer that finishes, runs findID and initView again, so
                // the title rows are cleared before the title views are added.
                findID();
                initView();
                activityTimeDayNum.setTypeface(type);
                activityTimeHourNum.setTypeface(type);
                activityTimeMinNum.setTypeface(type);
                activityTimeSecNum.setTypeface(type);

                if (jsonData.optInt("status") == AS_PENDING) {
                    activityTimeLabel.setText("距离开始还有 ");
                    activityTimeDayLabel.setText("天：");
                    activityTimeHourLabel.setText("小时：");
                    activityTimeMinLabel.setText("分钟：");
                    activityTimeSecLabel.setText("秒");

                    startInterval = Long.parseLong(jsonData.optString("start_interval"));
                    // The countdown runs for the interval in milliseconds with one tick per 1000
                    // ms.
                    timer = new CountDownTimer(startInterval * 1000, 1000) {

                        @Override
                        public void onTick(long l) {

                            // The divisions are long divisions, so each quotient is already
                            // truncated; every later part subtracts the whole days, hours and
                            // minutes already counted. Example, l = 90,061,000 ms: 1 day, 25 - 24
                            // = 1 hour, 1501 - 1440 - 60 = 1 minute, 90061 - 86400 - 3600 - 60 = 1
                            // second.
                            int leaveD = (int) Math.floor(l / 86400000);
                            int leaveH = (int) Math.floor(l / 3600000 - 24 * leaveD);
                            int leaveM = (int) Math.floor(l / 60000 - 24 * 60 * leaveD - 60 * leaveH);
                            int leaveS = (int) Math.floor(l / 1000 - 24 * 60 * 60 * leaveD - 60 * 60 * leaveH - 60 * leaveM);
                            activityTimeDayNum.setText(leaveD + "");
                            activityTimeHourNum.setText(leaveH + "");
                            activityTimeMinNum.setText(leaveM + "");
                            activityTimeSecNum.setText(leaveS + "");
                        }

                        @Override
                        public void onFinish() {
                            // At zero the status is requested again, which rebuilds the views and
                            // starts the countdown for the new state, such as pending turning
                            // ongoing.
                            initData();
                        }
                    };
                    timer.start();
                } else if (jsonData.optInt("status") == AS_ONGOING) {
                    activityTimeLabel.setText("距离结束还有 ");
                    // The day parts start hidden; onTick shows them only while at least one whole
                    // day remains.
                    activityTimeDayLabel.setVisibility(View.GONE);
                    activityTimeDayNum.setVisibility(View.GONE);
                    activityTimeDayLabel.setText("天：");
                    activityTimeHourLabel.setText("小时：");
                    activityTimeMinLabel.setText("分钟：");
                    activityTimeSecLabel.setText("秒");
                    endInterval = Long.parseLong(jsonData.optString("end_interval"));
                    timer = new CountDownTimer(endInterval * 1000, 1000) {

                        @Override
                        public void onTick(long l) {
                            int leaveD = (int) Math.floor(l / 86400000);
                            int leaveH = (int) Math.floor(l / 3600000 - 24 * leaveD);
                            int leaveM = (int) Math.floor(l / 60000 - 24 * 60 * leaveD - 60 * leaveH);
                            int leaveS = (int) Math.floor(l / 1000 - 24 * 60 * 60 * leaveD - 60 * 60 * leaveH - 60 * leaveM);
                            // Once shown, the day parts stay visible for the rest of this
                            // countdown.
                            if (leaveD > 0) {
                                activityTimeDayLabel.setVisibility(View.VISIBLE);
                                activityTimeDayNum.setVisibility(View.VISIBLE);
                                activityTimeDayNum.setText(leaveD + "");
                            }
                            activityTimeHourNum.setText(leaveH + "");
                            activityTimeMinNum.setText(leaveM + "");
                            activityTimeSecNum.setText(leaveS + "");
                        }

                        @Override
                        public void onFinish() {
                            initData();
                        }
                    };
                    timer.start();
                } else if (jsonData.optInt("status") == AS_OUTDATED) {
                    // Ended state: no countdown starts and every number and unit view is hidden.
                    activityTimeLabel.setText("本次活动已结束");
                    activityTimeDayLabel.setVisibility(View.GONE);
                    activityTimeDayNum.setVisibility(View.GONE);
                    activityTimeHourLabel.setVisibility(View.GONE);
                    activityTimeHourNum.setVisibility(View.GONE);
                    activityTimeMinLabel.setVisibility(View.GONE);
                    activityTimeMinNum.setVisibility(View.GONE);
                    activityTimeSecLabel.setVisibility(View.GONE);
                    activityTimeSecNum.setVisibility(View.GONE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Because the group is already set at this point, the reload view's reload repeats
                // only this time request.
                loadFailedFragment.showMe();
            }
        });
    }

    /***********************************************************
     * 内部类
     ***************************************/
    private class ActivityFragmentAdapter extends FragmentPagerAdapter {
        public ActivityFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for that index; getCount matches the list size because
            // both come from activityGroup.activities.
            return mActivityProductFragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return 0;
        }

        @Override
        public int getCount() {
            return activityGroup.activities.size();
        }
    }

    public class ActivityNameListHolder extends ViewHolderBase<HtActivity> {

        private View view;
        private TextView name;
        private View nameBottomBorder;

        @Override
        public View createView(LayoutInflater inflater) {
            // Inflated with no parent; the list adapter places the view.
            view = inflater.inflate(R.layout.activity_view_holder_activity_name, null);
            name = (TextView) view.findViewById(R.id.activity_name);
            return view;
        }

        @Override
        public void showData(final int position, HtActivity htActivity) {

            name.setText(htActivity.name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a name switches the pager to that activity's page and refreshes the
                    // list.
                    viewPager.setCurrentItem(position);
                    changeListView();
                }
            });

        }

    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            // The host must be an ActivityMainActivity; the cast fails for any other activity.
            ActivityMainActivity activity = (ActivityMainActivity) getActivity();
            activity.loadingFragment.showMe();
            // A null group means the failure came before the group was resolved, so the whole
            // chain restarts; otherwise only the time request is repeated.
            if (activity.activityGroup == null) {
                activity.initActivityGroupList();
            } else {
                activity.initData();
            }
        }
    }
}
