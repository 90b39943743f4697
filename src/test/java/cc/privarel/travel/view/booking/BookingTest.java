/*
 * Drives the booking flow through Robolectric on top of the product steps. Each test opens the
 * booking form with bookSkytreeAfternoon and a ticket count, then fills travellers and the contact
 * on their own screens. A sub-screen is reached by a click in the form, caught with follow, and
 * its result handed back with returnResult, so a save must finish that screen before the form can
 * see the result. Checks cover the pay button's total, toasts and dialogs, the bodies the app sent
 * to the test backend, and the order as the backend's order list then reports it.
 */
package cc.privarel.travel.view.booking;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.view.booking.activity.BookingActivity;
import cc.privarel.travel.view.booking.activity.ContactActivity;
import cc.privarel.travel.view.booking.activity.OptionSelectionActivity;
import cc.privarel.travel.view.booking.activity.PaxActivity;
import cc.privarel.travel.view.booking.activity.SelectAndValidateCouponActivity;
import cc.privarel.travel.view.booking.fragment.BookingContactFragment;
import cc.privarel.travel.view.booking.fragment.BookingPaxFragment;
import cc.privarel.travel.view.booking.fragment.BookingPaymentMethodFragment;
import cc.privarel.travel.view.booking.fragment.PaxEnumFieldEditFragment;
import cc.privarel.travel.view.booking.fragment.PaxTextFieldEditFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.product.ProductSteps;
import cc.privarel.travel.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order form and submit, traveller, recent travellers, contact, coupons, payment, WeChat's answer. */
public class BookingTest extends ProductSteps {

    /**
     * The commit button carries the total together with the pay label, so one text check covers
     * price and label, e.g. "￥150去支付" for one ticket.
     */
    private static String payButton(BookingActivity booking) {
        return ((TextView) booking.findViewById(R.id.btn_commit)).getText().toString();
    }

    private static List<String> texts(Activity activity) {
        // Reads the whole window's decor view, so texts drawn by fragments hosted in the activity
        // are included.
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static PaxActivity openPassenger(BookingActivity booking, int index) {
        // Traveller rows are the pax fragment's child fragments in index order; clicking the row's
        // root view opens the traveller screen for that index.
        fragment(booking, BookingPaxFragment.class).getChildFragmentManager().getFragments().get(index).getView().performClick();
        PaxActivity pax = follow(booking, PaxActivity.class);
        // The -1 default makes a missing "passenger_idx" extra fail for every valid index.
        assertEquals(index, pax.getIntent().getIntExtra("passenger_idx", -1));
        return pax;
    }

    /**
     * Collects the edit text of each PaxTextFieldEditFragment in fragment-manager order; callers
     * type the Chinese name into element 0 and the English name into element 1.
     */
    private static List<View> textFields(PaxActivity pax) {
        List<View> fields = new ArrayList<>();
        for (Fragment f : pax.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaxTextFieldEditFragment) {
                fields.add(f.getView().findViewById(R.id.text_edit_field_et));
            }
        }
        return fields;
    }

    private static void chooseGender(PaxActivity pax, String gender) {
        // Clicks the enum field fragment that fragment() finds, checks the option screen's "choose
        // gender" title, taps the row and hands the choice back to the traveller screen.
        fragment(pax, PaxEnumFieldEditFragment.class).getView().performClick();
        OptionSelectionActivity options = follow(pax, OptionSelectionActivity.class);
        assertEquals("选择性别", ((TextView) options.findViewById(R.id.options_title)).getText().toString());
        tapRow((ListView) options.findViewById(R.id.options_list_view), gender);
        returnResult(pax, options);
    }

    private static void enterPassenger(BookingActivity booking, int index, String zh, String en) {
        PaxActivity pax = openPassenger(booking, index);
        type(pax, textFields(pax).get(0), zh);
        type(pax, textFields(pax).get(1), en);
        chooseGender(pax, "男");
        // Save must pass validation and finish the screen; if a field were rejected the screen
        // would stay open and the next assertion would fail.
        pax.findViewById(R.id.head_save).performClick();
        assertTrue(pax.isFinishing());
        returnResult(booking, pax);
    }

