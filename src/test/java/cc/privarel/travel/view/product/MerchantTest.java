/*
 * Drives the merchant page, reached through the merchant link on voucher product 1006, and checks
 * its sections in order, its comments and contact links, an unknown merchant and one without a
 * rating. Quick pay at merchant 501 is priced from an amount typed in yen; Alipay's cancelled
 * answer leaves the order placed and the button usable, while WeChat's answers are fed back
 * through its entry activity. The older checkout by product id places an express order the same
 * way. The h2000dp qualifier gives a tall screen so more of the merchant list's rows are attached
 * at once, since rows are read only from attached children.
 */
package cc.privarel.travel.view.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cc.privarel.travel.R;
import android.webkit.WebView;

import cc.privarel.travel.view.product.activity.ProductCommentWebView;
import cc.privarel.travel.view.user.activity.CallUsActivity;
import cc.privarel.travel.view.product.activity.MerchantListActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductExpressCheckOutProductActivity;
import cc.privarel.travel.view.product.activity.ProductExpressCheckOutProductCanScanActivity;
import cc.privarel.travel.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The merchant page, quick pay at a merchant (with payment and WeChat's answer), the older quick checkout (leftover). */
@Config(qualifiers = "h2000dp")
public class MerchantTest extends ProductSteps {

    /** The merchant page as the product page of a merchant's voucher opens it. */
    private static MerchantListActivity openMerchantOfVoucher() {
        // Product 1006 is a merchant's voucher, and its link text opens the merchant page.
        ProductDetailActivity page = openProduct("1006", 12);
        TextView more = page.findViewById(R.id.intent_text);
        assertEquals("查看更多餐厅详情", more.getText().toString());
        more.performClick();
        MerchantListActivity merchant = followFromApp(MerchantListActivity.class);
        // The page counts as open once its adapter has been set.
        waitFor("merchant page", () -> merchant.adapter != null);
        return merchant;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's texts are joined with | so a test can check a row's leading fields with
            // one startsWith.
            rows.add(String.join("|", visibleTexts(list.getChildAt(i))));
        }
        return rows;
    }

    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    private static ProductExpressCheckOutProductCanScanActivity openQuickPay() {
        MerchantListActivity merchant = openMerchantOfVoucher();
        // The quick pay row opens the pay screen for merchant 501.
        rowWith((RecyclerView) merchant.findViewById(R.id.recycler), "银座久兵卫 到店快捷买单").performClick();
        ProductExpressCheckOutProductCanScanActivity pay = followFromApp(ProductExpressCheckOutProductCanScanActivity.class);
        assertEquals("501", pay.getIntent().getStringExtra("merchant_id"));
        // Waits until the pay screen's loading view hides, meaning its data has been applied.
        waitFor("quick pay", () -> pay.findViewById(R.id.loading_fragment).getVisibility() != View.VISIBLE);
        return pay;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void merchantPageListsItsSectionsInOrder() throws Exception {
        MerchantListActivity merchant = openMerchantOfVoucher();
        // The merchant id reaches the backend as 501.
        assertEquals("501", lastSent("/appV2/supplierMerchantInfo").getString("merchant_id"));
        RecyclerView list = merchant.findViewById(R.id.recycler);
        List<String> rows = rows(list);
        // The empty prefix matches any row, so the fifth row is only checked for being present.
        String[] starts = {"银座 久兵卫|4.8分", "快速买单|银座久兵卫 到店快捷买单", "代金券|久兵卫 500元午餐代金券", "用户评价|4.8分", "", "握寿司",
                "特上握寿司", "金枪鱼大腹", "午餐", "午间套餐", "查看完整菜单", "联系我们|在线咨询"};
        // The count is checked first so that a missing or extra row fails before the prefix loop.
        assertEquals(rows.toString(), starts.length, rows.size());
        for (int i = 0; i < starts.length; i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith(starts[i]));
        }
        rowWith(list, "查看更多评价").findViewById(R.id.comments).performClick();
        ProductCommentWebView comments = follow(merchant, ProductCommentWebView.class);
        // The comments page loads the merchant's comment URL in its WebView.
        assertEquals(server() + "m/merchantComment/501", shadowOf((WebView) comments.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(backendGet("/m/merchantComment/501").contains("金枪鱼大腹入口即化"));
        rowWith(list, "联系我们").findViewById(R.id.call_us).performClick();
        // Only that the call screen starts is checked.
        follow(merchant, CallUsActivity.class);
    }

    @Test
    public void unknownMerchantClosesThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantListActivity.class);
        // Merchant 599 is one the backend does not know.
        intent.putExtra("merchant_id", "599");
        MerchantListActivity merchant = launch(MerchantListActivity.class, intent);
        // The page closes itself once the answer arrives, showing a data-error toast.
        waitFor("answer", merchant::isFinishing);
        assertEquals("商品数据出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void merchantWithoutOurRatingOpensWithFiveStars() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantListActivity.class);
        // Merchant 504 carries no rating of its own.
        intent.putExtra("merchant_id", "504");
        MerchantListActivity merchant = launch(MerchantListActivity.class, intent);
        waitFor("merchant page", () -> merchant.adapter != null);
        List<String> rows = rows((RecyclerView) merchant.findViewById(R.id.recycler));
        // With no rating the header shows 5.0.
        assertTrue(rows.toString(), rows.get(0).startsWith("祇园 新开茶屋|5.0分"));
    }

    @Test
    public void quickPayPricesTheAmountAndAlipayAnswersUnpaid() throws Exception {
        signIn("10001", "demo");
        ProductExpressCheckOutProductCanScanActivity pay = openQuickPay();
        // A bill of 10000 yen gets a 1,000 yen discount and a total of ￥545.
        type(pay, R.id.coast_money, "10000");
        assertEquals("已优惠円 1,000", text(pay, R.id.discount_money));
        assertEquals("￥ 545 确认支付", text(pay, R.id.btn_pay));
        pay.findViewById(R.id.btn_pay).performClick();
        // Paying before a method is chosen only shows a toast asking for one.
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.alipay).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // The Alipay step answers as cancelled, with its toast.
        waitFor("Alipay's answer", () -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        // After the cancel no receipt is shown and the pay button is enabled again for another
        // try.
        assertFalse(pay.findViewById(R.id.express_ticket_rl).isShown());
        assertTrue(pay.findViewById(R.id.btn_pay).isEnabled());
        // The order request carries the typed original price in yen, the merchant and the quick
        // pay product 1005.
        JSONObject sent = lastSent("/appV2/addExpressCheckoutOrder");
        assertEquals("10000", sent.getString("orig_local_price"));
        assertEquals("501", sent.getString("merchant_id"));
        assertEquals("1005", sent.getString("product_id"));
        // The cancelled payment still leaves the order as the newest in the customer's list, with
        // the id the screen shows and total 545.
        JSONObject order = JSON.parseObject(backendGet("/appV2/orderListWithGroup?customer_id=10001"))
                .getJSONObject("data").getJSONArray("orders").getJSONObject(0);
        assertEquals(text(pay, R.id.order_id), order.getString("order_id"));
        assertEquals("545", order.getString("total"));
    }

    @Test
    public void weChatPaysQuickPayAndItsAnswerShowsTheReceipt() {
        signIn("10001", "demo");
        ProductExpressCheckOutProductCanScanActivity pay = openQuickPay();
        type(pay, R.id.coast_money, "5000");
        pay.findViewById(R.id.wxpay).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // The toast shows the WeChat request was sent; the entry activity then receives a
        // cancelled answer.
        waitFor("WeChat request", () -> "微信支付请求已发送".equals(ShadowToast.getTextOfLatestToast()));
        WXPayEntryActivity cancelled = followFromApp(WXPayEntryActivity.class);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        // On the cancel the entry activity closes itself, and the pay screen still shows no
        // receipt.
        assertTrue(cancelled.isFinishing());
        assertFalse(pay.findViewById(R.id.express_ticket_rl).isShown());

        // Builds a successful WeChat answer, errCode 0, as a Bundle, the form in which the entry
        // activity receives it.
        PayResp paid = new PayResp();
        paid.errCode = 0;
        Bundle extras = new Bundle();
        paid.toBundle(extras);
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras);
        launch(WXPayEntryActivity.class, answer);
        // The success answer shows a toast and brings up the receipt on the pay screen.
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.findViewById(R.id.express_ticket_rl).isShown());
        // The receipt shows 288 yen for this payment.
        assertEquals("円 288", text(pay, R.id.ticket_money));
    }

    @Test
    public void olderQuickCheckoutByProductPlacesAnExpressOrder() throws Exception {
        signIn("10001", "demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductExpressCheckOutProductActivity.class);
        // The older checkout is opened by product id 1005 rather than by merchant.
        intent.putExtra("product_id", "1005");
        ProductExpressCheckOutProductActivity pay = launch(ProductExpressCheckOutProductActivity.class, intent);
        waitFor("checkout", () -> pay.findViewById(R.id.loading_fragment).getVisibility() != View.VISIBLE);
        // A bill of 2000 yen gets a 100 yen discount and a total of ￥115.
        type(pay, R.id.coast_money, "2000");
        assertEquals("已优惠円 100", text(pay, R.id.discount_money));
        assertEquals("￥ 115 确认支付", text(pay, R.id.btn_pay));
        pay.findViewById(R.id.alipay).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // Alipay answers as cancelled here as well.
        waitFor("Alipay's answer", () -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        // The order is placed anyway and is first in the list, for product 1005 with total 115.
        JSONObject order = JSON.parseObject(backendGet("/appV2/orderListWithGroup?customer_id=10001"))
                .getJSONObject("data").getJSONArray("orders").getJSONObject(0);
        assertEquals("1005", order.getString("product_id"));
        assertEquals("115", order.getString("total"));
    }
}
