/*
 * Checks the city page's group screens through Robolectric. openGroup can set a device position
 * first, starts the app, waits for the data provider's location mode when a position was set, and
 * opens a group list by tapping a section header's text. The list's area, tag and sort choices are
 * made on a separate filter screen whose result is handed back with receiveResult; the list's row
 * names and the map screen's marker titles are then compared in order. Other tests launch screens
 * directly with the extras or DataProvider entries those screens read: a group of groups, a row
 * holder bound to a second group, and a line group's city row.
 */
package cc.privarel.travel.view.city;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTAreaTag;
import cc.privarel.travel.models.HTCityInfo;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.city.activity.CityGroupDetailActivity;
import cc.privarel.travel.view.city.activity.CityGroupGroupActivity;
import cc.privarel.travel.view.city.activity.MerchantsMapActivity;
import cc.privarel.travel.view.city.activity.ProductListMapActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.city.activity.TagsFilterActivity;
import cc.privarel.travel.view.home.CityTestCase;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's list with its filters, sub-groups, and the group on a map. */
public class GroupListTest extends CityTestCase {

    /** The group list a section header of the located user's city page opens. */
    private static TagsDetailActivity openGroup(String section, boolean located) {
        // The position is set before the app starts, so it is already there when the app asks for
        // it.
        if (located) {
            locateAt("35.6900", "139.7000");
        }
        HomeActivity home = startApp();
        if (located) {
            // Location mode is only awaited when a position was set, since without one the flag is
            // not expected to turn on.
            waitFor("located", () -> DataProvider.getInstance().locationMode);
        }
        LocationFragment page = openCityPage(home);
        // Sections load asynchronously; the header is tapped only once its text is on the page.
        waitFor("sections", () -> withText(page.getView(), section) != null);
        tap(page.getView(), section);
        return followFromApp(TagsDetailActivity.class);
    }

    private static List<String> names(TagsDetailActivity list) {
        List<String> names = new ArrayList<>();
        for (String row : rowTexts(list.findViewById(R.id.recycler))) {
            // Merchant names carry image marks after them.
            names.add(row.split("\\|")[0].replace("\uFFFC", "").trim());
        }
        return names;
    }

    /** Picks a row in the filter screen the given filter button opens, confirms, and hands the result back. */
    private static TagsFilterActivity filter(TagsDetailActivity list, int button, String choice) {
        // The given button decides what the filter screen lists: area, tag or sort.
        list.findViewById(button).performClick();
        TagsFilterActivity filter = follow(list, TagsFilterActivity.class);
        tapRow(filter.findViewById(R.id.filter_rv), choice);
        filter.findViewById(R.id.query_btn).performClick();
        // Hands the filter's result code and intent to the list as the result for the intent that
        // started the filter; without this the list would never see the choice. The filter is
        // returned so callers can read its result intent, e.g. the sort mode.
        shadowOf(list).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        return filter;
    }

