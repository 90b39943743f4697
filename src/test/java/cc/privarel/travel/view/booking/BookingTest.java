package cc.privarel.travel.view.booking;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.booking.activity.ContactActivity;
import cc.privarel.travel.view.booking.activity.OptionSelectionActivity;
import cc.privarel.travel.view.booking.activity.PaxActivity;
import cc.privarel.travel.view.booking.fragment.BookingContactFragment;
import cc.privarel.travel.view.booking.fragment.BookingPaxFragment;
import cc.privarel.travel.view.booking.fragment.PaxEnumFieldEditFragment;
import cc.privarel.travel.view.booking.fragment.PaxTextFieldEditFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.product.ProductSteps;

import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends ProductSteps {

    @Test
    public void explore() throws Exception {
        BookingActivity booking = bookSkytreeAfternoon();
        fragment(booking, BookingPaxFragment.class).getChildFragmentManager().getFragments().get(0).getView().performClick();
        PaxActivity pax = follow(booking, PaxActivity.class);
        List<PaxTextFieldEditFragment> texts = new java.util.ArrayList<>();
        PaxEnumFieldEditFragment gender = null;
        for (android.support.v4.app.Fragment f : pax.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaxTextFieldEditFragment) texts.add((PaxTextFieldEditFragment) f);
            if (f instanceof PaxEnumFieldEditFragment) gender = (PaxEnumFieldEditFragment) f;
        }
        pax.findViewById(R.id.head_save).performClick();
        System.out.println("dialog " + visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) texts.get(0).getView().findViewById(R.id.text_edit_field_et)).setText("王小明");
        ((EditText) texts.get(1).getView().findViewById(R.id.text_edit_field_et)).setText("WANG XIAOMING");
        gender.getView().performClick();
        OptionSelectionActivity options = follow(pax, OptionSelectionActivity.class);
        tapRow((ListView) options.findViewById(R.id.options_list_view), "男");
        returnResult(pax, options);
        pax.findViewById(R.id.head_save).performClick();
        System.out.println("pax finishing " + pax.isFinishing());
        returnResult(booking, pax);
        System.out.println(visibleTexts(booking.getWindow().getDecorView()));
        fragment(booking, BookingContactFragment.class).getView().findViewById(R.id.contact_item).performClick();
        ContactActivity contact = follow(booking, ContactActivity.class);
        System.out.println(visibleTexts(contact.getWindow().getDecorView()));
        type(contact, R.id.contact_edit_phone, "13800138000");
        type(contact, R.id.contact_edit_email, "demo@privarel.cc");
        contact.findViewById(R.id.head_save).performClick();
        System.out.println("contact finishing " + contact.isFinishing());
        returnResult(booking, contact);
        System.out.println(visibleTexts(booking.getWindow().getDecorView()));
        booking.findViewById(R.id.btn_commit).performClick();
        waitFor("payment", () -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println(ShadowToast.getTextOfLatestToast());
        System.out.println(shadowOf(booking).getNextStartedActivity());
        System.out.println(backendGet("/appV2/orderListWithGroup?customer_id=10001"));
    }
}
