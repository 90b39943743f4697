package cc.privarel.travel.view.common.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.HtVolleyImageCache;
import cc.privarel.travel.util.StringUtil;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Transparent share sheet over the calling screen. It shares the page "targetUrl" with the title
 * "shareContentTitle" and the picture "shareImage" as its thumbnail to a WeChat chat or to the
 * WeChat moments, then closes; the shade and the cancel button close it without sharing.
 */
public class ShareActivity extends BaseActivity {

    private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
    // WeChat refuses thumbnails over 32 KB, so the picture is loaded scaled down to fit this edge.
    private static final int THUMB_SIZE = 150;

    private String shareContentTitle;
    private String targetUrl;
    private String shareImage;
    private Bitmap thumb;
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_share);

        shareContentTitle = getIntent().getStringExtra("shareContentTitle");
        targetUrl = getIntent().getStringExtra("targetUrl");
        shareImage = getIntent().getStringExtra("shareImage");

        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.registerApp(APP_ID);

        // The thumbnail loads while the sheet is open; a share made before it arrives goes
        // without one.
        if (StringUtil.isNotEmpty(shareImage)) {
            ImageLoader imageLoader = new ImageLoader(VolleyUtil.getRequestQueue(), HtVolleyImageCache.getInstance());
            imageLoader.get(shareImage, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley answers at once with no bitmap while the picture is still loading.
                    if (response.getBitmap() != null) {
                        thumb = response.getBitmap();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, THUMB_SIZE, THUMB_SIZE);
        }

        findViewById(R.id.shade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.share_wechat_session).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin(SendMessageToWX.Req.WXSceneSession);
            }
        });
        findViewById(R.id.share_wechat_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
    }

    private void shareToWeixin(int scene) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject(targetUrl);
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = shareContentTitle;
        message.description = shareContentTitle;
        if (thumb != null) {
            message.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        if (!api.sendReq(req)) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
