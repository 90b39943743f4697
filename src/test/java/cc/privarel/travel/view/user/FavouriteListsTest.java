/*
 * Tests the favourite-list screens for user 10001 against the test backend, mostly by comparing
 * the visible texts of recycler views. Some state is set up by hand: backendGet sends a raw
 * request so a discount is already claimed, and tokyo builds a bare destination. The tests cover
 * deleting a claimed discount in edit mode, the empty product favourites page, and the city wish
 * list that opens after login on resume. The older favourite screens are opened and closed as
 * well.
 */
package cc.privarel.travel.view.user;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.city.activity.EmptyFavouriteListActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;
import cc.privarel.travel.view.user.activity.MyFavActivity;
import cc.privarel.travel.view.user.activity.MyFavListActivity;
import cc.privarel.travel.view.user.activity.UserFavListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w400dp-h2000dp")
public class FavouriteListsTest extends AppTestCase {

    /** Asks the backend directly (setting up what another screen would have done). */
    private static void backendGet(String pathAndQuery) throws Exception {
        // URLProvider.getServer() is joined to a path with no leading slash, so the server string
        // must end with "/". Reading every byte lets the request finish before the test goes on.
        try (InputStream in = new URL(URLProvider.getServer() + pathAndQuery).openStream()) {
            in.readAllBytes();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static HTDestination tokyo() {
        // Only code and cn_name are set; the wish-list flow needs no other field.
        HTDestination city = new HTDestination();
        city.code = "TYO";
        city.cn_name = "东京";
        return city;
    }

    @Test
    public void claimedDiscountsAreListedAndOneIsDeleted() throws Exception {
        // Claims discount 802 (type 2) first, so the signed-in user has two claimed discounts.
        backendGet("appV2/addFav?customer_id=10001&type=2&id=802");
        signIn("10001", "小明");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.main_tab_user_tv).performClick();
        waitFor("discount count", () -> text(home, R.id.user_discount_count).equals("2"));
        home.findViewById(R.id.user_discount).performClick();
        UserFavListActivity list = follow(home, UserFavListActivity.class);
        advance(Duration.ofMillis(300));
        assertEquals("申领的折扣", text(list, R.id.title_word));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.product_recycler_list);
        List<String> shown = visibleTexts(rows);
        // Four adapter items, with the Osaka city name first, then the discounts.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("大阪", shown.get(0));
        assertTrue(shown.contains("心斋桥百货 满1万日元减1千") && shown.contains("松本清药妆 免税再享95折"));

        // The edit toggle changes its label from "编辑" to "取消" and makes rows selectable.
        list.findViewById(R.id.del_tv).performClick();
        advance(Duration.ofMillis(300));
        assertEquals("取消", text(list, R.id.del_tv));
        rows.getChildAt(1).performClick();
        list.findViewById(R.id.del_bt).performClick();
        waitFor("delete", () -> !backend.requests("/appV2/delFavoriteV2").isEmpty());
        JSONObject sent = backend.requests("/appV2/delFavoriteV2").get(0).getJSONObject("params");
        assertEquals("2", sent.getString("type"));
        // Ids are sent as a comma-joined string, so the selected discount 802 comes first with a
        // trailing comma.
        assertTrue(sent.getString("id").startsWith("802,"));
        advance(Duration.ofMillis(300));
        // After the delete the list shrinks from four items to two, and the toggle is back to
        // "编辑".
        assertEquals(2, rows.getAdapter().getItemCount());
        assertFalse(visibleTexts(rows).contains("心斋桥百货 满1万日元减1千"));
        assertEquals("编辑", text(list, R.id.del_tv));
    }

    @Test
    public void emptyProductFavouritesOfferExploring() {
        // goWhere 21 shows the product favourites; no user is signed in.
        UserFavListActivity list = launch(UserFavListActivity.class, new Intent().putExtra("goWhere", 21));
        assertEquals("收藏的商品", text(list, R.id.title_word));
        assertTrue(visibleTexts(list.findViewById(R.id.detail_fragment)).contains("您还没有收藏任何商品"));
        list.findViewById(R.id.start_explore).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // "Start exploring" opens HomeActivity with tab extra 1.
        assertEquals(1, next.getIntExtra("tab", 0));
    }

    @Test
    public void cityWishListOpensAfterLogin() {
        // The controller is kept so the test can pause and resume the same screen after signing
        // in.
        ActivityController<EmptyFavouriteListActivity> screen = Robolectric.buildActivity(EmptyFavouriteListActivity.class,
                new Intent().putExtra("favouriteCity", tokyo())).setup();
        EmptyFavouriteListActivity empty = screen.get();
        empty.findViewById(R.id.empty_favourite_list_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        // Before login, tapping login only opens LoginActivity, and no favourites request is sent.
        assertTrue(backend.requests("/appV2/customerFavorite").isEmpty());

        signIn("10001", "小明");
        // Resuming after sign-in requests the city's favourites with city_code TYO and then
        // finishes, handing off to the wish-list screen.
        screen.pause().resume();
        waitFor("wish list", empty::isFinishing);
        assertEquals("TYO", backend.requests("/appV2/customerFavorite").get(0).getJSONObject("params").getString("city_code"));
        TagsDetailActivity wishList = followFromApp(TagsDetailActivity.class);
        advance(Duration.ofMillis(300));
        assertEquals("我的心愿单", text(wishList, R.id.title_word));
        assertTrue(visibleTexts(wishList.findViewById(R.id.recycler)).contains("东京晴空塔天望甲板门票"));
    }

    @Test
    public void olderFavouriteScreensOpen() {
        signIn("10001", "小明");
        MyFavActivity favourites = launch(MyFavActivity.class, new Intent());
        waitFor("favourites", () -> !visibleTexts(favourites.findViewById(R.id.product_recycler_list)).isEmpty());
        advance(Duration.ofMillis(500));
        List<String> listed = visibleTexts(favourites.findViewById(R.id.product_recycler_list));
        // The old favourites screen groups products under city names: Osaka, its product, Tokyo,
        // its product.
        assertEquals("[大阪, 日本环球影城1日门票, 东京, 东京晴空塔天望甲板门票]", listed.toString());

        MyFavListActivity older = launch(MyFavListActivity.class, new Intent());
        older.findViewById(R.id.activity_btn_return).performClick();
        assertTrue(older.isFinishing());
    }
}
