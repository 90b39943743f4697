/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), which cannot be had for
 * this build; there is no positioning device here. The device's position is a setting: the system
 * properties "baidu.location.lat" and "baidu.location.lng" (and optionally "baidu.location.city").
 * When they are set, start() (and requestLocation() while started) posts one network fix (loc
 * type 161) with those coordinates to the listeners on the main looper; a request made while one
 * is still pending is not doubled. When they are unset no fix comes. The coordinates are taken to
 * be in the option's coordinate type; the city doubles as the address when the option asks for
 * one.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String TAG = "LocationClient";
    private static final String PROPERTY_LAT = "baidu.location.lat";
    private static final String PROPERTY_LNG = "baidu.location.lng";
    private static final String PROPERTY_CITY = "baidu.location.city";
    // requestLocation() results.
    private static final int REQUEST_OK = 0;
    private static final int REQUEST_NOT_STARTED = 1;
    private static final int REQUEST_NO_FIX = 2;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean fixPending;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        Log.d(TAG, "started for " + option.prodName + " in " + context.getPackageName() + ": mode "
                + option.locationMode + ", gps " + option.openGps + ", " + option.coorType
                + ", span " + option.scanSpan + " ms");
        postFix();
    }

    public void stop() {
        started = false;
        fixPending = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        if (!started) {
            return REQUEST_NOT_STARTED;
        }
        return postFix() ? REQUEST_OK : REQUEST_NO_FIX;
    }

    /** Posts one fix from the settings, unless none is set or one is already on its way. */
    private boolean postFix() {
        final BDLocation location = readFix();
        if (location == null) {
            Log.d(TAG, "no position set (" + PROPERTY_LAT + "/" + PROPERTY_LNG + ")");
            return false;
        }
        if (fixPending) {
            return true;
        }
        fixPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || !fixPending) {
                    return;
                }
                fixPending = false;
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
        return true;
    }

    private BDLocation readFix() {
        String lat = System.getProperty(PROPERTY_LAT);
        String lng = System.getProperty(PROPERTY_LNG);
        if (lat == null || lng == null) {
            return null;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(lat.trim());
            longitude = Double.parseDouble(lng.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "unreadable position " + lat + "," + lng);
            return null;
        }
        String city = option.isNeedAddress ? System.getProperty(PROPERTY_CITY) : null;
        return new BDLocation(BDLocation.TypeNetWorkLocation, latitude, longitude, city, city);
    }
}
