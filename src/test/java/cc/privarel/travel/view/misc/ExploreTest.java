package cc.privarel.travel.view.misc;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;

public class ExploreTest extends AppTestCase {

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-")
                + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void explore() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = launch(SplashActivity.class, launcher);
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        advance(Duration.ofSeconds(6));
        HomeActivity home = follow(splash, HomeActivity.class);
        advance(Duration.ofSeconds(1));
        waitFor("x", () -> false == true || System.currentTimeMillis() % 1 == 0);
        home.mainTabVp.setCurrentItem(1);
        home.findViewById(cc.privarel.travel.R.id.search).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<cc.privarel.travel.view.search.SearchActivity> c = org.robolectric.Robolectric.buildActivity(cc.privarel.travel.view.search.SearchActivity.class, next);
        org.robolectric.Shadows.shadowOf(c.get()).setCurrentFocus(c.get().getWindow().getDecorView());
        cc.privarel.travel.view.search.SearchActivity search = c.setup().get();
        advance(Duration.ofSeconds(1));
        dump(search.getWindow().getDecorView(), "");
        android.widget.EditText et = (android.widget.EditText) search.findViewById(cc.privarel.travel.R.id.search_et_search);
        et.setText("寿司");
        et.clearFocus();
        cc.privarel.travel.view.search.SearchResultActivity result = follow(search, cc.privarel.travel.view.search.SearchResultActivity.class);
        waitFor("result", () -> result.productAdapter != null || result.isFinishing());
        advance(Duration.ofSeconds(1));
        dump(result.getWindow().getDecorView(), "");
    }
}
