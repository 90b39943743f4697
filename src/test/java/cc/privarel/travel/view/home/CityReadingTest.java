/*
 * Robolectric tests reach the article and discount screens through the 东京攻略 and 东京折扣 sections of
 * the city page, or launch them directly with an id extra. They check what the screens load, which
 * screens their links and buttons start, and what they send to the fake backend. The link helper
 * calls the WebViewClient's shouldOverrideUrlLoading the way a tapped link would: true means the
 * app took the URL itself, false means the WebView loads it. The discount tests also drive
 * ActivityController lifecycles to check the page is rebuilt after recreation, or after its answer
 * arrives while the screen is stopped. Ids 799 and 899 cover items the server does not have.
 */
package cc.privarel.travel.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDiscount;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.activity.MapActivity;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.ArticleGroupActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailImageActivity;
import cc.privarel.travel.view.home.activity.DiscountGroupActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.home.fragment.LocationFragment;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city's articles and discounts, from their sections on the city page. */
public class CityReadingTest extends CityTestCase {

    /**
     * Waits until a view with the section's text exists, so the caller can tap it right away.
     */
    private static LocationFragment cityPage(HomeActivity home, String section) {
        LocationFragment page = openCityPage(home);
        waitFor("sections", () -> withText(page.getView(), section) != null);
        return page;
    }

