/*
 * Drives CityListFragment inside a running HomeActivity under Robolectric and checks its rows,
 * pull-to-refresh, city choice and coupon sign-in, plus the product and order pools of the
 * DataProvider singleton. Each UI test starts the app with startApp and then adds the fragment
 * through hostList, because the fragment's views exist only once its transaction has run. Rows are
 * read through the adapter, not from the screen. rows turns each item into a short code so that a
 * whole list compares as one List, and row asks the adapter for a new view of one position.
 * Request counts and city lookups come from the inherited backend's request log.
 */
package cc.privarel.travel.view.home;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTActivityGroup;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HtHomeAd;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.AllCitySelectActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.CityListFragment;
import cc.privarel.travel.view.splash.AppStartCase;
import cc.privarel.travel.view.user.activity.LoginActivity;
import in.srain.cube.views.ptr.PtrFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older home list CityListFragment, which nothing in the app opens any more; it is hosted
 * the way its code implies (on HomeActivity, whose results 500 and 501 it asks for). Also the
 * shared data store's pools.
 */
public class OlderHomeListTest extends AppStartCase {

    /**
     * Adds a new fragment to the activity's content frame and runs the transaction at once.
     * Without executePendingTransactions the commit would only be queued, and getView would still
     * be null when the caller looks up views.
     */
    private static CityListFragment hostList(HomeActivity home) {
        CityListFragment list = CityListFragment.newInstance();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        return list;
    }

