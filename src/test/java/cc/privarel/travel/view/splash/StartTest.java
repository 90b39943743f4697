package cc.privarel.travel.view.splash;


import org.junit.Test;

import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestCase {

    @Test
    public void launcherLoadsStartDataThenOpensHome() {
        SplashActivity splash = launch(SplashActivity.class, launcherIntent());
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        assertNotNull(DataProvider.getInstance().get("hot_city"));
        advance(Duration.ofSeconds(6));
        HomeActivity home = follow(splash, HomeActivity.class);
        assertEquals(0, home.mainTabVp.getCurrentItem());
    }
}
