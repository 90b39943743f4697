/*
 * Exercises the orders tab and the order detail against the test backend: the grouped list and its
 * filter buttons, the logged-out state, signing in and out while home stays alive, a failed load,
 * and the cancel, return, review and payment flows. Most tests sign in, open the tab through
 * inherited helpers and read rows by order id or by visible texts. When a detail screen finishes
 * with data_changed, the test hands its result back to home with receiveResult. It then waits for
 * the stored order groups object to be replaced, which marks the reload. Backend request logs show
 * which calls were made, and how many.
 */
package cc.privarel.travel.view.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.order.activity.SelectPayModeDialogActivity;
import cc.privarel.travel.view.order.activity.ShowOrderDetailActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;
import cc.privarel.travel.wxapi.WXPayEntryActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The orders tab, the order detail (cancel, return, express receipt), paying an unpaid order. */
public class OrderListTest extends OrderTestCase {

    @Test
    public void ordersTabGroupsTheCustomersOrders() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        // rows lists the order ids in screen order, while the row indexes also count a header row
        // at 0, so 20160003, second in rows, is row 2.
        assertEquals(Arrays.asList("20160004", "20160003", "20160001", "20160005", "20160002"), rows(home));
        assertEquals(Arrays.asList("有3张优惠券向你招手", "3"), visibleTexts(row(home, 0)));
        assertEquals(Arrays.asList("20160003", "银座久兵卫 到店快捷买单", "总价￥655", "付款成功"), visibleTexts(row(home, 2)));

