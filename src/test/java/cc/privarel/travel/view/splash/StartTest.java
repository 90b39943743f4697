package cc.privarel.travel.view.splash;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = launch(SplashActivity.class, launcher);
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        assertNotNull(DataProvider.getInstance().get("hot_city"));
        advance(Duration.ofSeconds(6));
        HomeActivity home = follow(splash, HomeActivity.class);
        assertEquals(0, home.mainTabVp.getCurrentItem());
    }
}
