/*
 * Shows the signed-in user's saved items under three tabs (product, merchant, article), or a login
 * prompt when no account is signed in. onResume calls changeView, which either shows the login
 * panel, starts a request through loadData, or redraws from the lists already held. loadData
 * flattens the response into three lists in which each city name, or "其他" when there is none, is
 * followed by that city's items, and it also stores the parsed groups in DataProvider. initTitle
 * and initList both read mCollectionType, so each tab button sets it first and then calls them in
 * that order. init must run before changeView, because it binds the views and creates
 * loadingFragment.
 */
package cc.privarel.travel.view.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.adapter.CollectionAdapter;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HtFavoriteArticle;
import cc.privarel.travel.models.HtFavoriteMerchant;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CollectionFragment extends BaseFragment {
    private View view;
    private TextView product_btn_tv;
    private TextView merchant_btn_tv;
    private TextView article_btn_tv;
    private TextView login_tv;
    private TextView go_browse_city_tv;
    private TextView info_tv;
    private TextView info_tv1;
    private TextView login_info_tv1;
    private RecyclerView collection_rv;
    private LinearLayout login_ll;
    private LinearLayout go_browse_city_ll;
    private String mCollectionType; // 收藏商品的类型:product,merchant,article.
    /**
     * Id of the account whose favorites were last requested. It is null until the first signed-in
     * resume, so the first comparison in changeView always leads to a load.
     */
    private String customer_id;
    /**
     * Last parsed response. Null means no successful load yet, and changeView treats that as a
     * reason to load.
     */
    private HTFavorite favList;

    private static final String PRODUCT = "product";
    private static final String MERCHANT = "merchant";
    private static final String ARTICLE = "article";
    /**
     * Each list mixes String city headers with the item objects that follow them, hence the Object
     * element type. CollectionAdapter receives these mixed lists as they are.
     */
    private ArrayList<Object> favouriteProductList = new ArrayList<>();
    private ArrayList<Object> favouriteMerchantList = new ArrayList<>();
    private ArrayList<Object> favouriteArticles = new ArrayList<>();
    private LoadFailedFragment loadFailedFragment;
    private LoadingFragment loadingFragment;

    /**
     * The argument bundle is empty, and nothing in this fragment reads arguments.
     */
    public static CollectionFragment newInstance() {
        CollectionFragment fragment = new CollectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tab is set here rather than in onCreateView, so a tab chosen earlier is kept when
        // only the view is rebuilt.
        super.onCreate(savedInstanceState);
        /** 初始化收藏商品的类型为product */
        mCollectionType = PRODUCT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because init looks up every child view through it.
        view = inflater.inflate(R.layout.home_collection_fragment, container, false);
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on every resume lets the fragment pick up a sign-in made in LoginActivity, which
        // the login button starts, or a change to the favorites flag.
        changeView();
    }

    /** 改变收藏页显示内容 */
    public void changeView() {
        // When signed out, the login panel is shown and the spinner hidden, but customer_id and
        // the three lists are left unchanged.
        if (!AccountManager.getInstance().isLogined()) {
            /** 改变标题 */
            initTitle();
            login_ll.setVisibility(View.VISIBLE);
            loadingFragment.hideMe();
        } else {
            login_ll.setVisibility(View.GONE);
            // equals is called on the new id, so the account must return a non-null id. A
            // different account, or the first sign-in while customer_id is still null, always
            // reloads.
            String new_customer_id = AccountManager.getInstance().currentAccount.getUserId();
            if (!new_customer_id.equals(customer_id)) {
                /** 登录账号 */
                customer_id = new_customer_id;
                loadData();
            } else if ((favList == null) || DataProvider.needLoadCollection) {
                /** 相同账号, 收藏改变 */
                loadData();
            } else {
                // Same account with data already loaded and the flag clear: the view is redrawn
                // from the cached lists without a request.
                initTitle();
                initList();
                loadingFragment.hideMe();
            }
        }

    }

    private void init() {
        /** 商品按钮 */
        product_btn_tv = (TextView) view.findViewById(R.id.product_btn_tv);
        /** 商户按钮 */
        merchant_btn_tv = (TextView) view.findViewById(R.id.merchant_btn_tv);
        /** 文章按钮 */
        article_btn_tv = (TextView) view.findViewById(R.id.article_btn_tv);
        /** 登录按钮 */
        login_tv = (TextView) view.findViewById(R.id.login_tv);
        /** 浏览目的地 */
        go_browse_city_tv = (TextView) view.findViewById(R.id.go_browse_city_tv);
        /** 提示信息0 */
        info_tv = (TextView) view.findViewById(R.id.info_tv);
        /** 提示信息1 */
        info_tv1 = (TextView) view.findViewById(R.id.info_tv1);
        /** 登录提示信息 */
        login_info_tv1 = (TextView) view.findViewById(R.id.login_info_tv1);
        collection_rv = (RecyclerView) view.findViewById(R.id.collection_rv);
        login_ll = (LinearLayout) view.findViewById(R.id.login_ll);
        go_browse_city_ll = (LinearLayout) view.findViewById(R.id.go_browse_city_ll);

        // A ReloadFragment, so its retry action calls back into loadData on this fragment.
        loadFailedFragment = new ReloadFragment();

        loadingFragment = new LoadingFragment();

        // Each replace puts the child into its container, removing any fragment already there. The
        // same objects stay in the fields for showMe and hideMe calls.
        getChildFragmentManager().beginTransaction().replace(R.id.loading_fragment, loadingFragment).commit();
        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        /** 商品收藏button */
        product_btn_tv.setOnClickListener(new View.OnClickListener() {
            // Switching tabs only redraws from the lists already in memory and never starts a
            // request.
            public void onClick(View v) {
                mCollectionType = PRODUCT;
                initTitle();
                initList();
            }
        });

        /** 商户收藏button */
        merchant_btn_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCollectionType = MERCHANT;
                initTitle();
                initList();
            }
        });

        /** 文章收藏button */
        article_btn_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCollectionType = ARTICLE;
                initTitle();
                initList();
            }
        });

        /** 浏览城市跳转 */
        go_browse_city_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must be HomeActivity or the cast throws ClassCastException. The home
                // pager is moved to page index 1.
                HomeActivity home = (HomeActivity) getActivity();
                /** 跳转至浏览 */
                home.mainTabVp.setCurrentItem(1);
            }
        });

        /** 登录button */
        login_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /** 跳转至登录activity */
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        /** 点击之后跳转至目的地 */
        go_browse_city_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same action as the text button, so tapping anywhere on the row leads to the same
                // page.
                HomeActivity home = (HomeActivity) getActivity();
                home.mainTabVp.setCurrentItem(1);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        collection_rv.setLayoutManager(linearLayoutManager);
    }

    /** 加载data */
    private void loadData() {
        HashMap<String, String> parameters = new HashMap<>();
        // Uses the id stored by changeView. A retry from ReloadFragment reuses the same id.
        parameters.put("customer_id", customer_id);
        String url = URLHelper.createUrl(URLProvider.myFavoriteURL, parameters);
        // The spinner covers the screen until a response arrives; on a code other than 200 the
        // failure screen is shown and the lists are left as they were.
        loadingFragment.showMe();
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // optInt gives 0 when "code" is absent, so a missing code counts as a failure.
                if (response.optInt("code") == 200) {
                    DataProvider.needLoadCollection = false;
                    JSONObject date = response.optJSONObject("data");
                    // The lists are emptied only once a 200 arrives, and they are refilled below
                    // from the new response.
                    favouriteProductList.clear();
                    favouriteMerchantList.clear();
                    favouriteArticles.clear();
                    // fastjson maps the "data" object onto HTFavorite.
                    favList = JSON.parseObject(date.toString(), HTFavorite.class);
                    if (favList != null) {
                        // For example, groups [{city_name "A", products [p1, p2]}, {city_name
                        // null, products [p3]}] give ["A", p1, p2, "其他", p3]. A group with an
                        // empty item list still adds its header.
                        if (favList.products != null && favList.products.size() > 0) {
                            for (HtFavoriteProduct favProduct : favList.products) {
                                if (favProduct.city_name != null) {
                                    favouriteProductList.add(favProduct.city_name);
                                } else {
                                    favouriteProductList.add("其他");
                                }
                                favouriteProductList.addAll(favProduct.products);
                            }
                        }
                        // Merchants are flattened the same way: a header, then that city's
                        // merchants.
                        if (favList.merchants != null && favList.merchants.size() > 0) {
                            for (HtFavoriteMerchant favMerchant : favList.merchants) {
                                if (favMerchant.city_name != null) {
                                    favouriteMerchantList.add(favMerchant.city_name);
                                } else {
                                    favouriteMerchantList.add("其他");
                                }
                                favouriteMerchantList.addAll(favMerchant.merchants);
                            }
                        }
                        // Articles are flattened the same way into favouriteArticles.
                        if (favList.articles != null && favList.articles.size() > 0) {
                            for (HtFavoriteArticle art : favList.articles) {
                                if (art.city_name != null) {
                                    favouriteArticles.add(art.city_name);
                                } else {
                                    favouriteArticles.add("其他");
                                }
                                favouriteArticles.addAll(art.articles);
                            }
                        }
                        // The grouped lists and the whole response are stored in DataProvider
                        // under these keys. Discounts go there too, although this screen does not
                        // show them.
                        DataProvider.getInstance().put("favArticleList", favList.articles);
                        DataProvider.getInstance().put("favProductList", favList.products);
                        DataProvider.getInstance().put("favMerchantList", favList.merchants);
                        DataProvider.getInstance().put("favDiscountList", favList.discounts);
                        DataProvider.getInstance().put("favList", favList);
                    }
                    /** 改变标题 */
                    initTitle();
                    /** 设置列表 */
                    initList();
                    // The spinner is hidden only after the title and list have been redrawn.
                    loadingFragment.hideMe();
                } else {
                    // favList keeps its previous value. With the same account and the flag clear,
                    // a later resume redraws the old lists.
                    loadFailedFragment.showMe();
                    loadingFragment.hideMe();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or parse error from Volley is handled the same way as a non-200 code.
                loadFailedFragment.showMe();
                loadingFragment.hideMe();
            }
        });
    }

    /** 设置列表 */
    private void initList() {
        // The adapter is cleared on each call and a fresh one is set when the tab has data, so
        // switching tabs rebuilds the list from the current data.
        collection_rv.setAdapter(null);
        // mCollectionType is set in onCreate, so it is one of the three constants by the time this
        // runs.
        switch (mCollectionType) {
            case PRODUCT:
            /* 如果收藏的商品列表不为空 */
                if (favouriteProductList != null && favouriteProductList.size() > 0) {
                    // INVISIBLE hides the empty-state row but keeps its layout space.
                    go_browse_city_ll.setVisibility(View.INVISIBLE);
                    CollectionAdapter adapter = new CollectionAdapter(getActivity(), favouriteProductList);
                    collection_rv.setAdapter(adapter);
                } else {
                /* 显示空收藏提示 */
                    go_browse_city_ll.setVisibility(View.VISIBLE);
                    // The login prompt text is set in this branch as well, so it names the tab
                    // most recently drawn with no items.
                    info_tv.setText("您还没有收藏任何商品");
                    info_tv1.setText("您所收藏的商品都会显示在这里");
                    login_info_tv1.setText("登录后，您喜欢的商品将会在此显示");
                }
                break;
            case MERCHANT:
            /* 如果收藏的商户列表不为空 */
                if (favouriteMerchantList != null && favouriteMerchantList.size() > 0) {
                    go_browse_city_ll.setVisibility(View.INVISIBLE);
                    CollectionAdapter adapter = new CollectionAdapter(getActivity(), favouriteMerchantList);
                    collection_rv.setAdapter(adapter);
                } else {
                /* 显示空收藏提示 */
                    go_browse_city_ll.setVisibility(View.VISIBLE);
                    info_tv.setText("您还没有收藏任何商户");
                    info_tv1.setText("您所收藏的商户都会显示在这里");
                    login_info_tv1.setText("登录后，您喜欢的商户将会在此显示");
                }
                break;
            case ARTICLE:
            /* 如果收藏的文章列表不为空 */
                if (favouriteArticles != null && favouriteArticles.size() > 0) {
                    go_browse_city_ll.setVisibility(View.INVISIBLE);
                    CollectionAdapter adapter = new CollectionAdapter(getActivity(), favouriteArticles);
                    collection_rv.setAdapter(adapter);
                } else {
                /* 显示空收藏提示 */
                    go_browse_city_ll.setVisibility(View.VISIBLE);
                    info_tv.setText("您还没有收藏任何文章");
                    info_tv1.setText("您所收藏的文章都会显示在这里");
                    login_info_tv1.setText("登录后，您喜欢的文章将会在此显示");
                }
                break;
        }
    }

    /** 选中的标题按钮显示白色字体, 未选中的标题按钮显示绿色字体 */
    private void initTitle() {
        // The selected button gets white text on a filled background, and the other two get green
        // text on an outline. The left and right buttons use corner-specific drawables, and the
        // middle one uses a border or a filled background.
        switch (mCollectionType) {
            case PRODUCT:
                product_btn_tv.setTextColor(getResources().getColor(R.color.ht_white));
                product_btn_tv.setBackgroundResource(R.drawable.order_top_left_select);
                merchant_btn_tv.setTextColor(getResources().getColor(R.color.ht_green));
                merchant_btn_tv.setBackgroundResource(R.drawable.order_list_center_btn_border);
                article_btn_tv.setTextColor(getResources().getColor(R.color.ht_green));
                article_btn_tv.setBackgroundResource(R.drawable.order_top_right_normal);
                break;
            case MERCHANT:
                product_btn_tv.setTextColor(getResources().getColor(R.color.ht_green));
                product_btn_tv.setBackgroundResource(R.drawable.order_top_left_normal);
                merchant_btn_tv.setTextColor(getResources().getColor(R.color.ht_white));
                merchant_btn_tv.setBackgroundResource(R.drawable.order_list_center_btn_bg);
                article_btn_tv.setTextColor(getResources().getColor(R.color.ht_green));
                article_btn_tv.setBackgroundResource(R.drawable.order_top_right_normal);
                break;
            case ARTICLE:
                product_btn_tv.setTextColor(getResources().getColor(R.color.ht_green));
                product_btn_tv.setBackgroundResource(R.drawable.order_top_left_normal);
                merchant_btn_tv.setTextColor(getResources().getColor(R.color.ht_green));
                merchant_btn_tv.setBackgroundResource(R.drawable.order_list_center_btn_border);
                article_btn_tv.setTextColor(getResources().getColor(R.color.ht_white));
                article_btn_tv.setBackgroundResource(R.drawable.order_top_right_select);
                break;
        }
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * The parent must be a CollectionFragment or the cast throws. The retry reuses the stored
         * customer_id.
         */
        @Override
        public void reload() {
            ((CollectionFragment) getParentFragment()).loadData();
        }
    }
}
