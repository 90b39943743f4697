/*
 * Loads the page named by the intent's "url" extra into a WebView with JavaScript, script-opened
 * windows and DOM storage enabled. The back key steps through the page history before it leaves
 * the activity.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.util.ViewHelper;

public class ProductWebView extends BaseActivity {
    private WebView wv;
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_web_view);
        setTheme(android.R.style.Theme_NoTitleBar);
        Intent extras = getIntent();
        String url = (String) extras.getSerializableExtra("url");
        String t = (String) extras.getSerializableExtra("title");
        ViewHelper.changeTitle("图文详情", this);
        wv = (WebView) findViewById(R.id.web_view);
        wv.setWebChromeClient(new WebChromeClient());
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // external browser.
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setDomStorageEnabled(true);
        wv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves back in the page history. Only when there is no earlier page does the
        // activity handle the key and close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
