/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat.MessageBody), which cannot be had for this
 * build. Common type of the message bodies an EMMessage carries (text, image).
 */
package com.easemob.chat;

public abstract class MessageBody {
}
