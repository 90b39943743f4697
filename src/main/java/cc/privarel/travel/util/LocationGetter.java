package cc.privarel.travel.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Gets the device's position once, for callers on a worker thread (the map screens, which hand
 * it to Google Maps, hence gcj02 coordinates). The location client is driven on the main thread,
 * where its fixes arrive.
 */
public class LocationGetter {

    private static final String TAG = "LocationGetter";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Coordinates lastFix = Coordinates.UNDEFINED;
    private long lastFixTime;

    public LocationGetter(Context context) {
        this.context = context;
    }

    /**
     * Blocks until a GPS or network fix comes, at most timeoutMs; a fix got less than maxAgeMs ago
     * is returned at once. Coordinates.UNDEFINED when no fix came. Must not be called on the main
     * thread, which delivers the fix.
     */
    public Coordinates getLocation(int timeoutMs, int maxAgeMs) {
        synchronized (this) {
            if (!lastFix.equals(Coordinates.UNDEFINED) && SystemClock.elapsedRealtime() - lastFixTime < maxAgeMs) {
                return lastFix;
            }
        }

        final CountDownLatch answered = new CountDownLatch(1);
        final Coordinates[] fix = {Coordinates.UNDEFINED};

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setProdName("privarel");
        option.setCoorType("gcj02");
        final LocationClient client = new LocationClient(context);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                    fix[0] = new Coordinates(location.getLatitude(), location.getLongitude());
                }
                answered.countDown();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                client.start();
                client.requestLocation();
            }
        });

        boolean gotAnswer = false;
        try {
            gotAnswer = answered.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                client.stop();
            }
        });

        // a fix that comes after the wait is not read
        Coordinates result = gotAnswer ? fix[0] : Coordinates.UNDEFINED;
        if (result.equals(Coordinates.UNDEFINED)) {
            HTLog.d(TAG, "no position within %s ms", timeoutMs);
            return result;
        }
        synchronized (this) {
            lastFix = result;
            lastFixTime = SystemClock.elapsedRealtime();
        }
        return result;
    }
}
