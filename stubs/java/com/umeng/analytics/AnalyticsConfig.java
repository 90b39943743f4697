/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.AnalyticsConfig), which cannot be had
 * for this build. Holds whether reports are to be sent encrypted; MobclickAgent stamps each event
 * it records with it.
 */
package com.umeng.analytics;

public final class AnalyticsConfig {

    static volatile boolean encrypt;

    private AnalyticsConfig() {
    }

    public static void enableEncrypt(boolean enable) {
        encrypt = enable;
    }
}
