/*
 * Runs the launch screen. It sets up push and analytics, then loads startup data as a chain of
 * requests: cities, then the assistant profile, then home ads, then activity groups. Each step
 * stores its result in DataProvider and starts the next one. The last step builds the home list,
 * starts GetLocationService and waits for a "startHomeActivity" broadcast, which a five-second
 * timer also sends, before opening HomeActivity. If the launch intent carries push extras,
 * fromPushMsg opens the screen the push names instead. The fields serviceGoing, goHome and
 * comeCount coordinate these paths.
 */
package cc.privarel.travel.view.splash.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cc.privarel.travel.R;
import cc.privarel.travel.account.Account;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTActivityGroup;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HtHomeAd;
import cc.privarel.travel.models.HtSecretary;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.service.GetLocationService;
import cc.privarel.travel.util.ApplicationInfo;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.GlobalConfig;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Full city list parsed from "all_cities" and also stored under "cityDataList".
     */
    List<HTDestination> cityList;
    /**
     * Cities looked up from "top_city_codes" in server order. Its length follows that list, not a
     * fixed count.
     */
    List<HTDestination> cityListFirstSix;
    /**
     * Stays null until loadAds succeeds, so loadActivity checks it for null and empty before use.
     */
    List<HtHomeAd> ads;
    /**
     * Created and registered only in loadActivity's success path.
     */
    private LocationBroadcastReceiver mBroadcastReceiver;
    /**
     * Extra keys that mark the launch intent as coming from a push. fromPushMsg counts how many
     * are present, and zero means an ordinary launch.
     */
    String[] pushMsgString = new String[]{"fromPushMsg", "fromPushMsgID", "order_id", "product_id", "activity_id", "friday_sale_id", "city_code", "product_group_id", "article_id"};
    /**
     * Set true once the receiver is registered and the location service is started. It guards
     * every unregisterReceiver call.
     */
    private boolean serviceGoing = false;
    /**
     * Set by the receiver before it navigates home, so onDestroy leaves the location service
     * running in that case.
     */
    private boolean goHome = false;
    /**
     * fromPushMsg is called from both onResume and loadActivity, and this counter lets it route
     * only on the first call.
     */
    private int comeCount = 0;
    private LoadFailedFragment loadFailedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);

        int flag = this.getIntent().getFlags();

        //启动页被重新带到前台时直接关闭
        if ((flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Nothing after this point runs, so no push setup or data loading happens for this
            // instance.
            finish();
        } else {

            MobclickAgent.updateOnlineConfig(this);

            AnalyticsConfig.enableEncrypt(true);

            PushAgent mPushAgent = PushAgent.getInstance(SplashActivity.this);

            SharedPreferences preferences = getSharedPreferences("pushSP", MODE_PRIVATE);
            // If the preference was never written, push stays enabled by default.
            boolean needpush = preferences.getBoolean("needpush", true);

            if (needpush) {
                mPushAgent.enable();
            } else {
                mPushAgent.disable();
            }
            mPushAgent.setDebugMode(GlobalConfig.INSTANCE.isDebug());

            ZhugeSDK.getInstance().setDebug(GlobalConfig.INSTANCE.isDebug());

            ApplicationInfo.saveDeviceInfo();

            // Identifies the logged-in user to Mixpanel with the avatar as an attached property. A
            // JSONException is only printed, so identify still runs with whatever the object
            // holds.
            if (AccountManager.getInstance().isLogined()) {
                Log.e("isLogined", "isLogined");
                Account user = AccountManager.getInstance().currentAccount;
                JSONObject jsonAttach = new JSONObject();
                try {
                    jsonAttach.put("avatar", user.getAvatarURL());
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                MixpanelHelper.getInstance(SplashActivity.this).identify(user.getUserId(), jsonAttach);

            }

            // The failure view is added hidden-or-shown by the fragment itself. Its reload
            // restarts the whole chain through initData.
            loadFailedFragment = new ReloadFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

            initData();
        }

    }

    /**
     * First step of the loading chain. On success it stores the cities and calls loadSecretary. On
     * failure it shows the reload view and the chain stops there.
     */
    public void initData() {

        /*all city info*/
        VolleyRequestManager.getInstance().get(true, URLProvider.citiesURLV2,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Assumes the response has a "data" object holding both "all_cities" and
                        // "top_city_codes".
                        JSONObject entity = response.optJSONObject("data");

                        cityList = JSON.parseArray(entity.opt("all_cities").toString(), HTDestination.class);

                        DataProvider.getInstance().put("cityDataList", cityList);
                        /*top 6 cities + info*/
                        List<String> cities_code = JSON.parseArray(entity.opt("top_city_codes").toString(), String.class);

                        // Drops cached per-city activity entries, keyed as the city code followed
                        // by "activities", so they are not reused from an earlier load.
                        for (HTDestination city : cityList) {

                            DataProvider.getInstance().clear(city.code + "activities");
                        }

                        cityListFirstSix = new ArrayList<>();

                        // Keeps the order of "top_city_codes", because loadActivity uses that
                        // order to lay out the home list.
                        for (String city_code : cities_code) {

                            cityListFirstSix.add(DataProvider.getInstance().getCityInfo(city_code));
                        }


                        DataProvider.getInstance().put("hot_city", cityListFirstSix);

                        loadSecretary();

                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loadFailedFragment.showMe();

                    }
                });

    }

    /**
     * Failure here does not stop startup: both callbacks go on to loadAds, so the secretary entry
     * is simply left unset.
     */
    void loadSecretary() {
        VolleyRequestManager.getInstance().get(true, URLProvider.EMFirstChat,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        HtSecretary secretary = JSON.parseObject(response.opt("data").toString(), HtSecretary.class);
                        DataProvider.getInstance().put("secretary", secretary);
                        loadAds();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadAds();
                    }
                });
    }


    /**
     * Like loadSecretary, this step is optional. On failure it still calls loadActivity and ads
     * keeps its previous value.
     */
    public void loadAds() {

        VolleyRequestManager.getInstance().get(false, URLProvider.homeAds, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ads = new ArrayList<HtHomeAd>();
                ads = JSON.parseArray(response.opt("data").toString(), HtHomeAd.class);

                DataProvider.getInstance().put("homeAds", ads);
                loadActivity();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadActivity();
            }
        });

    }

    /*get activity info*/
    public void loadActivity() {
        VolleyRequestManager.getInstance().get(true, URLProvider.activityGroupsURL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Last step of the chain. Its failure shows the reload view, so startup cannot
                // finish without activity groups.
                List<HTActivityGroup> activityGroupList = JSON.parseArray(response.optString("data"), HTActivityGroup.class);

                HTActivityGroup.cityActivityListHelper(activityGroupList);

                DataProvider.getInstance().put("activityGroupList", activityGroupList);

                // Builds the mixed home list. With cities [C1,C2,C3], groups [G1,G2] and ads [A1],
                // the list becomes [C1,G1,G2,C2,C3] after the groups are added and
                // [C1,A1,G1,G2,C2,C3] after the ads. Inserting at index 1 needs at least one city
                // already in the list.
                List<Object> listObjects = new ArrayList<>();

                listObjects.addAll(cityListFirstSix);
                listObjects.addAll(1, activityGroupList);

                /*struct ads*/
                if (null != ads && ads.size() > 0) {

                    listObjects.addAll(1, ads);
                }

                DataProvider.getInstance().put("homeDataList", listObjects);

                // A push has already opened its screen and closed the splash, so the location
                // service is not started.
                if (isFinishing()) {
                    return;
                }

                // The receiver is registered before the timer is posted and the service is
                // started, so a broadcast sent right away is not missed.
                Intent getLocationServiceIntent = new Intent(SplashActivity.this, GetLocationService.class);
                IntentFilter myIntentFilter = new IntentFilter();
                myIntentFilter.addAction("startHomeActivity");
                mBroadcastReceiver = new LocationBroadcastReceiver();
                registerReceiver(mBroadcastReceiver, myIntentFilter);

                // Fallback timer: after 5000 ms the runnable broadcasts the same action the
                // receiver listens for, so the home screen opens even if no other broadcast
                // arrives.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent();
                        myIntent.setAction("startHomeActivity");
                        sendBroadcast(myIntent);
                        handler.removeCallbacks(this);
                    }
                };
                handler.postDelayed(runnable, 5000);

                startService(getLocationServiceIntent);
                serviceGoing = true;

                // Checked only after the data is stored. If the intent is a push, this unregisters
                // the receiver and opens the push target instead of home.
                fromPushMsg();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    /*push message*/
    public void fromPushMsg() {
        // Needs both extras and at least one key from pushMsgString, otherwise the normal home
        // flow continues.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) return;
        List<String> list = Arrays.asList(pushMsgString);
        Set<String> keys = bundle.keySet();
        int match_count = 0;
        for (Object o : keys) {
            if (list.contains(o.toString())) {
                match_count++;
            }
        }
        if (match_count == 0) return;
        int pushMsg;
        String id;
        // Unregistering here stops the pending timer broadcast from also opening the home screen.
        if (serviceGoing) {
            this.unregisterReceiver(mBroadcastReceiver);
            serviceGoing = false;
        }
        // getInt returns 0 when "fromPushMsg" is absent, which means home.
        pushMsg = bundle.getInt("fromPushMsg");
        id = bundle.getString("fromPushMsgID");
        // Without "fromPushMsgID", the type and id are derived from the other keys. For example,
        // extras holding only product_id "42" give pushMsg 2 and id "42".
        if (id == null) {

            pushMsg = Integer.parseInt(generatePushMsg(bundle, true));
            id = generatePushMsg(bundle, false);
        }


        if (comeCount == 0) {
            comeCount++;

            // An order push only opens the order if a user is logged in and "customer_id" matches
            // that user's id. Otherwise it falls back to the home screen (case 0).
            if (pushMsg == 1) {
                boolean isLogin = AccountManager.getInstance().isLogined();
                if (isLogin) {
                    String customerID = AccountManager.getInstance().currentAccount.getUserId();
                    if (!bundle.getString("customer_id", "").equals(customerID)) {
                        pushMsg = 0;
                    }
                } else {
                    pushMsg = 0;
                }
            }

            // Each case picks a target screen, puts the id under its own extra key and, apart from
            // cases 0 and 1, logs the push to both Umeng and Mixpanel.
            Intent intent = new Intent();
            switch (pushMsg) {
                case 0:
                    intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.putExtra("fromPush", 1);
                    break;
                case 1:
                    intent = new Intent(this, OrderDetailActivity.class);
                    intent.putExtra("order_id", id);
                    break;
                case 2:
                    intent = new Intent(this, ProductDetailActivity.class);
                    intent.putExtra("product_id", id);

                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.PRODUCT, "from_push", id);
                    break;
                case 3:
                    intent = new Intent(this, ActivityMainActivity.class);
                    intent.putExtra("isActivityGroup", false);
                    intent.putExtra("activity_id", id);
                    intent.putExtra("from_push", "from_push");

                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.ACTIVITY, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.ACTIVITY, "from_push", id);

                    break;
                case 4:
                    intent = new Intent(this, ActivityMainActivity.class);
                    intent.putExtra("isActivityGroup", true);
                    intent.putExtra("friday_sale_id", id);
                    intent.putExtra("from_push", "from_push");

                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.ACTIVITYGROUP, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.ACTIVITYGROUP, "from_push", id);

                    break;
                case 5:
                    intent = new Intent(this, HomeActivity.class);
                    // City codes are uppercased before they are passed on or logged.
                    id = id.toUpperCase();
                    intent.putExtra("city_code", id);
                    intent.putExtra("go_push_city_code", id);

                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.CITY, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.CITY, "from_push", id);


                    break;
                case 6:
                    intent = new Intent(this, ArticleDetailActivity.class);
                    intent.putExtra("article_id", id);
                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.ARTICLE, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.ARTICLE, "from_push", id);

                    break;
                case 7:
                    intent = new Intent(this, HomeActivity.class);
                    id = id.toUpperCase();
                    // The group push carries a second extra, "city_group_id", which is passed
                    // through as "go_push_group_id".
                    String group_id = bundle.getString("city_group_id");

                    intent.putExtra("city_code", id);
                    intent.putExtra("go_push_city_code", id);
                    intent.putExtra("go_push_group_id", group_id);


                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.GROUP, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.GROUP, "from_push", id);


                    break;

                case 8:
                    intent = new Intent(this, MerchantListActivity.class);
                    intent.putExtra("merchant_id", id);

                    umengEvent.put("from_push", id);
                    UmengEvent.postUmengEvent(UmengEvent.MERCHANT, umengEvent);

                    MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.MERCHANT, "from_push", id);

                    break;
            }
            // Finishing here makes isFinishing true, which is how loadActivity knows to skip
            // starting the location service.
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Lets a push route as soon as the screen resumes, without waiting for the data chain.
        // comeCount stops a second routing from the later call.
        fromPushMsg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the location service only when the splash closes without the receiver having sent
        // the user home.
        if (!goHome) {
            stopService(new Intent(this, GetLocationService.class));
        }
    }

    /**
     * Handles the "startHomeActivity" broadcast from any sender. It unregisters itself only while
     * serviceGoing is set, and it sets goHome before navigating so onDestroy sees it.
     */
    public class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (serviceGoing) {
                unregisterReceiver(mBroadcastReceiver);
            }
            goHome = true;
            goHome();
        }
    }

    /**
     * The saved city code, or "DEFAULT" if none is saved, is used only for analytics. The home
     * intent itself carries no extras.
     */
    public void goHome() {

        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
        SharedPreferences sp = getSharedPreferences("locationSP", MODE_PRIVATE);
        String city_code = sp.getString("city_code", "DEFAULT");

        umengEvent.put("from_splash", city_code);
        UmengEvent.postUmengEvent(UmengEvent.CITY, umengEvent);

        MixpanelHelper.getInstance(SplashActivity.this).track(UmengEvent.CITY, "from_splash", city_code);

        startActivity(homeIntent);
        finish();
    }


    /**
     * With type true it returns the push type code as a string, and with type false it returns the
     * matching id. Keys are checked in a fixed order (order, product, activity, friday_sale, city,
     * article) and the first one present wins, so extras holding both activity_id and city_code
     * give "3". Codes 7 and 8 never come from here, only from a "fromPushMsg" int. When no key
     * matches, the type is "0" and the id is the initial placeholder.
     */
    public String generatePushMsg(Bundle bundle, boolean type) {
        String pushMSgString = "非可控消息";
        if (bundle.getString("order_id") != null) {
            pushMSgString = type ? "1" : bundle.getString("order_id");
        } else if (bundle.get("product_id") != null) {
            pushMSgString = type ? "2" : bundle.getString("product_id");
        } else if (bundle.get("activity_id") != null) {
            pushMSgString = type ? "3" : bundle.getString("activity_id");
        } else if (bundle.get("friday_sale_id") != null) {
            pushMSgString = type ? "4" : bundle.getString("friday_sale_id");
        } else if (bundle.get("city_code") != null) {
            pushMSgString = type ? "5" : bundle.getString("city_code");
        } else if (bundle.get("article_id") != null) {
            pushMSgString = type ? "6" : bundle.getString("article_id");
        } else {
            pushMSgString = type ? "0" : pushMSgString;
        }
        return pushMSgString;
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Assumes the fragment is hosted by SplashActivity, and reruns the whole loading chain
         * from the city request.
         */
        @Override
        public void reload() {
            ((SplashActivity) getActivity()).initData();
        }
    }
}