        // Each filter button narrows the same loaded groups: unpaid leaves one order, unused three
        // and refund none.
        home.findViewById(R.id.order_list_btn_unpaid).performClick();
        assertEquals(Collections.singletonList("20160004"), rows(home));
        assertEquals(Arrays.asList("20160004", "曼谷大皇宫+卧佛寺中文一日游"), visibleTexts(row(home, 1)).subList(0, 2));
        assertEquals("待付款", visibleTexts(row(home, 1)).get(3));
        home.findViewById(R.id.order_list_btn_unused).performClick();
        assertEquals(Arrays.asList("20160003", "20160001", "20160005"), rows(home));
        home.findViewById(R.id.order_list_btn_refund).performClick();
        assertEquals(Collections.emptyList(), rows(home));
        // With no refund orders the only row is the empty-state message.
        assertEquals(Collections.singletonList("您没有退款订单。"), visibleTexts(row(home, 0)));
    }

    @Test
    public void loggedOutOrdersTabOffersLoginAndLoadsNothing() {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.main_tab_order_tv).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_order_list_login_bar).getVisibility());
        assertEquals(Arrays.asList("登录后查看订单", "登录"), visibleTexts(home.findViewById(R.id.empty_order)));
        assertEquals(View.INVISIBLE, orderList(home).getVisibility());
        pullDown(home.findViewById(R.id.order_list_fragment_ptr_frame));
        // Frames run for one real second, so any list request has time to reach the backend before
        // the count is read.
        long until = System.currentTimeMillis() + 1000;
        frames("a second", () -> System.currentTimeMillis() > until);
        assertEquals(0, backend.requests("/appV2/orderListWithGroup").size());
    }

    @Test
    public void signingInFromTheOrdersTabOrTheProfileShowsTheOrders() {
        // Built with a controller rather than launch, so the test can pause and resume home around
        // each sign-in, as happens when another screen covers it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.main_tab_order_tv).performClick();
        home.findViewById(R.id.empty_order_list_login_btn).performClick();
        // Login starts for a result, and the same intent is passed back below with RESULT_OK as
        // though login had finished.
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        controller.pause();
        signIn("10001", "demo");
        // The result arrives while home is paused and before resume, the order Android uses when a
        // started screen returns.
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        controller.resume();
        waitFor("orders", () -> orderList(home).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("20160004", "20160003", "20160001", "20160005", "20160002"), rows(home));

        AccountManager.getInstance().logout();
        // After logout, a pause and a resume alone must hide the list.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, orderList(home).getVisibility());
        home.findViewById(R.id.main_tab_user_tv).performClick();
        home.findViewById(R.id.user_header).performClick();
        // From the profile, the header opens login without a result, so the orders appear only
        // after resuming and tapping the tab.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        signIn("10001", "demo");
        controller.resume();
        home.findViewById(R.id.main_tab_order_tv).performClick();
        waitFor("orders again", () -> orderList(home).getVisibility() == View.VISIBLE);
        assertEquals(5, rows(home).size());
    }

    @Test
    public void customerWithoutOrdersSeesNoneOfTheLastCustomersOrders() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        assertEquals(5, rows(home).size());
        AccountManager.getInstance().logout();
        // The second customer has no orders, so after the refresh the list must hide rather than
        // keep the first customer's five rows.
        signIn("10002", "小红");
        refreshOrders(home);
        assertEquals(View.INVISIBLE, orderList(home).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_order).getVisibility());
    }

    /** A list load that fails while the server is unreachable ends the pull and does not block the next load. */
    @Test
    public void failedLoadDoesNotBlockTheNextOne() {
        signIn("10001", "demo");
        // A second home screen is launched while signed in, and its tab pulls to refresh while the
        // backend is down.
        HomeActivity offline = launch(HomeActivity.class, new Intent());
        offline.findViewById(R.id.main_tab_order_tv).performClick();
        PtrFrameLayout ptr = (PtrFrameLayout) offline.findViewById(R.id.order_list_fragment_ptr_frame);
        // The finally block brings the backend back even if the wait fails, so later steps do not
        // run against a server that is down.
        backend.setDown(true);
        try {
            pullDown(ptr);
            // The wait ends only when the list is hidden, the pull has stopped refreshing and the
            // main looper has no pending work, which means the failure handling has fully run.
            frames("failed load ended", () -> orderList(offline).getVisibility() != View.VISIBLE && !ptr.isRefreshing()
                    && shadowOf(Looper.getMainLooper()).isIdle());
        } finally {
            backend.setDown(false);
        }

        HomeActivity home = openOrdersTab();
        assertEquals(5, rows(home).size());
    }

    @Test
    public void cancellingAnUnpaidOrderReloadsTheList() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        home.findViewById(R.id.order_list_btn_unpaid).performClick();
        OrderDetailActivity detail = openOrder(home, "20160004");
        // containsAll ignores order and any other texts on the screen.
        assertTrue(texts(detail).containsAll(Arrays.asList("订单号:20160004", "曼谷大皇宫+卧佛寺中文一日游", "待付款", "取消订单", "去支付")));

        // On an unpaid order the action button cancels, and confirm accepts the question asked
        // first.
        detail.btnAction.performClick();
        confirm("取消本订单？");
        waitFor("cancelled", detail::isFinishing);
        assertEquals("订单取消成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The cancel request body nests order_id inside a params object.
        assertEquals("20160004", backend.requests("/appV2/cancelOrder").get(0).getJSONObject("params").getString("order_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("data_changed", false));

        // The current groups object is kept so the wait can spot the reload by identity, once a
        // new object is stored under the same key.
        Object groups = DataProvider.getInstance().get("order_groups");
        shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor("list reloaded", () -> DataProvider.getInstance().get("order_groups") != groups);
        assertEquals(Collections.emptyList(), rows(home));
        assertEquals(Collections.singletonList("您没有未支付订单。"), visibleTexts(row(home, 0)));
    }

    @Test
    public void cancelRefusedByTheServerKeepsTheOrderOpen() throws Exception {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        OrderDetailActivity detail = openOrder(home, "20160004");
        // Meanwhile the order was cancelled on another device.
        serverGet("/appV2/cancelOrder?order_id=20160004&customer_id=10001");
        detail.btnAction.performClick();
        confirm("取消本订单？");
        waitFor("answer", () -> "订单取消失败！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The refused cancel leaves the detail screen open.
        assertFalse(detail.isFinishing());
        assertEquals(2, backend.requests("/appV2/cancelOrder").size());
    }

    @Test
    public void returningAShippedOrderShowsTheServersAnswer() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        OrderDetailActivity detail = openOrder(home, "20160001");
        // On a shipped order the same action button offers a return instead of a cancel.
        assertEquals("申请退订", detail.btnAction.getText().toString());
        detail.btnAction.performClick();
        confirm("申请退订本订单？");
        waitFor("returned", detail::isFinishing);
        // The server's answer to the return is shown as a toast.
        assertEquals("退货申请已提交，客服将在1个工作日内处理", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("data_changed", false));
        Object groups = DataProvider.getInstance().get("order_groups");
        shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor("list reloaded", () -> DataProvider.getInstance().get("order_groups") != groups);
        // After the reload, the refund filter lists the returned order.
        home.findViewById(R.id.order_list_btn_refund).performClick();
        assertEquals(Collections.singletonList("20160001"), rows(home));
    }

    @Test
    public void expressOrderShowsItsReceiptAndOffersAReview() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        OrderDetailActivity detail = openOrder(home, "20160003");
        // Opening an express order fetches its receipt exactly once.
        assertEquals(1, backend.requests("/appV2/expressOrderTicket").size());
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("订单号:20160003", "银座久兵卫 到店快捷买单",
                "订单号：20160003", "实付金额: 655人民币", "去晒单")));
        // The action button is hidden here, and btn_pay opens the review screen with the order as
        // a serializable extra.
        assertEquals(View.GONE, detail.btnAction.getVisibility());
        detail.findViewById(R.id.btn_pay).performClick();
        ShowOrderDetailActivity review = follow(detail, ShowOrderDetailActivity.class);
        assertEquals("20160003", ((HTOrder) review.getIntent().getSerializableExtra("order")).order_id);
    }

    @Test
    public void payingAnUnpaidOrderWithWeChatStaysUnpaid() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        OrderDetailActivity detail = openOrder(home, "20160004");
        detail.findViewById(R.id.btn_pay).performClick();
        SelectPayModeDialogActivity pay = follow(detail, SelectPayModeDialogActivity.class);
        // The pay sheet gets the order's pay path as its url extra.
        assertEquals("/pay/20160004", pay.getIntent().getStringExtra("url"));
        pay.findViewById(R.id.wxpay).performClick();
        pay.findViewById(R.id.go_pay).performClick();
        // The WeChat request path is the order's pay path followed by weixinpay_app; exactly one
        // such request must be sent.
        waitFor("pay request", () -> backend.requests("/pay/20160004/payment_method/weixinpay_app/format/json").size() == 1);
        // The WeChat answer arrives as an activity started from the application context, which is
        // then opened; after the toast above, no notify request reaches the backend.
        waitFor("WeChat answer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        followFromApp(WXPayEntryActivity.class);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.requests("/pay/20160004/notify").size());
    }

    @Test
    public void payingWithoutAMethodAsksForOne() {
        signIn("10001", "demo");
        // An empty payment_method extra leaves no method chosen, so the first tap on go_pay only
        // prompts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPayModeDialogActivity.class)
                .putExtra("url", "/pay/20160004").putExtra("payment_method", "");
        SelectPayModeDialogActivity pay = launch(SelectPayModeDialogActivity.class, intent);
        pay.findViewById(R.id.go_pay).performClick();
        assertEquals("请先选择支付方式。", ShadowToast.getTextOfLatestToast());
        // A second passes to show that no request follows the prompt.
        advance(Duration.ofSeconds(1));
        assertEquals(0, backend.requests("/pay/20160004/payment_method/alipay_app/format/json").size());
        pay.findViewById(R.id.alipay).performClick();
        pay.findViewById(R.id.go_pay).performClick();
        waitFor("pay request", () -> backend.requests("/pay/20160004/payment_method/alipay_app/format/json").size() == 1);
        // The Alipay answer shows as a toast, which ends the wait.
        waitFor("Alipay answer", () -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Confirms the dialog DialogHelper shows with the message. */
    static void confirm(String message) {
        // The dialog may not exist yet when the click returns, so this waits for it before
        // checking the message.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The positive button is the one that confirms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
