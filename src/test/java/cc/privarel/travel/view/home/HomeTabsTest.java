/*
 * These tests start the program the way AppStartCase does and check the tab screen. They cover how
 * a set position turns into a cityByLocation lookup and the in-service state, and the first tab's
 * list. They also cover the assistant panel's unread count, fed by chat messages delivered through
 * EMChatManager, and the order tab's comment banner. DataProvider is the state shared with the
 * app: the tests read the city, the location status and the comment info from it. One test mutates
 * that comment info in place before it hands home an activity result. The chat login done in one
 * test is undone after each test by chatLogout.
 */
package cc.privarel.travel.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.home.activity.CityDestinationGroupListActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.UnCommentOrderListActivity;
import cc.privarel.travel.view.order.fragment.OrderListFragment;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.splash.AppStartCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location, the tab screen, its first tab and the assistant panel, from the program's start. */
public class HomeTabsTest extends AppStartCase {

    /**
     * Logging out after every test keeps a chat session from the assistant test from carrying into
     * the next one.
     */
    @After
    public void chatLogout() {
        MessageHelper.getInstance().logout();
    }

    /**
     * Throws NullPointerException when no view has the id and ClassCastException when that view is
     * not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsAndTheBrowseButton() throws Exception {
        HomeActivity home = startApp();
        assertEquals(0, home.mainTabVp.getCurrentItem());
        int[] tabs = {R.id.main_tab_home_tv, R.id.main_tab_destination_tv, R.id.main_tab_collection_tv,
                R.id.main_tab_order_tv, R.id.main_tab_user_tv};
        // Clicks from the last tab to the first, so every click moves the pager to a different
        // page, and index i matches the order of the tabs.
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            assertEquals(i, home.mainTabVp.getCurrentItem());
        }
        // The collection tab holds the browse button, which switches to tab 1.
        home.findViewById(R.id.main_tab_collection_tv).performClick();
        TextView browse = (TextView) home.findViewById(R.id.go_browse_city_tv);
        assertEquals("去浏览", browse.getText().toString());
        browse.performClick();
        assertEquals(1, home.mainTabVp.getCurrentItem());
        // Without a position the city is never looked up: the destination page shows the first hot city.
        assertEquals("TYO", ((HTDestination) DataProvider.getInstance().get("city")).code);
        assertEquals(0, backend.requests("/appV2/cityByLocation").size());
    }

    @Test
    public void positionInAServedCityMarksItInService() throws Exception {
        // A position inside Osaka; the lookup receives the latitude and longitude exactly as the
        // strings given.
        setPosition("34.6937", "135.5023");
        HomeActivity home = startApp();
        waitFor("location city", () -> DataProvider.getInstance().locationMode);
        List<JSONObject> lookups = backend.requests("/appV2/cityByLocation");
        assertEquals(1, lookups.size());
        assertEquals("34.6937", lookups.get(0).getJSONObject("params").getString("lat"));
        assertEquals("135.5023", lookups.get(0).getJSONObject("params").getString("lng"));
        assertEquals(DataProvider.IN_SERVICE, DataProvider.LOCATION_STATUS);
        assertEquals("OSA", ((HTDestination) DataProvider.getInstance().get("locationCity")).code);
        // The in-service answer is also saved under "inService" in the "locationSP" preferences.
        assertTrue(home.getSharedPreferences("locationSP", Context.MODE_PRIVATE).getBoolean("inService", false));
        // The destination page follows the located city.
        assertEquals("OSA", ((HTDestination) DataProvider.getInstance().get("city")).code);
    }

    @Test
    public void positionOutsideEveryCityIsNotInService() throws Exception {
        // A position that no city serves: the status becomes NOT_IN_SERVICE, locationMode stays
        // false and the page keeps the first hot city.
        setPosition("31.2304", "121.4737");
        startApp();
        waitFor("lookup answer", () -> DataProvider.NOT_IN_SERVICE.equals(DataProvider.LOCATION_STATUS));
        assertFalse(DataProvider.getInstance().locationMode);
        assertEquals("TYO", ((HTDestination) DataProvider.getInstance().get("city")).code);
    }

    @Test
    public void firstTabShowsRecommendsDestinationsAndProducts() throws Exception {
        HomeActivity home = startApp();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.city_list_recycler);
        // More than one bound child means the list has rows past its header.
        waitFor("home list", () -> list.getAdapter() != null && list.getChildCount() > 1);
        // Two dots, one for each page of the product slider.
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.product_slider_dots)).getChildCount());
        assertEquals(Arrays.asList("东京自由行", "大阪关西", "曼谷玩乐"), Arrays.asList(
                text(list, R.id.destination_item1_name), text(list, R.id.destination_item2_name),
                text(list, R.id.destination_item3_name)));

        list.findViewById(R.id.destination_item2_ll).performClick();
        Intent destination = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CityDestinationGroupListActivity.class.getName(), destination.getComponent().getClassName());

        // Group 东京必玩 follows the destinations, with its products.
        List<Object> rows = ((cc.privarel.travel.adapter.HomeFirstTabAdapter) list.getAdapter()).mList;
        // Position 3 is the first product row, the one with id 1001; the test expects it in mList
        // there.
        int first = 3;
        assertEquals("1001", ((HTProduct) rows.get(first)).product_id);
        list.scrollToPosition(first);
        // The row may be unbound until it is scrolled to, so the test waits for its holder.
        waitFor("product row", () -> list.findViewHolderForAdapterPosition(first) != null);
        View row = list.findViewHolderForAdapterPosition(first).itemView;
        assertEquals("东京晴空塔天望甲板门票", text(row, R.id.title));
        row.performClick();
        ProductDetailActivity product = followFromApp(ProductDetailActivity.class);
        assertEquals("1001", product.getIntent().getStringExtra("product_id"));
    }

    /**
     * Each message arrives from the customer-service account that getKefu names, with the text "您好
     * " followed by its index, counting from 0.
     */
    private static void serviceSays(int count) {
        for (int i = 0; i < count; i++) {
            EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            message.setFrom(DataProvider.getInstance().getKefu());
            message.addBody(new TextMessageBody("您好 " + i));
            EMChatManager.getInstance().deliver(message);
        }
    }

