/*
 * Exercises four areas of the order screens: voucher PDFs, an order's customer service, the
 * express-order receipt and the insurance-code page. Each test either signs in or seeds
 * DataProvider, then reaches a screen by clicking real views or launching an activity with a built
 * intent, and takes the activity a click started through follow. Waits poll until a loading
 * overlay hides, a list fills or an activity finishes. Assertions check both what the screen shows
 * and what the backend recorded through backend.requests(path), so request counts can prove
 * caching and URL encoding.
 */
package cc.privarel.travel.view.order;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTInsuranceCode;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.FSHelper;
import cc.privarel.travel.view.common.activity.CallLocalActivity;
import cc.privarel.travel.view.common.activity.CallUsActivity;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.activity.PDFViewActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.ExpressOrderDetailActivity;
import cc.privarel.travel.view.order.activity.InsuranceCodesActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.order.activity.OrderVoucherMultiPDFsActivity;
import cc.privarel.travel.view.order.activity.ShowOrderDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voucher PDFs, customer service of an order, the leftovers (express receipt and insurance codes). */
public class PdfAndServiceTest extends OrderTestCase {

    /**
     * Base URL the detail screen is expected to pass to the viewer; the first test compares the
     * intent extra to it exactly, so a change in its trailing slash would fail the test.
     */
    private static final String VOUCHERS = "https://127.0.0.1:18089/files/vouchers/";

