package cc.privarel.travel.view.order;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.*;
import cc.privarel.travel.view.common.activity.*;

import static org.robolectric.Shadows.shadowOf;

public class ExploreVoucherTest extends AppTestCase {

    static void step(String name, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.out.println("FAIL " + name + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("cc.privarel")) System.out.println("   at " + e);
            }
            Throwable c = t.getCause();
            while (c != null) { System.out.println("  CAUSE " + c); for (StackTraceElement e : c.getStackTrace()) if (e.getClassName().startsWith("cc.privarel")) System.out.println("   at " + e); c = c.getCause(); }
        }
    }

    @Test
    public void explore() {
        signIn("10001", "demo");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.main_tab_order_tv).performClick();
        View ptr = home.findViewById(R.id.order_list_fragment_ptr_frame);
        OrderListTest.pullDown(ptr);
        OrderListTest.frames("orders", () -> DataProvider.getInstance().get("order_groups") != null);
        OrderListTest.frames("closed", () -> !((in.srain.cube.views.ptr.PtrFrameLayout) ptr).isRefreshing() && shadowOf(android.os.Looper.getMainLooper()).isIdle());
        ListView list = (ListView) home.findViewById(R.id.order_list_fragment_list_view);
        list.setSelection(3);
        advance(Duration.ofMillis(500));
        System.out.println("LIST " + visibleTexts(list));
        final OrderDetailActivity[] d = new OrderDetailActivity[1];
        step("detail", () -> {
            // row of 20160001 is the last one
            View row = null;
            for (int i = 0; i < list.getChildCount(); i++) if (visibleTexts(list.getChildAt(i)).contains("20160001")) row = list.getChildAt(i);
            row.performClick();
            d[0] = follow(home, OrderDetailActivity.class);
            waitFor("detail", () -> d[0].findViewById(R.id.view_buy).getVisibility() == View.VISIBLE);
            advance(Duration.ofSeconds(1));
            System.out.println("DETAIL " + visibleTexts(d[0].getWindow().getDecorView()));
        });
        step("voucher item", () -> {
            View items = d[0].findViewById(R.id.item_layout);
            System.out.println("ITEMS " + visibleTexts(items));
            ((android.view.ViewGroup) items).getChildAt(0).performClick();
            VoucherDetailActivity v = follow(d[0], VoucherDetailActivity.class);
            System.out.println("VOUCHER " + visibleTexts(v.getWindow().getDecorView()));
        });
        step("quantity", () -> {
            d[0].findViewById(R.id.tourist_quantity_rl).performClick();
            QuantityActivity q = follow(d[0], QuantityActivity.class);
            System.out.println("QTY " + visibleTexts(q.getWindow().getDecorView()));
        });
        step("service", () -> {
            d[0].findViewById(R.id.view_dial_location_ll).performClick();
            CallLocalActivity c = follow(d[0], CallLocalActivity.class);
            System.out.println("CALL " + visibleTexts(c.getWindow().getDecorView()));
            d[0].findViewById(R.id.online_service_rl).performClick();
            System.out.println("IM " + shadowOf(d[0]).getNextStartedActivity().getExtras());
        });
        step("voucher card", () -> {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderVoucherActivity.class).putExtra("order_id", "20160001");
            OrderVoucherActivity a = launch(OrderVoucherActivity.class, i);
            waitFor("card", () -> a.findViewById(R.id.passengers_container) != null && ((android.view.ViewGroup) a.findViewById(R.id.passengers_container)).getChildCount() > 0);
            System.out.println("CARD " + visibleTexts(a.getWindow().getDecorView()));
        });
        step("comment", () -> {
            d[0].findViewById(R.id.btn_pay).performClick();
            ShowOrderDetailActivity s = follow(d[0], ShowOrderDetailActivity.class);
            System.out.println("SHOW " + visibleTexts(s.getWindow().getDecorView()));
        });
        step("pdfs", () -> {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderVoucherMultiPDFsActivity.class);
            i.putStringArrayListExtra("voucher_pdf_files", new java.util.ArrayList<>(java.util.Arrays.asList("voucher-20160001-1.pdf", "voucher-20160001-2.pdf")));
            i.putExtra("order_id", "20160001").putExtra("voucher_base_url", "https://127.0.0.1:18089/files/vouchers/");
            OrderVoucherMultiPDFsActivity m = launch(OrderVoucherMultiPDFsActivity.class, i);
            System.out.println("PDFS " + visibleTexts(m.getWindow().getDecorView()));
            ((android.view.ViewGroup) m.findViewById(R.id.pdf_list_container)).getChildAt(1).performClick();
            PDFViewActivity p = follow(m, PDFViewActivity.class);
            waitFor("pdf", () -> backend.requests("/files/vouchers/voucher-20160001-2.pdf").size() == 1);
            advance(Duration.ofSeconds(2));
            System.out.println("PDF " + visibleTexts(p.getWindow().getDecorView()) + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        });
        step("uncomment", () -> {
            list.setSelection(0);
            advance(Duration.ofMillis(500));
            list.getChildAt(0).performClick();
            UnCommentOrderListActivity u = follow(home, UnCommentOrderListActivity.class);
            advance(Duration.ofMillis(500));
            System.out.println("UNCOMMENT " + visibleTexts(u.getWindow().getDecorView()));
        });
    }
}
