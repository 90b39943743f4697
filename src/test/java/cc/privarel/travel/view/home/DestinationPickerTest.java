/*
 * These tests start the app from its launcher through CityTestCase's helpers, then drive the
 * destination tab's city picker, the country page, the full-screen picker and the destination
 * groups. Each test reaches the city page before it opens the picker, because openPicker clicks
 * the page's own title and reads the list from the fragment that click shows. The results are read
 * from two places: the HTDestination that DataProvider holds under "city", and the city_code of
 * the requests the backend recorded for cityDataForApp. That shared state is reset before each
 * test by CityTestCase.freshProcess.
 */
package cc.privarel.travel.view.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.AllCitySelectActivity;
import cc.privarel.travel.view.home.activity.CityDestinationGroupListActivity;
import cc.privarel.travel.view.home.activity.DestinationGroupActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.CountryFragment;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a destination, the country page and the destination groups. */
public class DestinationPickerTest extends CityTestCase {

    /**
     * Casts whatever DataProvider holds under "city", so a missing or differently typed value
     * fails here with a NullPointerException or ClassCastException rather than with an assertion.
     */
    private static String city() {
        return ((HTDestination) DataProvider.getInstance().get("city")).code;
    }

    /**
     * Same as sent("/appV2/cityDataForApp", -1, "city_code"): it throws IndexOutOfBoundsException
     * when no request for that path has been recorded yet.
     */
    private static String lastCityRequest() {
        List<com.alibaba.fastjson.JSONObject> requests = backend.requests("/appV2/cityDataForApp");
        return requests.get(requests.size() - 1).getJSONObject("params").getString("city_code");
    }

    /** Opens the browse tab's picker with a tap on the page title, as LocationFragment does. */
    private static RecyclerView openPicker(HomeActivity home, View title) {
        // The picker is filled through main-looper tasks, so advancing one second lets all its
        // rows bind before rowTexts or tapRow scroll through them.
        title.performClick();
        advance(Duration.ofSeconds(1));
        return home.blankLocationFragment.citySelectNFragment.city_pick_rv;
    }

    @Test
    public void pickingACityOnTheBrowseTabReloadsTheCityPage() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        // With no position set, the first city page is the first hot city, Tokyo.
        assertEquals("TYO", lastCityRequest());
        RecyclerView picker = openPicker(home, page.selectCity);
        // Nine rows, in order: the location line, the hot header, three hot cities, the other
        // header, and the three other destinations, of which two are countries and one a city.
        assertEquals(Arrays.asList("正在获取您的位置", "热门目的地", "东京  Tokyo", "大阪  Osaka", "曼谷  Bangkok", "其它目的地",
                "日本  Japan", "京都  Kyoto", "泰国  Thailand"), rowTexts(picker));

        // Without a located city the location line takes no tap.
        tapRow(picker, "正在获取您的位置");
        // Tapping the location line while no city is located changes nothing, so the count of
        // requests stays at the single first load.
        assertEquals("TYO", city());
        assertEquals(1, backend.requests("/appV2/cityDataForApp").size());

