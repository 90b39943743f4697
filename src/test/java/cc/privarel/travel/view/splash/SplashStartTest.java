/*
 * Drives the launcher screen against the test backend in three cases: a normal start, a start
 * while the backend is down, and a launch that only brings the task to the front. The first case
 * checks that each start request is sent once. It also checks how the hot cities and the mixed
 * home list end up in DataProvider. The second case keeps the backend down inside try/finally and
 * then taps the retry view with the backend back up.
 */
package cc.privarel.travel.view.splash;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTActivityGroup;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HtHomeAd;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's SplashActivity loads the start data and opens HomeActivity. */
public class SplashStartTest extends AppStartCase {

    @Test
    public void startDataIsLoadedAndHomeOpens() throws Exception {
        // startApp comes from AppStartCase and returns the HomeActivity reached from the splash;
        // every assertion below reads state left by that one start.
        HomeActivity home = startApp();

        // The path is passed as the assertion message, so a failure names which of the four start
        // requests was sent zero or several times.
        for (String path : new String[]{"/appV2/cities", "/appV2/EMFirstChat", "/appV2/homeAds", "/appV2/activityGroups"}) {
            assertEquals(path, 1, backend.requests(path).size());
        }
        List<String> hot = new ArrayList<>();
        // The "hot_city" entry is cast unchecked to a list of HTDestination; the expected order
        // TYO, OSA, BKK is the order the test backend serves.
        for (HTDestination city : (List<HTDestination>) DataProvider.getInstance().get("hot_city")) {
            hot.add(city.code);
        }
        assertEquals(Arrays.asList("TYO", "OSA", "BKK"), hot);
        // The first hot city, then the ads, then the activity groups, then the other hot cities.
        List<String> home_list = new ArrayList<>();
        // Items of any other type in "homeDataList" are skipped without failing, so only
        // destinations, ads and groups are compared, encoded as code, "ad"+id and "group"+id.
        for (Object item : (List<Object>) DataProvider.getInstance().get("homeDataList")) {
            if (item instanceof HTDestination) home_list.add(((HTDestination) item).code);
            if (item instanceof HtHomeAd) home_list.add("ad" + ((HtHomeAd) item).id);
            if (item instanceof HTActivityGroup) home_list.add("group" + ((HTActivityGroup) item).id);
        }
        assertEquals(Arrays.asList("TYO", "ad1", "ad2", "group3", "OSA", "BKK"), home_list);
        // The home screen opens on tab 0, and "city" holds the first hot city.
        assertEquals(0, home.mainTabVp.getCurrentItem());
        assertEquals("TYO", ((HTDestination) DataProvider.getInstance().get("city")).code);
    }

    @Test
    public void failedCityRequestShowsRetryAndTapLoadsAgain() throws Exception {
        backend.setDown(true);
        // Declared outside the try so the second half can reuse the same splash instance after the
        // backend comes back.
        SplashActivity splash;
        try {
            splash = launch(SplashActivity.class, launcherIntent());
            View reload = splash.findViewById(R.id.reload_tv);
            waitFor("retry view", reload::isShown);
            // Moves the clock six seconds, so a delayed start of HomeActivity would already have
            // been queued; none may be.
            advance(Duration.ofSeconds(6));
            assertNull("home opened without start data", shadowOf(splash).getNextStartedActivity());
            assertNull(DataProvider.getInstance().get("cityDataList"));
        } finally {
            // Runs even when an assertion above fails, so the backend is never left down.
            backend.setDown(false);
        }

        splash.findViewById(R.id.reload_tv).performClick();
        // The retry view hides at once on tap, before any data has arrived.
        assertTrue(!splash.findViewById(R.id.reload_tv).isShown());
        waitFor("start data", () -> DataProvider.getInstance().get("homeDataList") != null);
        // The six-second advance lets the splash's delayed hand-off run before follow looks for
        // HomeActivity.
        advance(Duration.ofSeconds(6));
        follow(splash, HomeActivity.class);
    }

    @Test
    public void broughtToFrontOnlyCloses() {
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT the splash finishes on launch without loading
        // anything or opening another screen.
        Intent intent = launcherIntent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        SplashActivity splash = launch(SplashActivity.class, intent);
        assertTrue(splash.isFinishing());
        advance(Duration.ofSeconds(6));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(0, backend.requests("/appV2/cities").size());
    }
}