    private static void enterContact(BookingActivity booking, String phone, String email) {
        fragment(booking, BookingContactFragment.class).getView().findViewById(R.id.contact_item).performClick();
        ContactActivity contact = follow(booking, ContactActivity.class);
        // Both fields are typed before save, since the contact screen checks phone and email
        // together.
        type(contact, R.id.contact_edit_phone, phone);
        type(contact, R.id.contact_edit_email, email);
        contact.findViewById(R.id.head_save).performClick();
        assertTrue(contact.isFinishing());
        returnResult(booking, contact);
    }

    private static String dialogText() {
        // Joins the visible texts of the most recent dialog into one string, so callers can test
        // for a message with contains; it needs a dialog to have been shown.
        return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /** The customer's newest order, as the backend holds it. */
    private static JSONObject latestOrder() throws Exception {
        // Reads customer 10001's order list from the backend and takes element 0 of data.orders.
        return JSON.parseObject(backendGet("/appV2/orderListWithGroup?customer_id=10001"))
                .getJSONObject("data").getJSONArray("orders").getJSONObject(0);
    }

    @Test
    public void orderIsPricedByTheBackendAndAlipayAnswersUnpaid() throws Exception {
        // One ticket prices the order at 150 before any details are entered.
        BookingActivity booking = bookSkytreeAfternoon(1);
        assertEquals("￥150去支付", payButton(booking));
        // Committing with no traveller shows the empty Chinese-name toast and leaves the button
        // enabled, so the user can fill the form and commit again.
        booking.findViewById(R.id.btn_commit).performClick();
        assertEquals("出行人中文姓名不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(booking.findViewById(R.id.btn_commit).isEnabled());

        enterPassenger(booking, 0, "王小明", "WANG XIAOMING");
        enterContact(booking, "13800138000", "demo@privarel.cc");
        List<String> form = texts(booking);
        // The contact row shows phone and email joined by " / "; the whole text list is the
        // failure message.
        assertTrue(form.toString(), form.contains("王小明") && form.contains("13800138000 / demo@privarel.cc"));
        booking.findViewById(R.id.btn_commit).performClick();
        // Alipay answers asynchronously, so the test waits for its cancelled toast before it reads
        // what was sent; after that the app goes on to the home screen.
        waitFor("Alipay's answer", () -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        follow(booking, HomeActivity.class);
        JSONObject sent = lastSent("/appV2/addOrder");
        // The addOrder body carries the payment method, a quantities map from a key to the count
        // of one ticket, and travellers keyed by their index as strings.
        assertEquals("alipay_app", sent.getString("payment_method"));
        assertEquals("12", sent.getString("special_code"));
        assertEquals("1", sent.getJSONObject("quantities").getString("2"));
        assertEquals("王小明", sent.getJSONObject("passengers").getJSONObject("0").getString("zh_name"));
        JSONObject order = latestOrder();
        // Exactly one pay request must have reached the backend for this order with the Alipay
        // method, and the order stays at 150 and awaits payment.
        assertEquals(1, backend.requests("/pay/" + order.getString("order_id") + "/payment_method/alipay_app/format/json").size());
        assertEquals("1001", order.getString("product_id"));
        assertEquals("150", order.getString("total"));
        assertEquals("待付款", order.getString("status_name"));
    }

    @Test
    public void travellerFormRefusesEmptyAndMalformedFieldsAndRemembersTheTraveller() {
        // Two tickets give two traveller rows, so the second row can use the first traveller once
        // he is saved.
        BookingActivity booking = bookSkytreeAfternoon(2);
        PaxActivity pax = openPassenger(booking, 0);
        // The recent-travellers button stays hidden while no traveller has been saved.
        assertFalse(pax.findViewById(R.id.recent_pax).isShown());
        tapInto(pax, textFields(pax).get(0));
        pax.findViewById(R.id.head_save).performClick();
        assertTrue(dialogText().contains("内容输入不正确，请检查标红的内容！"));
        ShadowDialog.getLatestDialog().dismiss();
        type(pax, textFields(pax).get(0), "王小明");
        // A Chinese name in the English-name field must be refused: save leaves the screen open.
        type(pax, textFields(pax).get(1), "王小明");
        chooseGender(pax, "男");
        pax.findViewById(R.id.head_save).performClick();
        assertFalse(pax.isFinishing());
        // Replacing only the English name is enough for the save to pass and finish the screen.
        type(pax, textFields(pax).get(1), "WANG XIAOMING");
        pax.findViewById(R.id.head_save).performClick();
        assertTrue(pax.isFinishing());
        returnResult(booking, pax);
        assertTrue(texts(booking).contains("王小明"));

        PaxActivity second = openPassenger(booking, 1);
        // After the first save the second traveller's screen offers the saved traveller in its
        // recent list.
        second.findViewById(R.id.recent_pax).performClick();
        OptionSelectionActivity recent = follow(second, OptionSelectionActivity.class);
        tapRow((ListView) recent.findViewById(R.id.options_list_view), "王小明");
        returnResult(second, recent);
        // Picking him fills the English name and the gender from what was saved.
        assertEquals("WANG XIAOMING", ((TextView) textFields(second).get(1)).getText().toString());
        assertTrue(texts(second).contains("男"));
    }

    @Test
    public void travellerFormSavedBeforeAnyFieldIsTappedShowsWhatIsWrong() {
        // Saving a form nobody has touched shows the same error dialog as a touched empty field
        // and keeps the screen open.
        BookingActivity booking = bookSkytreeAfternoon(1);
        PaxActivity pax = openPassenger(booking, 0);
        pax.findViewById(R.id.head_save).performClick();
        assertTrue(dialogText().contains("内容输入不正确，请检查标红的内容！"));
        assertFalse(pax.isFinishing());
    }

    @Test
    public void contactFormChecksPhoneAndEmailAndIsRemembered() {
        BookingActivity booking = bookSkytreeAfternoon(1);
        fragment(booking, BookingContactFragment.class).getView().findViewById(R.id.contact_item).performClick();
        ContactActivity contact = follow(booking, ContactActivity.class);
        // The contact screen opens already showing a "demo" text before anything is typed.
        assertTrue(texts(contact).contains("demo"));
        type(contact, R.id.contact_edit_phone, "13800138000");
        // An email with nothing after "@" is refused with the contact-details dialog while the
        // phone is valid.
        type(contact, R.id.contact_edit_email, "demo@");
        contact.findViewById(R.id.head_save).performClick();
        assertTrue(dialogText().contains("请正确填写联系人信息"));
        assertFalse(contact.isFinishing());
        type(contact, R.id.contact_edit_email, "demo@privarel.cc");
        contact.findViewById(R.id.head_save).performClick();
        assertTrue(contact.isFinishing());
        returnResult(booking, contact);
        assertTrue(texts(booking).contains("13800138000 / demo@privarel.cc"));

        // Reopening through the contact save button shows the email saved a moment ago, so the
        // contact is remembered.
        fragment(booking, BookingContactFragment.class).getView().findViewById(R.id.contact_save).performClick();
        ContactActivity again = follow(booking, ContactActivity.class);
        assertEquals("demo@privarel.cc", ((TextView) again.findViewById(R.id.contact_edit_email)).getText().toString());
    }

    @Test
    public void chosenCouponLowersWhatIsPaidAndTheOrder() throws Exception {
        BookingActivity booking = bookSkytreeAfternoon(2);
        // Two tickets at 150 each give 300; the coupon row reads "2张".
        assertEquals("￥300去支付", payButton(booking));
        assertTrue(texts(booking).contains("2张"));
        booking.findViewById(R.id.coupon_item_container).performClick();
        SelectAndValidateCouponActivity coupons = follow(booking, SelectAndValidateCouponActivity.class);
        List<String> listed = visibleTexts(coupons.findViewById(R.id.coupon_list_ll));
        assertTrue(listed.toString(), listed.contains("满200减50") && listed.contains("东京指定商品9折，最高减100"));
        // Tapping the coupon item that fragment() finds picks it and finishes the coupon screen at
        // once; the later "-￥50元" check shows it is the 200-minus-50 coupon.
        fragment(coupons, cc.privarel.travel.view.booking.fragment.CouponItemFragment.class).getView().performClick();
        assertTrue(coupons.isFinishing());
        returnResult(booking, coupons);
        assertTrue(texts(booking).contains("-￥50元"));
        // The discount comes off the total: 300 - 50 = 250.
        assertEquals("￥250去支付", payButton(booking));

        enterPassenger(booking, 0, "王小明", "WANG XIAOMING");
        enterPassenger(booking, 1, "李小红", "LI XIAOHONG");
        enterContact(booking, "13800138000", "demo@privarel.cc");
        booking.findViewById(R.id.btn_commit).performClick();
        waitFor("Alipay's answer", () -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        // The order names the chosen coupon by id, and the backend's order total is the discounted
        // 250, not 300.
        assertEquals("1", lastSent("/appV2/addOrder").getJSONObject("coupon_info").getString("coupon_id"));
        assertEquals("250", latestOrder().getString("total"));
    }

    @Test
    public void typedCouponCodeIsCheckedByTheRules() {
        BookingActivity booking = bookSkytreeAfternoon(1);
        booking.findViewById(R.id.coupon_item_container).performClick();
        SelectAndValidateCouponActivity coupons = follow(booking, SelectAndValidateCouponActivity.class);
        // Submitting with an empty code leaves the loading view hidden, so no check is started.
        coupons.findViewById(R.id.submit_tv).performClick();
        assertEquals(View.GONE, coupons.findViewById(R.id.loading).getVisibility());
        type(coupons, R.id.input_coupon_et, "SPRING30");
        coupons.findViewById(R.id.submit_tv).performClick();
        // The refusal comes back asynchronously; the hidden loading view marks that the answer has
        // been handled.
        waitFor("refusal", () -> coupons.findViewById(R.id.loading).getVisibility() == View.GONE);
        // The expired code gets a dialog with both the failure title and the expired reason, and
        // the screen stays open.
        assertTrue(dialogText(), dialogText().contains("验证失败") && dialogText().contains("优惠券已过期"));
        assertFalse(coupons.isFinishing());
        // The dialog is dismissed before the next code is typed, so the later wait is on the new
        // answer alone.
        ShadowDialog.getLatestDialog().dismiss();
        type(coupons, R.id.input_coupon_et, "PRIVAREL20");
        coupons.findViewById(R.id.submit_tv).performClick();
        waitFor("the code to be taken", coupons::isFinishing);
        // The accepted code is the one the app sent to validateCoupon; its result lowers one
        // ticket's 150 by 20 to 130.
        assertEquals("PRIVAREL20", lastSent("/appV2/validateCoupon").getString("coupon_code"));
        returnResult(booking, coupons);
        assertTrue(texts(booking).contains("-￥20元"));
        assertEquals("￥130去支付", payButton(booking));
    }

    @Test
    public void weChatPayIsSentAndWeChatsCancelGoesHome() {
        BookingActivity booking = bookSkytreeAfternoon(1);
        enterPassenger(booking, 0, "王小明", "WANG XIAOMING");
        enterContact(booking, "13800138000", "demo@privarel.cc");
        BookingPaymentMethodFragment methods = fragment(booking, BookingPaymentMethodFragment.class);
        // The payment methods are child fragments of the method fragment; the one at index 1 is
        // clicked and must show as selected.
        methods.getChildFragmentManager().getFragments().get(1).getView().performClick();
        assertTrue(methods.getChildFragmentManager().getFragments().get(1).getView().isSelected());
        booking.findViewById(R.id.btn_commit).performClick();
        // The WeChat request is sent asynchronously; its toast marks that the order was placed
        // with the WeChat method.
        waitFor("WeChat request", () -> "微信支付请求已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("weixinpay_app", lastSent("/appV2/addOrder").getString("payment_method"));
        // WeChat's answer screen is started from the app; a cancel shows its toast and then leads
        // home.
        WXPayEntryActivity answer = followFromApp(WXPayEntryActivity.class);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        follow(answer, HomeActivity.class);
    }
}
