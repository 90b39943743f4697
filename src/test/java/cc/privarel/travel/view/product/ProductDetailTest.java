/*
 * Robolectric tests that drive the product page as a user would, through the ProductSteps helpers,
 * against the test backend. Each test opens a product page and makes its choices in the order the
 * page requires: tour date, then time slot, then quantities. It then checks labels, toasts, the
 * requests logged by `backend` and the screens the page starts. The buy button's text carries the
 * running price, so most price checks read it through buyLabel. The last test builds a robot
 * message by hand and pages through its product cards.
 */
package cc.privarel.travel.view.product;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HtRobotMessage;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.activity.ProductsBrowseActivity;
import cc.privarel.travel.view.product.activity.DepartureActivity;
import cc.privarel.travel.view.product.activity.ProductCommentWebView;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductHotelView;
import cc.privarel.travel.view.product.activity.ProductWebView;
import cc.privarel.travel.view.product.activity.TourDateActivity;
import cc.privarel.travel.view.product.fragment.BookingDepartureFragment;
import cc.privarel.travel.view.product.fragment.BookingPaxFragment;
import cc.privarel.travel.view.product.fragment.BookingPaxItemFragment;
import cc.privarel.travel.view.product.fragment.BookingRoomItemFragment;
import cc.privarel.travel.view.product.fragment.BookingSpecialFragment;
import cc.privarel.travel.view.product.fragment.BookingTourDateFragment;
import cc.privarel.travel.view.user.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product page, its booking steps, the pages it opens, the robot products pager. */
public class ProductDetailTest extends ProductSteps {

    /**
     * The buy button shows "立即预订" until the choices are complete, and then the total as "￥N 购买".
     */
    private static String buyLabel(ProductDetailActivity page) {
        return ((TextView) page.findViewById(R.id.buy_btn)).getText().toString();
    }

