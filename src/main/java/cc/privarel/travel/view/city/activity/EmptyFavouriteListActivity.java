/*
 * Shows the empty-favourites screen for one city and, once the user is logged in, asks the server
 * for that city's favourite products. onCreate wires the login, explore and back buttons and
 * installs a retry fragment. onResume calls initData every time, so coming back from LoginActivity
 * starts the check. A successful response forwards to TagsDetailActivity with the product list or
 * an empty flag and closes this screen. A failed or malformed response shows the retry fragment,
 * whose reload calls initData again.
 */
package cc.privarel.travel.view.city.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EmptyFavouriteListActivity extends BaseActivity {

    private RelativeLayout backBtn;

    private TextView startExplore;

    private TextView loginBtn;

    /**
     * City passed in under favouriteCity; its code filters the favourites request, and the city
     * itself is forwarded to TagsDetailActivity.
     */
    private HTDestination city;

    private LoadFailedFragment loadFailedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_activity_empty_favourite_list);

        // The starting intent must carry this extra, because initData reads city.code.
        city = (HTDestination)getIntent().getExtras().getSerializable("favouriteCity");

        startExplore = (TextView)findViewById(R.id.start_explore);
        loginBtn = (TextView) findViewById(R.id.empty_favourite_list_login);
        backBtn = (RelativeLayout) findViewById(R.id.back_btn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent =new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(loginIntent);
            }
        });

        startExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadFailedFragment = new ReloadFragment();

        // The retry fragment goes into the load_failed_fragment container at creation, and showMe
        // is called on it only when loading fails.
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment,loadFailedFragment).commit();
    }


    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initData() {
        // A logged-out user gets no request and stays on this screen until LoginActivity returns
        // and onResume runs again.
        if(AccountManager.getInstance().isLogined()){
            // The intent is built before the request and captured by the listener, which adds the
            // result extras just before starting it.
            final Intent myFavouriteProductIntent = new Intent(getApplicationContext(),TagsDetailActivity.class);
            myFavouriteProductIntent.putExtra("goWhere","favourite");
            myFavouriteProductIntent.putExtra("favouriteCity",city);

            String sUserID = AccountManager.getInstance().currentAccount.getUserId();
            String sCityCode = city.code;

            HashMap<String,String> parameters = new HashMap<>();
            parameters.put("customer_id",sUserID);
            parameters.put("city_code",sCityCode);
            // The query carries the current user id as customer_id and the city code as city_code.
            String url = URLProvider.createUrl(URLProvider.customerFavoriteURL,parameters);

            VolleyRequestManager.getInstance().get(false,url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A response whose data object or products field is missing shows the retry
                    // fragment instead.
                    JSONObject data = response.optJSONObject("data");
                    ArrayList<HTProduct> favouriteProductList = (data == null || !data.has("products")) ? null : (ArrayList<HTProduct>) JSON.parseArray(data.optString("products"), HTProduct.class);
                    if(favouriteProductList == null){
                        loadFailedFragment.showMe();
                        return;
                    }
                    // A non-empty list travels as ProductList, with an empty MerchantList and
                    // isEmptyFavourite set to false; an empty list sends only isEmptyFavourite set
                    // to true.
                    if(favouriteProductList.size() > 0){
                        myFavouriteProductIntent.putExtra("ProductList",favouriteProductList);
                        myFavouriteProductIntent.putExtra("MerchantList",new ArrayList<HtMerchant>());
                        myFavouriteProductIntent.putExtra("isEmptyFavourite",false);
                    }else{
                        //跳转到空页面
                        myFavouriteProductIntent.putExtra("isEmptyFavourite",true);
                    }
                    startActivity(myFavouriteProductIntent);
                    // This screen closes after forwarding, so going back from the detail screen
                    // does not return here.
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Request errors show the same retry fragment as a malformed response.
                    loadFailedFragment.showMe();
                }
            });

        }
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * The cast means this fragment must be hosted by EmptyFavouriteListActivity; reload
         * repeats the login check and the request.
         */
        @Override
        public void reload() {
            ((EmptyFavouriteListActivity) getActivity()).initData();
        }
    }
}