    /**
     * Builds the full URL from the server root and the path, then asks the page's WebViewClient
     * whether it takes that URL.
     */
    private static boolean link(WebView page, String path) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, URLProvider.getServer() + path);
    }

    @Test
    public void anArticleReadsInTheAppAndItsLinksOpenScreens() {
        HomeActivity home = startApp();
        tap(cityPage(home, "东京攻略").getView(), "东京攻略");
        ArticleGroupActivity articles = follow(home, ArticleGroupActivity.class);
        assertEquals("逛吃.逛吃宝典", text(articles, R.id.title_word));
        RecyclerView rows = articles.findViewById(R.id.article_list);
        assertEquals(Arrays.asList("#美食|一篇文章吃遍东京寿司|东京寿司指南：从银座到筑地"), rowTexts(rows));
        tapRow(rows, "东京寿司指南：从银座到筑地");
        ArticleDetailActivity article = followFromApp(ArticleDetailActivity.class);
        WebView page = article.findViewById(R.id.article_web_view);
        waitFor("article", () -> shadowOf(page).getLastLoadedUrl() != null);
        // sent reads the article_id param of the first articleDetail request.
        assertEquals("701", sent("/appV2/articleDetail", 0, "article_id"));
        assertEquals(URLProvider.getServer() + "m/article/701", shadowOf(page).getLastLoadedUrl());
        // The WebView's user agent must end with the app's fixed suffix.
        assertTrue(page.getSettings().getUserAgentString().endsWith("; privarel"));

        // Links to products and discounts open the app's screens; others stay in the page.
        assertTrue(link(page, "m/product#/1001"));
        assertEquals("1001", followFromApp(ProductDetailActivity.class).getIntent().getStringExtra("product_id"));
        // Extra segments after the id still give product 1008.
        assertTrue(link(page, "m/product#/1008/type=13"));
        assertEquals("1008", followFromApp(ProductDetailActivity.class).getIntent().getStringExtra("product_id"));
        // The discount id comes from the last segment, 801, after x.
        assertTrue(link(page, "m/discount#/x/801"));
        assertEquals("801", followFromApp(DiscountDetailActivity.class).getIntent().getStringExtra("discount_id"));
        // A false answer leaves the article link to the WebView, which then loads it itself.
        assertFalse(link(page, "m/article/702"));
        assertEquals(URLProvider.getServer() + "m/article/702", shadowOf(page).getLastLoadedUrl());

        article.findViewById(R.id.title_share_iv).performClick();
        Intent share = shadowOf(article).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(URLProvider.getServer() + "m/article/701", share.getStringExtra("targetUrl"));
        // Signed out, the heart asks for a login.
        article.findViewById(R.id.title_fav_iv).performClick();
        // follow checks that the login screen was started.
        follow(article, LoginActivity.class);
    }

    @Test
    public void aProductPageLinkWithoutARouteStaysInTheArticle() {
        // The article is launched directly with id 701, without going through home.
        ArticleDetailActivity article = launch(ArticleDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("article_id", "701"));
        WebView page = article.findViewById(R.id.article_web_view);
        waitFor("article", () -> shadowOf(page).getLastLoadedUrl() != null);
        // Without a # the product URL matches no route, so the page keeps it.
        assertFalse(link(page, "m/product/1001"));
        assertEquals(URLProvider.getServer() + "m/product/1001", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anUnknownArticleGoesBackHome() {
        ArticleDetailActivity article = launch(ArticleDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("article_id", "799"));
        // Id 799 is unknown: the wait holds until some activity is queued, and follow then checks
        // that it is home.
        waitFor("answer", () -> shadowOf(article).peekNextStartedActivity() != null);
        follow(article, HomeActivity.class);
    }

    @Test
    public void aDiscountIsClaimedThenShownInTheShop() {
        // Signs in before startApp, so the claim can send the customer id.
        signIn("10002", "traveler");
        HomeActivity home = startApp();
        tap(cityPage(home, "东京折扣").getView(), "东京折扣");
        DiscountGroupActivity discounts = follow(home, DiscountGroupActivity.class);
        assertEquals("东京购物折扣券", text(discounts, R.id.title_word));
        ListView rows = discounts.findViewById(R.id.discount_list);
        assertEquals(1, rows.getAdapter().getCount());
        // getChildAt(0) needs the row to be laid out; the count check above confirms there is
        // exactly one.
        rows.getChildAt(0).performClick();
        DiscountDetailActivity discount = followFromApp(DiscountDetailActivity.class);
        waitFor("discount", () -> withText(decor(discount), "申领折扣劵") != null);
        List<String> texts = visibleTexts(decor(discount));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("松本清药妆 免税再享95折 旗舰店", "+81-3-0000-0000", "全部门店通用")));

        discount.findViewById(R.id.use_discount_btn).performClick();
        waitFor("claimed", () -> withText(decor(discount), "使用折扣券") != null);
        // The addFav request carries customer 10002, discount 801 and type 2, each read back as a
        // string.
        assertEquals(Arrays.asList("10002", "801", "2"), Arrays.asList(sent("/appV2/addFav", 0, "customer_id"),
                sent("/appV2/addFav", 0, "id"), sent("/appV2/addFav", 0, "type")));
        // A second press, after the discount was claimed, opens the image page instead of claiming
        // again.
        discount.findViewById(R.id.use_discount_btn).performClick();
        DiscountDetailImageActivity shown = follow(discount, DiscountDetailImageActivity.class);
        assertEquals("801", ((HTDiscount) shown.getIntent().getSerializableExtra("discount")).discount_id);
        assertEquals("松本清药妆 免税再享95折", text(shown, R.id.discount_name));

        discount.findViewById(R.id.title_share_iv).performClick();
        Intent share = shadowOf(discount).getNextStartedActivity();
        assertEquals(URLProvider.getServer() + "m/discount/801", share.getStringExtra("targetUrl"));
        discount.findViewById(R.id.map_block).performClick();
        assertEquals("35.6717,139.7650", follow(discount, MapActivity.class).getIntent().getStringExtra(MapActivity.EXTRA_LATLNG));
    }

    /** A discount page re-created by the system, as after a rotation, shows the discount and its store again. */
    @Test
    public void aDiscountPageShowsAgainWhenRecreated() {
        // setup shows the discount at once, so recreation happens after the first answer was
        // drawn.
        ActivityController<DiscountDetailActivity> controller = Robolectric.buildActivity(DiscountDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiscountDetailActivity.class).putExtra("discount_id", "801")).setup();
        waitFor("discount", () -> withText(decor(controller.get()), "申领折扣劵") != null);
        controller.recreate();
        waitFor("discount again", () -> withText(decor(controller.get()), "申领折扣劵") != null);
        // The store's number appears exactly once, so a rebuild does not add a second copy of the
        // store block.
        assertEquals(1, Collections.frequency(visibleTexts(decor(controller.get())), "+81-3-0000-0000"));
    }

    /** A discount whose answer comes after the screen was left and its state saved is shown on return. */
    @Test
    public void aDiscountIsBuiltWhenItsAnswerComesAfterTheScreenWasLeft() {
        ActivityController<DiscountDetailActivity> controller = Robolectric.buildActivity(DiscountDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiscountDetailActivity.class).putExtra("discount_id", "801"))
                .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        waitFor("discount", () -> withText(decor(controller.get()), "申领折扣劵") != null);
        controller.restart().start().resume();
        // After restart, the store part built while stopped must be visible.
        assertTrue(visibleTexts(decor(controller.get())).contains("+81-3-0000-0000"));
    }

    /** A discount the server no longer has shows the failure view instead of the page. */
    @Test
    public void anUnknownDiscountShowsTheFailureView() {
        DiscountDetailActivity discount = launch(DiscountDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiscountDetailActivity.class).putExtra("discount_id", "899"));
        // The failure view is the reload_tv control being shown.
        waitFor("failure view", () -> discount.findViewById(R.id.reload_tv).isShown());
    }

    @Test
    public void claimingADiscountSignedOutAsksForALogin() {
        HomeActivity home = startApp();
        LocationFragment page = cityPage(home, "东京折扣");
        // Taps the discount's own entry on the city page instead of going through the group list.
        tap(page.getView(), "松本清药妆 免税再享95折");
        DiscountDetailActivity discount = followFromApp(DiscountDetailActivity.class);
        waitFor("discount", () -> withText(decor(discount), "申领折扣劵") != null);
        discount.findViewById(R.id.use_discount_btn).performClick();
        follow(discount, LoginActivity.class);
        // While signed out, the claim sends neither addFav nor myFavorite.
        assertEquals(0, backend.requests("/appV2/addFav").size());
        assertEquals(0, backend.requests("/appV2/myFavorite").size());
    }
}
