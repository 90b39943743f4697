package cc.privarel.travel.view.order;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.order.activity.SelectPayModeDialogActivity;

import static org.robolectric.Shadows.shadowOf;

public class OrderListTest extends AppTestCase {

    /** Runs the main looper frame by frame (16 ms of clock a frame), as a device would, until the condition holds. */
    static void frames(String what, BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 100 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The user's pull-down on the view, then waits until its header has closed again. */
    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 5 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 805, 0));
    }

    @Test
    public void explore() {
        signIn("10001", "demo");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.main_tab_order_tv).performClick();
        View ptr = home.findViewById(R.id.order_list_fragment_ptr_frame);
        System.out.println("PTR " + ptr.getWidth() + "x" + ptr.getHeight());
        pullDown(ptr);
        frames("orders", () -> DataProvider.getInstance().get("order_groups") != null);
        frames("header closed", () -> ((in.srain.cube.views.ptr.PtrFrameLayout) ptr).isRefreshing() == false && shadowOf(Looper.getMainLooper()).isIdle());
        advance(Duration.ofSeconds(3));
        ListView list = (ListView) home.findViewById(R.id.order_list_fragment_list_view);
        System.out.println("COUNT " + list.getAdapter().getCount());
        System.out.println("TEXTS " + visibleTexts(list));
        home.findViewById(R.id.order_list_btn_unpaid).performClick();
        advance(Duration.ofSeconds(1));
        System.out.println("TEXTS " + visibleTexts(list));
        list.getChildAt(1).performClick();
        Intent toDetail = shadowOf(home).peekNextStartedActivity();
        System.out.println("TODETAIL " + toDetail.getExtras());
        OrderDetailActivity detail = follow(home, OrderDetailActivity.class);
        waitFor("detail", () -> detail.btnAction.getVisibility() == View.VISIBLE && detail.btnAction.getText().length() > 0);
        advance(Duration.ofSeconds(1));
        System.out.println("DETAIL " + visibleTexts(detail.getWindow().getDecorView()));
        detail.findViewById(R.id.btn_pay).performClick();
        SelectPayModeDialogActivity pay = follow(detail, SelectPayModeDialogActivity.class);
        System.out.println("PAY " + visibleTexts(pay.getWindow().getDecorView()));
        pay.findViewById(R.id.wxpay).performClick();
        pay.findViewById(R.id.go_pay).performClick();
        waitFor("pay request", () -> backend.requests("/pay/20160004/payment_method/weixinpay_app/format/json").size() == 1);
        advance(Duration.ofSeconds(1));
        System.out.println("PAYNEXT " + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() + " " + shadowOf(pay).peekNextStartedActivity() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("ORDERSTATUS " + backend.requests("/pay/20160004/payment_method/weixinpay_app/format/json"));
        detail.btnAction.performClick();
        waitFor("confirm", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        System.out.println("CONFIRM " + shadowOf(dialog).getMessage());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("cancelled", detail::isFinishing);
        System.out.println("RESULT " + shadowOf(detail).getResultCode() + " " + shadowOf(detail).getResultIntent().getExtras());
        System.out.println("MSG " + shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getMessage());
        shadowOf(home).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor("reload", () -> backend.requests("/appV2/orderListWithGroup").size() == 2);
        advance(Duration.ofSeconds(2));
        System.out.println("AFTER " + visibleTexts(list));
    }
}
