package cc.privarel.travel.view.product;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.SpecialActivity;
import cc.privarel.travel.view.product.activity.TourDateActivity;
import cc.privarel.travel.view.product.fragment.BookingSpecialFragment;
import cc.privarel.travel.view.product.fragment.BookingTourDateFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductDetailTest extends AppTestCase {

    static ProductDetailActivity openProduct(String id, int type) {
        IntentHelper.goProductDetail(id, type);
        ProductDetailActivity page = followFromApp(ProductDetailActivity.class);
        waitFor("product page", () -> page.productDetail != null
                && page.findViewById(R.id.loading_fragment).getVisibility() != View.VISIBLE);
        return page;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the days of the calendar in order until the picker takes one (and closes). */
    static boolean tapFirstSelectableDay(Activity picker, View view) {
        if (view instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) view;
            if (cell.isSelectable() && cell.isCurrentMonth()) {
                cell.performClick();
            }
            return picker.isFinishing();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapFirstSelectableDay(picker, ((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Chooses the tour date and the special (by its label) the way the user does. */
    static void chooseDateAndSpecial(ProductDetailActivity page, String special) {
        fragment(page, BookingTourDateFragment.class).view.performClick();
        TourDateActivity dates = follow(page, TourDateActivity.class);
        assertTrue(tapFirstSelectableDay(dates, dates.findViewById(R.id.tour_date_picker)));
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        fragment(page, BookingSpecialFragment.class).view.findViewById(R.id.special_item).performClick();
        SpecialActivity specials = follow(page, SpecialActivity.class);
        android.widget.ListView list = specials.findViewById(R.id.options_list_view);
        tapRow(list, special);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    /** Taps the row of a list that shows the text. */
    static void tapRow(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not in list");
    }

    @Test
    public void productPageShowsTheProductAndBuyOpensBooking() {
        signIn("10001", "demo");
        ProductDetailActivity page = openProduct("1001", 1);
        List<String> texts = visibleTexts(page.getWindow().getDecorView());
        System.out.println(texts);
        chooseDateAndSpecial(page, "下午场 13:00-21:00");
        TextView buy = page.findViewById(R.id.buy_btn);
        System.out.println(visibleTexts(page.getWindow().getDecorView()));
        System.out.println(buy.getText());
        buy.performClick();
        System.out.println(ShadowToast.getTextOfLatestToast());
        buy.performClick();
        BookingActivity booking = follow(page, BookingActivity.class);
        assertEquals("1001", booking.getIntent().getStringExtra("product_id"));
    }
}
