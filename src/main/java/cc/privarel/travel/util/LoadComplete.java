package cc.privarel.travel.util;

/**
 * Called once a load started through DataProvider has finished.
 */
public interface LoadComplete {
    void onLoadFinished(boolean isSuccess);
}
