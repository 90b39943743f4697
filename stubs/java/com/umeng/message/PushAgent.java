/*
 * Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which cannot be had for this
 * build; no push server is reached. Keeps whether push is enabled (in SharedPreferences, so it
 * lasts across launches); the first enable() registers the install, giving it a random
 * registration id that UmengRegistrar reads. onAppStart counts the launches it is told of.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushAgent {

    private static final String TAG = "PushAgent";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_APP_STARTS = "app_starts";
    private static PushAgent instance;

    private final SharedPreferences prefs;
    private boolean debugMode;

    private PushAgent(Context context) {
        prefs = UmengRegistrar.prefs(context);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new PushAgent(app != null ? app : context);
        }
        return instance;
    }

    public void onAppStart() {
        prefs.edit().putInt(KEY_APP_STARTS, prefs.getInt(KEY_APP_STARTS, 0) + 1).apply();
    }

    public synchronized void enable() {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_ENABLED, true);
        if (prefs.getString(UmengRegistrar.KEY_REGISTRATION_ID, "").length() == 0) {
            String id = UUID.randomUUID().toString().replace("-", "");
            editor.putString(UmengRegistrar.KEY_REGISTRATION_ID, id);
            if (debugMode) {
                Log.d(TAG, "registered as " + id);
            }
        }
        editor.commit();
    }

    public synchronized void disable() {
        prefs.edit().putBoolean(KEY_ENABLED, false).commit();
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
