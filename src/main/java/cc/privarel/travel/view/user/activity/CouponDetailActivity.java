/*
 * Shows one coupon passed in the launching intent under "coupon": its details, notes and name,
 * plus a coloured header whose amount layout depends on the coupon type. When the coupon is
 * limited to products, a buy button either opens the single product directly or fetches the
 * coupon's product group and opens it in a group listing. A loading fragment covers that fetch. A
 * load-failed fragment, whose reload repeats the fetch for the same coupon, appears when the fetch
 * fails or returns no data.
 */
package cc.privarel.travel.view.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponDetailActivity extends BaseActivity {

    /**
     * Added in onCreate in place of the load_failed_fragment container, and shown only after a
     * failed group fetch.
     */
    private LoadFailedFragment loadFailedFragment;
    /**
     * Taken from the layout and hidden at start; it is shown only while a product group fetch is
     * in flight.
     */
    private LoadingFragment loadingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_detail);

        // The coupon is read from the intent rather than fetched, so every view below is filled at
        // once from it.
        final HTCouponExt coupon = (HTCouponExt)getIntent().getSerializableExtra("coupon");

        loadingFragment =(LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.hideMe();

        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        TextView basicView = (TextView)findViewById(R.id.coupon_detail_basic);
        basicView.setText(coupon.getBasicDetail());

        TextView limitView = (TextView)findViewById(R.id.coupon_detail_limit);
        // Access type and limit detail share one view, separated by a blank line.
        limitView.setText(coupon.getAccessType() + "\n\n" + coupon.getLimitDetail());

        LinearLayout back = (LinearLayout)findViewById(R.id.my_empty_favourite_block);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView specailTv = (TextView)findViewById(R.id.special_note);
        specailTv.setText(coupon.special_note);

        RelativeLayout topRl = (RelativeLayout) findViewById(R.id.coupon_title_rl);

        TextView money1 = (TextView) findViewById(R.id.tv1);
        TextView money2 = (TextView) findViewById(R.id.tv2);
        TextView couponName = (TextView) findViewById(R.id.coupon_name);
        TextView buy_product_tv= (TextView) findViewById(R.id.buy_product_tv);

        // A missing or empty limit list hides the buy button. With one limited product the button
        // goes straight to that product; with two or more it first loads the coupon's product
        // group.
        if(coupon.limit_ids != null && coupon.limit_ids.size() > 0){
            buy_product_tv.setVisibility(View.VISIBLE);
            if(coupon.limit_ids.size() == 1){
                buy_product_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      IntentHelper.goProductDetail(coupon.limit_ids.get(0).product_id,coupon.limit_ids.get(0).type);

                    }
                });
            }else{
                buy_product_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadProductGroupData(coupon.coupon_id);
                    }
                });
            }



        }else{
            buy_product_tv.setVisibility(View.GONE);
        }

        // A null description falls back to a fixed name.
        couponName.setText(coupon.description==null?"玩途福利":coupon.description);
        // Type "P" puts the number in money1 at the larger size and the unit text in money2 at the
        // smaller size. Any other type puts the currency sign small in money1 and the number large
        // in money2. For type "P" with discount 85 and upper limit 50, money1 shows 85 and money2
        // shows unit text carrying the 50 cap; an upper limit of 0 drops the cap. A discount of
        // exactly 100 replaces the number with fixed text and leaves money2 unset.
        if(coupon.type.equals("P")){
            topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_all));
            buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_all));
            if(coupon.discount == 100){

                money1.setText("全额抵扣");
            }else {
                money1.setText(((int)coupon.discount) + "");
                if(coupon.discount_upper_limit != 0)
                    money2.setText(String.format("折（最高优惠%d元）",(int)coupon.discount_upper_limit));
                else
                    money2.setText("折");
            }
            money1.setTextSize(30);
            money2.setTextSize(17);
        }else{
            // The discount is truncated to int before a colour band is picked, so 20.9 becomes 20
            // and falls in the first band. Bands exclude their upper bound: below 21, 21 to 49, 50
            // to 99, 100 to 199, 200 to 499, 500 to 999, and 1000 or more. For example, 350 passes
            // the earlier checks and stops at the below-500 band.
            int discount = (int)coupon.discount;
            if (discount < 21) {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_10_20));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_10_20));
            } else if (discount < 50) {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_21_49));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_21_49));
            } else if (discount < 100) {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_50_99));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_50_99));
            } else if (discount < 200) {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_100_199));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_100_199));
            } else if (discount < 500) {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_200_499));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_200_499));
            } else if (discount < 1000) {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_500_999));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_500_999));
            } else {
                topRl.setBackgroundColor(getResources().getColor(R.color.ht_coupon_1000));
                buy_product_tv.setTextColor(getResources().getColor(R.color.ht_coupon_1000));
            }
            money1.setText("￥");
            money1.setTextSize(17);
            money2.setText(discount+" ");
            money2.setTextSize(30);
        }

        // This runs after the colour choice above, so an unavailable coupon ends up gray whatever
        // its type or amount.
        if(coupon.isAvailable() == false){
            topRl.setBackgroundColor(getResources().getColor(R.color.ht_gray));
            buy_product_tv.setTextColor(getResources().getColor(R.color.ht_gray));
        }


    }



    /**
     * Fetches the group for the coupon id with a GET that carries the id as a query parameter. On
     * success it parses the data object into a product group, caches its products and the group
     * itself in the data provider, and starts the group listing with the group as an extra. On an
     * error or missing data it shows the failure view. The loading view is hidden on each of these
     * paths.
     */
    private void loadProductGroupData(String coupon_id){
        loadingFragment.showMe();
        Map<String, String> params = new HashMap<String, String>();
        params.put("coupon_id", coupon_id);

        String url = URLHelper.createUrl(URLProvider.couponProductGroupURL, params);

        VolleyRequestManager.getInstance().get(true, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response without "data" is handled like a failed load.
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    loadFailedFragment.showMe();
                    loadingFragment.hideMe();
                    return;
                }
                final HTProductGroup productGroup = JSON.parseObject(data.toString(), HTProductGroup.class);

                DataProvider.getInstance().putProduct(productGroup.products);

                Intent productGroupIntent = new Intent(HiApplication.privarel, TagsDetailActivity.class);
                productGroupIntent.putExtra("goWhere", "group");
                productGroupIntent.putExtra("group", productGroup);
                productGroupIntent.putExtra("show_alias_name",true);
                DataProvider.getInstance().put("productGroupDetail",productGroup);
                productGroupIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                loadingFragment.hideMe();

                startActivity(productGroupIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
                loadingFragment.hideMe();
            }
        });

    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            // Re-reads the coupon from the activity's intent, so the retry uses the same coupon id
            // as the first fetch.
            CouponDetailActivity activity = (CouponDetailActivity) getActivity();
            activity.loadProductGroupData(((HTCouponExt) activity.getIntent().getSerializableExtra("coupon")).coupon_id);
        }
    }
}
