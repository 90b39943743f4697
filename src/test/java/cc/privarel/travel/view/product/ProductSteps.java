package cc.privarel.travel.view.product;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;

import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.SpecialActivity;
import cc.privarel.travel.view.product.activity.TourDateActivity;
import cc.privarel.travel.view.product.fragment.BookingSpecialFragment;
import cc.privarel.travel.view.product.fragment.BookingTourDateFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the product and booking screens, shared by the product and booking tests. */
public abstract class ProductSteps extends AppTestCase {

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + activity);
    }

    /** Taps the days of the calendar in order until the picker takes one (and closes). */
    protected static boolean tapFirstSelectableDay(Activity picker, View view) {
        return tapFirstSelectableDay(picker, view, day -> true);
    }

    /** The same, among the days that pass the test. */
    protected static boolean tapFirstSelectableDay(Activity picker, View view, java.util.function.Predicate<java.util.Date> wanted) {
        if (view instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) view;
            if (cell.isSelectable() && cell.isCurrentMonth() && wanted.test(dayOf(cell))) {
                cell.performClick();
            }
            return picker.isFinishing();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapFirstSelectableDay(picker, ((ViewGroup) view).getChildAt(i), wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The day a calendar cell stands for (the library keeps it in the cell's tag). */
    private static java.util.Date dayOf(CalendarCellView cell) {
        try {
            java.lang.reflect.Method getDate = cell.getTag().getClass().getDeclaredMethod("getDate");
            getDate.setAccessible(true);
            return (java.util.Date) getDate.invoke(cell.getTag());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the result the started screen finished with back to the screen that started it. */
    protected static void returnResult(Activity from, Activity started) {
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Chooses the first bookable tour date on the product page. */
    protected static void chooseFirstDate(ProductDetailActivity page) {
        fragment(page, BookingTourDateFragment.class).view.performClick();
        TourDateActivity dates = follow(page, TourDateActivity.class);
        assertTrue("a date was taken", tapFirstSelectableDay(dates, dates.findViewById(R.id.tour_date_picker)));
        returnResult(page, dates);
    }

    /** Chooses the special shown with the given label on the product page. */
    protected static void chooseSpecial(ProductDetailActivity page, String label) {
        fragment(page, BookingSpecialFragment.class).view.findViewById(R.id.special_item).performClick();
        SpecialActivity specials = follow(page, SpecialActivity.class);
        tapRow((ListView) specials.findViewById(R.id.options_list_view), label);
        returnResult(page, specials);
    }

    /** Taps the row of a list that shows the text. */
    protected static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not in list");
    }

    /**
     * The buy button. The page's own smooth scroll to the booking area does not animate under
     * Robolectric, so the user scrolls down to the booking area, then taps: once the area sits
     * under the top bar the tap acts (a toast, or the next screen); else the app scrolls and the
     * user goes on.
     */
    protected static void tapBuy(ProductDetailActivity page) {
        TextView buy = page.findViewById(R.id.buy_btn);
        ScrollView page_scroll = page.findViewById(R.id.id_detail_scroll);
        for (int tap = 0; tap < 4; tap++) {
            page_scroll.scrollTo(0, page_scroll.getChildAt(0).getHeight() - page_scroll.getHeight());
            advance(Duration.ofMillis(100));
            int toasts = ShadowToast.shownToastCount();
            buy.performClick();
            advance(Duration.ofSeconds(1));
            if (ShadowToast.shownToastCount() > toasts || shadowOf(page).peekNextStartedActivity() != null) {
                return;
            }
        }
        throw new AssertionError("the buy button never acted");
    }

    /** Product 1001 (tour date + time slot), afternoon slot, the given number of adults, up to the order form. */
    protected static BookingActivity bookSkytreeAfternoon(int adults) {
        signIn("10001", "demo");
        ProductDetailActivity page = openProduct("1001", 1);
        chooseFirstDate(page);
        chooseSpecial(page, "下午场 13:00-21:00");
        for (int i = 1; i < adults; i++) {
            page.findViewById(R.id.pax_increase_button).performClick();
        }
        tapBuy(page);
        BookingActivity booking = follow(page, BookingActivity.class);
        waitFor("coupon list", () -> booking.findViewById(R.id.mask_view).getVisibility() == View.GONE);
        return booking;
    }

    /** Taps into a field, which gives it the focus (Robolectric's activity only learns that when told). */
    protected static void tapInto(Activity activity, View field) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
    }

    /** Taps into a field and types the text. */
    protected static void type(Activity activity, View field, String text) {
        tapInto(activity, field);
        ((EditText) field).setText(text);
    }

    protected static void type(Activity activity, int id, String text) {
        type(activity, activity.findViewById(id), text);
    }

    /** The app's server setting, "https://127.0.0.1:<port>/". */
    protected static String server() {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    /** The parameters of the last request the app sent to the path. */
    protected static com.alibaba.fastjson.JSONObject lastSent(String path) {
        java.util.List<com.alibaba.fastjson.JSONObject> sent = backend.requests(path);
        assertTrue("nothing sent to " + path, !sent.isEmpty());
        return sent.get(sent.size() - 1).getJSONObject("params");
    }

    /** GET on the backend replacement, as a check of its state. */
    protected static String backendGet(String pathAndQuery) throws Exception {
        URL url = new URL(server() + pathAndQuery.substring(1));
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
