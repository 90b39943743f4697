/*
 * Stand-in for the Zhuge analytics SDK (com.zhuge.analysis.stat.ZhugeSDK), which cannot be had for
 * this build; nothing is sent anywhere. Records the debug setting it is given, and the tracked
 * events and identified users in memory, in order (read back with getEvents() / getIdentities()).
 */
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ZhugeSDK {

    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK instance = new ZhugeSDK();

    /** One tracked event, or one identified user (name = the user id). */
    public static final class Record {
        public final String name;
        public final String properties;
        public final long time;

        Record(String name, JSONObject properties, long time) {
            this.name = name;
            this.properties = properties == null ? "{}" : properties.toString();
            this.time = time;
        }
    }

    private volatile boolean debug;
    private final List<Record> events = new ArrayList<Record>();
    private final List<Record> identities = new ArrayList<Record>();

    public static ZhugeSDK getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        Log.d(TAG, "debug " + this.debug);
    }

    public void track(Context context, String eventName, JSONObject properties) {
        Record record = new Record(eventName, properties, System.currentTimeMillis());
        synchronized (events) {
            events.add(record);
        }
        Log.d(TAG, "track " + eventName + " " + record.properties);
    }

    public void identify(Context context, String userId, JSONObject properties) {
        Record record = new Record(userId, properties, System.currentTimeMillis());
        synchronized (identities) {
            identities.add(record);
        }
        Log.d(TAG, "identify " + userId + " " + record.properties);
    }

    /** The events tracked so far, oldest first. */
    public List<Record> getEvents() {
        synchronized (events) {
            return new ArrayList<Record>(events);
        }
    }

    /** The users identified so far, oldest first. */
    public List<Record> getIdentities() {
        synchronized (identities) {
            return new ArrayList<Record>(identities);
        }
    }
}
