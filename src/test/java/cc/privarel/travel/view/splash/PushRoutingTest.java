/*
 * Tests of how SplashActivity routes the extras of a push notification. push() builds a launcher
 * intent with the given extras, launches the splash, and returns the intent of the screen it
 * started, asserting that the splash finishes. assertOpens compares the target class and the text
 * form of each expected extra. Product, order, activity, sale, article, city, group and merchant
 * pushes are covered, as is the fallback to HomeActivity with fromPush=1. An intent without push
 * extras starts nothing, and the splash stays open.
 */
package cc.privarel.travel.view.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.home.activity.ArticleDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push notification opens SplashActivity with its extras, which routes to the pushed screen. */
public class PushRoutingTest extends AppStartCase {

    /** Opens SplashActivity as the push click does and returns the screen it started. */
    private static Intent push(String... keysAndValues) {
        Intent intent = launcherIntent();
        // Keys and values alternate; an odd count throws an ArrayIndexOutOfBoundsException on the
        // missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // fromPushMsg goes in as an int and every other value as a String, so the splash finds
            // each under the type it is given here.
            if (keysAndValues[i].equals("fromPushMsg")) {
                intent.putExtra("fromPushMsg", Integer.parseInt(keysAndValues[i + 1]));
            } else {
                intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        SplashActivity splash = launch(SplashActivity.class, intent);
        // Taking the intent removes it from the queue, so the next push() in the same test sees
        // only its own screen.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue("nothing opened for " + intent.getExtras(), next != null);
        assertTrue(splash.isFinishing());
        return next;
    }

    private static void assertOpens(Class<? extends Activity> screen, Intent next, String... keysAndValues) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Bundle extras = next.getExtras();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // String.valueOf compares ints and booleans as text, and a missing extra reads as
            // "null".
            assertEquals(keysAndValues[i], keysAndValues[i + 1], String.valueOf(extras.get(keysAndValues[i])));
        }
    }

    @Test
    public void productPushOpensTheProduct() {
        Intent next = push("product_id", "1001");
        assertOpens(ProductDetailActivity.class, next, "product_id", "1001");
        // Launching the routed intent proves that the product screen uses the id by requesting
        // that product's data.
        launch(ProductDetailActivity.class, next);
        waitFor("product request", () -> backend.requests("/appV2/productData/1001").size() > 0);
    }

    @Test
    public void orderPushOpensTheOrderOnlyForItsCustomer() {
        // Signed out, or signed in as a different customer, the order push falls back to home;
        // only customer 10001 gets the order screen.
        assertOpens(HomeActivity.class, push("order_id", "20160001", "customer_id", "10001"), "fromPush", "1");
        signIn("10002", "traveler");
        assertOpens(HomeActivity.class, push("order_id", "20160001", "customer_id", "10001"), "fromPush", "1");
        signIn("10001", "demo");
        assertOpens(OrderDetailActivity.class, push("order_id", "20160001", "customer_id", "10001"),
                "order_id", "20160001");
    }

    @Test
    public void eachKindOpensItsScreen() {
        // An activity push opens the single activity (isActivityGroup false), and a Friday sale
        // opens it as a group (true).
        assertOpens(ActivityMainActivity.class, push("activity_id", "31"),
                "isActivityGroup", "false", "activity_id", "31", "from_push", "from_push");
        assertOpens(ActivityMainActivity.class, push("friday_sale_id", "3"),
                "isActivityGroup", "true", "friday_sale_id", "3", "from_push", "from_push");
        assertOpens(ArticleDetailActivity.class, push("article_id", "701"), "article_id", "701");
        // A key the splash knows but routes nowhere, and an explicit kind 0, open home.
        assertOpens(HomeActivity.class, push("product_group_id", "101"), "fromPush", "1");
        assertOpens(HomeActivity.class, push("fromPushMsg", "0", "fromPushMsgID", "x"), "fromPush", "1");
    }

    @Test
    public void noPushExtrasWaitForTheStartData() {
        // An unrelated extra alone routes nothing, so the splash stays open, waiting for its start
        // data.
        Intent intent = launcherIntent().putExtra("unrelated", "1");
        SplashActivity splash = launch(SplashActivity.class, intent);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void cityAndGroupPushesOpenTheDestinationPage() {
        // The city code is upper-cased. With kind 7, fromPushMsgID supplies the city code "tyo",
        // which becomes "TYO", and city_group_id supplies the group.
        Intent city = push("city_code", "osa");
        assertOpens(HomeActivity.class, city, "city_code", "OSA", "go_push_city_code", "OSA");
        Intent group = push("fromPushMsg", "7", "fromPushMsgID", "tyo", "city_group_id", "101");
        assertOpens(HomeActivity.class, group, "city_code", "TYO", "go_push_group_id", "101");

        // Home is launched only after the city list has loaded, so the pushed code can be matched
        // to a city.
        waitFor("start data", () -> DataProvider.getInstance().get("cityDataList") != null);
        HomeActivity home = launch(HomeActivity.class, city);
        // A city push shows tab 1, makes OSA the selected city, and requests that city's page.
        assertEquals(1, home.mainTabVp.getCurrentItem());
        assertEquals("OSA", ((HTDestination) DataProvider.getInstance().get("city")).code);
        waitFor("city page of OSA", () -> backend.requests("/appV2/cityDataForApp").stream()
                .anyMatch(r -> "OSA".equals(r.getJSONObject("params").getString("city_code"))));
    }

    @Test
    public void merchantPushOpensTheMerchant() {
        // Kind 8 carries the merchant id in fromPushMsgID; assertOpens checks only the class, so
        // the id is checked through the merchant request's params.
        Intent next = push("fromPushMsg", "8", "fromPushMsgID", "501");
        assertOpens(MerchantListActivity.class, next);
        launch(MerchantListActivity.class, next);
        waitFor("merchant request", () -> backend.requests("/appV2/supplierMerchantInfo").stream()
                .anyMatch(r -> "501".equals(r.getJSONObject("params").getString("merchant_id"))));
    }
}
