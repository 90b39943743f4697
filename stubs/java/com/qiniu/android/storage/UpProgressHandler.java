/*
 * Stand-in for the Qiniu upload SDK (com.qiniu.android.storage.UpProgressHandler), which cannot be
 * had for this build. Told, on the main thread, the share of the file sent so far (0 to 1).
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {

    void progress(String key, double percent);
}
