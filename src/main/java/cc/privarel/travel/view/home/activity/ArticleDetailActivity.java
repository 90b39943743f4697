/*
 * Shows one article in a WebView and lets a logged-in user add it to or remove it from favorites.
 * onCreate shows the loading fragment, installs a ReloadFragment for failures and calls
 * loadArticle. A successful response fills article and drives initView, which wires sharing, the
 * WebView and the favorite button. The favorite flag collect, the heart icon and the shared
 * "favArticleList" cache in DataProvider change together before each server call, and the error
 * listeners put them back. Links in the page that point at products or discounts open native
 * screens instead of loading in place.
 */
package cc.privarel.travel.view.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTFavorite;
import cc.privarel.travel.models.HtArticle;
import cc.privarel.travel.models.HtFavoriteArticle;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ArticleDetailActivity extends BaseActivity {
    /**
     * Parsed from the "data" object of the detail response. initView, the favorite handlers,
     * addFav and share all read it, so none of them may run before loadArticle succeeds.
     */
    private HtArticle article;
    private String article_id;
    private String articleURL;
    private WebView article_web_view;
    private LoadingFragment loadingFragment;
    private ImageView title_fav_iv;
    public HTCityInfo cityInfo;
    private WebSettings setting;
    private HTFavorite fav;
    /**
     * True while the article is taken to be among the user's favorites; loadFavorite sets it and
     * each tap on the heart flips it.
     */
    private Boolean collect=false;
    private Handler handler;
    private LoadFailedFragment loadFailedFragment;//加载失败页面


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_article_detail);
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        // The loading view is shown before the request, so it covers the page until the WebView
        // reports progress 100.
        loadingFragment.showMe();
        article_id = intent.getStringExtra("article_id");
        // A ReloadFragment rather than a plain LoadFailedFragment, so its reload action re-runs
        // loadArticle for the same article_id.
        loadFailedFragment = new ReloadFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.load_failed_fragment, loadFailedFragment)
                .commit();
        loadArticle(article_id);

    }

    private void loadArticle(String article_id){
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("article_id", article_id);
        // URLHelper builds the request URL from articleDetailURL and the single parameter put in
        // the map.
        String url = URLHelper.createUrl(URLProvider.articleDetailURL, parameters);
        Log.e("arti", url);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Only code 200 counts as success. Any other code in a reply opens HomeActivity,
                // while a transport failure shows the failure view instead.
                if (jsonObject.optInt("code") == 200) {
                    JSONObject js = jsonObject.optJSONObject("data");
                    article = JSON.parseObject(js.toString(), HtArticle.class);
                    initView();
                } else {
                    Intent homeActivityIntent = new Intent(ArticleDetailActivity.this, HomeActivity.class);
                    startActivity(homeActivityIntent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });

    }

    private void initView() {
        // The share link is both the page loaded into the WebView and the URL handed to
        // ShareActivity.
        articleURL = article.share_link;
        title_fav_iv = (ImageView)findViewById(R.id.title_fav_iv);
        ImageView back = (ImageView) findViewById(R.id.product_back_btn);
        ViewHelper.changeTitle("旅行逛吃清单", this);
        ImageView share = (ImageView) findViewById(R.id.title_share_iv);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is skipped when the article has no share link.
                if (StringUtil.isNotEmpty(articleURL)) {
                    share();
                }
            }
        });
        initWebView();
        initFav();
    }

    private void initFav(){
        // Saved favorites are fetched only for a logged-in user; otherwise the icon is not changed
        // until a tap sends the user to login.
        if(AccountManager.getInstance().isLogined()){
            loadFavorite();}
        title_fav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are blocked from here until the server answers, so a second request cannot
                // start while one is pending. Every path below makes the icon clickable again.
                title_fav_iv.setClickable(false);
                if(AccountManager.getInstance().isLogined()) {
                    DataProvider.needLoadCollection = true;
                    String sUserID = AccountManager.getInstance().currentAccount.getUserId();
                    final HashMap<String, String> map = new HashMap<String, String>();
                    // The same map is sent to whichever endpoint the current state selects: type
                    // "3", the user id and the article id.
                    map.put("type", "3");
                    map.put("customer_id", sUserID);
                    map.put("id", article.article_id);
                    // The icon, local cache and collect flag flip before the request returns; a
                    // failed post shows a toast and reverts them.
                    if (collect) {
                        collect = false;
                        title_fav_iv.setImageDrawable(getResources().getDrawable(
                                R.mipmap.heart_gray));
                        delFav();

                        Toast toast = Toast.makeText(
                                ArticleDetailActivity.this,
                                "已取消收藏", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        VolleyRequestManager.getInstance().post(
                                URLProvider.delFavoriteURLV2, map,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        title_fav_iv.setClickable(true);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        title_fav_iv.setClickable(true);

                                        collect = true;
                                        title_fav_iv.setImageDrawable(getResources().getDrawable(
                                                R.mipmap.heart_red));
                                        addFav();
                                        Toast toast = Toast.makeText(
                                                ArticleDetailActivity.this,
                                                "网络连接失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });

                    } else {
                        title_fav_iv.setImageDrawable(getResources().getDrawable(
                                R.mipmap.heart_red));

                        addFav();

                        Toast toast = Toast.makeText(ArticleDetailActivity.this,
                                "            已加入收藏\n可在“个人中心”中查看", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        VolleyRequestManager.getInstance().post(
                                URLProvider.addFav, map,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        title_fav_iv.setClickable(true);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        title_fav_iv.setClickable(true);


                                        collect = false;
                                        title_fav_iv.setImageDrawable(getResources().getDrawable(
                                                R.mipmap.heart_gray));
                                        delFav();
                                        Toast toast = Toast.makeText(ArticleDetailActivity.this,
                                                "收藏失败,请检查网络后重新尝试", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });
                        // collect becomes true only after the post is queued. The listener runs
                        // later on the main thread, so a failure still finds true and resets it.
                        // Example: collect false, tap, red icon, article added to the cache,
                        // collect true; then a network error gives a gray icon, the article
                        // removed, and collect false.
                        collect = true;
                    }
                }else {
                    // Without an account the icon is made clickable again and LoginActivity opens;
                    // no favorite is recorded.
                    title_fav_iv.setClickable(true);
                    Intent LoginActivityIntent = new Intent(ArticleDetailActivity.this,LoginActivity.class);
                    startActivity(LoginActivityIntent);
                }
            }
        });
    }

    private void loadFavorite(){
        String mUserID = AccountManager.getInstance().currentAccount.getUserId();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("customer_id", mUserID);
        String url = URLHelper.createUrl(URLProvider.myFavoriteURL, parameters);
        VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // fav.articles holds groups, each with its own list of articles, and the nested
                // loop looks for this article's id in any group.
                if(response.optInt("code") == 200){

                    JSONObject js = response.optJSONObject("data");

                    fav = JSON.parseObject(js.toString(),HTFavorite.class);

                    for(HtFavoriteArticle favArticles :fav.articles){
                        for(HtArticle fav_articles:favArticles.articles)
                            if(fav_articles.article_id.equals(article.article_id)){
                                collect = true;
                                title_fav_iv.setImageDrawable(getResources().getDrawable(
                                        R.mipmap.heart_red));
                                // break leaves only the inner loop, so the outer loop still visits
                                // the remaining groups; collect can only go from false to true
                                // here.
                                break;
                            }
                    }
                }//code = 200
                else{
                    // A non-200 reply shows the gray heart and leaves collect unchanged.
                    title_fav_iv.setImageDrawable(getResources().getDrawable(
                            R.mipmap.heart_gray));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed favorites request shows the same failure view as a failed article load,
                // and its reload fetches the article again.
                loadFailedFragment.showMe();
            }
        });


    }


    private void initWebView() {
        article_web_view = (WebView) findViewById(R.id.article_web_view);
        article_web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overridden = false;
                // The part after "#/" carries the target. For example, "…/product#/123" gives
                // result[1] "123" and args ["123"], and opens product 123 with type 0.
                // "…/product#/123/type=2" gives args ["123", "type=2"], and splitting "type=2" on
                // "=" yields type 2.
                String[] result = url.split("#/");
                if (result.length > 1 && result[0].contains("product")) {
                    String[] args = result[1].split("/");
                    if (args.length == 1) {
                        String productId = args[0];
                        IntentHelper.goProductDetail(productId, 0);
                    } else if (args.length == 2) {
                        String productId = args[0];
                        String[] type = args[1].split("=");
                        int productType = Integer.parseInt(type[1]);
                        IntentHelper.goProductDetail(productId, productType);
                    } else {
                        view.loadUrl(url);
                        return overridden;
                    }

                } else if (result.length > 1 && result[0].contains("discount")
                        && result[1].split("/").length > 1) {
                    String discountID = result[1].split("/")[1];
                    goDiscountDetailActivity(discountID);

                } else {
                    // Every other URL is loaded by this WebView and returns false. Product and
                    // discount links return true after their native screen has been started.
                    view.loadUrl(url);
                    return overridden;
                }
                overridden = true;
                return overridden;
            }
        });
        article_web_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 新建一个handler用于在加载完毕时隐藏加载页面
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // 若当前线程没有被停止
                if (!Thread.currentThread().isInterrupted()) {

                    switch (msg.what) {

                        case 1:
                            loadingFragment.hideMe();
                            break;

                    }
                }

                super.handleMessage(msg);

            }

        };
        article_web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // 当webview加载完毕的时候
                if (progress == 100) {

                    // 向handler发送一个消息，用于关闭加载页面
                    handler.sendEmptyMessage(1);

                } else {

                    handler.sendEmptyMessage(0);

                }

                super.onProgressChanged(view, progress);

            }

        });

        setting = article_web_view.getSettings();
        setting.setJavaScriptEnabled(true);

        String ua = article_web_view.getSettings().getUserAgentString();
        // Appends "; privarel" to the default user agent so served pages can tell they run inside
        // the app.
        article_web_view.getSettings().setUserAgentString(ua + "; privarel");
        article_web_view.loadUrl(articleURL);

    }

    public void delFav(){
        // "favArticleList" is the favorite list cached in DataProvider. If it is absent, only the
        // put at the end runs, and it stores null.
        List<HtFavoriteArticle> artList = (List<HtFavoriteArticle>) DataProvider.getInstance().get("favArticleList");
        if(artList !=null) {
            // Starts as an empty HtArticle and ends as the last cached article whose id matches
            // article_id; with no match, the empty object is what the second loop tries to remove.
            HtArticle delArt = new HtArticle();
            for (HtFavoriteArticle favArt : artList) {
                for (HtArticle art : favArt.articles) {
                    if (art.article_id.equals(article_id)) {
                        delArt = art;
                    }
                }
            }
            for (HtFavoriteArticle favArt : artList) {
                if(favArt.articles.contains(delArt)) {
                    favArt.articles.remove(delArt);
                }
                // A group whose last article was removed keeps its place in the list, but its
                // city_name is cleared. addFav sets the name again when an article of that city is
                // added.
                if(favArt.articles.size()==0){
                    favArt.city_name = null;
                }
            }
        }
        DataProvider.getInstance().put("favArticleList", artList);
    }

    public void addFav(){
        List<HtFavoriteArticle> artList = (List<HtFavoriteArticle>) DataProvider.getInstance().get("favArticleList");
        if(artList !=null) {
            for (HtFavoriteArticle favArt : artList) {
                // The article goes into every cached group whose city_code matches its own; when
                // none matches, the cache is left as it was.
                if(favArt.city_code.equals(article.city_code)){
                    favArt.articles.add(article);
                    favArt.city_name=article.city_name;
                }
            }
        }
        DataProvider.getInstance().put("favArticleList", artList);
    }

    private void share() {
        // The title, share link and head image are passed as extras for ShareActivity to build the
        // share.
        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.putExtra("shareContentTitle", article.title);
        shareIntent.putExtra("targetUrl", articleURL);
        shareIntent.putExtra("shareImage", article.head_image_url);
        startActivity(shareIntent);
        // Zero for both animations makes the share screen appear without a transition.
        overridePendingTransition(0,0);
    }

    private void goDiscountDetailActivity(String discount_id) {
        // Built on the application object rather than this activity, so FLAG_ACTIVITY_NEW_TASK is
        // required for the start to succeed.
        Intent discountDetailIntent = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
        discountDetailIntent.putExtra("discount_id", discount_id);
        discountDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The discount id is logged under "from_article" to both Umeng and Mixpanel before the
        // screen opens.
        umengEvent.put("from_article", StringUtil.arg2String(discount_id));
        UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.DISCOUNT, "from_article", StringUtil.arg2String(discount_id));
        HiApplication.privarel.startActivity(discountDetailIntent);
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Shows the loading view again and repeats the article request for the host activity's
         * article_id. A successful response runs initView anew.
         */
        @Override
        public void reload() {
            ArticleDetailActivity activity = (ArticleDetailActivity) getActivity();
            activity.loadingFragment.showMe();
            activity.loadArticle(activity.article_id);
        }
    }
}
