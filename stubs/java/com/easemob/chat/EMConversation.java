/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat.EMConversation), which cannot be had for
 * this build. The messages exchanged with one peer, in arrival order, with the count of received
 * messages not yet read. Kept by the in-memory chat server (EMChatManager).
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final String userName;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    EMConversation(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }

    /** Marks every message read; each received message counts as acknowledged. */
    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            if (message.direct == EMMessage.Direct.RECEIVE) {
                message.isAcked = true;
            }
        }
        unreadMsgCount = 0;
    }

    public synchronized int getMsgCount() {
        return messages.size();
    }

    /** A copy of the messages, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getMessage(int position) {
        return messages.get(position);
    }

    /** Adds a message once; a message sent again is already here and is not added twice. */
    synchronized void addMessage(EMMessage message, boolean unread) {
        if (messages.contains(message)) {
            return;
        }
        messages.add(message);
        if (unread) {
            unreadMsgCount++;
        }
    }
}
