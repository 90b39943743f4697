/*
 * Exercises writing a review of an order and the list of orders still waiting for one. A review
 * screen is reached from an order's detail screen or from the waiting list, filled in through the
 * rating bar and the text box, and submitted; the tests then read the upload and addComment params
 * the backend recorded. Activities that were started for a result are launched separately, so each
 * test passes the finished activity's result code and intent back to its opener by hand with
 * receiveResult. Photo picking runs the real selector activity against PNG files written into the
 * shared pictures folder.
 */
package cc.privarel.travel.view.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.request.VolleyUtil;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderDetailActivity;
import cc.privarel.travel.view.order.activity.ShowOrderDetailActivity;
import cc.privarel.travel.view.order.activity.UnCommentOrderListActivity;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a review with photos, the orders waiting for a review. */
public class ReviewTest extends OrderTestCase {

    /**
     * Two copies of the same PNG are written into the public pictures folder so the image picker
     * has files to list.
     */
    @Test
    public void reviewWithTwoPhotosUploadsThemThenPostsTheComment() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/files/product.png"));
        Files.write(new File(pictures, "skytree.png").toPath(), png);
        Files.write(new File(pictures, "tembo.png").toPath(), png);
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        detail.findViewById(R.id.btn_pay).performClick();
        ShowOrderDetailActivity review = follow(detail, ShowOrderDetailActivity.class);
        assertTrue(texts(review).containsAll(Arrays.asList("东京晴空塔天望甲板门票", "出行日期：")));

        ((RatingBar) review.findViewById(R.id.comment_rb)).setRating(4);
        // Rating 4 sets the label next to the stars.
        assertEquals("满意", ((android.widget.TextView) review.findViewById(R.id.comment_rb_text)).getText().toString());
        ((EditText) review.findViewById(R.id.comment_edit_text)).setText("天望甲板的夜景非常漂亮，排队也不久，值得一去！");
        RecyclerView photos = (RecyclerView) review.findViewById(R.id.upload_recycler);
        // Advancing lets the recycler lay out its cells before the first one is clicked.
        advance(Duration.ofMillis(100));
        photos.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(review).getNextStartedActivityForResult();
        // The picker is asked for at most 8 images.
        assertEquals(8, pick.intent.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
        // The picker intent is launched as its own activity, and its result is handed to the
        // review screen by hand below.
        MultiImageSelectorActivity selector = launch(MultiImageSelectorActivity.class, pick.intent);
        ListView images = findList(selector.getWindow().getDecorView());
        // Two taps pick the first two images in the list.
        images.performItemClick(images.getChildAt(0), 0, 0);
        images.performItemClick(images.getChildAt(1), 1, 1);
        clickConfirm(selector);
        shadowOf(review).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        // Done once the backend has seen two uploads and the screen's uploadNum counter is back to
        // zero, so no upload is still running.
        waitFor("uploads", () -> backend.requests("/upload").size() == 2 && review.uploadNum == 0);
        // The two photos plus one more cell make three.
        assertEquals(3, photos.getAdapter().getItemCount());
        review.findViewById(R.id.submit_tv).performClick();
        waitFor("posted", review::isFinishing);
        // The first addComment request carries the form fields in its params.
        JSONObject params = backend.requests("/appV2/addComment").get(0).getJSONObject("params");
        assertEquals("4", params.getString("privarel_service_level"));
        // is_anonymous is sent as 1 even though the test never touches it.
        assertEquals("1", params.getString("is_anonymous"));
        // image_list is a JSON array string; it must hold two keys and every upload's key must be
        // among them, which ties the comment to the uploaded files.
        List<String> keys = JSON.parseArray(params.getString("image_list"), String.class);
        assertEquals(2, keys.size());
        for (JSONObject upload : backend.requests("/upload")) {
            assertTrue(keys.contains(upload.getJSONObject("params").getString("key")));
        }
        assertEquals("晒单成功，感谢分享！", ShadowToast.getTextOfLatestToast());
        // The screen reports RESULT_OK to its opener, and the shared comment info no longer lists
        // the order as waiting.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertFalse(((HTCommentInfo) DataProvider.getInstance().get("order_comment_info")).need_comment_list.contains("20160001"));
    }

