/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat.EMGroupManager), which cannot be had for
 * this build. The in-memory chat server (EMChatManager) has no group chats, so loading the groups
 * only records for whom they were loaded.
 */
package com.easemob.chat;

import android.util.Log;

public class EMGroupManager {

    private static final String TAG = "EMGroupManager";
    private static final EMGroupManager instance = new EMGroupManager();

    private String loadedFor;

    public static EMGroupManager getInstance() {
        return instance;
    }

    public synchronized void loadAllGroups() {
        loadedFor = EMChatManager.getInstance().currentUser();
        Log.d(TAG, "groups loaded for " + loadedFor + ": the chat server keeps no groups");
    }
}