    private static List<String> markerTitles(MapView map) {
        // Walks every itemized overlay in order and keeps each item's title that is not empty; the
        // tests expect product or merchant ids as these titles.
        List<String> titles = new ArrayList<>();
        for (ItemizedIconOverlay overlay : map.getItemizedOverlays()) {
            for (int i = 0; i < overlay.size(); i++) {
                if (!overlay.getItem(i).getTitle().isEmpty()) {
                    titles.add(overlay.getItem(i).getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void aProductGroupFiltersByAreaSortsByPriceAndMapsItsProducts() {
        // With a position set, the must-play group lists four products and no area chosen yet.
        TagsDetailActivity list = openGroup("东京必玩", true);
        assertEquals("东京必玩", text(list, R.id.title_word));
        assertEquals(Arrays.asList("晴空塔门票", "东京接送机", "东京机加酒", "富士山河口湖一日游"), names(list));
        assertEquals("全部地区", text(list, R.id.areas_filter_tv));

        list.findViewById(R.id.areas_filter_ll).performClick();
        TagsFilterActivity areas = follow(list, TagsFilterActivity.class);
        // The test pins 1001 as the "selectWhat" extra the area button passes.
        assertEquals(1001, areas.getIntent().getIntExtra("selectWhat", 0));
        assertEquals(Arrays.asList("全部地区", "浅草", "新宿"), rowTexts(areas.findViewById(R.id.filter_rv)));
        // An area narrows the tag choices to the tags found in it.
        tapRow(areas.findViewById(R.id.filter_rv), "浅草");
        areas.findViewById(R.id.tags_ll).performClick();
        assertEquals(Arrays.asList("全部分类", "亲子", "观光"), rowTexts(areas.findViewById(R.id.filter_rv)));
        // Switching back to areas after picking one lists the areas again, so a different area can
        // replace the first.
        areas.findViewById(R.id.areas_ll).performClick();
        tapRow(areas.findViewById(R.id.filter_rv), "新宿");
        areas.findViewById(R.id.query_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(areas).getResultCode());
        // Confirming sets RESULT_OK and puts the chosen HTAreaTag under "areaChoice"; the test
        // reads it before handing the result over by hand.
        assertEquals("新宿", ((HTAreaTag) shadowOf(areas).getResultIntent().getSerializableExtra("areaChoice")).cn_name);
        shadowOf(list).receiveResult(areas.getIntent(), Activity.RESULT_OK, shadowOf(areas).getResultIntent());
        assertEquals("新宿", text(list, R.id.areas_filter_tv));
        // The area drops the list from four products to three; the tower ticket is the one left
        // out.
        assertEquals(3, names(list).size());
        assertTrue(names(list).containsAll(Arrays.asList("东京接送机", "东京机加酒", "富士山河口湖一日游")));

        TagsFilterActivity sort = filter(list, R.id.sort_filter_ll, "价格最低");
        // The lowest-price choice comes back as sort mode 3, and the rows are reordered while the
        // area stays.
        assertEquals(3, shadowOf(sort).getResultIntent().getIntExtra("sortMode", 0));
        assertEquals("价格最低", text(list, R.id.sort_filter_tv));
        assertEquals(Arrays.asList("富士山河口湖一日游", "东京接送机", "东京机加酒"), names(list));

        // The map shows the filtered products that have a place, nearest first.
        list.findViewById(R.id.product_list_map_iv).performClick();
        ProductListMapActivity map = follow(list, ProductListMapActivity.class);
        // The map's title joins area and tag with "-"; with no tag chosen it shows the
        // all-categories text.
        assertEquals("新宿-全部分类", text(map, R.id.title_word));
        assertEquals(Arrays.asList("1012", "1003", "1002"), markerTitles(map.findViewById(R.id.map)));

        tapRow(list.findViewById(R.id.recycler), "富士山河口湖一日游");
        // The list is still open under the map, and a tapped row opens that product with its id as
        // the "product_id" extra.
        assertEquals("1012", followFromApp(ProductDetailActivity.class).getIntent().getStringExtra("product_id"));
    }

    @Test
    public void anAreaResetsTheTagAndTheNextGroupOffersItsOwnTags() {
        locateAt("35.6900", "139.7000");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = openCityPage(home);
        waitFor("sections", () -> withText(page.getView(), "东京主题玩法") != null);
        tap(page.getView(), "东京必玩");
        TagsDetailActivity list = followFromApp(TagsDetailActivity.class);
        // The tag is chosen first, then the area; the map title below shows the all-categories
        // text, so choosing an area resets the tag.
        filter(list, R.id.tags_filter_ll, "亲子");
        filter(list, R.id.areas_filter_ll, "新宿");
        list.findViewById(R.id.product_list_map_iv).performClick();
        assertEquals("新宿-全部分类", text(follow(list, ProductListMapActivity.class), R.id.title_word));
        // The first list is finished before the page's other section is used.
        list.finish();

        tap(page.getView(), "东京主题玩法");
        // The group-of-groups screen is started from the home activity, so it is followed from
        // there.
        CityGroupGroupActivity groups = follow(home, CityGroupGroupActivity.class);
        tapRow(groups.findViewById(R.id.group_recycler_view), "亲子游东京");
        TagsDetailActivity next = followFromApp(TagsDetailActivity.class);
        next.findViewById(R.id.tags_filter_ll).performClick();
        TagsFilterActivity tags = follow(next, TagsFilterActivity.class);
        // The sub-group's tag choices are the tags of its own products, not those left over from
        // the first list.
        assertEquals(Arrays.asList("全部分类", "亲子", "观光"), rowTexts(tags.findViewById(R.id.filter_rv)));
    }

    @Test
    public void nearestFirstNeedsTheUserInTheCity() {
        // Without a position the map button is hidden from the start.
        TagsDetailActivity list = openGroup("东京必玩", false);
        assertEquals(View.GONE, list.findViewById(R.id.product_list_map_iv).getVisibility());
        List<String> before = names(list);
        filter(list, R.id.sort_filter_ll, "离我最近");
        // Asking for nearest first without a position shows the not-in-service view and the chosen
        // label, but keeps the row order unchanged.
        assertEquals(View.VISIBLE, list.notInService.getVisibility());
        assertEquals("离我最近", text(list, R.id.sort_filter_tv));
        assertEquals(before, names(list));
    }

    @Test
    public void anAreaStillFiltersWhileNearestFirstWaitsForTheUser() {
        TagsDetailActivity list = openGroup("东京必玩", false);
        filter(list, R.id.sort_filter_ll, "离我最近");
        // The area is applied even though the nearest-first sort is still waiting for a position,
        // giving the same three products as when a position is set.
        filter(list, R.id.areas_filter_ll, "新宿");
        assertEquals("新宿", text(list, R.id.areas_filter_tv));
        assertEquals(3, names(list).size());
        assertTrue(names(list).containsAll(Arrays.asList("东京接送机", "东京机加酒", "富士山河口湖一日游")));
    }

    @Test
    public void merchantsShowOnTheMapNearestFirst() {
        // The food group lists merchants; the map orders their markers nearest first, which
        // reverses the list's order.
        TagsDetailActivity list = openGroup("东京美食", true);
        assertEquals(Arrays.asList("银座 久兵卫", "一兰拉面 新宿中央东口店"), names(list));
        list.findViewById(R.id.product_list_map_iv).performClick();
        MerchantsMapActivity map = follow(list, MerchantsMapActivity.class);
        assertEquals(Arrays.asList("503", "501"), markerTitles(map.findViewById(R.id.map)));
        ViewPager cards = map.findViewById(R.id.merchant_list_map_vp);
        // The test pins the pager at six pages for these two merchants, with the single-card view
        // hidden while the pager is in use.
        assertEquals(6, cards.getAdapter().getCount());
        assertEquals(View.GONE, map.findViewById(R.id.merchant_rl).getVisibility());
        View nearest = map.itemViewList.get(cards.getCurrentItem());
        // The current card is the nearest merchant: number, distance and spend per person are its
        // first three texts.
        assertEquals(Arrays.asList("1.一兰拉面 新宿中央东口店", "192m", "人均￥ 60"), visibleTexts(nearest).subList(0, 3));
        nearest.performClick();
        // Clicking the card opens that merchant's list with its id as the "merchant_id" extra.
        assertEquals("503", followFromApp(MerchantListActivity.class).getIntent().getStringExtra("merchant_id"));

        // One merchant left after a filter: a single card instead of the pager.
        filter(list, R.id.areas_filter_ll, "银座");
        list.findViewById(R.id.product_list_map_iv).performClick();
        MerchantsMapActivity one = follow(list, MerchantsMapActivity.class);
        assertEquals(Arrays.asList("501"), markerTitles(one.findViewById(R.id.map)));
        assertEquals(View.VISIBLE, one.findViewById(R.id.merchant_rl).getVisibility());
        one.findViewById(R.id.merchant_rl).performClick();
        assertEquals("501", followFromApp(MerchantListActivity.class).getIntent().getStringExtra("merchant_id"));
    }

    @Test
    public void aGroupOfGroupsListsItsSubGroups() {
        HomeActivity home = startApp();
        LocationFragment page = openCityPage(home);
        waitFor("sections", () -> withText(page.getView(), "东京主题玩法") != null);
        // Without a position set, the page still shows the group-of-groups header, and tapping it
        // opens that screen from home.
        tap(page.getView(), "东京主题玩法");
        CityGroupGroupActivity groups = follow(home, CityGroupGroupActivity.class);
        assertEquals("东京主题玩法", text(groups, R.id.title_word));
        RecyclerView rows = groups.findViewById(R.id.group_recycler_view);
        // Each row shows the sub-group's name and brief, joined with "|".
        assertEquals(Arrays.asList("亲子游东京|带孩子去哪儿玩", "东京交通|接送机与机加酒"), rowTexts(rows));
        tapRow(rows, "东京交通");
        TagsDetailActivity list = followFromApp(TagsDetailActivity.class);
        // The sub-group is passed on as a Serializable under "group"; 108 is the id of the one
        // tapped.
        assertEquals("108", ((HTProductGroup) list.getIntent().getSerializableExtra("group")).group_id);
        assertEquals(Arrays.asList("东京成田/羽田机场中文司机接送机", "上海直飞东京5天4晚机票+新宿酒店"), names(list));

        // A group id the city page did not fill lists nothing.
        CityGroupGroupActivity none = launch(CityGroupGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CityGroupGroupActivity.class).putExtra("groupId", "999").putExtra("groupName", "无"));
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.group_recycler_view)).getAdapter().getItemCount());
    }

    /** A row that showed a group without name or brief shows both for the next group bound to it. */
    @Test
    public void aReusedGroupRowShowsTheNextGroupsNameAndBrief() {
        HTProductGroup bare = new HTProductGroup();
        HTProductGroup named = new HTProductGroup();
        named.name = "东京交通";
        named.brief = "接送机与机加酒";
        // The screen reads its groups from DataProvider under the group id followed by
        // "cityGroupGroup", so this key matches the "998" extra below.
        DataProvider.getInstance().put("998cityGroupGroup", new ArrayList<>(Arrays.asList(bare, named)));
        CityGroupGroupActivity groups = launch(CityGroupGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CityGroupGroupActivity.class).putExtra("groupId", "998").putExtra("groupName", "主题"));
        RecyclerView rows = groups.findViewById(R.id.group_recycler_view);
        // One holder is created and bound first to the group with no name or brief, then to the
        // named group, as a RecyclerView does when it reuses a row.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(row, 0);
        rows.getAdapter().bindViewHolder(row, 1);
        // Only visible texts are listed, so whatever the first bind hid must be shown again for
        // the second group.
        assertEquals(Arrays.asList("东京交通", "接送机与机加酒"), visibleTexts(row.itemView));
    }

