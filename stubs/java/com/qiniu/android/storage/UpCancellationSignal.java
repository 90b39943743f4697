/*
 * Stand-in for the Qiniu upload SDK (com.qiniu.android.storage.UpCancellationSignal), which cannot
 * be had for this build. Asked between the chunks of an upload whether to give it up.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {

    boolean isCancelled();
}
