package cc.privarel.travel.view.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.AllCitySelectActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CityPageTest extends AppTestCase {

    @org.junit.Before
    public void resetStatics() {
        DataProvider.LOCATION_STATUS = DataProvider.GETTING_LOCATION;
        DataProvider.selectCity = false;
        DataProvider.selectCityThisTime = false;
        DataProvider.inServiceLocation = false;
        System.clearProperty("baidu.location.lat");
        System.clearProperty("baidu.location.lng");
    }

    private HomeActivity startApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = launch(SplashActivity.class, launcher);
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) service = shadowOf(splash).getNextStartedService();
        System.out.println("SERVICE " + service);
        if (service != null) org.robolectric.Robolectric.buildService(cc.privarel.travel.service.GetLocationService.class, service).create();
        advance(Duration.ofSeconds(6));
        return follow(splash, HomeActivity.class);
    }

    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    static View row(android.support.v7.widget.RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View v = withText(rv, text);
            if (v != null) return clickable(v);
        }
        return null;
    }

    private LocationFragment openCityPage(HomeActivity home) {
        home.findViewById(R.id.main_tab_destination_tv).performClick();
        LocationFragment page = home.blankLocationFragment.locationFragment;
        waitFor("city page", () -> page.cityInfo != null && page.getChildFragmentManager().getFragments().size() > 3);
        return page;
    }

    @Test
    public void cityPage() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            System.out.println("FRAG " + f.getClass().getSimpleName() + " " + (f.getView() == null ? null : visibleTexts(f.getView())));
        }
        System.out.println("TEXTS " + visibleTexts(page.getView()));
        System.out.println("REQ " + backend.requests("/appV2/cityDataForApp") + backend.requests("/appV2/homeHotSale"));
        page.search.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("SEARCH " + next + " " + (next == null ? null : next.getExtras()));
    }

    @Test
    public void locatedInTokyo() {
        System.setProperty("baidu.location.lat", "35.6900");
        System.setProperty("baidu.location.lng", "139.7000");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = openCityPage(home);
        advance(Duration.ofSeconds(1));
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            System.out.println("LFRAG " + f.getClass().getSimpleName() + " " + (f.getView() == null ? null : visibleTexts(f.getView())));
        }
        System.out.println("LREQ " + backend.requests("/appV2/cityDataForApp").size() + " " + backend.requests("/appV2/cityByLocation"));
        clickable(withText(page.getView(), "东京今日特卖")).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("HOTSALE " + next);
        Activity hot = launch(cc.privarel.travel.view.home.activity.HotSaleGroupActivity.class, next);
        waitFor("time", () -> backend.requests("/appV2/cityHotSaleTime").size() > 0);
        advance(Duration.ofSeconds(3));
        System.out.println("HOT " + backend.requests("/appV2/cityHotSaleTime") + visibleTexts(hot.getWindow().getDecorView()));
    }

    @Test
    public void pickCity() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        page.selectCity.performClick();
        advance(Duration.ofSeconds(2));
        View picker = home.blankLocationFragment.citySelectNFragment.getView();
        System.out.println("PICKER " + visibleTexts(picker));
        View osaka = row(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "大阪  Osaka");
        System.out.println("OSAKA " + osaka);
        osaka.performClick();
        waitFor("osaka", () -> backend.requests("/appV2/cityDataForApp").size() >= 2 && page.city != null && "OSA".equals(page.city.code));
        System.out.println("REQ " + backend.requests("/appV2/cityDataForApp"));
        System.out.println("TEXTS " + visibleTexts(page.getView()));
        page.selectCity.performClick();
        advance(Duration.ofSeconds(2));
        View japan = row(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "日本  Japan");
        System.out.println("JAPAN " + japan + " " + visibleTexts(picker));
        japan.performClick();
        waitFor("country", () -> home.blankLocationFragment.countryFragment != null && home.blankLocationFragment.countryFragment.country != null);
        advance(Duration.ofSeconds(1));
        android.support.v7.widget.RecyclerView crv = home.blankLocationFragment.countryFragment.recycler;
        for (int i = 0; i < crv.getAdapter().getItemCount(); i++) { crv.scrollToPosition(i); shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("COUNTRY " + i + " " + visibleTexts(crv)); }
        row(crv, "京都").performClick();
        waitFor("kyoto", () -> page.city != null && "KYO".equals(page.city.code));
        System.out.println("KYOTO " + visibleTexts(page.getView()));
    }

    @Test
    public void allCityPicker() {
        HomeActivity home = startApp();
        home.startActivityForResult(new Intent(home, AllCitySelectActivity.class), 500);
        AllCitySelectActivity picker = follow(home, AllCitySelectActivity.class);
        advance(Duration.ofSeconds(2));
        System.out.println("ALL " + visibleTexts(picker.getWindow().getDecorView()));
        clickable(withText(picker.getWindow().getDecorView(), "曼谷  Bangkok")).performClick();
        System.out.println("RESULT " + shadowOf(picker).getResultCode() + " " + picker.isFinishing() + " " + DataProvider.getInstance().get("city"));
    }
}
