package cc.privarel.travel.view.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HtUpdateDialog;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HtAppUpdate;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.ApplicationInfo;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UpdateUtil;
import cc.privarel.travel.view.home.fragment.BlankLocationFragment;
import cc.privarel.travel.view.home.fragment.CityListNewFragment;
import cc.privarel.travel.view.home.fragment.CollectionFragment;
import cc.privarel.travel.view.home.fragment.RSBlurFragment;
import cc.privarel.travel.view.order.fragment.OrderListFragment;
import cc.privarel.travel.view.user.fragment.UserFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Main tab screen. The pager holds, in this order, the home list, the destination page
 * (BlankLocationFragment), favourites, orders and the profile; the bottom bar switches them. The
 * bar's assistant button opens RSBlurFragment as a panel over the pager and carries its unread
 * badge, service_reply_iv.
 */
public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";

    /** Index of the destination page, which the favourites tab and the city pickers switch to. */
    private static final int TAB_DESTINATION = 1;

    /** Set by MyCouponsActivity when it opens. */
    public static boolean FROM_COUPON_ACTIVITY = false;

    public ViewPager mainTabVp;
    public BlankLocationFragment blankLocationFragment;
    public EMConversation conversation;
    public ImageView service_reply_iv;
    /** Read and cleared by LocationFragment.onResume, which then reloads the city page. */
    public boolean needUpDateLocation = false;

    private CityListNewFragment cityListNewFragment;
    private CollectionFragment collectionFragment;
    private OrderListFragment orderListFragment;
    private UserFragment userFragment;
    private List<Fragment> tabFragments;
    private List<TextView> tabTvs;

    private FrameLayout rsBlurLayout;
    /** The assistant panel while it is open, null while it is closed. */
    private RSBlurFragment rsBlurFragment;

    private LocationCityReceiver locationCityReceiver;
    /** The account whose orders the orders tab holds (null while signed out). */
    private String ordersUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_main);

        // The pages read DataProvider "city" when they are built, so it is filled first.
        putDefaultCity();
        readPushCity(getIntent());

        initTabs();

        // GetLocationService looks the fix up only after this broadcast, and answers with
        // "getLocationCity", so the receiver is registered before it is sent.
        locationCityReceiver = new LocationCityReceiver();
        registerReceiver(locationCityReceiver, new IntentFilter("getLocationCity"));
        sendBroadcast(new Intent("loadDestinationRight"));

        loadAppUpdate();

        if (AccountManager.getInstance().isLogined()) {
            ordersUserId = AccountManager.getInstance().currentAccount.getUserId();
        }
        showTabOfIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (readPushCity(intent)) {
            blankLocationFragment.setLocationFragment();
        }
        showTabOfIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateServiceReply();
        // A sign-in on another screen (the profile, a product, the favourites) loads that
        // account's orders as the orders tab's own login does.
        if (!AccountManager.getInstance().isLogined()) {
            ordersUserId = null;
        } else if (!AccountManager.getInstance().currentAccount.getUserId().equals(ordersUserId)) {
            reloadOrders();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(locationCityReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (rsBlurFragment != null) {
            hideOrShowRSBlur();
        } else {
            super.onBackPressed();
        }
    }

    private void initTabs() {
        cityListNewFragment = new CityListNewFragment();
        blankLocationFragment = new BlankLocationFragment();
        collectionFragment = CollectionFragment.newInstance();
        orderListFragment = new OrderListFragment();
        userFragment = new UserFragment();

        tabFragments = new ArrayList<>();
        tabFragments.add(cityListNewFragment);
        tabFragments.add(blankLocationFragment);
        tabFragments.add(collectionFragment);
        tabFragments.add(orderListFragment);
        tabFragments.add(userFragment);

        tabTvs = new ArrayList<>();
        tabTvs.add((TextView) findViewById(R.id.main_tab_home_tv));
        tabTvs.add((TextView) findViewById(R.id.main_tab_destination_tv));
        tabTvs.add((TextView) findViewById(R.id.main_tab_collection_tv));
        tabTvs.add((TextView) findViewById(R.id.main_tab_order_tv));
        tabTvs.add((TextView) findViewById(R.id.main_tab_user_tv));

        mainTabVp = (ViewPager) findViewById(R.id.main_tab_vp);
        mainTabVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabFragments.get(position);
            }

            @Override
            public int getCount() {
                return tabFragments.size();
            }
        });
        // Every page stays built, so the results handed on to them find their views.
        mainTabVp.setOffscreenPageLimit(tabFragments.size() - 1);
        mainTabVp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTabTv(position);
            }
        });

        for (int i = 0; i < tabTvs.size(); i++) {
            final int position = i;
            tabTvs.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rsBlurFragment != null) {
                        hideOrShowRSBlur();
                    }
                    mainTabVp.setCurrentItem(position, false);
                }
            });
        }
        selectTabTv(0);

        rsBlurLayout = (FrameLayout) findViewById(R.id.rs_blur_fragment);
        service_reply_iv = (ImageView) findViewById(R.id.service_reply_iv);
        findViewById(R.id.main_tab_service_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrShowRSBlur();
            }
        });
    }

    private void selectTabTv(int position) {
        for (int i = 0; i < tabTvs.size(); i++) {
            tabTvs.get(i).setTextColor(getResources().getColor(i == position ? R.color.ht_green : R.color.ht_gray));
        }
    }

    /**
     * Opens the assistant panel with a new RSBlurFragment, so each opening reads the unread count
     * afresh in its onResume, or closes it.
     */
    private void hideOrShowRSBlur() {
        if (rsBlurFragment == null) {
            rsBlurFragment = new RSBlurFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.rs_blur_fragment, rsBlurFragment).commit();
            rsBlurLayout.setVisibility(View.VISIBLE);
        } else {
            getSupportFragmentManager().beginTransaction().remove(rsBlurFragment).commit();
            rsBlurFragment = null;
            rsBlurLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the badge while the customer-service conversation has unread messages. RSBlurFragment
     * hides it again once it shows their count.
     */
    private void updateServiceReply() {
        conversation = MessageHelper.getInstance().isLogin
                ? EMChatManager.getInstance().getConversation(DataProvider.getInstance().getKefu()) : null;
        if (conversation != null && conversation.getUnreadMsgCount() > 0) {
            service_reply_iv.setVisibility(View.VISIBLE);
        } else {
            service_reply_iv.setVisibility(View.GONE);
        }
    }

    /**
     * IntentHelper.goCityList sends "tab"; a push for a city shows the destination page.
     */
    private void showTabOfIntent(Intent intent) {
        if (intent.hasExtra("tab")) {
            mainTabVp.setCurrentItem(intent.getIntExtra("tab", 0));
        } else if (intent.getStringExtra("city_code") != null) {
            mainTabVp.setCurrentItem(TAB_DESTINATION);
        }
    }

    /**
     * Puts the pushed city (and the pushed group, which LocationFragment opens) into
     * DataProvider. A pushed city counts as chosen, so a later location result keeps it. Returns
     * whether the intent carried a known city.
     */
    private boolean readPushCity(Intent intent) {
        String cityCode = intent.getStringExtra("city_code");
        if (cityCode == null) {
            return false;
        }
        DataProvider.getInstance().put("go_push_group_id", intent.getStringExtra("go_push_group_id"));
        HTDestination city = DataProvider.getInstance().getCityInfo(cityCode);
        if (city == null) {
            HTLog.e(TAG, "pushed city not in the city list: " + cityCode);
            return false;
        }
        DataProvider.getInstance().put("city", city);
        DataProvider.selectCity = true;
        return true;
    }

    /**
     * Unless a city was chosen, the destination page shows the located city while it is in
     * service, else the city it already shows, else the first hot city.
     */
    private void putDefaultCity() {
        if (DataProvider.selectCity) {
            return;
        }
        HTDestination city = null;
        if (DataProvider.IN_SERVICE.equals(DataProvider.LOCATION_STATUS)) {
            city = (HTDestination) DataProvider.getInstance().get("locationCity");
        }
        if (city == null) {
            city = (HTDestination) DataProvider.getInstance().get("city");
        }
        if (city == null) {
            List<HTDestination> hotCities = (List<HTDestination>) DataProvider.getInstance().get("hot_city");
            if (hotCities != null && hotCities.size() > 0) {
                city = hotCities.get(0);
            }
        }
        if (city != null) {
            DataProvider.getInstance().put("city", city);
        }
    }

    /**
     * Fills the default city from the location state and writes that state into the city
     * picker's location line, as AllCitySelectActivity.updateTitle does for its own picker.
     */
    public void initByLocation() {
        putDefaultCity();
        String title;
        switch (DataProvider.LOCATION_STATUS) {
            case DataProvider.NO_LOCATION_SERVICE:
                title = "玩途希望您能打开位置";
                break;
            case DataProvider.GETTING_LOCATION:
                title = "正在获取您的位置";
                break;
            case DataProvider.IN_SERVICE:
                HTDestination city = (HTDestination) DataProvider.getInstance().get("locationCity");
                title = "当前定位：" + city.cn_name;
                break;
            case DataProvider.NOT_IN_SERVICE:
                title = "您当前所在城市还未开通玩途当地服务，先看看其他目的地吧";
                break;
            default:
                // Any other status leaves the line as it is.
                return;
        }
        blankLocationFragment.citySelectNFragment.setLocationTitle(title);
    }

    /**
     * Shows the city just stored in DataProvider "city" on the destination page.
     */
    public void selectCity() {
        blankLocationFragment.setLocationFragment();
        mainTabVp.setCurrentItem(TAB_DESTINATION);
    }

    /**
     * Child fragments start these requests on this activity, so their results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case DataProvider.FLAG_ALL_CITY_ACTIVITY:
                // AllCitySelectActivity answers RESULT_OK only after storing the picked city.
                if (resultCode == RESULT_OK) {
                    selectCity();
                }
                break;
            case DataProvider.FLAG_LOGIN:
                if (resultCode == RESULT_OK) {
                    reloadOrders();
                }
                break;
            case DataProvider.FLAG_SHOW_ORDER:
                // Commenting changes the orders' comment banner.
                if (orderListFragment.getView() != null) {
                    orderListFragment.updateView();
                }
                break;
        }
    }

    /**
     * Loads the signed-in account's orders the way a WeChat login does.
     */
    private void reloadOrders() {
        ordersUserId = AccountManager.getInstance().currentAccount.getUserId();
        LocalBroadcastManager.getInstance(HiApplication.getAppContext())
                .sendBroadcast(new Intent(OrderListFragment.LOCAL_ACTION_DATA_CHANGED));
        if (orderListFragment.getView() != null) {
            orderListFragment.refreshView();
        }
    }

    /**
     * Receives GetLocationService's answer: whether the user is in a served city.
     */
    public class LocationCityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataProvider.getInstance().locationMode = intent.getBooleanExtra("in_service", false);
            HTLog.d(TAG, "location city, in service=%s", DataProvider.getInstance().locationMode);
            // The picker's location line exists once the picker has built its list; before that
            // the picker calls initByLocation itself.
            if (blankLocationFragment.citySelectNFragment != null
                    && blankLocationFragment.citySelectNFragment.cityPickAdapter != null) {
                initByLocation();
            } else {
                putDefaultCity();
            }
            blankLocationFragment.setLocationFragment();
        }
    }

    /**
     * Puts what is known about an update into DataProvider "appUpdate" (no update until the
     * server answers), then asks the server and offers a newer version.
     */
    private void loadAppUpdate() {
        HtAppUpdate noUpdate = new HtAppUpdate();
        noUpdate.can_update = false;
        noUpdate.version = ApplicationInfo.getVersionName();
        DataProvider.getInstance().put("appUpdate", noUpdate);

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("version", ApplicationInfo.getVersionName());
        String url = URLProvider.createUrl(URLProvider.getServer() + "appV2/appUpdate", parameters);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (response.optInt("code") == 200 && data != null) {
                    HtAppUpdate appUpdate = JSON.parseObject(data.toString(), HtAppUpdate.class);
                    DataProvider.getInstance().put("appUpdate", appUpdate);
                    if (appUpdate.can_update && !isFinishing()) {
                        showUpdateDialog(appUpdate);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HTLog.e(TAG, error.getMessage());
            }
        });
    }

    /**
     * HtUpdateDialog's setters dismiss it, so it is set up before show(). Confirm downloads the
     * package and installs it.
     */
    private void showUpdateDialog(final HtAppUpdate appUpdate) {
        final HtUpdateDialog dialog = new HtUpdateDialog(this);
        dialog.setTitle("发现新版本 " + appUpdate.version);
        dialog.setMessage(appUpdate.text_content);
        dialog.setConfirmText("立即更新");
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UpdateUtil.downloadApk(appUpdate);
            }
        });
        dialog.setCancelText("以后再说");
        dialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
