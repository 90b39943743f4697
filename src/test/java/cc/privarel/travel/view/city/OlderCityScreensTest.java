/*
 * Launches older city screens straight with the extras and DataProvider entries their code reads.
 * tokyoLoaded starts the app, opens the city page, waits until the page has its city info, and
 * returns Tokyo's destination from the provider's cache. Adapter counts are checked against what
 * the provider cached and the requests the test backend received. The last test destroys the city
 * screen while a favourites request is still open and checks that no screen is started afterwards.
 */
package cc.privarel.travel.view.city;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtCityNow;
import cc.privarel.travel.models.HtCityNowDates;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.CityActivityWithCityNow;
import cc.privarel.travel.view.city.activity.CityAllProductsActivity;
import cc.privarel.travel.view.city.activity.CityGroupDetailActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.CityTestCase;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.search.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older city screens nothing in the app starts any more, opened with the
 * extras their own code reads, once the app has loaded its start data and Tokyo's page.
 */
public class OlderCityScreensTest extends CityTestCase {

    private static HTDestination tokyoLoaded() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        waitFor("Tokyo's data", () -> page.cityInfo != null);
        // getCityInfo reads the cached destination, which is only filled once the page's data has
        // arrived, hence the wait above.
        return DataProvider.getInstance().getCityInfo("TYO");
    }

    /** The first text of every row, without the image marks merchant names carry. */
    private static List<String> firstTexts(RecyclerView list) {
        List<String> firsts = new java.util.ArrayList<>();
        for (String row : rowTexts(list)) {
            // Row texts are joined by "|"; element 0 is kept, U+FFFC object replacement characters
            // are removed and the rest trimmed.
            firsts.add(row.split("\\|")[0].replace("\uFFFC", "").trim());
        }
        return firsts;
    }

    @Test
    public void theOlderCityScreenLoadsGroupsAndEventsInTwoTabs() {
        HTDestination tokyo = tokyoLoaded();
        CityActivityWithCityNow city = launch(CityActivityWithCityNow.class,
                new Intent(RuntimeEnvironment.getApplication(), CityActivityWithCityNow.class).putExtra("city", tokyo));
        ListView groups = city.findViewById(R.id.city_product_group_list);
        waitFor("groups", () -> groups.getAdapter() != null);
        // The city screen asks for its groups by POST, with Tokyo's code in the body.
        assertEquals("TYO", sent("/appV2/productGroups", 0, "city_code"));
        assertEquals("POST", backend.requests("/appV2/productGroups").get(0).getString("method"));
        assertEquals("东京", text(city, R.id.city_name));
        // The city's cached activities, then its groups.
        List<?> activities = (List<?>) DataProvider.getInstance().get("TYOactivities");
        assertEquals(8, ((List<?>) DataProvider.getInstance().get("cityAllProducts")).size());
        // The group list holds the city's cached activities and then the eight groups; with no
        // activities cached the count is 0 + 8 = 8.
        assertEquals((activities == null ? 0 : activities.size()) + 8, groups.getAdapter().getCount());

        ListView events = city.findViewById(R.id.city_now_list);
        waitFor("events", () -> events.getAdapter() != null);
        assertEquals(1, backend.requests("/appV2/cityNowData/TYO").size());
        int rows = 0;
        // One row per month plus one per activity of each day; e.g. a month with two days of 3 and
        // 1 activities gives 1 + 3 + 1 = 5 rows.
        for (HtCityNow month : (List<HtCityNow>) DataProvider.getInstance().get("TYOcityNowDate")) {
            rows++;
            for (HtCityNowDates day : month.dates) {
                rows += day.activities.length;
            }
        }
        assertEquals(rows, events.getAdapter().getCount());
        city.findViewById(R.id.city_now).performClick();
        // Clicking the events tab moves the pager to page 1.
        assertEquals(1, ((ViewPager) city.findViewById(R.id.view_pager)).getCurrentItem());

        // Position count - 8 is the first group, just after the activities; it opens group 101.
        groups.getAdapter().getView(groups.getAdapter().getCount() - 8, null, groups).performClick();
        TagsDetailActivity group = followFromApp(TagsDetailActivity.class);
        assertEquals("101", ((HTProductGroup) group.getIntent().getSerializableExtra("group")).group_id);
        city.findViewById(R.id.search_btn).performClick();
        // Search is started with the city's code as the "city_code" extra.
        Intent search = shadowOf(city).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("TYO", search.getStringExtra("city_code"));

        // The top-search block's button lists every group's merchants and products.
        city.findViewById(R.id.btn_city_all_products).performClick();
        CityAllProductsActivity all = followFromApp(CityAllProductsActivity.class);
        assertEquals("全部商品", text(all, R.id.title_word));
        List<String> products = firstTexts((RecyclerView) all.findViewById(R.id.recycler));
        // Eight groups, each a title followed by its merchants, then its products.
        assertEquals(20, products.size());
        assertEquals(Arrays.asList("东京必玩", "东京晴空塔天望甲板门票", "东京成田/羽田机场中文司机接送机",
                "上海直飞东京5天4晚机票+新宿酒店", "富士山河口湖一日游", "东京美食", "银座 久兵卫", "一兰拉面 新宿中央东口店"),
                products.subList(0, 8));
    }

    @Test
    public void theOlderGroupPageListsFiltersThenProducts() {
        tokyoLoaded();
        // As the older city screen's group rows handed a group on.
        HTProductGroup group = null;
        // Picks group 101 from the cached city info and places it where the detail screen reads
        // its group; without it the entry would be null.
        for (HTProductGroup candidate : ((cc.privarel.travel.models.HTCityInfo) DataProvider.getInstance().get("cityInfo")).groups) {
            if (candidate.group_id.equals("101")) {
                group = candidate;
            }
        }
        DataProvider.getInstance().put("productGroupDetail", group);
        CityGroupDetailActivity detail = launch(CityGroupDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityGroupDetailActivity.class).putExtra("goWhere", "product"));
        assertEquals("东京必玩", text(detail, R.id.title_word));
        // Rows run brief, area row, tag row, then the group's products in order.
        assertEquals(Arrays.asList("来东京一定要体验的项目", "全部地区", "全部分类", "东京晴空塔天望甲板门票", "东京成田/羽田机场中文司机接送机",
                "上海直飞东京5天4晚机票+新宿酒店", "富士山河口湖一日游"), firstTexts(detail.recycler));
        // An area keeps its products and the tags found there.
        tapRow(detail.recycler, "浅草");
        List<String> rows = rowTexts(detail.recycler);
        // Four rows remain after an area: the brief, the two filter rows and the one product found
        // there.
        assertEquals(4, rows.size());
        assertEquals("全部分类|亲子|观光", rows.get(2));
        assertTrue(rows.get(3).startsWith("东京晴空塔天望甲板门票"));

        CityGroupDetailActivity empty = launch(CityGroupDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityGroupDetailActivity.class).putExtra("goWhere", "favourite")
                        .putExtra("favouriteCity", DataProvider.getInstance().getCityInfo("TYO")).putExtra("isEmptyFavourite", true));
        // With isEmptyFavourite true the screen shows only the wish-list title, the empty text and
        // the explore button.
        assertEquals(Arrays.asList("我的心愿单", "您还没有收藏任何商品", "开始探索"), visibleTexts(decor(empty)));

        // With a favourite, the wish-list names the city and lists it.
        CityGroupDetailActivity wishes = launch(CityGroupDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityGroupDetailActivity.class).putExtra("goWhere", "favourite")
                        .putExtra("favouriteCity", DataProvider.getInstance().getCityInfo("TYO")).putExtra("isEmptyFavourite", false)
                        .putExtra("favouriteProductList", DataProvider.getInstance().getProducts(Arrays.asList("1001"))));
        ListView favourites = wishes.findViewById(R.id.favoriteListView);
        // The list fills after launch, so the test waits until the city header, title row and one
        // product make three rows.
        waitFor("wish-list", () -> favourites != null && favourites.getCount() == 3);
        assertEquals(Arrays.asList("东京", "我的心愿单", "探索城市，发掘新奇，分享发现"), visibleTexts(favourites).subList(0, 3));
        // The third row's adapter item is the product handed in through "favouriteProductList".
        assertEquals("1001", ((HTProduct) favourites.getAdapter().getItem(2)).product_id);
    }

    @Test
    public void theWishListAnswerAfterTheCityScreenClosedOpensNothing() {
        HTDestination tokyo = tokyoLoaded();
        // Signing in makes the wish-list click send a favourites request instead of stopping at
        // sign-in.
        signIn("10001", "小明");
        ActivityController<CityActivityWithCityNow> controller = Robolectric.buildActivity(CityActivityWithCityNow.class,
                new Intent(RuntimeEnvironment.getApplication(), CityActivityWithCityNow.class).putExtra("city", tokyo)).setup();
        CityActivityWithCityNow city = controller.get();
        android.view.View wishList = city.findViewById(R.id.my_favourite_block);
        wishList.performClick();
        // The screen is paused, stopped and destroyed while the favourites answer is still
        // pending.
        controller.pause().stop().destroy();
        // The block turns enabled again when the answer has been handled, so the click is expected
        // to have disabled it.
        waitFor("favourites answer", wishList::isEnabled);
        assertEquals(1, backend.requests("/appV2/customerFavorite").size());
        // Exactly one favourites request went out, and its late answer starts no screen from the
        // destroyed activity.
        assertNull(shadowOf(city).getNextStartedActivity());
    }
}