        // Picking a city hides the picker fragment (GONE), reloads the page with OSA, retitles it
        // and sets DataProvider.selectCity.
        tapRow(picker, "大阪  Osaka");
        assertEquals(View.GONE, home.blankLocationFragment.citySelectNFragment.getView().getVisibility());
        waitFor("Osaka's page", () -> page.city.code.equals("OSA"));
        assertEquals("OSA", lastCityRequest());
        assertEquals("大阪", text(page.getView(), R.id.location_fragment_titlt_tv));
        assertTrue(DataProvider.selectCity);
    }

    @Test
    public void aCityTappedWhileThePickerFillsLeavesItWholeForNextTime() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        RecyclerView picker = home.blankLocationFragment.citySelectNFragment.city_pick_rv;
        // Clicks the title with no advance, so that the rows are still arriving when Osaka is
        // tapped.
        page.selectCity.performClick();
        // The rows come in one by one: the next main-looper task at a time, until Osaka shows.
        for (int i = 0; i < 100 && withText(picker, "大阪  Osaka") == null; i++) {
            // One task per step, capped at 100 steps, so the loop stops as soon as the Osaka row
            // is bound and never hangs if it never appears.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Fewer than the nine rows of a full picker proves the tap lands while the list is still
        // filling.
        assertTrue(picker.getAdapter().getItemCount() < 9);
        tap(picker, "大阪  Osaka");
        waitFor("Osaka's page", () -> page.city.code.equals("OSA"));
        // Reopening afterwards still shows all nine rows, in the same order as a picker filled
        // without interruption.
        assertEquals(Arrays.asList("正在获取您的位置", "热门目的地", "东京  Tokyo", "大阪  Osaka", "曼谷  Bangkok", "其它目的地",
                "日本  Japan", "京都  Kyoto", "泰国  Thailand"), rowTexts(openPicker(home, page.selectCity)));
    }

    @Test
    public void aPushedGroupOpensOnceNotOnEveryReloadOfItsCity() {
        // Push extras naming group 101; the splash is followed directly, without startApp's
        // service start or its six-second advance.
        SplashActivity splash = launch(SplashActivity.class, launcherIntent().putExtra("fromPushMsg", 7)
                .putExtra("fromPushMsgID", "tyo").putExtra("city_group_id", "101"));
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        HomeActivity home = follow(splash, HomeActivity.class);
        waitFor("Tokyo's page", () -> home.blankLocationFragment != null && home.blankLocationFragment.locationFragment != null
                && home.blankLocationFragment.locationFragment.city != null);
        LocationFragment page = home.blankLocationFragment.locationFragment;
        // The pushed group opens once, right after the city page first loads.
        assertEquals("101", ((HTProductGroup) followFromApp(TagsDetailActivity.class).getIntent()
                .getSerializableExtra("group")).group_id);

        tapRow(openPicker(home, page.selectCity), "大阪  Osaka");
        waitFor("Osaka's page", () -> page.city.code.equals("OSA"));
        tapRow(openPicker(home, page.selectCity), "东京  Tokyo");
        waitFor("Tokyo's page again", () -> page.city.code.equals("TYO"));
        // Two reloads later, Osaka then Tokyo, no further activity has been started, so the pushed
        // group did not open again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theLocationLineGoesBackToTheLocatedCity() {
        // A position that the lookup resolves to Tokyo; locationMode turns true once that lookup
        // has answered.
        locateAt("35.6900", "139.7000");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = openCityPage(home);
        tapRow(openPicker(home, page.selectCity), "曼谷  Bangkok");
        waitFor("Bangkok's page", () -> page.city.code.equals("BKK"));

        // Once a city is located, the location line reads "当前定位：" plus its name and takes taps,
        // unlike the line in the first test.
        tapRow(openPicker(home, page.selectCity), "当前定位：东京");
        waitFor("Tokyo's page", () -> page.city.code.equals("TYO"));
        assertEquals("TYO", lastCityRequest());
    }

    @Test
    public void theFullScreenPickerAnswersTheHomeScreen() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        // As the older home list's "更多城市" footer starts it, through its host.
        home.startActivityForResult(new Intent(home, AllCitySelectActivity.class), DataProvider.FLAG_ALL_CITY_ACTIVITY);
        // follow returns the activity that home started, and the one-second advance lets its list
        // fill.
        AllCitySelectActivity picker = follow(home, AllCitySelectActivity.class);
        advance(Duration.ofSeconds(1));
        tapRow((RecyclerView) picker.findViewById(R.id.city_pick_rv), "曼谷  Bangkok");
        // The tap finishes the picker with RESULT_OK and stores BKK in DataProvider before home
        // receives anything.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("BKK", city());
        // Delivers the picker's result to home by hand; home then reloads the page with BKK and
        // shows tab 1, the destination tab.
        shadowOf(home).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor("Bangkok's page", () -> page.city.code.equals("BKK"));
        assertEquals(1, home.mainTabVp.getCurrentItem());

        // Leaving through back answers cancelled and keeps the city.
        home.startActivityForResult(new Intent(home, AllCitySelectActivity.class), DataProvider.FLAG_ALL_CITY_ACTIVITY);
        AllCitySelectActivity again = follow(home, AllCitySelectActivity.class);
        again.onBackPressed();
        // Back answers RESULT_CANCELED and leaves the city as it was.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        shadowOf(home).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals("BKK", city());
        // Exactly one BKK request in total shows that the cancelled result caused no second load.
        assertEquals(1, backend.requests("/appV2/cityDataForApp").stream()
                .filter(r -> "BKK".equals(r.getJSONObject("params").getString("city_code"))).count());
    }

    @Test
    public void theCountryPageListsItsCitiesAndOpensThem() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        tapRow(openPicker(home, page.selectCity), "日本  Japan");
        waitFor("country page", () -> home.blankLocationFragment.countryFragment != null
                && home.blankLocationFragment.countryFragment.adapter != null);
        CountryFragment country = home.blankLocationFragment.countryFragment;
        // Index 0: the first countryDetail request sent JP.
        assertEquals("JP", sent("/appV2/countryDetail", 0, "country_code"));
        List<String> rows = rowTexts(country.recycler);
        int cities = rows.indexOf("日本城市");
        // The three rows right after the "日本城市" header are each a city name and its English name,
        // joined by "|".
        assertEquals(Arrays.asList("东京|Tokyo", "大阪|Osaka", "京都|Kyoto"), rows.subList(cities + 1, cities + 4));
        assertTrue(rows.contains("日本精彩体验"));

        // The fourth banner page is a product group: it opens that group's list.
        country.recycler.scrollToPosition(0);
        // Scrolling back to row 0 and advancing builds the banner's images.
        advance(Duration.ofSeconds(1));
        assertEquals(4, country.adapter.imageViewList.size());
        // Index 3 is the fourth banner page, the one that opens group 101.
        country.adapter.imageViewList.get(3).performClick();
        TagsDetailActivity group = followFromApp(TagsDetailActivity.class);
        assertEquals("101", ((HTProductGroup) group.getIntent().getSerializableExtra("group")).group_id);
        assertEquals("东京必玩", text(group, R.id.title_word));

        // Thailand has one banner, a product group too: a single image that opens it.
        country.getView().findViewById(R.id.title_rl).performClick();
        advance(Duration.ofSeconds(1));
        tapRow(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "泰国  Thailand");
        // Waits for both the new country code and bound rows, because the old rows may still show
        // before the reload.
        waitFor("Thailand", () -> country.destination.code.equals("TH") && country.recycler.getChildCount() > 0);
        country.recycler.scrollToPosition(0);
        advance(Duration.ofSeconds(1));
        // With a single banner, row 0 carries one city_img, and that image opens group 120.
        country.recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.city_img).performClick();
        assertEquals("120", ((HTProductGroup) followFromApp(TagsDetailActivity.class).getIntent()
                .getSerializableExtra("group")).group_id);

        // A city row on the country page returns to the city page; isResumed is part of the wait
        // because the page becomes visible again only after switching back.
        tapRow(country.recycler, "曼谷");
        waitFor("Bangkok's page", () -> page.city != null && page.city.code.equals("BKK") && page.isResumed());
        assertEquals("BKK", lastCityRequest());
        assertEquals("曼谷", text(page.getView(), R.id.location_fragment_titlt_tv));
    }

    @Test
    public void destinationGroupsOpenTheirProducts() {
        HomeActivity home = startApp();
        RecyclerView homeList = home.findViewById(R.id.city_list_recycler);
        waitFor("home list", () -> homeList.getAdapter() != null && homeList.findViewById(R.id.all_destination_group) != null);
        homeList.findViewById(R.id.all_destination_group).performClick();
        DestinationGroupActivity groups = follow(home, DestinationGroupActivity.class);
        RecyclerView grid = groups.findViewById(R.id.destination_rv);
        assertEquals("自由行丨目的地", text(groups, R.id.title_word));
        assertEquals(Arrays.asList("东京自由行|5天4晚|1999", "大阪关西|4天3晚|899", "曼谷玩乐|3天2晚|399"), rowTexts(grid));

        tapRow(grid, "大阪关西");
        // The list's title joins "自由行" and the group name with "/"; its products come back in the
        // order the group lists them.
        CityDestinationGroupListActivity products = followFromApp(CityDestinationGroupListActivity.class);
        assertEquals("自由行/大阪关西", text(products, R.id.title_word));
        assertEquals(Arrays.asList("1007", "1008", "1009"), productIds(products.data));

        // Opened without a group, the list says so and the grid closes without its groups.
        Activity bare = launch(CityDestinationGroupListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityDestinationGroupListActivity.class));
        // Opened with no group extra, the list shows the "参数错误" toast and its data stays null.
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertNull(((CityDestinationGroupListActivity) bare).data);
        DataProvider.getInstance().clear("destination_groups");
        // With destination_groups cleared, a new DestinationGroupActivity finishes at once, while
        // the one opened earlier stays open.
        DestinationGroupActivity empty = launch(DestinationGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DestinationGroupActivity.class));
        assertTrue(empty.isFinishing());
        assertFalse(groups.isFinishing());
    }

    /**
     * Keeps the order of rows; any row that is not an HTProduct makes the cast throw.
     */
    private static List<String> productIds(List<Object> rows) {
        List<String> ids = new java.util.ArrayList<>();
        for (Object row : rows) {
            ids.add(((cc.privarel.travel.models.HTProduct) row).product_id);
        }
        return ids;
    }
}
