/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which cannot be had for
 * this build; nothing is sent anywhere. Custom events are recorded in memory, in order, and can be
 * read back with getEvents(); updateOnlineConfig records when the app last asked for its online
 * parameters (there is no parameter server here).
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static final String PREFS = "umeng_analytics_standin";
    private static final String KEY_ONLINE_CONFIG_TIME = "online_config_requested_at";

    /** One recorded custom event. */
    public static final class Event {
        public final String eventId;
        public final Map<String, String> attributes;
        public final long time;
        public final boolean encrypted;

        Event(String eventId, Map<String, String> attributes, long time, boolean encrypted) {
            this.eventId = eventId;
            this.attributes = attributes;
            this.time = time;
            this.encrypted = encrypted;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();

    private MobclickAgent() {
    }

    public static void updateOnlineConfig(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_ONLINE_CONFIG_TIME, System.currentTimeMillis()).apply();
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Map<String, String> copy = attributes == null
                ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
        synchronized (events) {
            events.add(new Event(eventId, Collections.unmodifiableMap(copy), System.currentTimeMillis(),
                    AnalyticsConfig.encrypt));
        }
        Log.d(TAG, "event " + eventId + " " + copy);
    }

    /** The events recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }
}
