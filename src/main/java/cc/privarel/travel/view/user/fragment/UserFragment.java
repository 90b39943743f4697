/*
 * Drives the account tab: it binds the profile header, counters and menu rows, and switches
 * between a logged-in and a logged-out look in updateLoginState. When logged in, loadData sends
 * two GET requests, one for favorite discounts and one for coupons. Their responses fill the
 * counters and cache the results in DataProvider under "favDiscountList", "favList" and "coupons",
 * where onResume, initView and CouponListFragment read them back. An AccountManager observer, held
 * from the first onStart until onDestroy, reruns updateLoginState on account changes. The
 * discounts list is shared by the cache readers and the favorites response, and each of them
 * clears and refills it.
 */
package cc.privarel.travel.view.user.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.Account;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HtFavoriteDiscount;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.fragment.DialogHelper;
import cc.privarel.travel.view.user.activity.ChangePwdActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;
import cc.privarel.travel.view.user.activity.UserFavListActivity;
import cc.privarel.travel.view.user.activity.UserSetActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class UserFragment extends BaseFragment {

    private TextView user_login_tv;
    private HTImageView mUserLogoView;
    private ImageView user_logo_border;
    private TextView mUserNameView;
    private View mChangePwdView;
    private View mChangePwdForwardView;
    private TextView mMyDiscountCountView;
    private TextView mCouponCountView;
    private Button mLogoutButton;
    private Observer mAccountObserver;
    /**
     * Last parsed favorites response, replaced on each successful favorites request.
     */
    public HTFavorite favList;
    /**
     * User id of the current account, copied in updateLoginState and sent as customer_id by both
     * requests in loadData.
     */
    private String customer_id;
    private int mDiscountCount;
    /**
     * Count of available coupons from the last coupon response; it stays 0 until one arrives, and
     * onResume and initView display it as it is.
     */
    private int mCouponCount;
    /**
     * Only the coupons whose isAvailable() is true, rebuilt on each coupon response.
     */
    private ArrayList<HTCouponExt> mFilteredCoupons = new ArrayList<>();
    /**
     * Discounts flattened across all favorite groups; its size is the discount counter.
     */
    private ArrayList<HTDiscount> discounts = new ArrayList<>();
    /**
     * Every coupon from the last response, available or not; this list object is what gets cached
     * under "coupons".
     */
    private ArrayList<HTCouponExt> allCoupons = new ArrayList<>();
    public List<HtFavoriteDiscount> favDiscounts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        intentFilter.setPriority(3);

        EMChat.getInstance().setAppInited();
    }

    @Override
    public void onStart() {
        super.onStart();


        if (isAdded()) {
            // The first onStart registers the observer and onDestroy removes it, so each account
            // change, also one made on another screen, triggers one updateLoginState call.
            if (mAccountObserver == null) {
                mAccountObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        updateLoginState();
                    }
                };
                AccountManager.getInstance().addObserver(mAccountObserver);
            }
            // Fresh lists on every start; the counters are refilled later by onResume from the
            // cache or by loadData.
            allCoupons = new ArrayList<>();
            discounts = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        if (mAccountObserver != null) {
            AccountManager.getInstance().deleteObserver(mAccountObserver);
            // Nulling it lets a later onStart on the same instance register a new observer.
            mAccountObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_user, container, false);

        View mUserHeaderView = contentView.findViewById(R.id.user_header);
        mUserHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header only reacts while logged out; taps while logged in do nothing.
                if (!AccountManager.getInstance().isLogined()) {
                    login();
                }

            }
        });
        user_login_tv = (TextView) contentView.findViewById(R.id.user_login_tv);
        mUserLogoView = (HTImageView) contentView.findViewById(R.id.user_logo);
        user_logo_border = (ImageView) contentView.findViewById(R.id.user_logo_border);
        mUserLogoView.setScaleType(ImageView.ScaleType.CENTER);

        mUserNameView = (TextView) contentView.findViewById(R.id.user_name);
        mChangePwdView = contentView.findViewById(R.id.user_changepwd);
        mChangePwdForwardView = contentView.findViewById(R.id.user_changepwd_forward);
        mChangePwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangePwdActivity.class);
                startActivity(intent);
            }
        });

        View myDiscount = contentView.findViewById(R.id.user_discount);
        myDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AccountManager.getInstance().isLogined()) {
                    login();
                } else {
                    // showDetail opens UserFavListActivity with 22 in the "goWhere" extra; the
                    // coupon row below uses 23.
                    showDetail(22);
                }
            }
        });
        mMyDiscountCountView = (TextView) contentView.findViewById(R.id.user_discount_count);
        mCouponCountView = (TextView) contentView.findViewById(R.id.user_coupon_count);
        View myCouponView = contentView.findViewById(R.id.user_coupon);
        myCouponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AccountManager.getInstance().isLogined()) {
                    login();
                } else {
                    showDetail(23);
                }
            }
        });
        View aboutView = contentView.findViewById(R.id.user_about);
        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HiWebViewActivity.class);
                // The about page opens in the in-app web view, with its address passed as the
                // "url" extra.
                intent.putExtra("url", URLProvider.aboutUsURL);
                startActivity(intent);
            }
        });

        View settingView = contentView.findViewById(R.id.setting);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), UserSetActivity.class);
                startActivity(intent);
            }
        });
        mLogoutButton = (Button) contentView.findViewById(R.id.user_logout);
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout runs only on the OK result; any other dialog result leaves the account
                // logged in.
                DialogHelper.showConfirmation(
                        getActivity().getFragmentManager(),
                        "确认退出登录",
                        "您真的要退出登录吗？",
                        new DialogHelper.DialogActionHandler() {
                            @Override
                            public void onResult(ACTION_RESULT actionResult) {
                                if (actionResult == ACTION_RESULT.ACTION_RESULT_OK) {
                                    logout();
                                }
                            }
                        });
            }
        });


        RelativeLayout online_service_rl = (RelativeLayout) contentView.findViewById(R.id.online_service_rl);
        online_service_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same IM event goes to both Umeng and Mixpanel with an empty from_tab value,
                // and the chat screen gets "home_tab" as its origin.
                umengEvent.put("from_tab", "");
                UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);
                MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_tab", "");
                Intent intent = new Intent(getActivity(), IMRobotActivity.class);
                intent.putExtra("fromWhere", "home_tab");
                startActivity(intent);
            }
        });

        contentView.findViewById(R.id.view_dial_in_china).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each dial row passes a label and a number to IntentHelper.dial together with the
                // host activity.
                IntentHelper.dial(getActivity(), "星游服务电话--国内", "4000000000");
            }
        });

        contentView.findViewById(R.id.view_dial_out_of_china).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.dial(getActivity(), "星游服务电话--海外", "861000000000");
            }
        });


        // Runs after every view is bound, because updateLoginState writes to them; when already
        // logged in, it also starts loadData.
        updateLoginState();

        return contentView;
    }

    void login() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.putExtra("coupon", "0");
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the favorite groups cached by loadData, which are null until a value is put under
        // this key. Example: groups holding 3 and 1 discounts give a counter of 4.
        favDiscounts = (List<HtFavoriteDiscount>) DataProvider.getInstance().get("favDiscountList");
        if (favDiscounts != null) {
            discounts.clear();
            for (HtFavoriteDiscount favDiscount : favDiscounts) {
                discounts.addAll(favDiscount.discounts);
            }
            mDiscountCount = discounts.size();
            mMyDiscountCountView.setText(String.format("%d", mDiscountCount));
            // The coupon counter shows the last stored count, which is 0 before any coupon
            // response.
            mCouponCountView.setText(String.format("%d", mCouponCount));
        }
        // Checked last, so a logged-out user sees blank counters even when stale favorites remain
        // cached.
        if (!AccountManager.getInstance().isLogined()) {
            mMyDiscountCountView.setText(" ");
            mCouponCountView.setText(" ");
        }
    }

    void logout() {
        //环信登出
        EMChatManager.getInstance().logout(new EMCallBack() {@Override
        public void onSuccess() {

        }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
        // The chat logout callbacks are empty, so the account logout here runs at once, without
        // waiting for or reacting to the chat logout result.
        AccountManager.getInstance().logout();
    }

    @SuppressWarnings("deprecation")
    void updateLoginState() {
        // isAdded guards the getResources calls below; a detached fragment takes the logged-out
        // branch even with a logged-in account.
        if (AccountManager.getInstance().isLogined() && isAdded()) {
            Account account = AccountManager.getInstance().currentAccount;
            customer_id = account.getUserId();
            // The placeholder is set first, so an account whose avatar URL is null or empty keeps
            // the default head image.
            ViewHelper.setPlaceHolderImage(mUserLogoView, R.mipmap.user_center_head_portrait);
            if (account.getAvatarURL() != null && !account.getAvatarURL().equals("")) {
                mUserLogoView.loadImage(account.getAvatarURL());
            }

            user_logo_border.setVisibility(View.VISIBLE);

            mUserNameView.setText(account.getScreenName());
            // Bold only while logged in; the else branch turns it off again because the paint
            // setting persists between updates.
            mUserNameView.getPaint().setFakeBoldText(true);

            // Both counters show the loading text until the matching response in loadData replaces
            // it; a response with any other code leaves it in place.
            mMyDiscountCountView.setText(getResources().getString(R.string.loading_discount));
            mCouponCountView.setText(getResources().getString(R.string.loading_discount));
            mLogoutButton.setVisibility(View.VISIBLE);
            mChangePwdView.setVisibility(View.VISIBLE);
            mChangePwdForwardView.setVisibility(View.VISIBLE);
            user_login_tv.setVisibility(View.GONE);

            // Called on every logged-in update, so each account change fetches favorites and
            // coupons again.
            loadData();
        } else {
            ViewHelper.setPlaceHolderImage(mUserLogoView, R.mipmap.login_gift);

            user_logo_border.setVisibility(View.GONE);
            mUserNameView.setText("首次登录，即送50元优惠券!");
            mUserNameView.getPaint().setFakeBoldText(false);
            // Logged-out counters are emptied here; onResume later writes a single space instead.
            mMyDiscountCountView.setText("");
            mCouponCountView.setText("");
            mLogoutButton.setVisibility(View.GONE);
            mChangePwdView.setVisibility(View.GONE);
            mChangePwdForwardView.setVisibility(View.GONE);
            user_login_tv.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Both requests share this map, so both carry the same customer_id.
        parameters.put("customer_id", customer_id);
        String url = URLHelper.createUrl(URLProvider.myFavoriteURL, parameters);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only code 200 is handled; any other code leaves the counters and the cache
                // unchanged.
                int code = response.optInt("code");
                if (code == 200) {
                    JSONObject date = response.optJSONObject("data");
                    discounts.clear();
                    favList = JSON.parseObject(date.toString(), HTFavorite.class);
                    // Flattens each favorite group's discounts: groups of 2 and 5 give an
                    // mDiscountCount of 7.
                    for (HtFavoriteDiscount discount : favList.discounts) {
                        discounts.addAll(discount.discounts);
                    }
                    // Caching the groups lets onResume and initView rebuild the counter without a
                    // request.
                    DataProvider.getInstance().put("favDiscountList", favList.discounts);
                    DataProvider.getInstance().put("favList", favList);
                    mDiscountCount = discounts.size();
                    mMyDiscountCountView.setText(String.format("%d", mDiscountCount));
                }
            }
        });

        String couponListURL = URLHelper.createUrl(URLProvider.couponListURL, parameters);
        VolleyRequestManager.getInstance().get(false, couponListURL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 200) {
                    allCoupons.clear();
                    // The parsed list replaces allCoupons, and that list, unavailable coupons
                    // included, is what CouponListFragment later splits.
                    allCoupons = (ArrayList<HTCouponExt>) JSON.parseArray(response.optString("data"), HTCouponExt.class);

                    DataProvider.getInstance().put("coupons", allCoupons);
                    mFilteredCoupons.clear();
                    for (HTCouponExt c : allCoupons) {
                        if (c.isAvailable()) {
                            mFilteredCoupons.add(c);
                        }
                    }

                    // Example: 5 coupons of which 3 are available show "3"; the unavailable ones
                    // are not counted.
                    mCouponCount = mFilteredCoupons.size();
                    mCouponCountView.setText(String.format("%d", mCouponCount));
                }
            }
        });

    }

    public void initView() {
        // Same rebuild as onResume, but it skips an empty cached list and formats both counts with
        // a trailing space.
        favDiscounts = (List<HtFavoriteDiscount>) DataProvider.getInstance().get("favDiscountList");
        if (favDiscounts != null && favDiscounts.size() > 0) {
            discounts.clear();
            for (HtFavoriteDiscount favDiscount : favDiscounts) {
                discounts.addAll(favDiscount.discounts);
            }
            mDiscountCount = discounts.size();
            mMyDiscountCountView.setText(String.format("%d ", mDiscountCount));
            mCouponCountView.setText(String.format("%d ", mCouponCount));
        }
    }

    /**
     * 优惠券收藏跳转
     *
     * @param where discount
     */
    private void showDetail(int where) {
        Intent intent = new Intent(getContext(), UserFavListActivity.class);
        intent.putExtra("goWhere", where);
        startActivity(intent);
    }
}
