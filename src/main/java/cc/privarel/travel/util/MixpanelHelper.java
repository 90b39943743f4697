package cc.privarel.travel.util;

import android.content.Context;

import com.zhuge.analysis.stat.ZhugeSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's user analytics: events with one labelled value, and the signed-in user's identity,
 * handed to the Zhuge SDK.
 */
public class MixpanelHelper {

    private static final String TAG = "MixpanelHelper";
    private static MixpanelHelper instance;

    private final Context context;

    private MixpanelHelper(Context context) {
        this.context = context;
    }

    /**
     * The one helper of the app; it keeps the application context of the first caller.
     */
    public static synchronized MixpanelHelper getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new MixpanelHelper(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Tracks event with the single property key = value.
     */
    public void track(String event, String key, String value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            HTLog.e(TAG, e.getMessage());
        }
        ZhugeSDK.getInstance().track(context, event, properties);
    }

    /**
     * Ties the following events to the user distinctId, with the user's properties.
     */
    public void identify(String distinctId, JSONObject peopleProps) {
        ZhugeSDK.getInstance().identify(context, distinctId, peopleProps);
    }
}
