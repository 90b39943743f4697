package cc.privarel.travel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.models.HTDestinationGroup;
import cc.privarel.travel.view.common.activity.CallUsActivity;
import cc.privarel.travel.view.common.activity.ImageViewPagerActivity;
import cc.privarel.travel.view.common.activity.MapActivity;
import cc.privarel.travel.view.common.activity.PDFViewActivity;
import cc.privarel.travel.view.home.activity.CityDestinationGroupListActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.order.activity.OrderVoucherMultiPDFsActivity;
import cc.privarel.travel.view.product.activity.GtaHotelActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductUsageActivity;

import java.util.ArrayList;

/**
 * Starts the app's shared screens with the extras they read. Helpers without a Context start from
 * the application, in a new task.
 */
public class IntentHelper {

    /** Product type of hotels, which have their own detail screen. */
    private static final int PRODUCT_TYPE_HOTEL = 18;

    /** Page of HomeActivity that browses destinations. */
    private static final int HOME_TAB_BROWSE = 1;

    /**
     * Opens a product: hotels (type 18) on GtaHotelActivity, everything else on
     * ProductDetailActivity. Type 0 stands for an unknown type.
     */
    public static void goProductDetail(String productId, int productType) {
        Class<?> target = productType == PRODUCT_TYPE_HOTEL ? GtaHotelActivity.class : ProductDetailActivity.class;
        Intent intent = new Intent(HiApplication.privarel, target);
        intent.putExtra("product_id", productId);
        startFromApplication(intent);
    }

    /**
     * Back to the home screen, closing the screens above it.
     */
    public static void goHome(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Home on its destination browsing page.
     */
    public static void goCityList(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("tab", HOME_TAB_BROWSE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startFrom(context, intent);
    }

    public static void goDestionList(HTDestinationGroup destinationGroup) {
        Intent intent = new Intent(HiApplication.privarel, CityDestinationGroupListActivity.class);
        intent.putExtra("destination", destinationGroup);
        startFromApplication(intent);
    }

    /**
     * Full-screen zoomable images, starting at index.
     */
    public static void goZoomViewPager(ArrayList<String> urls, int index) {
        Intent intent = new Intent(HiApplication.privarel, ImageViewPagerActivity.class);
        intent.putStringArrayListExtra("images", urls);
        intent.putExtra("initNum", index);
        startFromApplication(intent);
    }

    /**
     * Map of one place; latlng is "lat,lng".
     */
    public static void showMapView(Context context, String latlng, String name, String address) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(MapActivity.EXTRA_LATLNG, latlng);
        intent.putExtra(MapActivity.EXTRA_NAME, name);
        intent.putExtra(MapActivity.EXTRA_ADDRESS, address);
        startFrom(context, intent);
    }

    /**
     * A titled text page; content is HTML unless plainText.
     */
    public static void showSimpleTextViewActivity(Activity activity, String title, String content, boolean plainText) {
        Intent intent = new Intent(activity, ProductUsageActivity.class);
        intent.putExtra(ProductUsageActivity.EXTRA_TITLE, title);
        intent.putExtra(ProductUsageActivity.EXTRA_CONTENT, content);
        intent.putExtra(ProductUsageActivity.EXTRA_PLAIN_TEXT, plainText);
        activity.startActivity(intent);
    }

    public static void viewVoucherPDF(Activity activity, String pdfFile, String orderId, String voucherBaseUrl) {
        Intent intent = new Intent(activity, PDFViewActivity.class);
        intent.putExtra("pdf_file", pdfFile);
        intent.putExtra("order_id", orderId);
        intent.putExtra("voucher_base_url", voucherBaseUrl);
        activity.startActivity(intent);
    }

    /**
     * The list of an order's voucher PDFs; voucherRef names them separated by commas, semicolons
     * or white space.
     */
    public static void viewVoucherPDFs(Activity activity, String voucherRef, String orderId, String voucherBaseUrl) {
        ArrayList<String> files = new ArrayList<String>();
        if (voucherRef != null) {
            for (String file : voucherRef.split("[,;\\s]+")) {
                if (file.length() > 0) {
                    files.add(file);
                }
            }
        }
        Intent intent = new Intent(activity, OrderVoucherMultiPDFsActivity.class);
        intent.putStringArrayListExtra("voucher_pdf_files", files);
        intent.putExtra("order_id", orderId);
        intent.putExtra("voucher_base_url", voucherBaseUrl);
        activity.startActivity(intent);
    }

    /**
     * The call sheet for one number, headed by title.
     */
    public static void dial(Activity activity, String title, String phone) {
        Intent intent = new Intent(activity, CallUsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    /**
     * Spins the loading circle until the caller clears its animation.
     */
    public static void animateLoadingCircle(Activity activity, ImageView circle) {
        circle.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading));
    }

    private static void startFromApplication(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HiApplication.privarel.startActivity(intent);
    }

    /**
     * A Context that is not an Activity can only start a screen in a new task.
     */
    private static void startFrom(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
