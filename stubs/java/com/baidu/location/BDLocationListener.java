/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener), which cannot be had
 * for this build. Receives the fixes a LocationClient reports, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