    @Test
    public void productPageShowsTheProductAndBuyOpensTheOrderForm() {
        // Signing in first lets the favourites request carry customer 10001, and lets buy open the
        // order form rather than the login screen (compare buyWhenSignedOutAsksToSignIn).
        signIn("10001", "demo");
        ProductDetailActivity page = openProduct("1001", 1);
        List<String> texts = visibleTexts(page.getWindow().getDecorView());
        assertTrue(texts.contains("东京晴空塔天望甲板门票"));
        assertTrue(texts.contains("上午场 09:00-12:00"));
        assertEquals("立即预订", buyLabel(page));
        // The path doubles as the assertion message, so a failure names which of the three product
        // loads was not a GET.
        for (String path : new String[]{"/appV2/productData/1001", "/appV2/productSaleData/1001", "/appV2/activityStock/1001"}) {
            assertEquals(path, "GET", backend.requests(path).get(0).getString("method"));
        }
        // lastSent gives the params of the latest request to that path and fails if nothing was
        // sent.
        assertEquals("10001", lastSent("/appV2/customerFavorite").getString("customer_id"));
        assertTrue("the favourites answer marks the heart", page.enshrine);
        chooseFirstDate(page);
        chooseSpecial(page, "下午场 13:00-21:00");
        // One adult in the afternoon slot costs 150; the morning slot costs 160 (see
        // buyWhenSignedOutAsksToSignIn).
        assertEquals("￥150 购买", buyLabel(page));
        tapBuy(page);
        BookingActivity booking = follow(page, BookingActivity.class);
        assertEquals("1001", booking.getIntent().getStringExtra("product_id"));

        // The chat intent carries the product id in "desc" and the product name in "title".
        page.findViewById(R.id.chat).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(IMRobotActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1001", chat.getStringExtra("desc"));
        assertEquals("东京晴空塔天望甲板门票", chat.getStringExtra("title"));
    }

    @Test
    public void bookingStepsOpenInOrderAndThenPriceTheQuantities() {
        signIn("10001", "demo");
        ProductDetailActivity page = openProduct("1001", 1);
        // The time-slot step stays disabled until a date is chosen.
        assertFalse(fragment(page, BookingSpecialFragment.class).view.isEnabled());
        tapBuy(page);
        // Buy checks the missing choices in order, date before time slot, and each check shows its
        // own toast.
        assertEquals("您还没有选择“出行日期”!", ShadowToast.getTextOfLatestToast());
        chooseFirstDate(page);
        assertTrue(fragment(page, BookingSpecialFragment.class).view.isEnabled());
        tapBuy(page);
        assertEquals("您还没有选择“入场时段”!", ShadowToast.getTextOfLatestToast());
        // Neither refused tap may start a screen; getNextStartedActivity would return the first
        // one queued.
        assertNull(shadowOf(page).getNextStartedActivity());

        chooseSpecial(page, "下午场 13:00-21:00");
        View adult = paxRow(page, "成人");
        View child = paxRow(page, "儿童");
        assertEquals("￥150 购买", buyLabel(page));
        // Worked prices: 1 adult 150, 2 adults 300, adding a child at 75 gives 375.
        adult.findViewById(R.id.pax_increase_button).performClick();
        assertEquals("￥300 购买", buyLabel(page));
        child.findViewById(R.id.pax_increase_button).performClick();
        assertEquals("￥375 购买", buyLabel(page));
        // The first decrease takes adults from 2 to 1 (225). The second would leave the child
        // alone, so it is refused with a toast, the count stays 1 and the price stays 150 + 75 =
        // 225.
        adult.findViewById(R.id.pax_decrease_button).performClick();
        adult.findViewById(R.id.pax_decrease_button).performClick();
        assertEquals("不能单独购买儿童", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) adult.findViewById(R.id.pax_qty_txt)).getText().toString());
        assertEquals("￥225 购买", buyLabel(page));
    }

    @Test
    public void fewerRoomsTakeTheSingleRoomSupplementOffThePrice() {
        // Product 1003 is one whose pax step also has a room counter.
        ProductDetailActivity page = openProduct("1003", 15);
        tapBuy(page);
        chooseFirstDate(page);
        paxRow(page, "成人").findViewById(R.id.pax_increase_button).performClick();
        // Two adults at the default room count cost 7998. One more room adds 1000, and taking it
        // off again restores 7998.
        assertEquals("￥7998 购买", buyLabel(page));
        // The room counter is a BookingRoomItemFragment among the pax fragment's children; get()
        // throws if there is none.
        View rooms = fragment(page, BookingPaxFragment.class).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BookingRoomItemFragment).findFirst().get().getView();
        rooms.findViewById(R.id.pax_increase_button).performClick();
        assertEquals("￥8998 购买", buyLabel(page));
        rooms.findViewById(R.id.pax_decrease_button).performClick();
        assertEquals("￥7998 购买", buyLabel(page));
    }

    /**
     * Finds a ticket row by its ticketType.cn_name, asserts the row is on screen, and fails the
     * test if no row matches.
     */
    private static View paxRow(ProductDetailActivity page, String ticket) {
        for (Fragment f : fragment(page, BookingPaxFragment.class)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof BookingPaxItemFragment && ((BookingPaxItemFragment) f).ticketType.cn_name.equals(ticket)) {
                assertTrue(f.getView().isShown());
                return f.getView();
            }
        }
        throw new AssertionError("no row for " + ticket);
    }

    @Test
    public void departuresOfferedFollowTheChosenDate() {
        ProductDetailActivity page = openProduct("1010", 4);
        // The date picker is opened by hand rather than through chooseFirstDate, so the choice can
        // be limited by a predicate.
        fragment(page, BookingTourDateFragment.class).view.performClick();
        TourDateActivity dates = follow(page, TourDateActivity.class);
        Calendar day = Calendar.getInstance();
        // One Calendar is reused for every cell tested. The first selectable Saturday of the shown
        // month is taken, and the call is true once the picker finishes.
        assertTrue(tapFirstSelectableDay(dates, dates.findViewById(R.id.tour_date_picker), date -> {
            day.setTime(date);
            return day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
        }));
        // The page has to receive the picker's result before the departure step knows which date's
        // options to offer.
        returnResult(page, dates);
        fragment(page, BookingDepartureFragment.class).view.findViewById(R.id.departure_fragment_item).performClick();
        DepartureActivity departures = follow(page, DepartureActivity.class);
        ListView list = departures.findViewById(R.id.options_list_view);
        // On a Saturday the list holds two departure options.
        assertEquals("the weekend adds a second meeting point", 2, list.getAdapter().getCount());
        tapRow(list, "是隆站1号出口 09:00");
        returnResult(page, departures);
        assertTrue(visibleTexts(fragment(page, BookingDepartureFragment.class).view).contains("是隆站1号出口 09:00"));
        // Only the form of the price is checked; the label itself is the assertion message.
        assertTrue(buyLabel(page), buyLabel(page).matches("￥\\d+ 购买"));
    }

    @Test
    public void buyWhenSignedOutAsksToSignIn() {
        // No signIn here, so buy must open LoginActivity instead of the order form.
        ProductDetailActivity page = openProduct("1001", 1);
        chooseFirstDate(page);
        chooseSpecial(page, "上午场 09:00-12:00");
        assertEquals("￥160 购买", buyLabel(page));
        tapBuy(page);
        follow(page, LoginActivity.class);
    }

    @Test
    public void commentsAndDetailsOpenTheBackendsPages() throws Exception {
        ProductDetailActivity page = openProduct("1001", 1);
        page.findViewById(R.id.more_content).performClick();
        ProductCommentWebView comments = follow(page, ProductCommentWebView.class);
        List<String> header = visibleTexts(comments.getWindow().getDecorView());
        // The comments header reports the sold count and the comment count; the list of texts is
        // the failure message.
        assertTrue(header.toString(), header.contains("已售1283 | 评论 2"));
        String url = shadowOf((WebView) comments.findViewById(R.id.web_view)).getLastLoadedUrl();
        // server() ends in "/", so the path is appended without its leading slash.
        assertEquals(server() + "m/productComment/1001", url);
        // The shadow WebView only records the URL it was given, so the page content is fetched
        // directly from the backend.
        assertTrue(backendGet("/m/productComment/1001").contains("夜景很美"));

        page.findViewById(R.id.intent_text).performClick();
        ProductWebView details = follow(page, ProductWebView.class);
        url = shadowOf((WebView) details.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(server() + "m/productDetail/1001", url);
        assertTrue(backendGet("/m/productDetail/1001").contains("东京晴空塔"));
    }

    @Test
    public void moreReferenceHotelsListsEveryHotel() {
        ProductDetailActivity page = openProduct("1003", 15);
        TextView more = page.findViewById(R.id.load_more_hotel);
        assertEquals("查看更多参考酒店", more.getText().toString());
        more.performClick();
        // The hotel list is started through the application context, so its intent is read from
        // the application's shadow rather than the page's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ProductHotelView hotels = launch(ProductHotelView.class, next);
        List<String> texts = visibleTexts(hotels.findViewById(R.id.root_ll));
        assertTrue(texts.toString(), texts.contains("新宿华盛顿酒店") && texts.contains("银座东急Stay酒店") && texts.contains("浅草景观酒店"));
        // root_ll holds exactly one child per reference hotel, three in all.
        assertEquals(3, ((ViewGroup) hotels.findViewById(R.id.root_ll)).getChildCount());
    }

    @Test
    public void robotProductsArePagedWithOneDotEach() {
        // Three cards of product types 1, 5 and 18; card() fills in the fields each card needs.
        HtRobotMessage message = JSON.parseObject("{\"text\":\"为您推荐\",\"products\":["
                + card("1001", 1, "东京晴空塔天望甲板门票") + "," + card("1012", 5, "富士山河口湖一日游") + ","
                + card("1004", 18, "新宿华盛顿酒店") + "]}", HtRobotMessage.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsBrowseActivity.class);
        intent.putExtra("message", message);
        ProductsBrowseActivity browse = launch(ProductsBrowseActivity.class, intent);
        ViewPager pager = browse.findViewById(R.id.products_vp);
        assertEquals(3, pager.getAdapter().getCount());
        // The slider has one dot per product.
        assertEquals(3, ((LinearLayout) browse.findViewById(R.id.product_slider_dots)).getChildCount());
        // Pager children are not held in adapter order, so the third card is found by its text; if
        // it is missing, card stays null and the click fails.
        pager.setCurrentItem(2);
        View card = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (visibleTexts(pager.getChildAt(i)).contains("新宿华盛顿酒店")) {
                card = pager.getChildAt(i);
            }
        }
        card.findViewById(R.id.enter_product_rl).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Compared by name because the test does not import this class; the type-18 card opens it
        // with the card's product id.
        assertEquals("cc.privarel.travel.view.product.activity.GtaHotelActivity", next.getComponent().getClassName());
        assertEquals("1004", next.getStringExtra("product_id"));
    }

    /**
     * The name is put into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private static String card(String id, int type, String name) {
        return "{\"product_id\":\"" + id + "\",\"type\":" + type + ",\"product_name\":\"" + name
                + "\",\"price\":\"100\",\"summary\":\"\",\"cover_url\":\"\",\"labels\":{}}";
    }
}