    @Test
    public void assistantPanelCountsUnreadServiceMessages() throws Exception {
        // Logs into chat before the app starts, so the three messages are already unread when home
        // appears and the badge shows.
        MessageHelper.getInstance().initCustomer("pr10001", "pw10001");
        MessageHelper.getInstance().autoLogin();
        waitFor("chat login", () -> MessageHelper.getInstance().isLogin);
        serviceSays(3);
        HomeActivity home = startApp();
        View badge = home.findViewById(R.id.service_reply_iv);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // The first opening always shows the first-chat text.
        home.findViewById(R.id.main_tab_service_rl).performClick();
        waitFor("panel", () -> home.findViewById(R.id.btn_tv) != null);
        assertEquals(home.getString(R.string.first_in_tap), text(home.getWindow().getDecorView(), R.id.btn_tv));

        // Once the chat has been opened, the messages that come later are counted on the panel.
        home.findViewById(R.id.btn_tv).performClick();
        // Runs IMRobotActivity through its whole lifecycle, so that afterwards the chat counts as
        // opened.
        Robolectric.buildActivity(IMRobotActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop().destroy();
        serviceSays(3);
        // Two taps on the service tab, then the panel's button counts only the three messages
        // delivered after the chat closed, and the badge hides.
        home.findViewById(R.id.main_tab_service_rl).performClick();
        home.findViewById(R.id.main_tab_service_rl).performClick();
        waitFor("panel", () -> home.findViewById(R.id.btn_tv) != null);
        TextView button = (TextView) home.findViewById(R.id.btn_tv);
        assertEquals("点击查看3条新消息", button.getText().toString());
        assertEquals(View.GONE, badge.getVisibility());
        button.performClick();
        assertEquals(IMRobotActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentResultRedrawsTheOrders() throws Exception {
        // Signs in before start; the order list loads only once the data-changed broadcast below
        // is sent.
        signIn("10001", "demo");
        HomeActivity home = startApp();
        home.findViewById(R.id.main_tab_order_tv).performClick();
        // The order list loads on the app's "data changed" broadcast (sent after a sign-in).
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(OrderListFragment.LOCAL_ACTION_DATA_CHANGED));
        View root = home.getWindow().getDecorView();
        waitFor("comment banner", () -> findText(root, "张优惠券向你招手") != null);
        // The count in the banner equals the size of need_comment_list.
        List<String> toComment = ((HTCommentInfo) DataProvider.getInstance().get("order_comment_info")).need_comment_list;
        assertEquals("有" + toComment.size() + "张优惠券向你招手", ((TextView) findText(root, "张优惠券向你招手")).getText().toString());

        // The banner text itself takes no taps, so its nearest clickable ancestor is clicked.
        clickable(findText(root, "张优惠券向你招手")).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UnCommentOrderListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(DataProvider.FLAG_SHOW_ORDER, request.requestCode);
        // What a posted comment leaves in the shared comment info.
        toComment.remove(0);
        // Even a cancelled result makes home redraw the banner.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitFor("banner redrawn", () -> findText(root, "有" + toComment.size() + "张优惠券向你招手") != null);
    }

    /**
     * Matches part of a text, unlike CityTestCase.withText, which needs the whole text; invisible
     * or gone subtrees are skipped, and the first match found depth-first is returned.
     */
    static View findText(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns null when no ancestor up to the root has a click listener, so a caller that clicks
     * the result must expect one.
     */
    static View clickable(View view) {
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }
}
