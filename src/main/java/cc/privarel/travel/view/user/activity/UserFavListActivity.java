/*
 * Shows one of four favourite lists (products, claimed discounts, coupons or liked articles),
 * chosen by the integer "goWhere" intent extra and built from data already cached in the
 * DataProvider singleton. onCreate binds the views. onStart then calls loadData once, guarded by
 * loadCoupon and init. When the screen is opened from a push with no cached "coupons" and a
 * non-empty "user_id" extra, the coupon fetch runs first and loadData is called from its callback
 * instead. Each list loader either puts a deletable list fragment into detail_fragment and wires
 * the edit toggle, or shows EmptyFavFragment through emptyProduct; the shared del flag records
 * which way the next toggle tap goes.
 */
package cc.privarel.travel.view.user.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.ArticleAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HtFavoriteArticle;
import cc.privarel.travel.models.HtFavoriteDiscount;
import cc.privarel.travel.models.HtFavoriteMerchant;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.ArticleListCanDelFragment;
import cc.privarel.travel.view.common.fragment.DiscountListCanDelFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.common.fragment.ProductListCanDelFragment;
import cc.privarel.travel.view.user.fragment.CouponListFragment;
import cc.privarel.travel.view.user.fragment.EmptyFavFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UserFavListActivity extends BaseActivity {
    private EmptyFavFragment emptyFavoriteListFragment;
    /**
     * Values 21 to 24 select the list in loadData; any other value leaves the title and the
     * fragment container unchanged.
     */
    public int goWhere;

    private ProductListCanDelFragment productListFragment;
    private DiscountListCanDelFragment discountListFragment;
    private CouponListFragment couponListFragment;
    private ArticleListCanDelFragment articleFragment;
    private TextView titleTv;
    private HTFavorite fav;
    public TextView delTv;
    public LinearLayout delLl;
    public Button delBt;
    public FragmentTransaction fragmentTransaction;
    /**
     * True means the next tap on delTv enters edit mode; false means it leaves edit mode.
     */
    public boolean del;
    /**
     * Set to false only while the push-triggered coupon fetch is pending, which stops onStart from
     * loading the list before the coupons are cached.
     */
    public boolean loadCoupon = true;
    /**
     * Because fromPushInitCoupon's callbacks do not set this, a later onStart after a
     * push-triggered load runs loadData once more.
     */
    public boolean init = false;

    private LoadingFragment loadingFragment;
    private RelativeLayout back;
    public Fragment fragment;
    public FragmentManager fm;
    public List<Integer> checkPositionlist;
    public ArrayList<Object> dataList;
    public ArticleAdapter articleAdapter;
    public List<HtFavoriteArticle> artList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_favlist_activity);
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The extra must be present: a null Integer throws NullPointerException when it is unboxed
        // to int.
        goWhere = (Integer) getIntent().getSerializableExtra("goWhere");
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.search_result_loading_fragment);
        // The loading overlay stays hidden unless the push branch below shows it for the length of
        // the coupon request.
        loadingFragment.hideMe();
        back=(RelativeLayout)findViewById(R.id.back);
        titleTv=(TextView)findViewById(R.id.title_word);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fm= getSupportFragmentManager();
        delLl=(LinearLayout)findViewById(R.id.del_ll);
        delBt=(Button)findViewById(R.id.del_bt);
        // The delete bar appears only while a list is in edit mode.
        delLl.setVisibility(View.GONE);
        delTv=(TextView)findViewById(R.id.del_tv);

        del=true;
        //推送点击
        if(DataProvider.getInstance().get("coupons")==null&& StringUtil.isNotEmpty(getIntent().getStringExtra("user_id"))){
            loadCoupon=false;
            loadingFragment.showMe();
            String user_id=getIntent().getStringExtra("user_id");
            fromPushInitCoupon(user_id);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On a normal start this runs on the first onStart only; init blocks repeats on later
        // starts.
        if(loadCoupon&&!init){
            loadData();
            del = true;
            init =true;
        }
    }

    /**
     * Fetches the coupon list, caches it under "coupons" and then builds the screen. For any
     * response code other than 200, or a failed request, the screen is built without caching.
     */
    public void fromPushInitCoupon(String customer_id){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("customer_id",customer_id);
        final String url = URLHelper.createUrl(URLProvider.couponListURL,params);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // optInt yields 0 when "code" is missing, so such a response takes the else
                // branch.
                int code = response.optInt("code");
                if(code == 200){
                    new ArrayList<>();
                    String data = response.optString("data");
                    ArrayList<HTCouponExt> allCoupons=(ArrayList<HTCouponExt>)JSON.parseArray(data, HTCouponExt.class);
                    DataProvider.getInstance().put("coupons", allCoupons);
                    // loadCoupon is set before loadData in every branch, on success, other codes
                    // and network errors alike, so the screen is always built once the request
                    // ends.
                    loadCoupon=true;
                    loadData();
                    loadingFragment.hideMe();
                } else {
                    loadCoupon=true;
                    loadData();
                    loadingFragment.hideMe();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadCoupon=true;
                loadData();
                loadingFragment.hideMe();
            }
        });
    }

    private void loadData() {
        // For example, goWhere 23 sets the coupon title and never makes delTv visible, because the
        // coupon list has no edit mode here.
        switch (goWhere){
            case 21:
                titleTv.setText("收藏的商品");
                delTv.setVisibility(View.VISIBLE);
                loadProduct();
                break;
            case 22:
                titleTv.setText("申领的折扣");
                delTv.setVisibility(View.VISIBLE);
                loadDiscount();
                break;
            case 23:
                titleTv.setText("玩途优惠券");
                loadCoupon();
                break;
            case 24:
                titleTv.setText("喜欢的文章");
                delTv.setVisibility(View.VISIBLE);
                loadArticle();
                break;
        }
    }
    /**
     * The empty view is shown only when both product and merchant groups are empty.
     * productList and merchantList must be non-null whenever "favList" is
     * set, or the loops throw.
     */
    private void loadProduct() {
        // fav is only checked for null here; the lists themselves come from the separate
        // "favProductList" and "favMerchantList" keys.
        fav = (HTFavorite) DataProvider.getInstance().get("favList");
        emptyFavoriteListFragment = new EmptyFavFragment();
        emptyFavoriteListFragment.context = UserFavListActivity.this;
        if (fav != null) {
            productListFragment=new ProductListCanDelFragment();
            // data1 and data2 flatten each city group into a header string followed by its items
            // and are used only for the emptiness check below. One group with a null city_name and
            // two products gives ["其他", p1, p2], size 3.
            ArrayList<Object> data1=new ArrayList<>();
            ArrayList<Object> data2=new ArrayList<>();
            List<HtFavoriteProduct> productList=(List<HtFavoriteProduct>)DataProvider.getInstance().get("favProductList");
            List<HtFavoriteMerchant> merchantList=(List<HtFavoriteMerchant>)DataProvider.getInstance().get("favMerchantList");
            for(HtFavoriteProduct items:productList){
                if(items.city_name!=null)
                    data1.add(items.city_name);
                else
                    data1.add("其他");
                // A group with no products still adds its header, so it alone makes data1
                // non-empty and the list fragment is shown.
                data1.addAll(items.products);
            }
            for(HtFavoriteMerchant items:merchantList){
                if(items.city_name!=null)
                    data2.add(items.city_name);
                else
                    data2.add("其他");
                data2.addAll(items.merchants);
            }
            if (data1.size() == 0 && data2.size() == 0) {
                emptyProduct("收藏的商品", "您还没有收藏任何商品");
            } else {
                // commitAllowingStateLoss lets this run even after the activity state is saved,
                // such as from a late network callback; executePendingTransactions applies it at
                // once so the fragment is added before updateList is called on it.
                fm.beginTransaction().replace(R.id.detail_fragment,productListFragment).commitAllowingStateLoss();
                fm.executePendingTransactions();
                productListFragment.updateList(productList,merchantList);
                // changeView receives del before it is flipped. The delete button's listener is
                // set again each time edit mode is entered.
                delTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        productListFragment.changeView(del);
                        if(del){
                            delTv.setText("取消");
                            delLl.setVisibility(View.VISIBLE);
                            del=false;
                            delBt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // After deleting, the controls go back to normal mode so the
                                    // next tap on delTv enters edit mode again.
                                    productListFragment.delete();
                                    delTv.setText("编辑");
                                    delLl.setVisibility(View.GONE);
                                    del = true;
                                }
                            });

                        }else{
                            delTv.setText("编辑");
                            delLl.setVisibility(View.GONE);
                            del = true;
                        }
                    }
                });

            }
        } else {
            emptyProduct("收藏的商品", "您还没有收藏任何商品");
        }
    }


    private void loadDiscount() {
        fav = (HTFavorite) DataProvider.getInstance().get("favList");
        emptyFavoriteListFragment = new EmptyFavFragment();
        emptyFavoriteListFragment.context = UserFavListActivity.this;
        if (fav != null) {
            discountListFragment=new DiscountListCanDelFragment();
            ArrayList<Object> data=new ArrayList<>();
            // Unlike products, discounts are read straight from the cached HTFavorite, so
            // fav.discounts must be non-null here.
            for(HtFavoriteDiscount items:fav.discounts){
                if(items.city_name!=null)
                    data.add(items.city_name);
                else
                    data.add("其他");
                data.addAll(items.discounts);
            }

            if (data.size() == 0) {
                emptyProduct("申领的折扣", "您还没有申领购物折扣券");
            } else {
                fm.beginTransaction().replace(R.id.detail_fragment, discountListFragment).commitAllowingStateLoss();
                fm.executePendingTransactions();
                discountListFragment.updateList(fav.discounts);
                delTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        discountListFragment.changeView(del);
                        if(del){
                            delTv.setText("取消");
                            delLl.setVisibility(View.VISIBLE);
                            del=false;
                            delBt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    discountListFragment.delete();
                                    delTv.setText("编辑");
                                    delLl.setVisibility(View.GONE);
                                    del = true;
                                }
                            });

                        }else{
                            delTv.setText("编辑");
                            delLl.setVisibility(View.GONE);
                            del = true;
                        }
                    }
                });
            }
        } else {
            emptyProduct("申领的折扣", "您还没有申领购物折扣券");
        }
    }

    /**
     * There is no emptiness check or edit toggle for coupons; delTv is not made visible on this
     * path.
     */
    private void loadCoupon() {
        couponListFragment =new CouponListFragment();
        fm.beginTransaction().replace(R.id.detail_fragment, couponListFragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
    private void loadArticle() {
        fav = (HTFavorite) DataProvider.getInstance().get("favList");
        emptyFavoriteListFragment = new EmptyFavFragment();
        emptyFavoriteListFragment.context = UserFavListActivity.this;
        // dataList is reset on every call, even when fav is null.
        dataList=new ArrayList<>();
        if (fav != null) {
            // The emptiness check uses the "favArticleList" groups, while the fragment below is
            // given fav.articles, so the shown data comes from a different source than the check.
            artList= (List<HtFavoriteArticle>) DataProvider.getInstance().get("favArticleList");
            for(HtFavoriteArticle items:artList){
                if(items.city_name!=null){
                    dataList.add(items.city_name);
                }else{
                    dataList.add("其他");
                }
                dataList.addAll(items.articles);
            }

            if (dataList.size() == 0) {
                emptyProduct("喜欢的文章", "您还没有收藏任何文章");
            } else {
                articleFragment = new ArticleListCanDelFragment();
                fm.beginTransaction().replace(R.id.detail_fragment, articleFragment).commitAllowingStateLoss();
                fm.executePendingTransactions();
                articleFragment.updateList(fav.articles);
                delTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        articleFragment.changeView(del);
                        if (del) {
                            delTv.setText("取消");
                            delLl.setVisibility(View.VISIBLE);
                            del = false;
                            delBt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    articleFragment.delete();
                                    delTv.setText("编辑");
                                    delLl.setVisibility(View.GONE);
                                    del = true;
                                }
                            });

                        } else {
                            delTv.setText("编辑");
                            delLl.setVisibility(View.GONE);
                            del = true;
                        }
                    }
                });
            }
        } else {
            emptyProduct("喜欢的文章", "您还没有收藏任何文章");
        }
    }

    /**
     * The parameter titleTv hides the field of the same name, so the activity's title view is not
     * changed here. Both strings go to the empty fragment. Every caller creates
     * emptyFavoriteListFragment first, and that must happen before this runs.
     */
    private void emptyProduct(String titleTv, String detailTv) {
        fm.beginTransaction().replace(R.id.detail_fragment, emptyFavoriteListFragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
        delTv.setVisibility(View.GONE);
        emptyFavoriteListFragment.changeWord(titleTv, detailTv);
    }

}