    /**
     * Submits an empty form, then a short text, then one long enough without photos, which leads
     * to the photo dialog.
     */
    @Test
    public void shortReviewIsRefusedAndOneWithoutPhotosIsPostedAfterAsking() {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        detail.findViewById(R.id.btn_pay).performClick();
        ShowOrderDetailActivity review = follow(detail, ShowOrderDetailActivity.class);
        review.findViewById(R.id.submit_tv).performClick();
        // An empty submit shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        ((RatingBar) review.findViewById(R.id.comment_rb)).setRating(3);
        EditText text = (EditText) review.findViewById(R.id.comment_edit_text);
        text.setText("  很好玩  ");
        // The trimmed text is three characters, so the hint asks for seven more to reach ten; the
        // surrounding spaces are not counted.
        assertEquals("加油，还差7个字", ((android.widget.TextView) review.findViewById(R.id.input_hint_tv)).getText().toString());
        review.findViewById(R.id.submit_tv).performClick();
        assertEquals("您至少要输入10个字", ShadowToast.getTextOfLatestToast());

        // Fifteen characters pass the length check, and with no photos attached a dialog asks
        // about adding some.
        text.setText("门票很方便，现场扫码就能进去。");
        review.findViewById(R.id.submit_tv).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("上传照片，有机会再获得1张高额优惠券", ((android.widget.TextView) ask.findViewById(R.id.title)).getText().toString());
        // Declining posts the comment at once with an empty image_list.
        ask.findViewById(R.id.negativeButton).performClick();
        waitFor("posted", review::isFinishing);
        assertEquals(1, backend.requests("/appV2/addComment").size());
        assertEquals("[]", backend.requests("/appV2/addComment").get(0).getJSONObject("params").getString("image_list"));
        assertEquals("3", backend.requests("/appV2/addComment").get(0).getJSONObject("params").getString("privarel_service_level"));
    }

    /** A review the server refuses (the order was reviewed from another screen meanwhile) takes the overlay down again. */
    @Test
    public void refusedReviewLeavesTheFormUsable() {
        signIn("10001", "demo");
        OrderDetailActivity detail = openOrder(openOrdersTab(), "20160001");
        detail.findViewById(R.id.btn_pay).performClick();
        // Two review screens for the same order are open at once, so the second submit reaches the
        // server after the first has gone through.
        ShowOrderDetailActivity first = follow(detail, ShowOrderDetailActivity.class);
        detail.findViewById(R.id.btn_pay).performClick();
        ShowOrderDetailActivity second = follow(detail, ShowOrderDetailActivity.class);
        List<String> handled = new CopyOnWriteArrayList<>();
        // A finished-request listener on the shared Volley queue records each URL; the
        // copy-on-write list can be read by the waits while the listener appends to it.
        VolleyUtil.getRequestQueue().addRequestFinishedListener(request -> handled.add(request.getUrl()));
        for (ShowOrderDetailActivity review : Arrays.asList(first, second)) {
            ((RatingBar) review.findViewById(R.id.comment_rb)).setRating(5);
            ((EditText) review.findViewById(R.id.comment_edit_text)).setText("门票很方便，现场扫码就能进去。");
            review.findViewById(R.id.submit_tv).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
            // Each pass waits for its own answer: one addComment reply after the first submit and
            // two after the second, so both are handled before the checks.
            int answers = review == first ? 1 : 2;
            waitFor("answer handled", () -> handled.stream().filter(url -> url.contains("addComment")).count() == answers);
        }
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
        // On the refused screen the overlay block is hidden again.
        assertEquals(View.GONE, second.findViewById(R.id.total_block).getVisibility());
    }

