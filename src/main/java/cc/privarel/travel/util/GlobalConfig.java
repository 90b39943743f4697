/*
 * Holds build flags in a single enum constant. isDebug returns the compile-time DEBUG value, and
 * isRelease always returns true.
 */
package cc.privarel.travel.util;

public enum  GlobalConfig {
    INSTANCE;

    //发布前确认DEBUG的取值
    private static final boolean DEBUG = false;

    public boolean isDebug() {
        return DEBUG;
    }

    public boolean isRelease() {
        return true;
    }

}
