/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat.ImageMessageBody), which cannot be had for
 * this build. An IMAGE message's picture: the local file it was made from, its pixel size read
 * from the file, and the remote and thumbnail addresses the in-memory chat server gives it once
 * the message has been sent or delivered (the server keeps images where they lie, so these are
 * the file's own URI).
 */
package com.easemob.chat;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

public class ImageMessageBody extends MessageBody {

    private final String localUrl;
    private final int width;
    private final int height;
    private String remoteUrl;
    private String thumbnailUrl;

    public ImageMessageBody(File imageFile) {
        localUrl = imageFile.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localUrl, options);
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Called by the chat server when it takes the image in. */
    void storedOnServer() {
        if (remoteUrl == null) {
            remoteUrl = Uri.fromFile(new File(localUrl)).toString();
            thumbnailUrl = remoteUrl;
        }
    }
}
