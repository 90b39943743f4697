package cc.privarel.travel.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cc.privarel.travel.R;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.LocationGetter;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.URLProvider;

import com.easemob.chat.EMChat;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import in.srain.cube.util.LocalDisplay;

/**
 * The app's Application: the process-wide context (privarel / getAppContext()), the start-up of
 * the screen metrics, image pipeline, chat and WeChat, and the WeChat sign-in and share requests.
 */
public class HiApplication extends Application {

    private static final String TAG = "HiApplication";
    private static final String WX_APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * The running application, set first thing in onCreate.
     */
    public static HiApplication privarel;

    public LocationGetter locationGetter;

    private IWXAPI wxApi;

    public static Context getAppContext() {
        return privarel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        privarel = this;

        LocalDisplay.init(this);

        // Java memory chunks and transcoder, no native code: the pipeline then also runs where the
        // native libraries are not available.
        ImagePipelineConfig.Builder pipeline = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        pipeline.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, pipeline.build(), null, false);

        EMChat.getInstance().init(this);
        MessageHelper.getInstance().autoLogin();

        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);

        locationGetter = new LocationGetter(this);
    }

    /**
     * Asks WeChat to sign the user in; the answer comes back to wxapi.WXEntryActivity.
     */
    public void sendWXAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "privarel_login";
        if (!wxApi.sendReq(req)) {
            HTLog.e(TAG, "WeChat sign-in request not sent");
        }
    }

    /**
     * Shares the app's web page to a WeChat chat.
     */
    public void sendWXAppContent() {
        WXWebpageObject webpage = new WXWebpageObject(URLProvider.getServer());
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = getString(R.string.app_name);
        message.description = getString(R.string.share_app_description);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.privarel_logo);
        if (logo != null) {
            message.setThumbImage(logo);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        if (!wxApi.sendReq(req)) {
            HTLog.e(TAG, "WeChat share request not sent");
        }
    }
}
