package cc.privarel.travel.view.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the order tests: the orders tab reached as a user does, and reading what it shows. */
abstract class OrderTestCase extends AppTestCase {

    /** The user's pull-down gesture on the view. */
    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 5 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 805, 0));
    }

    /** Home -> the orders tab -> pull to refresh, until the orders are shown and the header has closed. */
    static HomeActivity openOrdersTab() {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.main_tab_order_tv).performClick();
        refreshOrders(home);
        return home;
    }

    static void refreshOrders(HomeActivity home) {
        PtrFrameLayout ptr = (PtrFrameLayout) home.findViewById(R.id.order_list_fragment_ptr_frame);
        Object before = DataProvider.getInstance().get("order_groups");
        pullDown(ptr);
        frames("orders", () -> DataProvider.getInstance().get("order_groups") != before);
        frames("header closed", () -> !ptr.isRefreshing() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static ListView orderList(HomeActivity home) {
        return (ListView) home.findViewById(R.id.order_list_fragment_list_view);
    }

    /** The order ids of the list's rows (the first row is the header). */
    static List<String> rows(HomeActivity home) {
        ListView list = orderList(home);
        List<String> ids = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            ids.add(((HTOrder) list.getAdapter().getItem(i)).order_id);
        }
        return ids;
    }

    /** Scrolls the list to the row's order and taps it. */
    static View row(HomeActivity home, int position) {
        ListView list = orderList(home);
        list.setSelection(position);
        advance(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the order's row and opens the detail screen it starts, once its data is shown. */
    static OrderDetailActivity openOrder(HomeActivity home, String orderId) {
        row(home, rows(home).indexOf(orderId) + 1).performClick();
        OrderDetailActivity detail = follow(home, OrderDetailActivity.class);
        waitFor("order detail", () -> detail.getSupportFragmentManager().findFragmentById(R.id.loading_fragment)
                .getView().getVisibility() != View.VISIBLE);
        return detail;
    }

    static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    static List<String> texts(Activity activity, int id) {
        return visibleTexts(activity.findViewById(id));
    }

    /** The visible direct children of the group. */
    static List<View> children(View group) {
        List<View> result = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            View child = ((ViewGroup) group).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                result.add(child);
            }
        }
        return result;
    }

    /** A GET to the backend replacement from outside the app (another device, the supplier's scanner). */
    static String serverGet(String path) throws Exception {
        java.net.URL url = new java.net.URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path.substring(1));
        try (java.io.InputStream in = url.openConnection().getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The texts of the QR codes shown below the view, in layout order. */
    static List<String> qrTexts(View root) {
        List<String> found = new ArrayList<>();
        if (root instanceof ImageView && ((ImageView) root).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) root).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            try {
                found.add(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
            } catch (Exception notAQrCode) {
                // a logo or a photo
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(qrTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }
}
