/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat.EMChat), which cannot be had for this build.
 * Start-up of the in-memory chat stand-in: init keeps the app context that new-message broadcasts
 * go through; broadcasts for messages that arrive before the app calls setAppInited wait and are
 * sent then.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EMChat {

    private static final String TAG = "EMChat";
    private static final EMChat instance = new EMChat();

    private final List<Intent> pendingBroadcasts = new ArrayList<Intent>();
    private Context appContext;
    private boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        Log.d(TAG, "chat initialised for " + appContext.getPackageName());
    }

    public void setAppInited() {
        List<Intent> waiting;
        Context context;
        synchronized (this) {
            appInited = true;
            waiting = new ArrayList<Intent>(pendingBroadcasts);
            pendingBroadcasts.clear();
            context = appContext;
        }
        for (Intent intent : waiting) {
            send(context, intent);
        }
    }

    synchronized boolean isInited() {
        return appContext != null;
    }

    /** Sends a new-message broadcast now, or keeps it until the app has called setAppInited. */
    void broadcast(Intent intent) {
        Context context;
        synchronized (this) {
            if (appContext == null) {
                Log.w(TAG, "EMChat.init was not called; no broadcast for " + intent.getAction());
                return;
            }
            if (!appInited) {
                pendingBroadcasts.add(intent);
                return;
            }
            context = appContext;
        }
        send(context, intent);
    }

    private void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendOrderedBroadcast(intent, null);
    }
}
