/*
 * Walks the user from the home and city screens into the viewer screens and checks what each one
 * shows and which intent it fires: the merchant map and its navigation hand-off, the merchant and
 * product galleries, product and web page sharing, the web view's link routing and the call
 * sheets. Before each test, background AsyncTasks are collected and never run; after it, the
 * device position properties are cleared, so neither carries into the next test. Outgoing intents
 * are read from the shadow of whichever context started them. A dialer or the maps app is
 * registered only in the tests that need it.
 */
package cc.privarel.travel.view.misc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.view.common.activity.CallLocalActivity;
import cc.privarel.travel.view.common.activity.ImageBrowseActivity;
import cc.privarel.travel.view.common.activity.ImageViewPagerActivity;
import cc.privarel.travel.view.common.activity.MapActivity;
import cc.privarel.travel.view.common.activity.ShareActivity;
import cc.privarel.travel.view.home.activity.DiscountDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.user.activity.CallUsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map, web page, image viewers, share, call dialogs and message dialog. */
public class ViewersTest extends MiscSteps {

    /** AsyncTasks started meanwhile: the map library's tile-source request to its public host is held here, never run. */
    private final List<Runnable> heldTasks = new ArrayList<>();

    @Before
    public void holdBackgroundTasks() {
        // The executor becomes the list's add method, so each task submitted during the test is
        // stored instead of run; heldTasks is an instance field, and JUnit makes a new instance
        // for each test, so each test starts with an empty list.
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
    }

    @After
    public void forgetDevicePosition() {
        // A position set with System.setProperty would otherwise reach later tests running in the
        // same JVM.
        System.clearProperty("baidu.location.lat");
        System.clearProperty("baidu.location.lng");
    }

    private static MerchantListActivity openMerchantOfCityPage() {
        HomeActivity home = startHome();
        // Page 1 of the home pager holds the city page, where the merchant row is found by its
        // visible name and tapped through its nearest clickable ancestor.
        home.mainTabVp.setCurrentItem(1);
        tap(withText(home.findViewById(R.id.blank_location_fragment), "银座 久兵卫"));
        MerchantListActivity merchant = followFromApp(MerchantListActivity.class);
        // Waits for the merchant view to be inflated, then lets 200 ms of posted work run before
        // the tests read it.
        waitFor("merchant", () -> merchant.findViewById(R.id.merchant_name) != null);
        advance(Duration.ofMillis(200));
        return merchant;
    }

    /** A phone whose dialer takes tel: numbers. */
    private static void installDialer(String number) {
        // Registers a resolver entry for a dial intent on the tel: URI of this number, so the dial
        // intent sent for that number finds a dialer; until this runs, a dial intent finds none.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), dialer);
    }

