/*
 * Shows one merchant's detail page as a single scrolling list. requestData reads merchant_id from
 * the intent. For a logged-in user it first checks the favorites list to set isFav, and in every
 * case it then calls getData. getData fetches the merchant info and flattens it into list, and
 * upView hands that list to MerchantInfoAdapter and installs a scroll listener that toggles the
 * header views. A network failure on the merchant request shows ReloadFragment, whose reload shows
 * the loading view again and restarts requestData.
 */
package cc.privarel.travel.view.product.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.adapter.MerchantInfoAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HtFavoriteMerchant;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.models.HtMerchantCoupon;
import cc.privarel.travel.models.HtMerchantExpress;
import cc.privarel.travel.models.HtMerchantMenu;
import cc.privarel.travel.models.HtMerchantPackage;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MerchantListActivity extends BaseActivity {
    public RecyclerView recycler;
    public String merchant_id;
    public MerchantInfoAdapter adapter;
    /**
     * Mixed row objects for the adapter in display order: the merchant header, expresses, coupons,
     * packages, an optional comment block, an optional menu with its groups and items, and the
     * string markers "menu_bottom" and "phone".
     */
    public ArrayList<Object> list = new ArrayList<>();
    private HtMerchant merchantInfo;

    public ArrayList<HtMerchantCoupon> couponList = new ArrayList<>();
    public ArrayList<HtMerchantPackage> packages = new ArrayList<>();
    public ArrayList<HtMerchantExpress> expresses = new ArrayList<>();

    private LoadingFragment loadingFragment;
    private LoadFailedFragment loadFailedFragment;
    public RelativeLayout title;
    /**
     * Running sum of the dy values from the scroll listener, starting at 0, used as the distance
     * scrolled from the top.
     */
    public int scrollY;
    public View shadow;
    /**
     * Reset to false on each requestData and set true only when the favorites response contains
     * this merchant_id; passed to the adapter.
     */
    public boolean isFav;
    public RelativeLayout headBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_merchantlist_activity);
        // The loading fragment comes from the layout and stays shown until upView hides it.
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        // The failure fragment is placed in its container now but only becomes visible when
        // getData's error listener calls showMe.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.load_failed_fragment, loadFailedFragment)
                .commit();

        // initView must run before requestData, because the response callbacks use recycler,
        // title, shadow and headBar.
        initView();
        requestData();
    }

    /**
     * All three header views start GONE, and only the scroll listener shows them.
     */
    private void initView() {
        title = (RelativeLayout) findViewById(R.id.booking_title);
        title.setVisibility(View.GONE);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        shadow = findViewById(R.id.header_shadow);
        shadow.setVisibility(View.GONE);

        headBar = (RelativeLayout) findViewById(R.id.header_bar);
        headBar.setVisibility(View.GONE);
    }

    /**
     * The merchant request is sent only after the favorites check finishes, on success or error,
     * so isFav is settled before upView builds the adapter.
     */
    private void requestData() {
        isFav=false;
        merchant_id = (String) getIntent().getSerializableExtra("merchant_id");
        Log.e("merchant_id",merchant_id);
        if (AccountManager.getInstance().isLogined()) {
            // Check the user's favorites first so the adapter knows whether this merchant is favorited
            Map<String, String> paramFav = new HashMap<>();
            paramFav.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
            VolleyRequestManager.getInstance().get(false, URLHelper.createUrl(URLProvider.myFavoriteURL, paramFav), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A non-200 code skips parsing and leaves isFav false, but the page still
                    // loads.
                    if (response.optInt("code") == 200) {
                        HTFavorite fav = JSON.parseObject(response.opt("data").toString(), HTFavorite.class);
                        for (HtFavoriteMerchant merchantFav : fav.merchants) {
                            for (HtMerchant merchant : merchantFav.merchants) {
                                if (merchant.merchant_id.equals(merchant_id)) {
                                    isFav = true;
                                    break;
                                }
                            }
                        }
                    }
                    getData();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed favorites lookup is treated as not favorited instead of blocking
                    // the page.
                    getData();
                }
            });
        } else {
            getData();
        }

    }

    private void getData() {
        Map<String, String> param = new HashMap<>();
        param.put("merchant_id", merchant_id);
        VolleyRequestManager.getInstance().get(false, URLHelper.createUrl(URLProvider.supplierMerchantInfoV2, param), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") == 200) {
                    merchantInfo = JSON.parseObject(response.opt("data").toString(), HtMerchant.class);
                    // These fields are replaced by the parsed lists, and upView also passes their
                    // sizes to the adapter.
                    couponList = merchantInfo.products.merchant_coupon;
                    packages = merchantInfo.products.merchant_package;
                    expresses = merchantInfo.products.merchant_express;

                    list.add(merchantInfo);
                    list.addAll(expresses);
                    list.addAll(couponList);
                    list.addAll(packages);

                    // The comment row is added only when there is at least one comment item.
                    if (merchantInfo.comment != null && merchantInfo.comment.items != null && merchantInfo.comment.items.length > 0) {
                        list.add(merchantInfo.comment);
                    }
                    if (merchantInfo.menu != null) {
                        list.add(merchantInfo.menu);
                        // Each group is followed by its own items. For example, a menu with two
                        // groups of 3 and 1 items adds 1 + 2 + 4 = 7 rows, then "menu_bottom".
                        for (HtMerchantMenu.HtMenuGroup group : merchantInfo.menu.group) {
                            list.add(group);
                            for (HtMerchantMenu.HtMenuGroup.HtMenuGroupItem item : group.item) {
                                list.add(item);
                            }
                        }
                        list.add("menu_bottom");
                    }
                    // "phone" is always the last row.
                    list.add("phone");
                    upView();
                } else {
                    // A non-200 answer shows a centered error toast and closes the page, without
                    // offering a retry.
                    Toast toast = Toast.makeText(MerchantListActivity.this, "商品数据出错", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error keeps the page open behind the failure view so the user can
                // reload.
                loadFailedFragment.showMe();
            }
        });
    }

    private void upView() {
        loadingFragment.hideMe();
        ViewHelper.changeTitle(merchantInfo.name, this);
        // By list order, the header sits at position 0, followed by the expresses, coupons and
        // packages. For example, with 1, 2 and 3 of each, they fill positions 1, 2–3 and 4–6.
        adapter = new MerchantInfoAdapter(this, list, this, merchantInfo, merchantInfo.products.merchant_express.size(), merchantInfo.products.merchant_coupon.size(), merchantInfo.products.merchant_package.size(), isFav);
        recycler.setAdapter(adapter);
        // Show the title bar once the list has been scrolled past the header
        recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollY += dy;
                // Both branches set all three views together, so title, shadow and header bar
                // appear and disappear as one once the scroll passes 260dp.
                if (scrollY > LocalDisplay.dp2px(260)) {
                    title.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    headBar.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                    shadow.setVisibility(View.GONE);
                    headBar.setVisibility(View.GONE);
                }
            }
        });
    }


    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            // The host is assumed to be MerchantListActivity. The retry shows the loading view and
            // restarts from the favorites check.
            MerchantListActivity activity = (MerchantListActivity) getActivity();
            activity.loadingFragment.showMe();
            activity.requestData();
        }
    }
}