    /** The list's rows as codes: cities by code, ads as adN, activity groups as groupN. */
    private static List<String> rows(ListView list) {
        // The three checks are independent, and an item of any other type, or a null item such as
        // a footer's, adds nothing. The returned list can therefore be shorter than getCount.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof HTDestination) rows.add(((HTDestination) item).code);
            if (item instanceof HtHomeAd) rows.add("ad" + ((HtHomeAd) item).id);
            if (item instanceof HTActivityGroup) rows.add("group" + ((HTActivityGroup) item).id);
        }
        return rows;
    }

    /** The row the list's own adapter makes for the item at the position. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row that is not attached to the screen.
        // Clicks on it still run the listeners the adapter set.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTheStartListAndPullRebuildsIt() throws Exception {
        HomeActivity home = startApp();
        CityListFragment fragment = hostList(home);
        ListView list = (ListView) fragment.getView().findViewById(R.id.home_city_list);
        // The first city comes first, then two ads and one activity group, then the other two
        // cities. Position 4, used by the next test, is OSA.
        List<String> expected = Arrays.asList("TYO", "ad1", "ad2", "group3", "OSA", "BKK");
        assertEquals(expected, rows(list));
        View tokyo = row(list, 0);
        assertEquals("东京", ((TextView) tokyo.findViewById(R.id.home_city_cn_name)).getText().toString());

        // Kept so the rebuild can be detected: the refresh installs a new adapter instead of
        // updating this one, so a change of identity marks the end of the reload.
        ListAdapter before = list.getAdapter();
        PtrFrameLayout pull = (PtrFrameLayout) fragment.getView().findViewById(R.id.home_city_list_ptr_frame);
        // autoRefresh needs a measured frame, so the test waits until layout has given it a
        // height.
        waitFor("list laid out", () -> pull.getHeight() > 0);
        pull.autoRefresh();
        frames("list rebuilt", () -> list.getAdapter() != before);
        frames("header closed", () -> !pull.isRefreshing() && pull.getContentView().getTop() == 0);
        // The counts cover start-up plus the pull: one destinations request, but two for ads and
        // two for groups. The pull fetches ads and groups again but not the cities.
        assertEquals(1, backend.requests("/appV2/destinations").size());
        assertEquals(2, backend.requests("/appV2/homeAds").size());
        assertEquals(2, backend.requests("/appV2/activityGroups").size());
        // The rows are the same after the reload, so the rebuild neither reorders nor duplicates
        // items.
        assertEquals(expected, rows(list));
    }

    @Test
    public void cityRowAndMoreCitiesShowTheChosenCity() throws Exception {
        HomeActivity home = startApp();
        CityListFragment fragment = hostList(home);
        ListView list = (ListView) fragment.getView().findViewById(R.id.home_city_list);
        // Clicking the OSA row stores that destination under "city" in DataProvider and switches
        // the main pager to tab 1, which then asks the backend for that city's data.
        row(list, 4).performClick();
        assertEquals("OSA", ((HTDestination) DataProvider.getInstance().get("city")).code);
        assertEquals(1, home.mainTabVp.getCurrentItem());
        waitFor("city page of OSA", () -> backend.requests("/appV2/cityDataForApp").stream()
                .anyMatch(r -> "OSA".equals(r.getJSONObject("params").getString("city_code"))));

        // The last adapter position is the footer holding the 更多城市 entry. The HomeTabsTest helpers
        // find the text and the view that takes its click.
        View footer = row(list, list.getAdapter().getCount() - 1);
        HomeTabsTest.clickable(HomeTabsTest.findText(footer, "更多城市")).performClick();
        // The fragment starts the picker through its host. The request is therefore recorded on
        // HomeActivity with code FLAG_ALL_CITY_ACTIVITY, and the result must go back to
        // HomeActivity.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AllCitySelectActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(DataProvider.FLAG_ALL_CITY_ACTIVITY, request.requestCode);
        AllCitySelectActivity picker = launch(AllCitySelectActivity.class, request.intent);
        // Two seconds on the clock let the picker show its cities before the text lookup.
        advance(Duration.ofSeconds(2));
        HomeTabsTest.clickable(HomeTabsTest.findText(picker.getWindow().getDecorView(), "曼谷")).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results by itself. receiveResult passes the picker's code
        // and data to HomeActivity, whose handling sets the city to BKK and keeps tab 1.
        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("BKK", ((HTDestination) DataProvider.getInstance().get("city")).code);
        assertEquals(1, home.mainTabVp.getCurrentItem());
        waitFor("city page of BKK", () -> backend.requests("/appV2/cityDataForApp").stream()
                .anyMatch(r -> "BKK".equals(r.getJSONObject("params").getString("city_code"))));
    }

    @Test
    public void couponBannerSignsInAndLoadsTheOrders() throws Exception {
        HomeActivity home = startApp();
        CityListFragment fragment = hostList(home);
        // For a signed-out user the give_coupon banner is visible. Its click starts LoginActivity
        // with the coupon extra "1" and request code FLAG_LOGIN.
        View banner = fragment.getView().findViewById(R.id.give_coupon);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("1", request.intent.getStringExtra("coupon"));
        assertEquals(DataProvider.FLAG_LOGIN, request.requestCode);

        // The sign-in bypasses LoginActivity. One second later the banner is gone, before any
        // result reaches the host, so the banner reacts to the sign-in itself.
        signIn("10001", "demo");
        advance(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
        // The RESULT_OK delivered to the host leads it to request the orders of customer 10001 and
        // fill the DataProvider order list.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor("orders of 10001", () -> backend.requests("/appV2/orderListWithGroup").stream()
                .anyMatch(r -> "10001".equals(r.getJSONObject("params").getString("customer_id"))));
        waitFor("order list", () -> DataProvider.getInstance().getOrderList() != null);
    }

    @Test
    public void poolsKeepTheLatestEntryAndSkipUnknownIds() {
        // Two products share id "1". The pool later returns the object newer, so putProduct keeps
        // the last entry for an id.
        HTProduct first = new HTProduct();
        first.product_id = "1";
        HTProduct second = new HTProduct();
        second.product_id = "2";
        HTProduct newer = new HTProduct();
        newer.product_id = "1";
        DataProvider data = DataProvider.getInstance();
        data.putProduct(Arrays.asList(first, second, newer));
        // A null list is accepted and leaves the pool as it was.
        data.putProduct(null);
        // The lookup follows the order of the requested ids and drops "x", which no product has.
        // The result is [second, newer], compared by identity.
        List<HTProduct> found = data.getProducts(Arrays.asList("2", "x", "1"));
        assertEquals(2, found.size());
        assertTrue(found.get(0) == second && found.get(1) == newer);
        // A null id list gives an empty list, not null.
        assertEquals(0, data.getProducts(null).size());

        HTOrder order = new HTOrder();
        order.order_id = "9";
        // The list is stored while signed out, yet getOrderList returns null until a user signs
        // in. After signIn the same one order is returned.
        data.putOrderList(new ArrayList<>(Arrays.asList(order)));
        assertNull("a signed-out user sees no orders", data.getOrderList());
        signIn("10001", "demo");
        assertEquals(1, data.getOrderList().size());
        // getCityInfo returns null for a code with no stored entry.
        assertNull(data.getCityInfo("TYO"));
    }
}