    @Test
    public void merchantMapShowsThePlaceAndNavigatesFromTheDevicesPosition() {
        MerchantListActivity merchant = openMerchantOfCityPage();
        merchant.findViewById(R.id.map).performClick();
        MapActivity map = follow(merchant, MapActivity.class);
        advance(Duration.ofMillis(200));

        assertEquals("地图", text(map, R.id.title_word));
        assertEquals("银座 久兵卫", text(map, R.id.point_name));
        assertEquals("东京都中央区银座8-7-6", text(map, R.id.point_address));
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        // The centre may be off by about 0.001 degrees, but the marker must sit within 0.00001 of
        // the merchant's latitude.
        assertEquals(35.6693, mapView.getCenter().getLatitude(), 0.001);
        assertEquals(139.7610, mapView.getCenter().getLongitude(), 0.001);
        // The merchant's pin is taken as the first item of the first itemized overlay.
        Marker marker = mapView.getItemizedOverlays().get(0).getItem(0);
        assertEquals("银座 久兵卫", marker.getTitle());
        assertEquals(35.6693, marker.getPoint().getLatitude(), 0.00001);

        // Without Google Maps the user is told to install it.
        map.findViewById(R.id.btn_navigate).performClick();
        // Lets the click show its dialog before the latest dialog is read.
        advance(Duration.ofMillis(100));
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前城市的地图只能在谷歌地图中查看，请先下载谷歌地图。", shadowOf(message).getMessage().toString());
        message.dismiss();

        // With it, the route goes from the device's position (the location stand-in) to the place.
        PackageInfo googleMaps = new PackageInfo();
        googleMaps.packageName = "com.google.android.apps.maps";
        // The second tap finds a package with the maps app's name installed, and reads the device
        // position from the two properties that forgetDevicePosition clears.
        shadowOf(map.getPackageManager()).installPackage(googleMaps);
        System.setProperty("baidu.location.lat", "35.6812");
        System.setProperty("baidu.location.lng", "139.7671");
        map.findViewById(R.id.btn_navigate).performClick();
        // peek leaves the intent queued for the getNextStartedActivity call that follows.
        waitFor("route", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent route = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.google.android.maps.MapsActivity", route.getComponent().getClassName());
        // saddr holds the device position from the properties and daddr the merchant's
        // coordinates, each written as lat,lng; 35.6812 and 139.7671 become 35.6812,139.7671.
        assertEquals("35.6812,139.7671", route.getData().getQueryParameter("saddr"));
        assertEquals("35.6693,139.7610", route.getData().getQueryParameter("daddr"));
    }

    @Test
    public void merchantImagesOpenInTheGalleryAndCallUsDialsTheServiceLine() {
        MerchantListActivity merchant = openMerchantOfCityPage();
        merchant.findViewById(R.id.more_image_btn).performClick();
        ImageBrowseActivity gallery = follow(merchant, ImageBrowseActivity.class);
        advance(Duration.ofMillis(200));
        // The merchant has one image, so the gallery pager has a single page, whose URL ends with
        // the server's merchant image path.
        assertEquals(1, gallery.viewPager.getAdapter().getCount());
        assertTrue(gallery.urls.get(0).endsWith("/files/merchant.png"));
        // The image loads after the gallery opens, so the test waits until the first page's
        // ImageView has a drawable.
        waitFor("image", () -> ((ImageView) gallery.viewPager.getChildAt(0)).getDrawable() != null);

        RecyclerView list = (RecyclerView) merchant.findViewById(R.id.recycler);
        // RecyclerView binds only the rows it lays out, so the list is scrolled to its last row
        // before the call-us view is looked up by id.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        advance(Duration.ofMillis(200));
        merchant.findViewById(R.id.call_us).performClick();
        CallUsActivity call = follow(merchant, CallUsActivity.class);
        assertEquals("4001234567", text(call, R.id.call_num));
        assertEquals("悦行服务电话--国内", text(call, R.id.dial_title));
        // The dialer is registered only after the sheet opens, and only for the number it shows.
        installDialer("4001234567");
        call.findViewById(R.id.make_call_ll).performClick();
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
        // Dialling also finishes the call sheet.
        assertTrue(call.isFinishing());
    }

    @Test
    public void productPageSharesItselfAndOpensItsImagesFullScreen() {
        startHome();
        ProductDetailActivity product = openProduct("1001", 1);

        product.findViewById(R.id.share_btn).performClick();
        // Each extra comes from the loaded product detail: its title, its link and its first
        // slider image.
        Intent share = shadowOf(product).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("东京晴空塔天望甲板门票", share.getStringExtra("shareContentTitle"));
        assertEquals(product.productDetail.link_url, share.getStringExtra("targetUrl"));
        assertEquals(product.productDetail.images.sliders.get(0).image_url, share.getStringExtra("shareImage"));

        // The second slide opens the gallery of both at the second, its dot checked.
        ViewPager slides = (ViewPager) product.findViewById(R.id.image_vp);
        slides.setCurrentItem(1);
        advance(Duration.ofMillis(100));
        // getChildAt(1) expects both slide views to be attached once the pager has moved to the
        // second slide and 100 ms have passed.
        slides.getChildAt(1).performClick();
        ImageViewPagerActivity gallery = followFromApp(ImageViewPagerActivity.class);
        advance(Duration.ofMillis(200));
        assertEquals(2, gallery.viewPager.getAdapter().getCount());
        assertEquals(1, gallery.viewPager.getCurrentItem());
        LinearLayout dots = (LinearLayout) gallery.findViewById(R.id.dots_ll);
        assertEquals(2, dots.getChildCount());
        // The dots are told apart by the resource each drawable was made from: the second, current
        // dot uses dot_check and the first uses dot_uncheck.
        assertEquals(R.mipmap.dot_check, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.dot_uncheck, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    private static String page(String url) throws Exception {
        // Fetches the page from the test backend so the link checks below use the HTML the web
        // view loads; the whole stream is read and decoded as UTF-8, and the try closes it even
        // when a read fails.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The target of the page's link whose href starts so, resolved as the web view resolves it. */
    private static String link(String pageUrl, String html, String hrefStart) {
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(hrefStart) + "[^\"]*)\"").matcher(html);
        assertTrue("no link " + hrefStart, m.find());
        return URI.create(pageUrl).resolve(m.group(1)).toString();
    }

    @Test
    public void webBannerShowsTheBackendsPageAndTurnsItsLinksIntoScreens() throws Exception {
        HomeActivity home = startHome();
        // Finds the banner pager inside the city list and clicks its second page.
        ViewGroup banner = home.findViewById(R.id.city_list_recycler).findViewById(R.id.product_slider_banner_pager);
        banner.getChildAt(1).performClick();
        HiWebViewActivity web = followFromApp(HiWebViewActivity.class);
        WebView view = (WebView) web.findViewById(R.id.hi_webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // The page comes from the test backend's port, so the same URL can be fetched again below.
        assertEquals("https://127.0.0.1:" + backend.port() + "/m/article/701", url);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getUserAgentString().endsWith("; privarel/1.3.4"));
        assertEquals("返回", text(web, R.id.title_word));

        String html = page(url);
        assertTrue(html.contains("东京寿司指南"));
        // The page's product link opens the product screen instead of loading.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(url, html, "/m/product#/")));
        Intent product = nextFromApp();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1001", product.getStringExtra("product_id"));
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // So does its discount link, with the discount's id.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(url, html, "/m/discount#/")));
        Intent discount = nextFromApp();
        assertEquals(DiscountDetailActivity.class.getName(), discount.getComponent().getClassName());
        assertEquals("801", discount.getStringExtra("discount_id"));
        // Any other link loads in the page.
        String other = "https://127.0.0.1:" + backend.port() + "/m/aboutUs";
        // A false answer, with the URL loaded into the view, keeps other backend pages inside the
        // web screen.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, other));
        assertEquals(other, shadowOf(view).getLastLoadedUrl());

        // The banner gave a share title and image, so the page can be shared.
        web.findViewById(R.id.share).performClick();
        // The share intent is started by the web activity itself, with the title the banner
        // supplied and the page URL as its target.
        Intent share = shadowOf(web).getNextStartedActivity();
        assertEquals("东京寿司指南", share.getStringExtra("shareContentTitle"));
        assertEquals(url, share.getStringExtra("targetUrl"));
    }

    @Test
    public void aProductsLinkWithoutAnIdPathLoadsInThePage() {
        String url = "https://127.0.0.1:" + backend.port() + "/m/article/701";
        // Launched with only a url extra, without the home screen or a banner.
        HiWebViewActivity web = launch(HiWebViewActivity.class, new Intent().putExtra("url", url));
        WebView view = (WebView) web.findViewById(R.id.hi_webview);
        String products = "https://127.0.0.1:" + backend.port() + "/m/products";
        // /m/products lacks the #/ id path of the product link, so it is not routed to the product
        // screen and loads in the web view.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, products));
        assertEquals(products, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void profileDialRowsShowTheirNumberAndAnEmptyDialerLeavesQuietly() {
        HomeActivity home = startHome();
        home.findViewById(R.id.main_tab_user_tv).performClick();
        home.findViewById(R.id.view_dial_out_of_china).performClick();
        // This CallUsActivity comes from the common package, not the user package one the merchant
        // screen opens.
        cc.privarel.travel.view.common.activity.CallUsActivity call =
                follow(home, cc.privarel.travel.view.common.activity.CallUsActivity.class);
        assertEquals("861000000000", text(call, R.id.call_num));
        assertEquals("星游服务电话--海外", text(call, R.id.dial_title));
        // A device without a dialer: nothing starts, the sheet closes.
        call.findViewById(R.id.make_call_ll).performClick();
        // No dialer is registered in this test, so no activity starts; the sheet finishes anyway.
        assertNull(shadowOf(call).getNextStartedActivity());
        assertTrue(call.isFinishing());
    }

    @Test
    public void anOrdersLocalLinesAreListedAndDialled() {
        signIn();
        // As the order push opens the order.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        push.putExtra("order_id", "20160001");
        OrderDetailActivity order = launch(OrderDetailActivity.class, push);
        // Waits until the order's dial row exists, then lets posted layout work settle before
        // clicking it.
        waitFor("order service", () -> order.findViewById(R.id.view_dial_location_ll) != null);
        advance(Duration.ofMillis(200));
        order.findViewById(R.id.view_dial_location_ll).performClick();
        CallLocalActivity lines = follow(order, CallLocalActivity.class);

        LinearLayout rows = (LinearLayout) lines.findViewById(R.id.make_call_ll);
        // More than one local line is listed; only the first row is checked and dialled.
        assertTrue(rows.getChildCount() > 1);
        assertEquals("+81-3-1234-5678", text(rows.getChildAt(0), R.id.phone_number_tv));
        assertEquals("语言：中文, 服务时间：当地09:00-18:00", text(rows.getChildAt(0), R.id.service_content_tv));
        installDialer("+81-3-1234-5678");
        // Clicking a row dials its number and finishes the list screen.
        rows.getChildAt(0).performClick();
        Intent dial = shadowOf(lines).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+81-3-1234-5678", dial.getDataString());
        assertTrue(lines.isFinishing());
    }
}
