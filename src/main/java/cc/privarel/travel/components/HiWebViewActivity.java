/*
 * Shows the page from the "url" extra in a WebView with JavaScript on and the app marked in the
 * user agent, and offers a share button when a title and an image are supplied. Links containing
 * "#/" are intercepted: product and discount links open native screens, and anything else is
 * loaded in the view. Each discount opening is also reported through UmengEvent and
 * MixpanelHelper.
 */
package cc.privarel.travel.components;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;

public class HiWebViewActivity extends BaseActivity {

    WebView mWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hi_web_view);

        final ImageView share = (ImageView) findViewById(R.id.share);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        // Share shows only when share_title and img are both non-empty; url itself is not checked
        // here.
        if (intent.getStringExtra("share_title") != null
                && intent.getStringExtra("share_title").length()>0
                && intent.getStringExtra("img") != null
                && intent.getStringExtra("img").length() > 0) {
            share.setVisibility(View.VISIBLE);
        } else {
            share.setVisibility(View.GONE);
        }
        ViewHelper.changeTitle("返回", this);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the title, page url and image to ShareActivity and suppresses the
                // transition animation.
                Intent shareIntent = new Intent(HiWebViewActivity.this, ShareActivity.class);
                shareIntent.putExtra("shareContentTitle", intent.getStringExtra("share_title"));
                shareIntent.putExtra("targetUrl", url);
                shareIntent.putExtra("shareImage", intent.getStringExtra("img"));
                HiWebViewActivity.this.startActivity(shareIntent);
                HiWebViewActivity.this.overridePendingTransition(0, 0);
            }
        });
        mWebView = (WebView) findViewById(R.id.hi_webview);
        mWebView.getSettings().setJavaScriptEnabled(true); //支持js
        mWebView.getSettings().setBuiltInZoomControls(false);  //不显示缩放按钮
        // App version is appended to the user agent so pages can detect the app; if the version
        // lookup throws, only "privarel" is added.
        String old_ua = mWebView.getSettings().getUserAgentString();
        try {
            mWebView.getSettings().setUserAgentString(old_ua + "; privarel/" + getVersionName());
        }catch (Exception e){
            mWebView.getSettings().setUserAgentString(old_ua + "; privarel");
        }
        Log.e("ua", mWebView.getSettings().getUserAgentString());
        // With an empty url nothing is loaded and no client is installed, so the view stays blank.
        if (StringUtil.isNotEmpty(url)) {
            mWebView.loadUrl(url);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url1) {
                    String[] result = url1.split("#/");
                    String product_id;
                    if(result.length > 1 && result[0].contains("product")) {
                        // "id" or "id/key=type"; e.g. "123/t=2" opens product 123 with search type
                        // 2. A malformed type is loaded in the view itself.
                        String[] id = result[1].split("/");
                        if (id.length == 1) {
                            product_id = id[0];
                            // A bare id opens the product with search type 0.
                            IntentHelper.goProductDetail(product_id,0);
                        }else if (id.length == 2){
                            product_id = id[0];
                            String[] temp = id[1].split("=");
                            int searchType;
                            try {
                                // An id part without "=" makes temp[1] throw an index exception,
                                // which this catch also handles.
                                searchType = Integer.parseInt(temp[1]);
                            } catch (RuntimeException e) {
                                view.loadUrl(url1);
                                return false;
                            }
                            IntentHelper.goProductDetail(product_id, searchType);
                        }else{
                            view.loadUrl(url1);
                            return false;
                        }
                    }else if (result.length > 1 && result[0].contains("discount")
                            && result[1].split("/").length > 1){
                        // Takes the second path segment, e.g. "x/45" gives 45; other shapes are
                        // loaded in the view itself.
                        String id = result[1].split("/")[1];
                        goDiscountDetailActivity(id);
                    }else {
                        view.loadUrl(url1);
                        return false;
                    }
                    // Returning true tells the WebView the link was handled natively, so the
                    // current page stays in place.
                    return true;
                }
            });
        }
    }
    private void goDiscountDetailActivity(String discount_id) {
        Intent target = new Intent(HiApplication.privarel, DiscountDetailActivity.class);
        target.putExtra("discount_id", discount_id);
        // Needed because the activity is started from the application context, not from an
        // activity.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 集成友盟统计
        umengEvent.put("from_article", StringUtil.arg2String(discount_id));
        // umengEvent is an inherited map reused across calls, so the from_article entry is
        // overwritten each time rather than added to.
        UmengEvent.postUmengEvent(UmengEvent.DISCOUNT, umengEvent);
        // 集成Mixpanel统计
        MixpanelHelper mixpanelHelper = MixpanelHelper.getInstance(this);
        // Uses the same event name and key as the UmengEvent post above.
        mixpanelHelper.track(UmengEvent.DISCOUNT, "from_article", discount_id);
        HiApplication.privarel.startActivity(target);
    }
}
