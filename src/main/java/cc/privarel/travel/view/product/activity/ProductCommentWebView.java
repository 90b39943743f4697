/*
 * Shows a product's user reviews. A native header holds the score and a sales/review summary taken
 * from intent extras, and below it a WebView loads the given url with JavaScript enabled. The Back
 * key steps through the WebView's page history before falling back to the default activity
 * behaviour.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;

public class ProductCommentWebView extends BaseActivity {
    private WebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_comment_web_view);
        setTheme(android.R.style.Theme_NoTitleBar);
        Intent extras = getIntent();
        // All five values arrive as String extras.
        String url = (String) extras.getSerializableExtra("url");
        String title = (String) extras.getSerializableExtra("title");
        String total = (String) extras.getSerializableExtra("total");
        String avg = (String) extras.getSerializableExtra("avg");
        String saleNum = (String) extras.getSerializableExtra("saleNum");
        Log.e("url",url);
        TextView comments_score = (TextView) findViewById(R.id.score);
        comments_score.setText(avg);
        TextView comments_nums = (TextView) findViewById(R.id.sale_num);
        // One of four forms is chosen by which counts are non-empty. For example, saleNum "12"
        // with an empty total gives "已售 12", and when both are empty the line is hidden.
        if (StringUtil.isNotEmpty(saleNum) && StringUtil.isNotEmpty(total)) {
            comments_nums.setText(String.format("已售%s | 评论 %s", saleNum, total));
        } else if (StringUtil.isNotEmpty(saleNum)) {
            comments_nums.setText(String.format("已售 %s", saleNum));
        } else if (StringUtil.isNotEmpty(total)) {
            comments_nums.setText(String.format("评论 %s", total));
        } else {
            comments_nums.setVisibility(View.GONE);
        }


        ViewHelper.changeTitle("用户评价", this);
        wv = (WebView) findViewById(R.id.web_view);
        wv.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the page history. Only when the WebView has no earlier page does the
        // default handling run and leave the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