    /**
     * Opens the first voucher of order 20160005 twice: the first open downloads and caches the
     * file, and the second must find it in the voucher folder without asking the backend again.
     */
    @Test
    public void pdfVoucherIsDownloadedOnceIntoTheVoucherFolder() throws Exception {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160005");
        // The first visible item block of the order holds voucher_rl, with one row per PDF;
        // children() skips hidden views, so index 0 is the first PDF the user can see.
        View combo = children(detail.findViewById(R.id.item_layout)).get(0);
        View firstPdf = children(combo.findViewById(R.id.voucher_rl)).get(0);
        firstPdf.performClick();
        PDFViewActivity pdf = follow(detail, PDFViewActivity.class);
        assertEquals("voucher-20160005-1.pdf", pdf.getIntent().getStringExtra("pdf_file"));
        assertEquals(VOUCHERS, pdf.getIntent().getStringExtra("voucher_base_url"));
        // The loading fragment's view being hidden is what marks the download as finished.
        waitFor("download", () -> pdf.getSupportFragmentManager().findFragmentById(R.id.loading_fragment).getView().getVisibility() != View.VISIBLE);
        // The title is the file name without its .pdf extension.
        assertEquals("voucher-20160005-1", ((android.widget.TextView) pdf.findViewById(R.id.title)).getText().toString());
        // Exactly one cached file means one voucher was saved; its bytes are read as ISO-8859-1,
        // where every byte maps to one char, so the voucher number can be searched without
        // decoding errors.
        File[] cached = FSHelper.getVoucherDir().listFiles();
        assertEquals(1, cached.length);
        assertTrue(new String(Files.readAllBytes(cached[0].toPath()), StandardCharsets.ISO_8859_1).contains("Voucher No.: PR20160005-1"));

        // Clicking the same row again opens a second viewer whose loading overlay is already
        // hidden before any time passes, which shows the cached file is used.
        firstPdf.performClick();
        PDFViewActivity again = follow(detail, PDFViewActivity.class);
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.loading_fragment).getView().getVisibility() != View.VISIBLE);
        // Advancing a second gives any late request time to reach the backend before the count is
        // taken.
        advance(Duration.ofSeconds(1));
        assertEquals(1, backend.requests("/files/vouchers/voucher-20160005-1.pdf").size());
    }

    /**
     * Launches the PDF list directly with two file names, one of them containing a space, and a
     * base URL.
     */
    @Test
    public void pdfListOpensTheChosenFileAndAMissingFileClosesTheViewer() {
        signIn("10001", "demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderVoucherMultiPDFsActivity.class)
                .putStringArrayListExtra("voucher_pdf_files", new ArrayList<>(Arrays.asList("voucher-20160001-1.pdf", "entry guide.pdf")))
                .putExtra("order_id", "20160001").putExtra("voucher_base_url", "https://127.0.0.1:18089/files/");
        OrderVoucherMultiPDFsActivity list = launch(OrderVoucherMultiPDFsActivity.class, intent);
        // The screen title comes first, then the two file names in the order of the extra.
        assertEquals(Arrays.asList("查看兑换单", "voucher-20160001-1.pdf", "entry guide.pdf"), texts(list));
        // Index 1 picks the second file, entry guide.pdf.
        children(list.findViewById(R.id.pdf_list_container)).get(1).performClick();
        PDFViewActivity pdf = follow(list, PDFViewActivity.class);
        assertEquals("entry guide.pdf", pdf.getIntent().getStringExtra("pdf_file"));
        // The space goes out as %20, which the server reads back as a space; there is no such file.
        waitFor("closed", pdf::isFinishing);
        // The backend records the decoded path, hence the space here; a count of one means the
        // failed download was not retried.
        assertEquals(1, backend.requests("/files/entry guide.pdf").size());
        assertEquals("下载PDF文件失败。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers the three service routes from order 20160001: the chat robot, the hotline and the
     * local numbers, the last one first without and then with an app that handles dial intents.
     */
    @Test
    public void orderCustomerServiceOffersChatHotlinesAndLocalNumbers() {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        detail.findViewById(R.id.online_service_rl).performClick();
        // getNextStartedActivity returns the chat intent without launching it, so only its
        // component and extras are checked.
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(IMRobotActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Arrays.asList("order", "20160001", "东京晴空塔天望甲板门票", "10001"), Arrays.asList(chat.getStringExtra("type"),
                chat.getStringExtra("order_id"), chat.getStringExtra("order_product_cn_name"), chat.getStringExtra("user_id")));
        detail.findViewById(R.id.view_dial_in_china).performClick();
        assertEquals("4001234567", follow(detail, CallUsActivity.class).getIntent().getStringExtra("phone"));

        detail.findViewById(R.id.view_dial_location_ll).performClick();
        CallLocalActivity local = follow(detail, CallLocalActivity.class);
        // Each local number is followed by its language and service-hours line, so two numbers
        // give four texts.
        assertEquals(Arrays.asList("+81-3-1234-5678", "语言：中文, 服务时间：当地09:00-18:00",
                "+81-6-2345-6789", "语言：English, 服务时间：当地10:00-19:00"), texts(local));
        // No dialer on the device: nothing is started.
        children(local.findViewById(R.id.make_call_ll)).get(1).performClick();
        // The screen finishes even though nothing could be dialed.
        assertTrue(local.isFinishing());
        assertNull(shadowOf(local).getNextStartedActivity());

        // Registers a component whose filter matches ACTION_DIAL in the default category with a
        // tel scheme; an implicit activity intent only resolves to a filter that carries
        // CATEGORY_DEFAULT.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        // A fresh CallLocalActivity is opened because the first one has already finished.
        detail.findViewById(R.id.view_dial_location_ll).performClick();
        CallLocalActivity again = follow(detail, CallLocalActivity.class);
        children(again.findViewById(R.id.make_call_ll)).get(1).performClick();
        Intent dial = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Row 1 is the second number, so that number becomes the tel URI.
        assertEquals(Uri.parse("tel:+81-6-2345-6789"), dial.getData());
    }

    /**
     * Builds the receipt intent from the order object the list already holds, so the receipt gets
     * the listed order as well as its id.
     */
    @Test
    public void expressReceiptShowsTheBillAndLocalSupport() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        // The adapter's item 0 is the header, hence the +1 over the index from rows().
        HTOrder listed = (HTOrder) orderList(home).getAdapter().getItem(rows(home).indexOf("20160003") + 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpressOrderDetailActivity.class)
                .putExtra("order_id", "20160003").putExtra("list_order", listed);
        ExpressOrderDetailActivity receipt = launch(ExpressOrderDetailActivity.class, intent);
        // Local support rows appear only once the receipt data has loaded, so a non-empty list
        // marks the end of loading.
        waitFor("receipt", () -> children(receipt.findViewById(R.id.local_support_detail)).size() > 0);
        List<String> texts = texts(receipt);
        // containsAll ignores order and extra texts; the message prints the whole list when an
        // expected text is missing.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("订单号:20160003", "银座久兵卫 到店快捷买单", "实付金额(人民币)", "￥655",
                "+81-3-1234-5678", "服务语言：English", "拨打电话时需提供本单编码：20160003", "去晒单")));
        receipt.findViewById(R.id.show_order).performClick();
        ShowOrderDetailActivity review = follow(receipt, ShowOrderDetailActivity.class);
        assertEquals("20160003", ((HTOrder) review.getIntent().getSerializableExtra("order")).order_id);
    }

    /**
     * Signs in as another customer and opens 20160003 without a list order, so the screen relies
     * only on the server's answer, and the test expects the failure view.
     */
    @Test
    public void expressReceiptOfAnotherCustomersOrderFailsToLoad() {
        signIn("10002", "traveler");
        ExpressOrderDetailActivity receipt = launch(ExpressOrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpressOrderDetailActivity.class).putExtra("order_id", "20160003"));
        waitFor("failure view", () -> receipt.findViewById(R.id.reload_tv).isShown());
        // No support rows means nothing of the order was rendered.
        assertEquals(0, children(receipt.findViewById(R.id.local_support_detail)).size());
    }

    /**
     * Seeds the codes in DataProvider under the prefix plus the order id, the key the page is
     * expected to read; no sign-in is done.
     */
    @Test
    public void insuranceCodesAreListedWithTheRedeemSite() {
        ArrayList<HTInsuranceCode> codes = new ArrayList<>();
        for (String code : Arrays.asList("INS-20160001-A", "INS-20160001-B")) {
            HTInsuranceCode insurance = new HTInsuranceCode();
            insurance.order_id = "20160001";
            insurance.redeem_code = code;
            codes.add(insurance);
        }
        DataProvider.getInstance().put("insuranceCodes20160001", codes);
        InsuranceCodesActivity page = launch(InsuranceCodesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InsuranceCodesActivity.class).putExtra("order_id", "20160001"));
        // Only the texts inside insurance_codes are compared, in their order.
        assertEquals(Arrays.asList("INS-20160001-A", "INS-20160001-B"), texts(page, R.id.insurance_codes));
        page.findViewById(R.id.insurance_redeem_website).performClick();
        Intent site = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The redeem site comes from a string resource and is opened as a VIEW intent with exactly
        // that URL.
        assertEquals(page.getString(R.string.insurance_code_redeem_website), site.getDataString());
    }
}