    /** A line group's city row keeps only the products and merchants of the picked city. */
    @Test
    public void aLineGroupFiltersByCity() {
        // This position makes the page open the city whose code the wait below checks as OSA.
        locateAt("34.6937", "135.5023");
        HomeActivity home = startApp();
        waitFor("located", () -> DataProvider.getInstance().locationMode);
        LocationFragment page = openCityPage(home);
        // Waits for the city's info, the city code, and product 1001 in the cache, since the line
        // group's rows use all three.
        waitFor("Osaka's data", () -> page.cityInfo != null && "OSA".equals(page.city.code)
                && !DataProvider.getInstance().getProducts(Arrays.asList("1001")).isEmpty());
        // Group 114 is placed where CityGroupDetailActivity with "goWhere" set to "product" reads
        // its group; if no group has that id, nothing is placed.
        for (HTProductGroup group : ((HTCityInfo) DataProvider.getInstance().get("cityInfo")).groups) {
            if (group.group_id.equals("114")) {
                DataProvider.getInstance().put("productGroupDetail", group);
            }
        }
        CityGroupDetailActivity line = launch(CityGroupDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityGroupDetailActivity.class).putExtra("goWhere", "product"));
        tapRow(line.recycler, "东京");
        String rows = rowTexts(line.recycler).toString();
        assertTrue(rows.contains("东京晴空塔天望甲板门票"));
        // Picking one city keeps only its products and merchants; those of the other city are
        // gone.
        assertFalse(rows.contains("日本环球影城1日门票") || rows.contains("千房 道顿堀店"));
        // The all-cities row restores every product and merchant of the line.
        tapRow(line.recycler, "全部城市");
        rows = rowTexts(line.recycler).toString();
        assertTrue(rows.contains("日本环球影城1日门票") && rows.contains("千房 道顿堀店") && rows.contains("东京晴空塔天望甲板门票"));
    }
}
