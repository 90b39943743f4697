/*
 * Stand-in for the Easemob chat SDK (com.easemob.EMCallBack), which cannot be had for this build.
 * Result callback of the in-memory chat stand-in: login, logout and sendMessage report here,
 * from a worker thread.
 */
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
