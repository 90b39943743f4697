/*
 * Robolectric tests start the app, open the city page (a LocationFragment) for city code TYO and
 * check what each section, banner image, city event page and hot-sale screen starts. Each check
 * reads the next started Intent or follows it into the new activity. Requests the fake backend
 * recorded are read back with backend.requests, and their params object holds the values the
 * screens sent. Answers that arrive later are awaited with waitFor, and fake time is moved on with
 * advance. The hot-sale tests drive ActivityController lifecycles by hand to check that the screen
 * rebuilds its cards after being left, stopped or recreated.
 */
package cc.privarel.travel.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtCityNow;
import cc.privarel.travel.models.HtCityNowActivity;
import cc.privarel.travel.models.HtCityNowDates;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.city.fragment.CityChatFragment;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.activity.MapActivity;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.home.activity.CityNowDetailActivity;
import cc.privarel.travel.view.home.activity.CityNowGroupActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.activity.HotSaleGroupActivity;
import cc.privarel.travel.view.home.cityFragment.CityGroupFragment;
import cc.privarel.travel.view.home.cityFragment.HotSaleFragment;
import cc.privarel.travel.view.home.cityFragment.TagsFragment;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.search.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city page, its banner, city events and the hot sale. */
public class CityPageTest extends CityTestCase {

    /**
     * Collects the group_name_tv text of each CityGroupFragment in the order shownFragments
     * returns them. Other fragments, such as the chat row, are skipped, so the list holds only the
     * group sections in the order they appear on the page.
     */
    private static List<String> sectionNames(LocationFragment page) {
        List<String> names = new ArrayList<>();
        for (Fragment fragment : shownFragments(page)) {
            if (fragment instanceof CityGroupFragment) {
                names.add(text(fragment.getView(), R.id.group_name_tv));
            }
        }
        return names;
    }

    /**
     * openCityPage can return before the sections exist. Waiting for the chat row lets callers
     * read sectionNames, the banner and the search box as soon as this returns.
     */
    private static LocationFragment builtCityPage(HomeActivity home) {
        LocationFragment page = openCityPage(home);
        waitFor("sections", () -> chatRow(page) != null);
        return page;
    }

