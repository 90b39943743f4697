package cc.privarel.travel.view.splash;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the start tests: the app is started from the manifest's launcher intent, the services it
 * starts are created as the system would, and the location state (static in the app, and the
 * Baidu stand-in's position setting) starts unknown in every test.
 */
public abstract class AppStartCase extends AppTestCase {

    @Before
    public void resetLocationState() throws Exception {
        DataProvider.LOCATION_STATUS = DataProvider.GETTING_LOCATION;
        DataProvider.canUseLocationService = true;
        DataProvider.inServiceLocation = false;
        DataProvider.selectCity = false;
        DataProvider.selectCityThisTime = false;
        setPosition(null, null);
    }

    @After
    public void clearPosition() {
        setPosition(null, null);
    }

    /** The device's position, as the Baidu location stand-in reads it; null for no fix. */
    protected static void setPosition(String lat, String lng) {
        if (lat == null) {
            System.clearProperty("baidu.location.lat");
            System.clearProperty("baidu.location.lng");
        } else {
            System.setProperty("baidu.location.lat", lat);
            System.setProperty("baidu.location.lng", lng);
        }
    }

    /** Creates the services the app asked for, as the system does. */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Launcher -> SplashActivity loads the start data -> HomeActivity (the splash's 5 s timer or a location fix). */
    protected static HomeActivity startApp() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, launcherIntent());
        waitFor("start data", () -> DataProvider.getInstance().get("homeDataList") != null);
        runStartedServices();
        advance(Duration.ofSeconds(6));
        return follow(splash, HomeActivity.class);
    }
}
