/*
 * Drives the order voucher screens under Robolectric, signed in as one demo customer: the
 * confirmation card of an order, the code items on the order detail page and the full-screen code
 * they open, redeem-status polling, combo orders with their redeem places, and the traveller list.
 * Each test either launches an activity by intent with an order id or walks there from the orders
 * tab, waits until the screen has been filled asynchronously, then checks visible texts, QR
 * payloads, backend requests or the next started activity. Order 20160001 has three codes and
 * three travellers, 20160004 yields no card content, and 20160005 is a combo of two products.
 */
package cc.privarel.travel.view.order;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cc.privarel.travel.R;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.view.common.activity.CallUsActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.order.activity.OrderRedeemUsageActivity;
import cc.privarel.travel.view.order.activity.OrderVoucherActivity;
import cc.privarel.travel.view.order.activity.QuantityActivity;
import cc.privarel.travel.view.order.activity.VoucherDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voucher card, the vouchers of an order (codes, redeem polling, combos), redeem places, travellers. */
public class VoucherTest extends OrderTestCase {

    /**
     * Prefix of every QR payload on the confirmation card; each code's payload is this plus a
     * redeem path ending in the voucher number and the code's index.
     */
    private static final String SERVER = "https://127.0.0.1:18089";

    @Test
    public void voucherCardShowsAQrCodeForEachConfirmationCode() throws Exception {
        signIn("10001", "demo");
        OrderVoucherActivity card = launch(OrderVoucherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderVoucherActivity.class).putExtra("order_id", "20160001"));
        // The card fills in only after its answer arrives, so asserting before travellers appear
        // would see an empty layout.
        waitFor("card", () -> children(card.findViewById(R.id.passengers_container)).size() > 0);
        List<String> texts = texts(card);
        // containsAll ignores order and extra texts, but each listed text must match exactly,
        // including the double spaces in the party line.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("兑换确认卡", "Tokyo Skytree Tembo Deck Ticket",
                "Adult  2    Child  1", "Voucher No.", "PR20160001", "请携带护照原件，并提前15分钟到达兑换地点。")));
        // One QR per code in card order: voucher PR20160001 with suffixes -1, -2 and -3 gives
        // three payloads.
        assertEquals(Arrays.asList(SERVER + "/m/redeem/PR20160001-1", SERVER + "/m/redeem/PR20160001-2",
                SERVER + "/m/redeem/PR20160001-3"), qrTexts(card.findViewById(R.id.barcode_or_qrcode_container)));
        // Each code is also printed as a numbered label plus twelve digits; three codes give a
        // count of 3.
        assertEquals(3, texts.stream().filter(t -> t.matches("兑换码\\d: \\d{12}")).count());
        List<String> passengers = texts(card, R.id.passengers_container);
        // Adults take five texts each (heading, name label, name, gender label, gender), so the
        // first two travellers fill entries 0 to 9.
        assertEquals(Arrays.asList("Passenger 1", "Name / 姓名", "WANG XIAOMING / 王小明", "Gender / 性别", "男",
                "Passenger 2", "Name / 姓名", "ZHANG LI / 张丽", "Gender / 性别", "女"), passengers.subList(0, 10));
        // The child's block also has five texts but shows its age in place of gender, filling
        // entries 10 to 14.
        assertEquals(Arrays.asList("Passenger 3", "Name / 姓名", "WANG XIAOBAO / 王小宝", "Child age / 儿童年龄", "8"),
                passengers.subList(10, 15));
    }

    @Test
    public void voucherCardOfAnUnshippedOrderShowsNoCodes() {
        signIn("10001", "demo");
        // Volley finishes a request once its answer has been handed to the app's listener.
        List<String> handled = new CopyOnWriteArrayList<>();
        // An empty answer changes no view, so the finished-request URLs are the only sign that the
        // card's answer has been handled.
        VolleyUtil.getRequestQueue().addRequestFinishedListener(request -> handled.add(request.getUrl()));
        OrderVoucherActivity card = launch(OrderVoucherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderVoucherActivity.class).putExtra("order_id", "20160004"));
        // Matching on the URL part keeps the wait from ending on an unrelated earlier request such
        // as the sign-in.
        waitFor("answer handled", () -> handled.stream().anyMatch(url -> url.contains("voucherDetail")));
        // Once the answer is handled, no traveller rows are added for this order.
        assertEquals(0, children(card.findViewById(R.id.passengers_container)).size());
        assertEquals(View.VISIBLE, card.getSupportFragmentManager().findFragmentById(R.id.loading_fragment).getView().getVisibility());
        assertEquals(View.VISIBLE, card.getSupportFragmentManager().findFragmentById(R.id.load_failed_fragment).getView().getVisibility());
    }

    @Test
    public void orderVoucherCodeOpensTheFullScreenCodeWithItsAdditionalInfo() throws Exception {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        List<View> items = children(detail.findViewById(R.id.item_layout));
        // Order 20160001 lists one item per code, three in all.
        assertEquals(3, items.size());
        String code = visibleTexts(items.get(1)).get(0);
        // The item shows the same twelve digits as the card, grouped as 4-4-4.
        assertTrue(code, code.matches("\\d{4}-\\d{4}-\\d{4}"));
        items.get(1).performClick();
        VoucherDetailActivity full = follow(detail, VoucherDetailActivity.class);
        assertEquals(Arrays.asList("Confirmation Code / 兑换码", code, "扫描二维码兑换", "附加信息",
                "请携带护照原件，并提前15分钟到达兑换地点。"), texts(full));
        // Unlike the card, the full-screen QR encodes only the bare voucher-and-index value; item
        // 1 is the second code, so the suffix is -2.
        assertEquals(Collections.singletonList("PR20160001-2"), qrTexts(full.getWindow().getDecorView()));
    }

    /** An order page re-created by the system (a rotation) still shows its vouchers once each: codes, and a combo's products. */
    @Test
    public void orderPageReCreatedByTheSystemStillShowsItsVouchers() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        // One order with plain codes and one combo, so both item layouts are checked through
        // recreation.
        for (String orderId : Arrays.asList("20160001", "20160005")) {
            row(home, rows(home).indexOf(orderId) + 1).performClick();
            // The detail activity is built by hand from the intent the tab started, because only
            // an ActivityController can recreate it later.
            ActivityController<OrderDetailActivity> controller =
                    Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
            waitFor("vouchers", () -> controller.get().findViewById(R.id.item_layout) != null
                    && !children(controller.get().findViewById(R.id.item_layout)).isEmpty());
            // Snapshot taken before recreation to compare against the rebuilt page.
            List<String> shown = firstTexts(controller.get().findViewById(R.id.item_layout));
            // recreate saves the instance state, destroys the activity and builds a new one from
            // that state, as a rotation does; controller.get() then returns the new instance.
            controller.recreate();
            // The new instance loads again, so waiting for its loading view to hide ensures the
            // items compared are the reloaded ones.
            waitFor("order detail again", () -> controller.get().getSupportFragmentManager()
                    .findFragmentById(R.id.loading_fragment).getView().getVisibility() != View.VISIBLE);
            // Exact list equality catches both lost items and items added twice; the order id is
            // the failure message.
            assertEquals(orderId, shown, firstTexts(controller.get().findViewById(R.id.item_layout)));
        }
    }

    /**
     * Takes the first visible text of each child, which is the code or product name; a child with
     * no visible text makes get(0) throw.
     */
    private static List<String> firstTexts(View layout) {
        List<String> texts = new ArrayList<>();
        for (View item : children(layout)) {
            texts.add(visibleTexts(item).get(0));
        }
        return texts;
    }

    /** The order page's state, with its vouchers, can be written out as when the app goes to the background. */
    @Test
    public void orderDetailStateWithItsVouchersCanBeSaved() {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        Bundle state = new Bundle();
        // Saves the activity's state into a Bundle just as the system does before the app is
        // backgrounded.
        new Instrumentation().callActivityOnSaveInstanceState(detail, state);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel throws if any saved value cannot be parcelled, so
        // reaching the size check already proves the vouchers can be saved.
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() > 0);
        // Returns the parcel to the shared pool after the check.
        parcel.recycle();
    }

    @Test
    public void redeemStatusPollingMarksTheScannedCodeUsed() throws Exception {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        List<View> items = children(detail.findViewById(R.id.item_layout));
        // Before the scan, the first code carries no used mark.
        assertTrue(visibleTexts(items.get(0)).toString(), !visibleTexts(items.get(0)).contains("已使用"));
        // Fetches the same path the card's first QR encodes, standing for the code being scanned
        // at the redeem place.
        serverGet("/m/redeem/PR20160001-1");
        // Counting polls so far lets the next wait require a poll made after the scan.
        int polls = backend.requests("/appV2/redeemStatus").size();
        // Moves the clock five seconds so the page's next redeem-status poll becomes due.
        advance(Duration.ofSeconds(5));
        waitFor("next poll", () -> backend.requests("/appV2/redeemStatus").size() > polls);
        // The used mark can only come from that later poll's answer.
        waitFor("used mark", () -> visibleTexts(items.get(0)).contains("已使用"));
        // A used code also hides its voucher image.
        assertEquals(View.GONE, items.get(0).findViewById(R.id.voucher_image).getVisibility());
        // Only the scanned code is marked; the other two stay unused.
        assertTrue(!visibleTexts(items.get(1)).contains("已使用") && !visibleTexts(items.get(2)).contains("已使用"));
    }

    @Test
    public void comboOrderShowsEachProductsVouchersAndItsRedeemPlaces() {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160005");
        List<View> combos = children(detail.findViewById(R.id.item_layout));
        // The combo order shows one item per product, two here.
        assertEquals(2, combos.size());
        assertEquals("兑换信息", ((android.widget.TextView) detail.findViewById(R.id.title)).getText().toString());
        // Each product item starts with its name followed by one line per voucher, two vouchers
        // per product here.
        assertEquals(Arrays.asList("东京成田/羽田机场中文司机接送机", "电子PDF兑换单，出示兑换", "电子PDF兑换单，出示兑换"),
                visibleTexts(combos.get(0)).subList(0, 3));
        assertEquals(Arrays.asList("新宿华盛顿酒店", "电子PDF兑换单，出示兑换", "电子PDF兑换单，出示兑换"),
                visibleTexts(combos.get(1)).subList(0, 3));

        // The first product's info link opens its redeem places, carrying the order id.
        combos.get(0).findViewById(R.id.enter_info).performClick();
        OrderRedeemUsageActivity usage = follow(detail, OrderRedeemUsageActivity.class);
        assertEquals("20160005", usage.getIntent().getStringExtra("order_id"));
        List<String> texts = texts(usage);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("兑换地点及使用方法", "成田机场",
                "成田机场第1航站楼到达大厅 Narita Airport Terminal 1 Arrival Lobby", "羽田机场", "+81-3-6428-0888")));
        // Places keep the backend's order, with Narita listed before Haneda.
        assertTrue(texts.indexOf("成田机场") < texts.indexOf("羽田机场"));
        View points = usage.findViewById(R.id.redeem_points);
        // Places are tagged with their meeting instructions; tapping one starts an activity whose
        // extras carry that instruction.
        points.findViewWithTag("出海关后在到达大厅出口正对的时钟下等候").performClick();
        Intent arrival = shadowOf(usage).getNextStartedActivity();
        assertTrue(arrival.getExtras().toString(), arrival.getExtras().toString().contains("出海关后在到达大厅出口正对的时钟下等候"));
        ((View) points.findViewWithTag("出海关后在南翼到达大厅12号柱旁等候司机举牌").getParent()).findViewById(R.id.phone_container).performClick();
        // The call screen gets that place's own number, not the general number listed among the
        // texts.
        CallUsActivity call = follow(usage, CallUsActivity.class);
        assertEquals("+81-476-34-8000", call.getIntent().getStringExtra("phone"));
    }

    @Test
    public void travellersOfAnOrderAreListedByThePaxRule() {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        // The traveller row opens the list with the order id under the extra orderId, not order_id
        // as elsewhere.
        detail.findViewById(R.id.tourist_quantity_rl).performClick();
        QuantityActivity travellers = follow(detail, QuantityActivity.class);
        assertEquals("20160001", travellers.getIntent().getStringExtra("orderId"));
        List<String> texts = texts(travellers, R.id.passengers_container);
        // Here each traveller takes nine texts, with separate Chinese and English names, so
        // travellers start at entries 0, 9 and 18.
        assertEquals(Arrays.asList("Passenger 1", "Name / 姓名", "WANG XIAOMING / 王小明", "Chinese name / 中文姓名", "王小明",
                "English name / 英文姓名", "WANG XIAOMING", "Gender / 性别", "男"), texts.subList(0, 9));
        assertEquals(Arrays.asList("Passenger 2", "Passenger 3"), Arrays.asList(texts.get(9), texts.get(18)));
        // The child's block ends with its age, so the last two texts are the age label and 8.
        assertEquals(Arrays.asList("Child age / 儿童年龄", "8"), texts.subList(texts.size() - 2, texts.size()));
    }
}
