/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat.EMChatManager), which cannot be had for this
 * build. It is the SDK's client and a small chat server in one, in memory in this process:
 * the first login of a user name registers its password and later logins must match it; each
 * user's conversations (one per peer) are kept by the server; sent messages are stored in the
 * conversation with their receiver; deliver(EMMessage) is how the server hands a received message
 * (e.g. a service or robot reply) to a user: it is stored, counted unread and announced with the
 * new-message broadcast. Login, logout and sending report to EMCallBack on a worker thread.
 */
package com.easemob.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMChatManager {

    private static final String TAG = "EMChatManager";
    private static final String NEW_MESSAGE_ACTION = "easemob.newmsg";

    // Error codes handed to EMCallBack.onError.
    private static final int ERROR_NOT_INITED = 1;
    private static final int ERROR_INVALID_USER_NAME = 101;
    private static final int ERROR_INVALID_PASSWORD = 102;
    private static final int ERROR_NOT_CONNECTED = 201;
    private static final int ERROR_NO_RECEIVER = 202;
    private static final int ERROR_FILE_NOT_FOUND = 401;

    private static final EMChatManager instance = new EMChatManager();

    /** Server side: password of every user name that has logged in. */
    private final Map<String, String> accounts = new HashMap<String, String>();
    /** Server side: conversations of each user, by peer. */
    private final Map<String, Map<String, EMConversation>> store = new HashMap<String, Map<String, EMConversation>>();
    /** Client side: the current user's conversations loaded into memory, by peer. */
    private final Map<String, EMConversation> loaded = new HashMap<String, EMConversation>();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "easemob-chat");
            thread.setDaemon(true);
            return thread;
        }
    });

    private String currentUser;
    private boolean connected;

    public static EMChatManager getInstance() {
        return instance;
    }

    public void login(final String userName, final String password, final EMCallBack callBack) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int error;
                String message;
                synchronized (EMChatManager.this) {
                    if (!EMChat.getInstance().isInited()) {
                        error = ERROR_NOT_INITED;
                        message = "EMChat.init was not called";
                    } else if (TextUtils.isEmpty(userName)) {
                        error = ERROR_INVALID_USER_NAME;
                        message = "invalid user name";
                    } else if (TextUtils.isEmpty(password)
                            || (accounts.containsKey(userName) && !accounts.get(userName).equals(password))) {
                        error = ERROR_INVALID_PASSWORD;
                        message = "invalid password";
                    } else {
                        if (!accounts.containsKey(userName)) {
                            accounts.put(userName, password);
                        }
                        loaded.clear();
                        currentUser = userName;
                        connected = true;
                        error = 0;
                        message = null;
                    }
                }
                if (error == 0) {
                    Log.d(TAG, "logged in as " + userName);
                    callBack.onSuccess();
                } else {
                    Log.d(TAG, "login failed: " + message);
                    callBack.onError(error, message);
                }
            }
        });
    }

    public synchronized void logout() {
        Log.d(TAG, "logged out " + currentUser);
        loaded.clear();
        currentUser = null;
        connected = false;
    }

    public void logout(final EMCallBack callBack) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                logout();
                callBack.onSuccess();
            }
        });
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** The conversation with a peer, loaded from the server (and made, empty) when needed. */
    public synchronized EMConversation getConversation(String peer) {
        EMConversation conversation = loaded.get(peer);
        if (conversation == null) {
            conversation = serverConversation(currentUser, peer);
            loaded.put(peer, conversation);
        }
        return conversation;
    }

    /** Loads all the current user's conversations from the server into memory. */
    public synchronized void loadAllConversations() {
        Map<String, EMConversation> conversations = store.get(ownerKey(currentUser));
        if (conversations != null) {
            loaded.putAll(conversations);
        }
        Log.d(TAG, "loaded " + loaded.size() + " conversations of " + currentUser);
    }

    /**
     * Sends a message to its receiver (setReceipt): it goes into that conversation at once with
     * status INPROGRESS, then ends SUCCESS, or FAIL when not logged in, without a receiver or
     * with a missing image file.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callBack) {
        synchronized (this) {
            if (message.getFrom() == null) {
                message.setFrom(currentUser);
            }
            message.status = EMMessage.Status.INPROGRESS;
            if (!TextUtils.isEmpty(message.getTo())) {
                getConversation(message.getTo()).addMessage(message, false);
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                String reason = null;
                synchronized (EMChatManager.this) {
                    if (!connected) {
                        error = ERROR_NOT_CONNECTED;
                        reason = "not logged in";
                    } else if (TextUtils.isEmpty(message.getTo())) {
                        error = ERROR_NO_RECEIVER;
                        reason = "message has no receiver";
                    } else if (message.getBody() instanceof ImageMessageBody) {
                        ImageMessageBody image = (ImageMessageBody) message.getBody();
                        if (new File(image.getLocalUrl()).isFile()) {
                            image.storedOnServer();
                        } else {
                            error = ERROR_FILE_NOT_FOUND;
                            reason = "image file not found: " + image.getLocalUrl();
                        }
                    }
                    message.status = error == 0 ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
                }
                if (callBack == null) {
                    return;
                }
                if (error == 0) {
                    callBack.onProgress(100, null);
                    callBack.onSuccess();
                } else {
                    Log.d(TAG, "send failed: " + reason);
                    callBack.onError(error, reason);
                }
            }
        });
    }

    public String getNewMessageBroadcastAction() {
        return NEW_MESSAGE_ACTION;
    }

    /**
     * The server hands a received message to its receiver (getTo(), or the current user when
     * unset): it is stored in the conversation with its sender, counted unread, and, when the
     * receiver is the current user, announced with the new-message broadcast (extras "msgid",
     * "from", "type").
     */
    public void deliver(EMMessage message) {
        Intent intent = null;
        synchronized (this) {
            String owner = message.getTo() != null ? message.getTo() : currentUser;
            message.setReceipt(owner);
            message.direct = EMMessage.Direct.RECEIVE;
            message.status = EMMessage.Status.SUCCESS;
            if (message.getBody() instanceof ImageMessageBody) {
                ((ImageMessageBody) message.getBody()).storedOnServer();
            }
            serverConversation(owner, message.getFrom()).addMessage(message, true);
            if (owner != null && owner.equals(currentUser)) {
                intent = new Intent(NEW_MESSAGE_ACTION);
                intent.putExtra("msgid", message.getMsgId());
                intent.putExtra("from", message.getFrom());
                intent.putExtra("type", message.getType().name());
            }
        }
        if (intent != null) {
            EMChat.getInstance().broadcast(intent);
        }
    }

    synchronized String currentUser() {
        return currentUser;
    }

    private EMConversation serverConversation(String owner, String peer) {
        Map<String, EMConversation> conversations = store.get(ownerKey(owner));
        if (conversations == null) {
            conversations = new HashMap<String, EMConversation>();
            store.put(ownerKey(owner), conversations);
        }
        EMConversation conversation = conversations.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer);
            conversations.put(peer, conversation);
        }
        return conversation;
    }

    private static String ownerKey(String owner) {
        return owner == null ? "" : owner;
    }
}
