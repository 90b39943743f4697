/*
 * Checks the favourites tab on the home screen and the heart buttons on detail screens against the
 * test backend. favouritesTab builds HomeActivity through a controller and taps the favourites
 * tab. It returns the controller so a test can stop and restart the screen. listed reads the tab's
 * rows after 300 ms, and lastSent returns the params of the newest request to a path. The tests
 * cover grouping by city, the logged-out and empty states, adding and removing a product, and
 * typed favourites for a merchant, an article and a discount.
 */
package cc.privarel.travel.view.user;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w400dp-h2000dp")
public class FavouriteTest extends AppTestCase {

    private static ActivityController<HomeActivity> favouritesTab() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        home.get().findViewById(R.id.main_tab_collection_tv).performClick();
        return home;
    }

    private static List<String> listed(Activity screen) {
        advance(Duration.ofMillis(300));
        return visibleTexts(screen.findViewById(R.id.collection_rv));
    }

    /**
     * Fails with the path in the message if nothing was sent, so a missing request is not mistaken
     * for an empty params object.
     */
    private static JSONObject lastSent(String path) {
        List<JSONObject> sent = backend.requests(path);
        assertFalse("nothing sent to " + path, sent.isEmpty());
        // Takes the newest request, because several tests send to the same path more than once.
        return sent.get(sent.size() - 1).getJSONObject("params");
    }

    @Test
    public void favouritesTabGroupsEachKindByCity() {
        signIn("10001", "小明");
        HomeActivity home = favouritesTab().get();
        waitFor("favourites", () -> DataProvider.getInstance().get("favList") != null);
        List<String> products = listed(home);
        // Rows are grouped by city: the city name "大阪" comes before its product, and "东京" appears
        // later.
        assertEquals("大阪", products.get(0));
        assertEquals("日本环球影城1日门票", products.get(1));
        assertTrue(products.indexOf("东京") > 1);
        assertTrue(products.contains("东京晴空塔天望甲板门票"));

        // The merchant and article buttons reload the same recycler with the other kinds of
        // favourites.
        home.findViewById(R.id.merchant_btn_tv).performClick();
        assertEquals("东京", listed(home).get(0));
        home.findViewById(R.id.article_btn_tv).performClick();
        assertTrue(listed(home).contains("东京寿司指南：从银座到筑地"));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.collection_rv);
        // Child 0 is the Tokyo city row, so child 1 is article 701.
        list.getChildAt(1).performClick();
        Intent article = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("701", article.getStringExtra("article_id"));
    }

    @Test
    public void emptyFavouritesOfferBrowsingAndLoggedOutOffersLogin() {
        HomeActivity loggedOut = favouritesTab().get();
        // Logged out, the tab shows the login block, and its button opens LoginActivity.
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.login_ll).getVisibility());
        loggedOut.findViewById(R.id.login_tv).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        // User 10002 has no favourites, so the browse prompt shows, and its button switches the
        // home pager to tab 1.
        signIn("10002", "小红");
        HomeActivity home = favouritesTab().get();
        waitFor("favourites", () -> DataProvider.getInstance().get("favList") != null);
        advance(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, home.findViewById(R.id.go_browse_city_ll).getVisibility());
        assertTrue(visibleTexts(home.findViewById(R.id.go_browse_city_ll)).contains("您还没有收藏任何商品"));
        home.findViewById(R.id.go_browse_city_tv).performClick();
        assertEquals(1, home.mainTabVp.getCurrentItem());
    }

    @Test
    public void productHeartAddsAndRemovesAndTheTabReloads() {
        signIn("10001", "小明");
        ActivityController<HomeActivity> home = favouritesTab();
        waitFor("favourites", () -> DataProvider.getInstance().get("favList") != null);
        assertFalse(listed(home.get()).contains("东京成田/羽田机场中文司机接送机"));
        // The tab is stopped while the product screen is used, and restarted later to check that
        // it reloads.
        home.pause().stop();

        Intent open = new Intent(home.get(), ProductDetailActivity.class).putExtra("product_id", "1002");
        ProductDetailActivity product = launch(ProductDetailActivity.class, open);
        waitFor("product", () -> product.findViewById(R.id.heart) != null);
        product.findViewById(R.id.heart).performClick();
        // The add request goes to /appV2/getFavorite and carries the product and customer ids.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已加入心愿单"));
        waitFor("added", () -> !backend.requests("/appV2/getFavorite").isEmpty());
        assertEquals("1002", lastSent("/appV2/getFavorite").getString("product_id"));
        assertEquals("10001", lastSent("/appV2/getFavorite").getString("customer_id"));

        home.restart().start().resume();
        // Restarting the stopped home screen reloads the tab, and the new product 1002 then
        // appears.
        waitFor("reloaded", () -> listed(home.get()).contains("东京成田/羽田机场中文司机接送机"));

        // A second tap removes the favourite through /appV2/delFavorite.
        product.findViewById(R.id.heart).performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        waitFor("removed", () -> !backend.requests("/appV2/delFavorite").isEmpty());
        assertEquals("1002", lastSent("/appV2/delFavorite").getString("product_id"));
    }

    @Test
    public void merchantArticleAndDiscountAreFavouritedByType() {
        signIn("10001", "小明");
        Activity merchant = launch(MerchantListActivity.class, new Intent().putExtra("merchant_id", "503"));
        waitFor("merchant", () -> merchant.findViewById(R.id.heart) != null);
        merchant.findViewById(R.id.heart).performClick();
        waitFor("merchant added", () -> !backend.requests("/appV2/addFav").isEmpty());
        // addFav takes type 4 for a merchant, type 3 for an article and type 2 for a discount.
        assertEquals("4", lastSent("/appV2/addFav").getString("type"));
        assertEquals("503", lastSent("/appV2/addFav").getString("id"));

        Activity article = launch(ArticleDetailActivity.class, new Intent().putExtra("article_id", "702"));
        // Waits until the favourite icon has a listener, which is set once the article has loaded.
        waitFor("article", () -> article.findViewById(R.id.title_fav_iv).hasOnClickListeners());
        article.findViewById(R.id.title_fav_iv).performClick();
        // Waiting for a count of two makes sure this is the article's request and not the
        // merchant's.
        waitFor("article added", () -> backend.requests("/appV2/addFav").size() == 2);
        assertEquals("3", lastSent("/appV2/addFav").getString("type"));
        assertEquals("702", lastSent("/appV2/addFav").getString("id"));
        // Favouriting an article sets DataProvider.needLoadCollection.
        assertTrue(DataProvider.needLoadCollection);

        // the discount's store map asks the Mapbox servers for tiles in an AsyncTask: held, so the test stays on this machine
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Activity discount = launch(DiscountDetailActivity.class, new Intent().putExtra("discount_id", "802"));
        // The use button's text ends with "折扣劵" once the discount has loaded.
        waitFor("discount", () -> ((android.widget.TextView) discount.findViewById(R.id.use_discount_text)).getText().toString().endsWith("折扣劵"));
        discount.findViewById(R.id.use_discount_btn).performClick();
        waitFor("discount claimed", () -> backend.requests("/appV2/addFav").size() == 3);
        JSONObject claim = backend.requests("/appV2/addFav").get(2);
        // The discount claim is checked as a GET whose query holds type 2 and id 802.
        assertEquals("GET", claim.getString("method"));
        assertEquals("2", claim.getJSONObject("params").getString("type"));
        assertEquals("802", claim.getJSONObject("params").getString("id"));
    }

    @Test
    public void loggedOutHeartLeadsToLogin() {
        Activity article = launch(ArticleDetailActivity.class, new Intent().putExtra("article_id", "702"));
        waitFor("article", () -> article.findViewById(R.id.title_fav_iv).hasOnClickListeners());
        article.findViewById(R.id.title_fav_iv).performClick();
        // Logged out, the heart opens LoginActivity and sends no addFav request.
        assertEquals(LoginActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.requests("/appV2/addFav").isEmpty());
    }
}
