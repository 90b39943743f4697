/*
 * Covers the coupon screens against the test backend for signed-in user 10001 or for coupon lists
 * placed straight into DataProvider. Lists are read through shown, which advances the clock 300 ms
 * before gathering visible texts. The coupon helper parses fastjson arrays into HTCouponExt lists.
 * Flows run from list to detail screen, from detail into the coupon's product or product group,
 * and through the older select/validate/choose screens. The choose screens hand a code back as a
 * result intent.
 */
package cc.privarel.travel.view.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.privarel.travel.AppTestCase;
import cc.privarel.travel.R;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.booking.activity.ChooseCouponActivity;
import cc.privarel.travel.view.booking.activity.SelectCouponActivity;
import cc.privarel.travel.view.booking.activity.ValidateCouponActivity;
import cc.privarel.travel.view.city.activity.TagsDetailActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.splash.activity.SplashActivity;
import cc.privarel.travel.view.user.activity.CouponDetailActivity;
import cc.privarel.travel.view.user.activity.MyCouponsActivity;
import cc.privarel.travel.view.user.activity.UserFavListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2000dp-tall screen lets every list row be laid out at once, so visibleTexts and getChildAt
 * reach rows beyond the first few.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class CouponTest extends AppTestCase {

    /**
     * The 300 ms advance lets pending list updates and layout run before the texts are gathered.
     */
    private static List<String> shown(View view) {
        advance(Duration.ofMillis(300));
        return visibleTexts(view);
    }

    private static ArrayList<HTCouponExt> coupons(String json) {
        // The parsed array is copied into an ArrayList because DataProvider entries and intent
        // extras here are typed as ArrayList<HTCouponExt>.
        return new ArrayList<>(JSON.parseArray(json, HTCouponExt.class));
    }

    @Test
    public void myCouponsSplitUnusedFromUsed() {
        signIn("10001", "小明");
        MyCouponsActivity coupons = launch(MyCouponsActivity.class, new Intent());
        // Launching MyCouponsActivity sets the static HomeActivity.FROM_COUPON_ACTIVITY flag.
        assertTrue(HomeActivity.FROM_COUPON_ACTIVITY);
        ListView list = (ListView) coupons.findViewById(R.id.all_coupons);
        // Waits for more than one row, because the list is empty until the coupons request
        // returns.
        waitFor("coupons", () -> list.getAdapter().getCount() > 1);
        List<String> unused = shown(list);
        // The unused view holds three coupons, and SPRING30 is not among them.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(unused.contains("WELCOME50") && unused.contains("TOKYO10") && !unused.contains("SPRING30"));

        // The "used" button in the first row switches the same ListView to the used coupons, and
        // the adapter count drops from three to two.
        list.getChildAt(0).findViewById(R.id.coupon_list_btn_used).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shown(list).contains("SPRING30"));
        // Row 1 of the used list is the spent "满100减30" coupon; its detail screen hides the
        // buy-product button.
        list.getChildAt(1).performClick();
        CouponDetailActivity detail = follow(coupons, CouponDetailActivity.class);
        assertEquals("满100减30", ((TextView) detail.findViewById(R.id.coupon_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.buy_product_tv).getVisibility());
    }

    @Test
    public void useItOpensTheCouponsProductGroup() {
        signIn("10001", "小明");
        SplashActivity splash = launch(SplashActivity.class, launcherIntent());
        // Waits for activityGroupList as the last start item, then advances six seconds so the
        // splash can move on to HomeActivity.
        waitFor("start data", () -> DataProvider.getInstance().get("activityGroupList") != null);
        advance(Duration.ofSeconds(6));
        HomeActivity home = follow(splash, HomeActivity.class);
        home.findViewById(R.id.main_tab_user_tv).performClick();
        // The user tab shows a coupon count of "2" once the signed-in user's coupons load.
        waitFor("coupon count", () -> ((TextView) home.findViewById(R.id.user_coupon_count)).getText().toString().equals("2"));
        home.findViewById(R.id.user_coupon).performClick();
        UserFavListActivity list = follow(home, UserFavListActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.coupon_list);
        List<String> listed = shown(rows);
        // Five adapter items include section rows; the used coupon "满100减30" must sort after the
        // "used or expired" header.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertTrue(listed.indexOf("满100减30") > listed.indexOf("已使用或已过期的优惠券"));

        // Row index 2 is the Tokyo 10%-off coupon, opened through the application rather than the
        // list activity, hence followFromApp.
        rows.getChildAt(2).performClick();
        CouponDetailActivity detail = followFromApp(CouponDetailActivity.class);
        assertEquals("东京指定商品9折，最高减100", ((TextView) detail.findViewById(R.id.coupon_name)).getText().toString());
        detail.findViewById(R.id.buy_product_tv).performClick();
        waitFor("group", () -> !backend.requests("/appV2/couponProductGroup").isEmpty());
        // The product group is requested with coupon_id "2", the id of the coupon just opened.
        assertEquals("2", backend.requests("/appV2/couponProductGroup").get(0).getJSONObject("params").getString("coupon_id"));
        // peekNextStartedActivity leaves the intent queued, so followFromApp below can still take
        // it.
        waitFor("group opened", () -> shadowOf(detail.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(detail.getApplication()).peekNextStartedActivity();
        assertEquals("group", open.getStringExtra("goWhere"));
        // The opened group carries two product ids, and its screen lists the products by their
        // alias names.
        assertEquals(2, ((HTProductGroup) open.getSerializableExtra("group")).product_ids.size());
        TagsDetailActivity group = followFromApp(TagsDetailActivity.class);
        List<String> products = shown(group.findViewById(R.id.recycler));
        // the group is shown with the products' alias names (show_alias_name)
        assertTrue(products.contains("晴空塔门票") && products.contains("东京机加酒"));
    }

    @Test
    public void aDiscountCouponCardShowsItsEndDate() {
        DataProvider.getInstance().put("coupons", coupons("[{\"code\":\"TOKYO10\",\"type\":\"P\",\"discount\":10,"
                + "\"description\":\"东京指定商品9折\",\"date_start\":\"2016-01-01\",\"date_end\":\"2099-01-01\",\"limit_ids\":[]}]"));
        // goWhere 23 makes UserFavListActivity show the coupon list from the "coupons" entry, with
        // no sign-in or request.
        UserFavListActivity list = launch(UserFavListActivity.class, new Intent().putExtra("goWhere", 23));
        // A percentage coupon's card ends with its date_end plus " 到期".
        assertTrue(shown(list.findViewById(R.id.coupon_list)).contains("2099-01-01 到期"));
    }

    @Test
    public void couponListOpenedBeforeTheCouponsArriveIsEmpty() {
        signIn("10001", "小明");
        UserFavListActivity list = launch(UserFavListActivity.class, new Intent().putExtra("goWhere", 23));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.coupon_list);
        // With nothing loaded yet, the adapter still reports two items.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void couponForOneProductOpensThatProduct() {
        // The single limit_ids entry has type 1 and product_id 1001; its detail screen opens that
        // product directly.
        ArrayList<HTCouponExt> one = coupons("[{\"coupon_id\":\"9\",\"code\":\"ONLY1001\",\"type\":\"F\",\"discount\":20,"
                + "\"date_start\":\"2016-01-01\",\"date_end\":\"2099-01-01\",\"total\":\"0\",\"valid_type\":1,"
                + "\"limit_ids\":[{\"type\":1,\"product_id\":\"1001\",\"name\":\"东京晴空塔天望甲板门票\"}]}]");
        CouponDetailActivity detail = launch(CouponDetailActivity.class, new Intent().putExtra("coupon", one.get(0)));
        detail.findViewById(R.id.buy_product_tv).performClick();
        Intent open = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("product_id"));
        // No group request is made for a one-product coupon.
        assertTrue(backend.requests("/appV2/couponProductGroup").isEmpty());
    }

    @Test
    public void anExpiredCouponWithoutAPerCustomerLimitReadsExpired() {
        // uses_customer is an empty string and expired is "1"; the row must read expired rather
        // than fail on the empty limit.
        ArrayList<HTCouponExt> owned = coupons("[{\"customer_id\":10001,\"code\":\"SPRING30\",\"type\":\"F\",\"discount\":30,"
                + "\"date_start\":\"2016-01-01\",\"date_end\":\"2016-03-31\",\"expired\":\"1\",\"uses_total\":\"0\","
                + "\"uses_customer\":\"\",\"used_times\":\"0\",\"limit_ids\":[]}]");
        DataProvider.getInstance().put(ChooseCouponActivity.CHOOSE_COUPON_ACTIVITY_COUPONS, owned);
        ChooseCouponActivity choose = launch(ChooseCouponActivity.class, new Intent());
        List<String> rows = shown(choose.findViewById(R.id.all_coupons));
        // The row list is passed as the message, so a failure prints what was actually shown.
        assertTrue(rows.toString(), rows.contains("2016-03-31 到期（已过期）"));
    }

    @Test
    public void olderCouponChoosersValidateAndReturnTheCode() {
        signIn("10001", "小明");
        ProductDetailActivity product = launch(ProductDetailActivity.class, new Intent().putExtra("product_id", "1001"));
        // The select screen reads product 1001's data holder, so the test waits until its
        // productDetail is filled.
        waitFor("product", () -> DataProvider.getInstance().getProductDataHolder("1001") != null
                && DataProvider.getInstance().getProductDataHolder("1001").productDetail != null);
        ArrayList<HTCouponExt> owned = coupons(
                "[{\"code\":\"TOKYO10\",\"type\":\"P\",\"discount\":10,\"date_start\":\"2016-01-01\",\"date_end\":\"2099-01-01\",\"limit_ids\":[]},"
                + "{\"code\":\"WELCOME50\",\"type\":\"F\",\"discount\":50,\"date_start\":\"2016-01-01\",\"date_end\":\"2099-01-01\",\"limit_ids\":[]}]");
        DataProvider.getInstance().put("couponList", owned);
        SelectCouponActivity select = launch(SelectCouponActivity.class, new Intent().putExtra("product_id", "1001"));
        List<String> rows = visibleTexts(select.findViewById(R.id.coupon_list));
        // A "P" coupon of 10 shows as "90折", and an "F" coupon of 50 as "￥50元".
        assertTrue(rows.contains("90折") && rows.contains("￥50元"));

        select.findViewById(R.id.input_coupon).performClick();
        ValidateCouponActivity validate = follow(select, ValidateCouponActivity.class);
        ((EditText) validate.findViewById(R.id.input_coupon)).setText("NOPE");
        validate.findViewById(R.id.head_save).performClick();
        // An unknown code brings up a dialog with "优惠码不存在", and the validate screen stays open.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(refusal.getWindow().getDecorView()).contains("优惠码不存在"));
        assertFalse(validate.isFinishing());

        refusal.dismiss();
        ((EditText) validate.findViewById(R.id.input_coupon)).setText("TOKYO10");
        validate.findViewById(R.id.head_save).performClick();
        waitFor("validated", validate::isFinishing);
        // Index 1 is the second validateCoupon request, for TOKYO10; index 0 was the refused NOPE.
        // Both carry the product id.
        assertEquals("1001", backend.requests("/appV2/validateCoupon").get(1).getJSONObject("params").getString("product_id"));
        // A successful validation stores the coupon on the product's data holder as
        // selectedCoupon.
        assertEquals("TOKYO10", DataProvider.getInstance().getProductDataHolder("1001").selectedCoupon.code);

        ChooseCouponActivity.showMe(product, owned);
        ChooseCouponActivity choose = follow(product, ChooseCouponActivity.class);
        ListView list = (ListView) choose.findViewById(R.id.all_coupons);
        // The 300 ms advance lets the ListView lay out its children before getChildAt(1) is used.
        advance(Duration.ofMillis(300));
        list.getChildAt(1).performClick();
        // Tapping row 1 (WELCOME50) sets the result intent to that code under COUPON_CODE.
        assertEquals("WELCOME50", shadowOf(choose).getResultIntent().getStringExtra(ChooseCouponActivity.COUPON_CODE));
    }
}