    @Test
    public void bannerListsTheOrdersToReviewAndTheReviewedOneLeaves() {
        signIn("10001", "demo");
        HomeActivity home = openOrdersTab();
        // Row 0 is the list header; clicking it opens the waiting list for a result with request
        // code 502.
        row(home, 0).performClick();
        ShadowActivity.IntentForResult banner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(502, banner.requestCode);
        UnCommentOrderListActivity waiting = launch(UnCommentOrderListActivity.class, banner.intent);
        RecyclerView list = (RecyclerView) waiting.findViewById(R.id.order_list);
        // Advancing lets the recycler lay out its rows.
        advance(Duration.ofMillis(100));
        assertEquals(Arrays.asList("20160003", "20160001", "20160005"), orderIds(waiting));
        List<String> texts = texts(waiting, R.id.order_list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("您有3个订单可以晒单，晒单可获得优惠券", "看看精彩晒单",
                "银座久兵卫 到店快捷买单", "东京晴空塔天望甲板门票")));

        // Child 0 is the header and child 1 is 20160003, so child 2 is order 20160001.
        list.getChildAt(2).performClick();
        ShadowActivity.IntentForResult write = shadowOf(waiting).getNextStartedActivityForResult();
        assertEquals("20160001", ((HTOrder) write.intent.getSerializableExtra("order")).order_id);
        ShowOrderDetailActivity review = launch(ShowOrderDetailActivity.class, write.intent);
        ((RatingBar) review.findViewById(R.id.comment_rb)).setRating(5);
        ((EditText) review.findViewById(R.id.comment_edit_text)).setText("门票很方便，现场扫码就能进去。");
        review.findViewById(R.id.submit_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        waitFor("posted", review::isFinishing);
        // Handing the review's result back to the waiting list makes it drop the reviewed order.
        shadowOf(waiting).receiveResult(write.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        advance(Duration.ofMillis(100));
        assertEquals(Arrays.asList("20160003", "20160005"), orderIds(waiting));
        assertFalse(texts(waiting, R.id.order_list).contains("东京晴空塔天望甲板门票"));

        waiting.finish();
        // Finishing the list and passing its result code to home makes the banner update; the wait
        // lasts until the header row shows the new text.
        shadowOf(home).receiveResult(banner.intent, shadowOf(waiting).getResultCode(), null);
        waitFor("banner", () -> visibleTexts(row(home, 0)).contains("有2张优惠券向你招手"));
    }

    @Test
    public void pushForReviewsLoadsTheUsersOrders() {
        // Launched as from a push with a user id and no sign-in; the list asks the backend for
        // that user's orders, with the id sent as customer_id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), UnCommentOrderListActivity.class)
                .putExtra("from_push", true).putExtra("user_id", "10002");
        UnCommentOrderListActivity waiting = launch(UnCommentOrderListActivity.class, push);
        waitFor("orders", () -> ((RecyclerView) waiting.findViewById(R.id.order_list)).getAdapter() != null);
        assertEquals("10002", backend.requests("/appV2/orderListWithGroup").get(0).getJSONObject("params").getString("customer_id"));
        advance(Duration.ofMillis(100));
        assertEquals("您有0个订单可以晒单，晒单可获得优惠券", texts(waiting, R.id.order_list).get(0));
        // With no orders to review, the adapter holds only the header, so the count is 1 and the
        // header line reports 0.
        assertEquals(1, ((RecyclerView) waiting.findViewById(R.id.order_list)).getAdapter().getItemCount());
    }

    /** The orders the waiting list shows, below its header. */
    static List<String> orderIds(UnCommentOrderListActivity waiting) {
        // Starts at 1 because entry 0 of mList is the header, so a list holding only the header
        // gives an empty result.
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 1; i < waiting.mList.size(); i++) {
            ids.add(((HTOrder) waiting.mList.get(i)).order_id);
        }
        return ids;
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none; a ListView root is returned without looking at its children.
     */
    static ListView findList(android.view.View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The picker's confirm button: the last button on its screen. */
    static void clickConfirm(MultiImageSelectorActivity selector) {
        // The first child of the content frame is the root of the picker's layout, and the click
        // relies on the confirm button staying its last child.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }
}