    /**
     * Returns the first CityChatFragment among the page's shown fragments, or null while none has
     * been added; builtCityPage polls on that null.
     */
    private static Fragment chatRow(LocationFragment page) {
        for (Fragment fragment : shownFragments(page)) {
            if (fragment instanceof CityChatFragment) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Reads city_code from the params object of every request recorded for the path, in recorded
     * order. A repeated request shows up as a repeated code, so comparing with a one-element list
     * also proves the path was asked only once.
     */
    private static List<String> cityCodes(String path) {
        List<String> codes = new ArrayList<>();
        for (JSONObject request : backend.requests(path)) {
            codes.add(request.getJSONObject("params").getString("city_code"));
        }
        return codes;
    }

    @Test
    public void theCityPageShowsTheCityGroupsInTheirOrder() {
        HomeActivity home = startApp();
        LocationFragment page = builtCityPage(home);
        assertEquals(Arrays.asList("TYO"), cityCodes("/appV2/cityDataForApp"));
        assertEquals(Arrays.asList("TYO"), cityCodes("/appV2/homeHotSale"));
        // The city's groups in the order cityInfo lists them (group_ids only picks them); no hot
        // sale while the user is not located in the city.
        assertEquals(Arrays.asList("101", "104", "102", "105", "106"), page.cityInfo.group_ids);
        // Five section names, one for each of the five group ids. The test never calls locateAt,
        // so no hot-sale section comes first; compare the located test below.
        assertEquals(Arrays.asList("东京必玩", "东京美食", "东京主题玩法", "东京攻略", "东京折扣"), sectionNames(page));
        // The DataProvider key is the group id 104 followed by cityGroupGroup, and the value
        // stored under it is a list of two entries.
        assertEquals(2, ((List<?>) DataProvider.getInstance().get("104cityGroupGroup")).size());

        page.search.performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("TYO", search.getStringExtra("city_code"));
        assertEquals(Arrays.asList("晴空塔", "寿司", "包车"), search.getStringArrayListExtra("top_search"));

        // The click goes to the chat fragment's root view; followFromApp then hands back the
        // IMRobotActivity it started.
        chatRow(page).getView().performClick();
        IMRobotActivity robot = followFromApp(IMRobotActivity.class);
        assertEquals("destination", robot.getIntent().getStringExtra("fromWhere"));
        assertEquals("TYO", robot.getIntent().getStringExtra("destinationCode"));
        assertEquals("东京", robot.getIntent().getStringExtra("destinationName"));

        // Five tags: the tag bar opens four tiles and the tile for the drawer with all of them.
        page.tagRl.performClick();
        // Gives one second of fake time to work the tag bar posted before the tag row is read.
        advance(Duration.ofSeconds(1));
        LinearLayout tagRow = page.getView().findViewById(R.id.tag_ll);
        // Four tag tiles plus the tile that opens the all-tags drawer make five children.
        assertEquals(5, tagRow.getChildCount());
        tap(tagRow, "美食");
        TagsDetailActivity tag = followFromApp(TagsDetailActivity.class);
        HTProductGroup tagGroup = (HTProductGroup) tag.getIntent().getSerializableExtra("group");
        assertEquals("美食", tagGroup.name);
        // show_map is held as a String, so it is compared with "false", not a boolean.
        assertEquals("false", tagGroup.show_map);
        assertEquals(Arrays.asList("1005", "1006"), tagGroup.product_ids);
        assertEquals(Arrays.asList("亲子", "美食", "观光", "交通", "住宿"), rowTexts(page.allTagsFragment.allTagsRv));
    }

    @Test
    public void theBannerOpensWhatEachRecommendNames() {
        HomeActivity home = startApp();
        LocationFragment page = builtCityPage(home);
        // Five recommends: a looping pager with a dot each.
        assertEquals(5, page.banerFragment.imageViewList.size());
        assertEquals(5, page.banerFragment.dots.getChildCount());
        // Index 3 opens discount 801 and index 2 opens city event 901, so the order of
        // imageViewList decides which screen each image starts.
        page.banerFragment.imageViewList.get(3).performClick();
        assertEquals("801", followFromApp(DiscountDetailActivity.class).getIntent().getStringExtra("discount_id"));
        page.banerFragment.imageViewList.get(2).performClick();
        CityNowDetailActivity event = followFromApp(CityNowDetailActivity.class);
        assertEquals("901", event.getIntent().getStringExtra("info_id"));
        // The event id is passed twice, as the info_id extra and inside the serialized
        // HtCityNowActivity, and the two must agree.
        assertEquals("901", ((HtCityNowActivity) event.getIntent().getSerializableExtra("cityNow")).info_id);

        // Bangkok has one recommend, a discount: a single image that opens that discount.
        page.selectCity.performClick();
        advance(Duration.ofSeconds(1));
        // The row label has two spaces between the two names, exactly as the picker shows it.
        tapRow(home.blankLocationFragment.citySelectNFragment.city_pick_rv, "曼谷  Bangkok");
        // Switching city is asynchronous; the wait holds until the page's city code is BKK and the
        // banner fragment has a view again.
        waitFor("Bangkok's page", () -> page.city.code.equals("BKK") && page.banerFragment.getView() != null);
        // With only one recommend the slide pager is hidden, and the click goes to the single
        // city_img view.
        assertEquals(View.GONE, page.banerFragment.slideImgVp.getVisibility());
        page.banerFragment.getView().findViewById(R.id.city_img).performClick();
        DiscountDetailActivity discount = followFromApp(DiscountDetailActivity.class);
        waitFor("discount", () -> withText(decor(discount), "曼谷Health Land按摩 9折") != null);
        List<JSONObject> asked = backend.requests("/appV2/discountDetail");
        // Clicks earlier in this test can already have asked for discount 801, so only the last
        // discountDetail request is checked.
        assertEquals("803", asked.get(asked.size() - 1).getJSONObject("params").getString("discount_id"));
    }

    @Test
    public void aCityEventShowsItsDaysPlaceAndShares() {
        HomeActivity home = startApp();
        LocationFragment page = builtCityPage(home);
        page.banerFragment.imageViewList.get(2).performClick();
        CityNowDetailActivity event = followFromApp(CityNowDetailActivity.class);
        waitFor("event", () -> withText(decor(event), "隅田川花火大会") != null);
        // The event id is part of the path, not a param, and exactly one request was sent for it.
        assertEquals(1, backend.requests("/appV2/cityNowInfo/901").size());
        List<String> texts = visibleTexts(decor(event));
        // containsAll ignores order and any extra texts; the message prints all visible texts if
        // the check fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("玩途达人小林", "东京旅行达人", "19:00-20:30",
                "观赏位置：隅田公园", "第一会场\nVenue 1", "东京都台东区隅田公园\nSumida Park")));

