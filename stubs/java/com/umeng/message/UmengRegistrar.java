/*
 * Stand-in for the Umeng push SDK (com.umeng.message.UmengRegistrar), which cannot be had for this
 * build. Reads the push registration id that PushAgent.enable() made for this install (kept in
 * SharedPreferences); "" before the first enable().
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

public final class UmengRegistrar {

    static final String PREFS = "umeng_push_standin";
    static final String KEY_REGISTRATION_ID = "registration_id";

    private UmengRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