        event.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(event).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("隅田川花火大会", share.getStringExtra("shareContentTitle"));
        // The share link and the more-info link both point to the server's m/cityNow/901 page.
        assertEquals(URLProvider.getServer() + "m/cityNow/901", share.getStringExtra("targetUrl"));
        event.findViewById(R.id.map_block).performClick();
        // follow is given the event screen, because the map is started from there and not from
        // home.
        MapActivity map = follow(event, MapActivity.class);
        assertEquals("35.7148,139.7967", map.getIntent().getStringExtra(MapActivity.EXTRA_LATLNG));
        event.findViewById(R.id.more_info).performClick();
        Intent site = shadowOf(event).getNextStartedActivity();
        // more_info starts an ACTION_VIEW intent for the web page, not an app screen.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(URLProvider.getServer() + "m/cityNow/901", site.getDataString());
    }

    @Test
    public void theCityEventListGroupsEventsByMonth() {
        HomeActivity home = startApp();
        builtCityPage(home);
        // Nothing in the app starts this list; it reads the city page's data.
        CityNowGroupActivity list = launch(CityNowGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityNowGroupActivity.class));
        // builtCityPage ran first, so cityInfo is already stored in DataProvider under the key
        // cityInfo.
        HTCityInfo cityInfo = (HTCityInfo) DataProvider.getInstance().get("cityInfo");
        // Counts events across all months and days by adding up the length of each day's
        // activities array.
        int events = 0;
        for (HtCityNow month : cityInfo.city_now) {
            for (HtCityNowDates day : month.dates) {
                events += day.activities.length;
            }
        }
        assertEquals(2, events);
        ListView rows = list.findViewById(R.id.city_now_list);
        // Each month adds one row ahead of its events, so with M months and 2 events the adapter
        // holds M + 2 rows.
        assertEquals(cityInfo.city_now.size() + events, rows.getAdapter().getCount());

        // The last row is the event without an expert: its page leaves the expert out.
        View last = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        assertEquals("东京动漫展", text(last, R.id.activity_title));
        last.findViewById(R.id.city_now_activity_cover).performClick();
        CityNowDetailActivity event = followFromApp(CityNowDetailActivity.class);
        waitFor("event", () -> withText(decor(event), "东京动漫展") != null);
        assertEquals(View.GONE, event.findViewById(R.id.expert_img).getVisibility());
        // The check searches the joined text of all views, so it matches the day text even though
        // that text starts after a line break inside a longer text.
        assertTrue(visibleTexts(decor(event)).toString().contains("\n周一到周末"));
    }

    @Test
    public void theHotSaleShowsWhenLocatedAndCountsDown() {
        // The location is set before startApp so the app starts located. Without the locationMode
        // wait, the page could be built before location mode is on and show no hot-sale section.
        locateAt("35.6900", "139.7000");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = builtCityPage(home);
        // When located, the hot-sale section comes ahead of the five group sections.
        assertEquals(Arrays.asList("东京今日特卖", "东京必玩", "东京美食", "东京主题玩法", "东京攻略", "东京折扣"), sectionNames(page));

        tap(page.getView(), "东京今日特卖");
        HotSaleGroupActivity sale = follow(home, HotSaleGroupActivity.class);
        // Waits for the countdown label to exist and for the seconds field to hold two digits, so
        // seconds() can parse all three fields.
        waitFor("countdown", () -> sale.sale_time_tv != null && sale.before_second.getText().length() == 2);
        assertEquals(Arrays.asList("TYO"), cityCodes("/appV2/cityHotSaleTime"));
        // The label says whether the period is about to start or about to end; both are accepted
        // because the answer depends on the clock.
        assertTrue(Arrays.asList("距本期开始", "距本期结束").contains(sale.sale_time_tv.getText().toString()));
        int before = seconds(sale);
        advance(Duration.ofSeconds(5));
        // Five fake seconds must lower the countdown by five. floorMod over one day keeps the
        // check right if the count wraps: before 2 and after 86397 give floorMod(-86395, 86400) =
        // 5.
        assertEquals(5, Math.floorMod(before - seconds(sale), 24 * 3600));

        List<Fragment> cards = new ArrayList<>();
        for (Fragment fragment : sale.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HotSaleFragment) {
                cards.add(fragment);
            }
        }
        // Three HotSaleFragment cards are expected; the first one opens product 1001.
        assertEquals(3, cards.size());
        cards.get(0).getView().performClick();
        assertEquals("1001", followFromApp(ProductDetailActivity.class).getIntent().getStringExtra("product_id"));
    }

    @Test
    public void theHotSaleIsBuiltWhenItsAnswerComesAfterTheScreenWasLeft() {
        // Left at once, before the group and its times have come back.
        ActivityController<HotSaleGroupActivity> controller = Robolectric.buildActivity(HotSaleGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HotSaleGroupActivity.class).putExtra("hot_sale_city_code", "TYO"))
                .create().start().resume().pause().stop().saveInstanceState(new Bundle());
        // The activity went through create, resume, pause and stop, and its state was saved,
        // before the group and its times came back.
        HotSaleGroupActivity sale = controller.get();
        // A null label proves the answer had not arrived while the screen was shown.
        assertNull(sale.sale_time_tv);
        // The answer is handled while the activity is stopped, and the label is set then.
        waitFor("countdown", () -> sale.sale_time_tv != null);
        controller.restart().start().resume();
        int cards = 0;
        for (Fragment fragment : sale.getSupportFragmentManager().getFragments()) {
            // Only cards that have a view are counted, so fragments that are listed but have no
            // laid-out view do not pass.
            if (fragment instanceof HotSaleFragment && fragment.getView() != null) {
                cards++;
            }
        }
        assertEquals(3, cards);
    }

    /** The city's pinned-groups and wish-list block, which nothing hosts any more, hosted on home once the city page is loaded. */
    private static TagsFragment hostTags(HomeActivity home) {
        // Builds the city page first so the city data is there. Adding the fragment to
        // android.R.id.content and running executePendingTransactions gives it a view before it is
        // returned.
        builtCityPage(home);
        TagsFragment tags = new TagsFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tags).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        return tags;
    }

    @Test
    public void theWishListAnswerAfterTheBlockWasLeftOpensNothing() {
        HomeActivity home = startApp();
        // Signs in so that the wish-list click sends a favourites request.
        signIn("10001", "小明");
        TagsFragment tags = hostTags(home);
        View wishList = tags.getView().findViewById(R.id.my_fav);
        wishList.performClick();
        // The block is removed at once, before the favourites answer comes back.
        home.getSupportFragmentManager().beginTransaction().remove(tags).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        // The wait treats the button becoming enabled again as the sign that the answer was
        // handled.
        waitFor("favourites answer", wishList::isEnabled);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A user who saved only a merchant in the city finds it on the wish-list's merchant tab. */
    @Test
    public void theWishListShowsSavedMerchantsWithoutSavedProducts() throws Exception {
        // Before the app starts, the test itself calls the server's addFav with customer_id=10002,
        // type=4 and id=501. Reading every byte makes the call finish before startApp.
        try (InputStream in = new URL(URLProvider.getServer() + "appV2/addFav?customer_id=10002&type=4&id=501").openStream()) {
            in.readAllBytes();
        }
        HomeActivity home = startApp();
        signIn("10002", "小红");
        TagsFragment tags = hostTags(home);
        tags.getView().findViewById(R.id.my_fav).performClick();
        // peekNextStartedActivity leaves the intent queued, so follow can still take it.
        waitFor("favourites answer", () -> shadowOf(home).peekNextStartedActivity() != null);
        TagsDetailActivity wishList = follow(home, TagsDetailActivity.class);
        // right_btn switches the wish list to the merchant tab; 300 ms of fake time lets the list
        // fill before its texts are read.
        wishList.findViewById(R.id.right_btn).performClick();
        advance(Duration.ofMillis(300));
        assertTrue(visibleTexts(wishList.findViewById(R.id.recycler)).toString().contains("银座 久兵卫"));
    }

    /** The hot sale re-created by the system, as after a rotation, shows its cards again. */
    @Test
    public void theHotSaleShowsItsCardsAgainWhenRecreated() {
        // setup runs the activity through create, start, resume and until it is visible.
        ActivityController<HotSaleGroupActivity> controller = Robolectric.buildActivity(HotSaleGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HotSaleGroupActivity.class).putExtra("hot_sale_city_code", "TYO"))
                .setup();
        waitFor("cards", () -> shownCards(controller.get()) == 3);
        // recreate builds a new activity instance, so controller.get() is read again after it
        // instead of keeping the old reference.
        controller.recreate();
        waitFor("countdown again", () -> controller.get().sale_time_tv != null);
        assertEquals(3, shownCards(controller.get()));
    }

    /**
     * Counts HotSaleFragments that have a view, the same count used in the stopped test.
     */
    private static int shownCards(HotSaleGroupActivity sale) {
        int cards = 0;
        for (Fragment fragment : sale.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HotSaleFragment && fragment.getView() != null) {
                cards++;
            }
        }
        return cards;
    }

    /**
     * Turns hours, minutes and seconds into one total, for example 01:02:03 gives 3600 + 120 + 3 =
     * 3723. An empty field would throw NumberFormatException, which is why the waits check the
     * seconds field first.
     */
    private static int seconds(HotSaleGroupActivity sale) {
        return Integer.parseInt(sale.before_hour.getText().toString()) * 3600
                + Integer.parseInt(sale.before_minute.getText().toString()) * 60
                + Integer.parseInt(sale.before_second.getText().toString());
    }
}
