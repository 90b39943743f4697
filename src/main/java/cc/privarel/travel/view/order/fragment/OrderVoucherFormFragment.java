/*
 * Renders the vouchers of one order into a vertical container. Depending on each voucher's data it
 * builds full cards with a barcode or QR code, compact tappable rows, PDF rows, or a countdown
 * placeholder, and then appends redeem-and-usage links and local support phone cards. initData
 * drives the first build from the order and voucher list cached in DataProvider under keys derived
 * from the order id, so those entries must exist before the view is created. getRedeemStatus
 * merges fresh redeem info from the server into the cached vouchers, redraws them and reschedules
 * itself every 30 seconds through handler and timerRun. Countdown timers are tracked so that
 * onDestroyView can cancel them.
 */
package cc.privarel.travel.view.order.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiOrderDetailTopView;
import cc.privarel.travel.components.HiOrderDetailView;
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductShippingRule;
import cc.privarel.travel.models.HTRedeemInfo;
import cc.privarel.travel.models.HTSupplierOrder;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.models.HtVoucherDetail;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.util.ZXingHelper;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.order.activity.OrderRedeemUsageActivity;
import cc.privarel.travel.view.order.activity.VoucherDetailActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.drawable.ScalingUtils;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Expects arguments holding ORDER_ID as a Serializable String and an int "product_type". It also
 * expects DataProvider to hold the matching order and voucher list before onCreateView runs. All
 * content views are added to voucherLl in the order the build methods run.
 */
public class OrderVoucherFormFragment extends BaseFragment {
    public static final String VOUCHER_PDF_FILES = "voucher_pdf_files";
    public static final String PDF_FILE = "pdf_file";
    /**
     * Extra key for the usage screen. viewRedeemAndUsage puts it as true only when the order is
     * shipped and not returned; in every other case the extra is absent.
     */
    public static final String COULD_VIEW_VOUCHER = "could_view_voucher";
    public static final String VOUCHER_BASE_URL = "voucher_base_url";
    /**
     * Serves two purposes: the argument key that initData reads the order id from, and the extra
     * key that viewRedeemAndUsage puts the order id under.
     */
    public static final String ORDER_ID = "order_id";
    /**
     * Extra key for the usage screen's title text.
     */
    public static final String TITLE = "title";
    public static final String DATA_CHANGED = "data_changed";
    /**
     * loadPadding clears this flag and loadCode sets it. redeemUsage reads it only to pick its
     * caption's top margin, so the value it sees is whatever the last voucher's readRedeem call
     * left during the first build.
     */
    public boolean canUse = true;
    /**
     * Read from the arguments in initData. It is sent with each status request and printed in
     * every local support card.
     */
    public String order_id;
    /**
     * Read from the arguments; a value of 18 skips the redeem-usage block in initData. A missing
     * key reads as 0.
     */
    private int product_type;
    private HTProduct product;
    private HTOrder order;
    private LinearLayout voucherLl;
    private LoadFailedFragment loadFailedFragment;
    public TextView exchangeInfo;
    /**
     * Vouchers parsed from the latest status response. They are used only to copy redeem_info into
     * voucherPost.
     */
    private List<HtVoucher> voucherGet;
    /**
     * The cached voucher list behind every render. getRedeemStatus updates each element's
     * redeem_info in place rather than replacing the list.
     */
    private ArrayList<HtVoucher> voucherPost;
    public FragmentTransaction fragmentTransaction;
    public static final int MINI_ITEM_H = 50;
    /**
     * Created on the thread that constructs the fragment and used only to post timerRun.
     */
    private Handler handler = new Handler(); //实例化Handler
    /**
     * Every CountDownTimer that readRedeem starts goes in this list. onDestroyView cancels and
     * clears them so that no onFinish builds code views after the view is torn down.
     */
    private final List<CountDownTimer> timers = new ArrayList<>();
    /**
     * Posted 30 seconds after each successful status response, so polling repeats for as long as
     * requests keep succeeding.
     */
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            getRedeemStatus();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.order_exchange_form_fragment, container, false);
        voucherLl = (LinearLayout) view.findViewById(R.id.voucher_form);
        exchangeInfo = (TextView) view.findViewById(R.id.exchange_info);
        // The failure view gets its own container up front. getRedeemStatus's error listener later
        // calls showMe on this instance.
        loadFailedFragment = new ReloadFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();
        // loadPadding replaces this transaction with a new one each time it adds and commits a
        // padding fragment.
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The content is built synchronously here, after voucherLl and exchangeInfo are bound.
        // initData and everything it calls add views to voucherLl and toggle exchangeInfo, so
        // calling it earlier would leave those fields null.
        initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops both onTick and onFinish. Without this, a countdown could reach
        // loadCode and add views to a detached layout.
        for (CountDownTimer t : timers) {
            t.cancel();
        }
        timers.clear();
        super.onDestroyView();
    }

    private void initData() {
        // getArguments must be non-null. The order id is read back with getSerializable and cast,
        // so it has to have been stored as a Serializable String.
        Bundle dataBundle = getArguments();
        order_id = (String) dataBundle.getSerializable(ORDER_ID);
        // Bundle.getInt returns 0 for a missing key, which takes the != 18 path below.
        product_type = dataBundle.getInt("product_type");

        // Both entries must already sit in DataProvider under these exact keys: "order_" plus the
        // id, and "voucher" plus the id with no underscore. A missing voucher list fails on the
        // first size() call.
        order = (HTOrder) DataProvider.getInstance().get("order_" + order_id);
        voucherPost = (ArrayList<HtVoucher>) DataProvider.getInstance().get("voucher" + order_id);
        // Voucher views are added first, so the usage block and support cards land below them.
        // This call also sets canUse through readRedeem, which redeemUsage reads next.
        loadOrderVoucherData(voucherPost);

        if (product_type != 18) {
            redeemUsage(voucherPost);
        }
        // Local support cards come only from the first voucher's product, so the list needs at
        // least one element.
        initLocalSupport(voucherPost.get(0).product);

    }

    /**
     * Posts customer_id and order_id to the redeem-status endpoint. On success it merges the
     * returned redeem info into voucherPost, redraws it through loadOrderVoucherData and schedules
     * timerRun to call this method again.
     */
    public void getRedeemStatus() {
        HashMap<String, String> parameters = new HashMap<>();
        // Requires a logged-in account, because getUserId is read from currentAccount without a
        // check.
        parameters.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        parameters.put("order_id", order_id);
        VolleyRequestManager.getInstance().post(URLProvider.getRedeemStatus,
                parameters, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The vouchers field inside the data object is a JSON array string that
                        // fastjson parses into HtVoucher objects. optJSONObject returns null when
                        // data is missing, so the response has to carry that object.
                        voucherGet = JSON.parseArray(
                                response.optJSONObject("data").optString("vouchers"), HtVoucher.class);
                        // Matching is by product id. A cached voucher whose product.product_id
                        // equals a fetched voucher's product_id takes that voucher's redeem_info,
                        // and the first match wins. Unmatched cached vouchers keep their old info.
                        // Example: cached products [A, B] and fetched [B] update only B.
                        for (HtVoucher postItem : voucherPost) {
                            for (HtVoucher getItem : voucherGet) {
                                if (postItem.product.product_id.equals(getItem.product_id)) {
                                    postItem.redeem_info = getItem.redeem_info;
                                    break;
                                }
                            }
                        }
                        // Redraws the merged list through the same path as the first build, so the
                        // same single-or-multiple layout rules apply.
                        loadOrderVoucherData(voucherPost);
                        // 30 * 1000 is 30000 ms. A failed request reaches the error listener
                        // instead and does not post timerRun again.
                        handler.postDelayed(timerRun, 30 * 1000);//每隔30s执行
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed status request only reveals the failure view; the voucher views
                        // already built stay as they are.
                        loadFailedFragment.showMe();
                    }
                });
    }

    /**
     * Chooses the layout by list size. One voucher gets a spacer and full-size codes (mini false).
     * Two or more each get a spacer, a header card with the product name, and then compact rows
     * (mini true). An empty list takes the loop path and adds nothing.
     */
    private void loadOrderVoucherData(ArrayList<HtVoucher> voucherList) {
        if (voucherList.size() == 1) {
            View block = new View(getContext());
            // An 8 designed-dp spacer that separates this voucher's views from what sits above.
            block.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(8)));
            voucherLl.addView(block);
            readRedeem(voucherList.get(0), false);
        } else {
            for (HtVoucher voucher : voucherList) {
                View block = new View(getContext());
                block.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(8)));
                voucherLl.addView(block);

                // The header card is added before its LayoutParams are read. addView gives it
                // default LinearLayout params, which the cast below relies on.
                HiOrderDetailTopView orderDetail = new HiOrderDetailTopView(getContext());
                voucherLl.addView(orderDetail);

                LinearLayout.LayoutParams orderLp= (LinearLayout.LayoutParams)orderDetail.getLayoutParams();
                // 7 dp side margins. The top margin is -2 raw pixels, which pulls the card 2 px up
                // toward the spacer above.
                orderLp.setMargins(LocalDisplay.designedDP2px(7), -2, LocalDisplay.designedDP2px(7), 0);
                orderDetail.setLayoutParams(orderLp);

                RelativeLayout inside = new RelativeLayout(getContext());
                orderDetail.addView(inside);

                // A fixed 60 dp height holds the centered product name.
                inside.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        LocalDisplay.designedDP2px(60)));
                orderDetail.setGravity(Gravity.CENTER);

                TextView voucharText = new TextView(getContext());
                voucharText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                inside.addView(voucharText);
                voucharText.setText(voucher.product.product_name);
                voucharText.setGravity(Gravity.CENTER);
                voucharText.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
                voucharText.setTextSize(15);
                // mini true means every detail of this voucher becomes a compact row, however few
                // details it has.
                readRedeem(voucher, true);
            }
        }
    }


    /**
     * Delays code rendering when the product type is "14" and redeem_start_diff is positive. In
     * that case a placeholder with the begin time is shown at once, and a countdown calls loadCode
     * when it ends. Any other voucher is rendered immediately. mini passes through unchanged to
     * loadCode.
     */
    private void readRedeem(HtVoucher voucher, final boolean mini) {
        if (voucher.product.product_type != null && voucher.product.product_type.equals("14")
                && voucher.product.redeem_start_diff > 0) {
            // The final copy lets the timer's anonymous class reach the voucher from onFinish.
            final HtVoucher vc=voucher;
            loadPadding(voucher.product.getBeginTime(), "当地时间");
            // Seconds are converted to milliseconds, with one tick per second. The long cast is
            // applied before multiplying, so a fractional diff is truncated to whole seconds.
            CountDownTimer timer = new CountDownTimer((long) (voucher.product.redeem_start_diff) * 1000, 1000) {
                @Override
                public void onTick(long leaveTime) {
                    // Example: leaveTime 90,061,000 ms gives day 1 (90,061,000 / 86,400,000), hour
                    // 25 - 24 = 1, min 1501 - 1440 - 60 = 1 and sec 90061 - 86400 - 3600 - 60 = 1.
                    // Each division is already integral on long values.
                    int day = (int) Math.floor(leaveTime / (1000 * 60 * 60 * 24));
                    int hour = (int) Math.floor(leaveTime / (1000 * 60 * 60) - day * 24);
                    int min = (int) Math.floor(leaveTime / (1000 * 60) - day * 24 * 60 - hour * 60);
                    int sec = (int) Math.floor(leaveTime / (1000) - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
                    // The parts are only logged, so nothing on screen changes per tick.
                    Log.e("padding", day + ":" + hour + ":" + min + ":" + sec);
                }

                @Override
                public void onFinish() {
                    // CountDownTimer delivers callbacks on the thread that created it, here the UI
                    // thread, so loadCode can add views. loadCode also sets canUse back to true
                    // and shows exchangeInfo again.
                    loadCode(vc, mini);
                }
            };
            // 开始运行
            timers.add(timer);
            // The timer is added to timers before it starts, so onDestroyView can cancel it at any
            // point in the countdown.
            timer.start();
        } else {
            loadCode(voucher, mini);
        }
    }


    /**
     * Marks the vouchers unusable and hides exchangeInfo. It begins a new fragmentTransaction,
     * adds the padding fragment to it and commits it.
     */
    public void loadPadding(String time, String local) {
        canUse = false;
        exchangeInfo.setVisibility(View.GONE);
        // The fragment's texts are assigned to its fields before it is added, so they are in place
        // when its view is created.
        OrderPaddingFragment padding = new OrderPaddingFragment();
        padding.paddingTimeText = time;
        padding.localText = local;
        // A committed FragmentTransaction can't be committed again, so each placeholder needs a
        // fresh transaction.
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The placeholder goes into the voucher_padding container, separate from voucherLl.
        fragmentTransaction.add(R.id.voucher_padding, padding);
        fragmentTransaction.commit();
    }

    /**
     * Builds the code views for one voucher. If redeem_info's type is "1", the shipping rule
     * chooses: QR items when need_supplier_scan_qrcode is "1", barcode items when needBarcode()
     * holds, and plain cards (codeType 0) otherwise. Any other type gets one PDF row per detail.
     * It first sets canUse and shows exchangeInfo, the reverse of loadPadding.
     */
    public void loadCode(HtVoucher voucher, boolean mini) {
        canUse = true;
        exchangeInfo.setVisibility(View.VISIBLE);
        HTProductShippingRule shippingRule = voucher.shipping_rule;
        HTRedeemInfo redeemInfo = voucher.redeem_info;
        HTSupplierOrder supplierOrder = voucher.supplier_order;
        // Every voucher must carry redeem_info. The type "1" paths also read shipping_rule,
        // supplier_order and details without null checks.
        HtVoucherDetail[] details = redeemInfo.details;
        final HTProduct product = voucher.product;
        if (redeemInfo.type.equals("1")) {
            if (shippingRule.need_supplier_scan_qrcode.equals("1")) {
                for (int i = 0; i < details.length; i++) {
                    final String confirm_code = details[i].getConfirmationCode();
                    final String qr = details[i].redeem_ref;
                    // check is true only when this detail's redeem_status is "2". It turns the row
                    // into the red check badge, and the row gets no click handler.
                    Boolean check = false;
                    if (details[i].redeem_status.equals("2")) {
                        check = true;
                    }

                    // A full card is drawn only when there are at most two details, the voucher is
                    // shown alone (mini false) and this detail isn't checked. Example: a voucher
                    // with three details, or any voucher in a multi-voucher order, always gets
                    // compact rows.
                    if (details.length <= 2 && !mini && !check) {
                        // codeType 2 draws a QR code from the detail's redeem_ref. The card's
                        // booking-ref section always uses supplier_booking_ref, whatever the
                        // shipping flags say.
                        createNormalItem(product.supplier_logo,
                                2,
                                details[i].redeem_ref,
                                confirm_code,
                                supplierOrder.additional_info,
                                supplierOrder.supplier_booking_ref);
                        // An 8 dp spacer after each full card, so consecutive cards don't touch.
                        View block = new View(getContext());
                        block.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(8)));
                        voucherLl.addView(block);
                    } else {
                        if (check) {
                            // A checked row gets no listener, so tapping it does nothing.
                            createItemMini(R.mipmap.voucher_qr, "兑换券" + (i + 1), details[i].getConfirmationCode(), 50, check, i);
                        } else {
                            // Tapping an unchecked compact row opens the detail screen with the
                            // same QR inputs a full card would use: the supplier logo, the
                            // confirmation code, redeem_ref and the additional info.
                            createItemMini(R.mipmap.voucher_qr, "兑换券" + (i + 1), details[i].getConfirmationCode(), 50, check, i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent showCode = new Intent(getActivity(), VoucherDetailActivity.class);
                                    showCode.putExtra("codeType", 2);
                                    showCode.putExtra("thirdLogoString", product.supplier_logo);
                                    showCode.putExtra("comfirm_code", confirm_code);
                                    showCode.putExtra("qrCodeURL", qr);
                                    showCode.putExtra("additional", supplierOrder.additional_info);

                                    getActivity().startActivity(showCode);
                                }
                            });
                        }

                    }
                }
            } else if (shippingRule.needBarcode()) {
                // The barcode branch follows the same full-or-compact rule as the QR branch above.
                for (int i = 0; i < details.length; i++) {
                    String ref = null;
                    // The booking ref shown in the barcode detail screen prefers the supplier ref
                    // over the privarel ref. It stays null when neither flag is "1".
                    if (shippingRule.need_supplier_booking_ref.equals("1")) {
                        // Only the compact row's detail screen uses this flag-chosen ref; the full
                        // card below uses supplier_booking_ref directly.
                        ref = supplierOrder.supplier_booking_ref;
                    } else if (shippingRule.need_privarel_booking_ref.equals("1")) {
                        ref = supplierOrder.privarel_booking_ref;
                    }
                    // These final copies are what the click listener captures for this iteration.
                    final String redeem_ref = ref;
                    final String confirm_code = details[i].getConfirmationCode();
                    Boolean check = false;
                    if (details[i].redeem_status.equals("2")) {
                        check = true;
                    }
                    if (details.length <= 2 && !mini && !check) {

                        // codeType 1 draws a barcode from the confirmation code. redeem_ref is
                        // passed as qrUrl, but createCode uses that value only for QR codes.
                        createNormalItem(product.supplier_logo,
                                1,
                                details[i].redeem_ref,
                                confirm_code,
                                supplierOrder.additional_info,
                                supplierOrder.supplier_booking_ref);
                        View block = new View(getContext());
                        block.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(8)));
                        voucherLl.addView(block);
                    } else {
                        if (check) {
                            createItemMini(R.mipmap.voucher_bar, "兑换券" + (i + 1), details[i].getConfirmationCode(), 50, check, i);
                        } else {
                            createItemMini(R.mipmap.voucher_bar, "兑换券" + (i + 1), details[i].getConfirmationCode(), 50, check, i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent showCode = new Intent(getActivity(), VoucherDetailActivity.class);
                                    // The barcode detail screen gets the confirmation code as both
                                    // comfirm_code and qrCodeURL, plus the flag-chosen booking ref
                                    // under the fixed "Booking Refs" title.
                                    showCode.putExtra("codeType", 1);
                                    showCode.putExtra("thirdLogoString", product.supplier_logo);
                                    showCode.putExtra("refTitle", "Booking Refs");
                                    showCode.putExtra("ref", redeem_ref);
                                    showCode.putExtra("comfirm_code", confirm_code);
                                    showCode.putExtra("qrCodeURL", confirm_code);
                                    showCode.putExtra("additional", supplierOrder.additional_info);
                                    getActivity().startActivity(showCode);
                                }
                            });
                        }


                    }
                }
            } else {
                // Neither QR nor barcode: every detail gets a full card regardless of count, mini
                // or check, and no click handler. codeType 0 makes createCode draw only the code
                // text.
                for (int i = 0; i < details.length; i++) {
                    String supplier_booking_ref = supplierOrder.supplier_booking_ref;
                    final String confirm_code = details[i].getConfirmationCode();
                    createNormalItem(product.supplier_logo,
                            0,
                            details[i].redeem_ref,
                            confirm_code,
                            supplierOrder.additional_info,
                            supplierOrder.supplier_booking_ref);
                }
            }
        } else {

            // The label shown on each PDF row: the default text, or the print-required text when
            // the type is "3".
            String text = "pdf电子兑换单";
            if (redeemInfo.type.equals("3")) {
                text = "(需打印完成兑换)";
            }
            Log.e("customer", AccountManager.getInstance().currentAccount.getUserId());
            // A null or empty details array adds no PDF rows.
            if (details != null && details.length>0) {
                for (int i = 0; i < details.length; i++) {
                    Boolean check = false;
                    if (details[i].redeem_status.equals("2")) {
                        check = true;
                    }
                    final String pdf = details[i].pdf;
                    // Unlike the code paths, every PDF row is clickable, checked or not. The click
                    // hands the detail's pdf, the order id and the order's voucher_base_url to
                    // IntentHelper.viewVoucherPDF.
                    createItemMini(R.mipmap.voucher_print, "兑换单" + (i + 1), text, 50, check, i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           IntentHelper.viewVoucherPDF(getActivity(),pdf,order.order_id,order.voucher_base_url);
                        }
                    });
                }
            }
        }

    }

    /**
     * Adds one 42 dp tappable row to the container: a 1 px top divider, a place icon, a label and
     * a forward arrow. When mult is true, the label shows the product name instead of the fixed
     * text. When first is true, the divider stays full width; otherwise it starts 18 dp in.
     */
    private void redeemUsageItem(LinearLayout redeem_for_multi_products_container, final HTProduct subProduct, boolean mult, boolean first) {
        RelativeLayout redemLl = new RelativeLayout(getContext());
        // The row is added before its params are read because addView supplies default
        // LinearLayout params, which the cast below needs. The same add-then-cast order is used
        // for each child view below.
        redeem_for_multi_products_container.addView(redemLl);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) redemLl.getLayoutParams();
        lp1.setMargins(0, 0, 0, 0);
        lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp1.height = LocalDisplay.designedDP2px(42);
        redemLl.setLayoutParams(lp1);

        redemLl.setBackgroundColor(getResources().getColor(R.color.ht_order_with_voucher_foreground));

        View line = new View(getContext());
        redemLl.addView(line);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) line.getLayoutParams();
        if (!first) {
            lp.setMargins(LocalDisplay.designedDP2px(18), 0, 0, 0);
        }
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The height of 1 is raw pixels, not designed dp, so the divider stays one pixel on every
        // screen.
        lp.height = 1;
        line.setLayoutParams(lp);
        line.setBackgroundColor(getResources().getColor(R.color.ht_line_d2));

        ImageView info = new ImageView(getContext());
        redemLl.addView(info);
        info.setImageResource(R.mipmap.exchange_place);
        RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) info.getLayoutParams();
        lpImage.setMargins(LocalDisplay.designedDP2px(16), 0, 0, 0);
        lpImage.addRule(RelativeLayout.CENTER_VERTICAL);
        info.setLayoutParams(lpImage);

        TextView tv = new TextView(getContext());
        redemLl.addView(tv);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        lp2.setMargins(LocalDisplay.designedDP2px(40), 0, 0, 0);
        lp2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        tv.setLayoutParams(lp2);
        if (mult) {
            tv.setText(subProduct.product_name);
        } else {
            tv.setText("查看兑换地点及使用方法");
        }
        tv.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));

        ImageView image = new ImageView(getContext());
        redemLl.addView(image);
        image.setImageResource(R.mipmap.forward);
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) image.getLayoutParams();
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp3.addRule(RelativeLayout.CENTER_VERTICAL);
        lp3.setMargins(0, 0, LocalDisplay.designedDP2px(20), 0);

        image.setLayoutParams(lp3);

        // subProduct is stored in DataProvider under "order_product" just before the activity
        // starts, so the most recently tapped row decides which product is stored.
        redemLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataProvider.getInstance().put("order_product", subProduct);
                viewRedeemAndUsage();
            }
        });
    }


    /**
     * Appends a gray caption, a vertical list with one row per voucher and a closing 1 px line. A
     * single voucher gets the fixed label and a full-width divider. With several vouchers, each
     * row shows its product name, and only the first row's divider is full width.
     */
    private void redeemUsage(ArrayList<HtVoucher> voucher) {
        TextView tv = new TextView(getContext());
        voucherLl.addView(tv);
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tv.getLayoutParams();
        // 23 dp above the caption when codes are showing, and 15 dp when the last voucher was left
        // on the countdown placeholder.
        if (canUse) {
            lp2.setMargins(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(23), 0, 0);
        } else {
            lp2.setMargins(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(15), 0, 0);
        }
        tv.setLayoutParams(lp2);
        tv.setText("查看兑换及使用方法");
        tv.setTextColor(getResources().getColor(R.color.ht_dark_gray));
        tv.setTextSize((float) 13);
        LinearLayout redeem = new LinearLayout(getContext());
        voucherLl.addView(redeem);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) redeem.getLayoutParams();
        lp1.setMargins(0, LocalDisplay.designedDP2px(8), 0, 0);
        lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        redeem.setLayoutParams(lp1);
        redeem.setOrientation(LinearLayout.VERTICAL);

        boolean first = true;
        // size() doesn't change inside the loop, so every row takes the same branch. first only
        // flips on the multi-voucher path.
        for (HtVoucher item : voucher) {
            if (voucher.size() == 1) {
                redeemUsageItem(redeem, item.product, false, true);
            } else {
                redeemUsageItem(redeem, item.product, true, first);
                first = false;
            }
        }

        View line = new View(getContext());
        voucherLl.addView(line);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(getResources().getColor(R.color.ht_line_d2));
    }


    /**
     * Opens the usage screen for the whole order. It reads order, so initData must have loaded it
     * from DataProvider.
     */
    private void viewRedeemAndUsage() {
        Intent redeemUsageActivity = new Intent(getContext(), OrderRedeemUsageActivity.class);
        redeemUsageActivity.putExtra(ORDER_ID, order.order_id);
        redeemUsageActivity.putExtra(TITLE, "使用及兑换");
        redeemUsageActivity.putExtra(VOUCHER_BASE_URL, order.voucher_base_url);
        // Example: a shipped, returned order gets no COULD_VIEW_VOUCHER extra at all, not an
        // explicit false.
        if (order.shipped() && !order.returned()) {
            redeemUsageActivity.putExtra(COULD_VIEW_VOUCHER, true);
        }
        getActivity().startActivity(redeemUsageActivity);
    }


    /**
     * Appends a compact card of h designed-dp height to voucherLl and returns it so callers can
     * attach a click listener. The right side shows either the red check badge with its label
     * (check true) or the voucher text followed by a forward arrow (check false).
     */
    private HiOrderDetailView createItemMini(int resId, String title, String voucher, int h, boolean check, int index) {
        HiOrderDetailView orderDetail = new HiOrderDetailView(getContext());
        voucherLl.addView(orderDetail);
        orderDetail.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LocalDisplay.designedDP2px(h)));
        // Rows after the first get a -2 px top margin, which pulls each card 2 px up into the
        // previous one. The first row has no offset.
        if (index != 0) {
            LinearLayout.LayoutParams orderLp= (LinearLayout.LayoutParams)orderDetail.getLayoutParams();
            orderLp.setMargins(LocalDisplay.designedDP2px(7), -2, LocalDisplay.designedDP2px(7), 0);
            orderDetail.setLayoutParams(orderLp);
        } else {
            LinearLayout.LayoutParams orderLp= (LinearLayout.LayoutParams)orderDetail.getLayoutParams();
            orderLp.setMargins(LocalDisplay.designedDP2px(7), 0, LocalDisplay.designedDP2px(7), 0);
            orderDetail.setLayoutParams(orderLp);
        }

        RelativeLayout inside = new RelativeLayout(getContext());
        orderDetail.addView(inside);

        RelativeLayout.LayoutParams insideHl = (RelativeLayout.LayoutParams) inside.getLayoutParams();
        insideHl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        insideHl.height = LocalDisplay.designedDP2px(h);
        // The inner layout sits 3 dp below the card's top edge and keeps the full height h.
        insideHl.setMargins(0, LocalDisplay.designedDP2px(3), 0, 0);
        inside.setLayoutParams(insideHl);

        ImageView voucharTitle = new ImageView(getContext());
        inside.addView(voucharTitle);
        voucharTitle.setImageResource(resId);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) voucharTitle.getLayoutParams();
        rl.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rl.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // The icon is placed 12 dp from the left edge; the title is placed 40 dp in, which leaves
        // room for it.
        rl.setMargins(LocalDisplay.designedDP2px(12), 0, 0, 0);
        voucharTitle.setLayoutParams(rl);

        TextView voucharText = new TextView(getContext());
        inside.addView(voucharText);
        voucharText.setText(title);
        voucharText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) voucharText.getLayoutParams();
        rl2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rl2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rl2.setMargins(LocalDisplay.designedDP2px(40), 0, 0, 0);
        voucharText.setLayoutParams(rl2);
        voucharText.setTextSize((float) 15);
        voucharText.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
        voucharText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        LinearLayout right = new LinearLayout(getContext());
        inside.addView(right);
        RelativeLayout.LayoutParams rl3 = (RelativeLayout.LayoutParams) right.getLayoutParams();
        rl3.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rl3.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rl3.setMargins(0, 0, LocalDisplay.designedDP2px(12), 0);
        // The right-hand group is pinned to the parent's right edge with a 12 dp gap.
        rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        right.setLayoutParams(rl3);

        // The child order differs by state. Checked rows put the badge before the label; unchecked
        // rows put the text before the arrow, so the arrow sits at the far right.
        if (check) {
            ImageView checkImg = new ImageView(getContext());
            right.addView(checkImg);
            checkImg.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            checkImg.setImageResource(R.mipmap.check_red);

            TextView checkText = new TextView(getContext());
            right.addView(checkText);
            checkText.setText("已兑换");
            LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) checkText.getLayoutParams();
            tlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            tlp.setMargins(LocalDisplay.designedDP2px(7), 0, 0, 0);
            checkText.setLayoutParams(tlp);
            checkText.setTextColor(getResources().getColor(R.color.red_ff));
            checkText.setTextSize((float) 12);
            checkText.setGravity(Gravity.CENTER);

        } else {
            TextView checkText = new TextView(getContext());
            right.addView(checkText);
            checkText.setText(voucher);
            LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) checkText.getLayoutParams();
            tlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            tlp.setMargins(0, 0, LocalDisplay.designedDP2px(7), 0);
            checkText.setLayoutParams(tlp);
            checkText.setTextColor(getResources().getColor(R.color.ht_black));
            checkText.setTextSize((float) 12);
            checkText.setGravity(Gravity.CENTER);

            ImageView checkImg = new ImageView(getContext());
            right.addView(checkImg);
            checkImg.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            checkImg.setImageResource(R.mipmap.forward);
        }

        return orderDetail;
    }

    /**
     * Builds a full card: the privarel logo on the left and the supplier logo on the right (loaded
     * only when non-null), the code block, and the optional booking-ref and additional-info
     * sections.
     */
    private void createNormalItem(String thirdLogoString, int codeType, String qrUrl, String code, String additional, String supplierRef) {
        HiOrderDetailView orderDetail = new HiOrderDetailView(getContext());
        voucherLl.addView(orderDetail);
        LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams)orderDetail.getLayoutParams();
        lp.setMargins(LocalDisplay.designedDP2px(7), 0, LocalDisplay.designedDP2px(7), 0);
        orderDetail.setLayoutParams(lp);

        LinearLayout detailLl = new LinearLayout(getContext());
        detailLl.setOrientation(LinearLayout.VERTICAL);
        orderDetail.addView(detailLl);
        detailLl.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout logoR = new RelativeLayout(getContext());
        detailLl.addView(logoR);
        logoR.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The logo row is padded 16 dp on each side and 18 dp on top, so the privarel logo and the
        // right-aligned supplier logo line up with the code block below.
        logoR.setPadding(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(18), LocalDisplay.designedDP2px(16), 0);

        ImageView privarel = new ImageView(getContext());
        logoR.addView(privarel);
        privarel.setLayoutParams(new RelativeLayout.LayoutParams(LocalDisplay.designedDP2px(105), LocalDisplay.designedDP2px(20)));
        HTImageView thirdLogo = new HTImageView(getContext());
        logoR.addView(thirdLogo);
        RelativeLayout.LayoutParams thirdLogoRl = (RelativeLayout.LayoutParams) thirdLogo.getLayoutParams();
        thirdLogoRl.width = LocalDisplay.designedDP2px(105);
        thirdLogoRl.height = LocalDisplay.designedDP2px(20);
        thirdLogoRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        thirdLogo.setLayoutParams(thirdLogoRl);
        thirdLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The scale type is set both on the view and on its Fresco drawee hierarchy, which scales
        // the image fetched by loadImage.
        thirdLogo.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        privarel.setImageResource(R.mipmap.privarel_logo);
        if (thirdLogoString != null) {
            thirdLogo.loadImage(thirdLogoString);
        }

        View holder = new View(getContext());
        detailLl.addView(holder);
        // A 10 dp gap between the logo row and the code block.
        holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(10)));

        // The code block is inserted before the optional sections, so the booking ref and
        // additional info appear below the code.
        createCode(detailLl, codeType, code, qrUrl);


        // Example: supplierRef "AB12" with code "AB12" hides the section, because it would repeat
        // the code. A null or empty ref hides it too.
        if (supplierRef != null && supplierRef.length() > 0 && !supplierRef.equals(code)) {
            // 线
            ViewHelper.getNewLineInLy(getContext(), getResources().getColor(R.color.ht_line_d2), 17, 13, 17, 0, detailLl);

            //供应商票据号（Supplier Booking Ref / 预定码）

            //Refs Title
            TextView supplier_ref_tv = new TextView(getContext());
            detailLl.addView(supplier_ref_tv);
            LinearLayout.LayoutParams supplier_ref_tvLp = (LinearLayout.LayoutParams) supplier_ref_tv.getLayoutParams();
            supplier_ref_tvLp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            supplier_ref_tvLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            supplier_ref_tvLp.setMargins(0, LocalDisplay.designedDP2px(10), 0, 0);
            supplier_ref_tv.setLayoutParams(supplier_ref_tvLp);
            supplier_ref_tv.setTextSize(12);
            supplier_ref_tv.setTextColor(getResources().getColor(R.color.ht_gray));
            supplier_ref_tv.setText("Booking Ref / 预定码");
            supplier_ref_tv.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);

            // Refs Info
            TextView refInfoTv2 = new TextView(getContext());
            detailLl.addView(refInfoTv2);
            LinearLayout.LayoutParams refInfoLp2 = (LinearLayout.LayoutParams) refInfoTv2.getLayoutParams();
            refInfoLp2.setMargins(0, LocalDisplay.designedDP2px(12), 0, 0);
            refInfoLp2.height = LinearLayout.LayoutParams.MATCH_PARENT;
            refInfoLp2.width = LinearLayout.LayoutParams.MATCH_PARENT;
            refInfoTv2.setLayoutParams(refInfoLp2);
            refInfoTv2.setTextSize(15);
            refInfoTv2.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
            refInfoTv2.setText(supplierRef);
            refInfoTv2.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);
            refInfoTv2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }


        // Shown only for non-empty text; a null or empty string adds neither the divider nor the
        // two text views.
        if (additional != null && additional.length() > 0) {
            // 线
            ViewHelper.getNewLineInLy(getContext(), getResources().getColor(R.color.ht_line_d2), 17, 0, 17, 0, detailLl);

            //Refs Title
            TextView refsTv = new TextView(getContext());
            detailLl.addView(refsTv);
            LinearLayout.LayoutParams refTitleLp = (LinearLayout.LayoutParams) refsTv.getLayoutParams();
            refTitleLp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            refTitleLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            refTitleLp.setMargins(0, LocalDisplay.designedDP2px(10), 0, 0);
            refsTv.setLayoutParams(refTitleLp);
            refsTv.setTextSize(12);
            refsTv.setTextColor(getResources().getColor(R.color.ht_gray));
            refsTv.setText("Additional Info / 附加信息");
            refsTv.setPadding(LocalDisplay.designedDP2px(16), 0, 0, 0);

            // Refs Info
            TextView refInfoTv = new TextView(getContext());
            detailLl.addView(refInfoTv);
            LinearLayout.LayoutParams refInfoLp = (LinearLayout.LayoutParams) refInfoTv.getLayoutParams();
            // The 12 dp bottom margin closes the card when this is its last section.
            refInfoLp.setMargins(0, LocalDisplay.designedDP2px(10), 0, LocalDisplay.designedDP2px(12));
            refInfoLp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            refInfoLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            refInfoTv.setLayoutParams(refInfoLp);
            refInfoTv.setTextSize(15);
            refInfoTv.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
            refInfoTv.setText(additional);
            refInfoTv.setPadding(LocalDisplay.designedDP2px(16), 0, LocalDisplay.designedDP2px(16), 0);
            refInfoTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        }
    }

    /**
     * Appends the code block to lay: a caption, the confirmation code on a 50 dp tinted strip,
     * then the image codeType selects. Type 1 draws a barcode of the upper-cased confirmation
     * code, and type 2 draws a QR code of qrCodeURL. Any other value, such as the 0 the plain path
     * passes, adds no image and no scan hint.
     */
    private void createCode(LinearLayout lay, int codeType, String confirm_code, String qrCodeURL) {
        LinearLayout top = new LinearLayout(getContext());
        lay.addView(top);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(13), LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(20));

        //文字
        TextView tv = new TextView(getContext());
        top.addView(tv);
        tv.setPadding(0, 0, 0, 0);
        tv.setText("Confirmation Code / 兑换码");
        tv.setTextColor(getResources().getColor(R.color.ht_gray));
        tv.setTextSize((float) 12);

        RelativeLayout back = new RelativeLayout(getContext());
        top.addView(back);

        LinearLayout.LayoutParams backLL = (LinearLayout.LayoutParams) back.getLayoutParams();
        backLL.height = LocalDisplay.designedDP2px(50);
        backLL.setMargins(0, LocalDisplay.designedDP2px(15), 0, 0);
        back.setLayoutParams(backLL);
        back.setBackgroundColor(getResources().getColor(R.color.ht_coupon_code_back));


        TextView coupon_code = getTextViewOfConfirmationCode(confirm_code);
        back.addView(coupon_code);
        coupon_code.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // scanTv is built before the switch but added only in cases 1 and 2, so other code types
        // show no hint.
        TextView scanTv = new TextView(getContext());
        scanTv.setTextSize(12);
        scanTv.setTextColor(getResources().getColor(R.color.ht_gray));
        scanTv.setPadding(0, 0, 0, 0);
        scanTv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scanTv.setGravity(Gravity.CENTER);

        ImageView imgv;
        ImageView imgBar;
        switch (codeType) {
            case 1:
                scanTv.setText("扫描条形码兑换");
                // The barcode size uses dp2px (225 by 80 dp), while the QR size below uses
                // designedDP2px.
                int barcodeImgWidth = LocalDisplay.dp2px(225);
                int barcodeImgHeight = LocalDisplay.dp2px(80);
                // Upper-casing applies only to the encoded barcode; the text strip above shows the
                // code exactly as given.
                Bitmap barcodeBmp = ZXingHelper.creatBarcode(this.getContext(), confirm_code.toUpperCase(),
                        barcodeImgWidth, barcodeImgHeight, false);
                imgBar = ViewHelper.getNewImageView(getContext(), barcodeImgWidth, barcodeImgHeight);
                imgBar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgBar.setImageBitmap(barcodeBmp);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, LocalDisplay.dp2px(6), 0, LocalDisplay.dp2px(10));
                // The barcode gets full-width params with 6 dp above and 10 dp below;
                // CENTER_INSIDE keeps the bitmap centered within that width.
                top.addView(imgBar, layoutParams);
                top.addView(scanTv);
                break;
            case 2:
                RelativeLayout qrR = new RelativeLayout(getContext());
                top.addView(qrR);
                qrR.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // The QR image is centered horizontally by this wrapper's gravity. It is a square
                // 167 designed-dp wide.
                qrR.setGravity(Gravity.CENTER);

                scanTv.setText("扫描二维码兑换");
                int qrcodeImgWidth= LocalDisplay.designedDP2px(167);
                int qrcodeImgHeight = qrcodeImgWidth;
                Bitmap qrcodeBmp = ZXingHelper.createQRCode(this.getContext(), qrCodeURL, qrcodeImgWidth,
                        qrcodeImgHeight, false);
                imgv = ViewHelper.getNewImageView(this.getContext(),qrcodeImgWidth, qrcodeImgHeight);
                imgv.setImageBitmap(qrcodeBmp);
                qrR.addView(imgv);
                top.addView(scanTv);
                break;
        }


    }

    /**
     * Builds the bold, centered confirmation-code text. createCode gives it MATCH_PARENT params,
     * so the code is centered on the tinted strip.
     */
    private TextView getTextViewOfConfirmationCode(String confirm_code) {
        TextView tv = new TextView(getContext());
        tv.setTextColor(getResources().getColor(R.color.ht_order_en_text_color));
        tv.setTextSize((float) 20);
        tv.setText(confirm_code);
        tv.setTextSize((float) 18);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return tv;
    }

    /**
     * Appends the local service phone section. Example with two entries: title, full line, card 1,
     * a line inset 30 dp, card 2, closing full line. A single entry gets title, line, card and
     * closing line, because index 0 is also the last index. A null or empty list adds nothing.
     */
    private void initLocalSupport(HTProduct product) {
        ArrayList<HTLocalSupport> localSupports = product.local_supports;
        if (localSupports != null && localSupports.size() > 0) {
            int index = 0;
            for (final HTLocalSupport localSupport : localSupports) {
                if (index == 0) {
                    TextView tvTitle = new TextView(getContext());
                    voucherLl.addView(tvTitle);
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                    lp1.setMargins(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(26), LocalDisplay.designedDP2px(12), LocalDisplay.designedDP2px(8));
                    tvTitle.setLayoutParams(lp1);
                    tvTitle.setTextColor(getResources().getColor(R.color.ht_dark_gray));
                    tvTitle.setTextSize((float) 13);
                    tvTitle.setText("当地服务电话");
                    View lineTop = new View(getContext());
                    voucherLl.addView(lineTop);
                    lineTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    lineTop.setBackgroundColor(getResources().getColor(R.color.ht_line));
                } else {
                    // Later entries are separated by a 1 px line inset 30 dp, wrapped in a
                    // RelativeLayout so the margin can be applied.
                    RelativeLayout lpTop = new RelativeLayout(getContext());
                    voucherLl.addView(lpTop);
                    LinearLayout.LayoutParams lpTopParams = (LinearLayout.LayoutParams) lpTop.getLayoutParams();
                    lpTopParams.setMargins(LocalDisplay.designedDP2px(30), 0, 0, 0);
                    lpTop.setLayoutParams(lpTopParams);
                    ImageView lineTop2 = new ImageView(getContext());
                    lineTop2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    lpTop.addView(lineTop2);
                    lineTop2.setBackgroundColor(getResources().getColor(R.color.ht_line));
                }

                LinearLayout supportLl = new LinearLayout(getContext());
                voucherLl.addView(supportLl);
                supportLl.setBackgroundColor(getResources().getColor(R.color.ht_order_with_voucher_foreground));
                // Only bottom padding is set; the top spacing comes from the margins of the title
                // row's children.
                supportLl.setPadding(0, 0, 0, LocalDisplay.designedDP2px(16));
                supportLl.setOrientation(LinearLayout.VERTICAL);

                RelativeLayout supportTitle = new RelativeLayout(getContext());
                supportLl.addView(supportTitle);

                ImageView phoneImg = new ImageView(getContext());
                supportTitle.addView(phoneImg);
                RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) phoneImg.getLayoutParams();
                rl1.setMargins(LocalDisplay.designedDP2px(16), LocalDisplay.designedDP2px(25), 0, 0);
                rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                phoneImg.setLayoutParams(rl1);
                phoneImg.setImageResource(R.mipmap.phone);

                TextView phoneNum = new TextView(getContext());
                supportTitle.addView(phoneNum);
                RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) phoneNum.getLayoutParams();
                rl2.setMargins(LocalDisplay.designedDP2px(46), LocalDisplay.designedDP2px(18), 0, 0);
                rl2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rl2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                phoneNum.setLayoutParams(rl2);
                phoneNum.setText(localSupport.phone);
                phoneNum.setTextColor(getResources().getColor(R.color.ht_gray));
                phoneNum.setTextSize((float) 15);

                ImageView forward = new ImageView(getContext());
                supportTitle.addView(forward);
                RelativeLayout.LayoutParams rl3 = (RelativeLayout.LayoutParams) forward.getLayoutParams();
                rl3.setMargins(0, LocalDisplay.designedDP2px(20), LocalDisplay.designedDP2px(20), 0);
                rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rl3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                forward.setLayoutParams(rl3);
                forward.setImageResource(R.mipmap.forward);

                // The language and office-hours lines are each skipped when their field is null.
                if (localSupport.language_name != null) {

                    TextView tv2 = new TextView(getContext());
                    supportLl.addView(tv2);
                    LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) tv2.getLayoutParams();
                    lp3.setMargins(LocalDisplay.designedDP2px(46), LocalDisplay.designedDP2px(6), 0, 0);
                    tv2.setLayoutParams(lp3);
                    tv2.setTextColor(getResources().getColor(R.color.ht_light_gray));
                    tv2.setTextSize((float) 12);
                    tv2.setText("服务语言：" + localSupport.language_name);
                }

                if (localSupport.office_hours != null) {
                    TextView tv3 = new TextView(getContext());
                    supportLl.addView(tv3);
                    LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) tv3.getLayoutParams();
                    lp4.setMargins(LocalDisplay.designedDP2px(46), LocalDisplay.designedDP2px(6), 0, 0);
                    tv3.setLayoutParams(lp4);
                    tv3.setTextColor(getResources().getColor(R.color.ht_light_gray));
                    tv3.setTextSize((float) 12);
                    tv3.setText("服务时间：" + localSupport.office_hours);
                }

                TextView tv4 = new TextView(getContext());
                supportLl.addView(tv4);
                LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) tv4.getLayoutParams();
                lp5.setMargins(LocalDisplay.designedDP2px(46), LocalDisplay.designedDP2px(6), 0, 0);
                tv4.setLayoutParams(lp5);
                tv4.setTextColor(getResources().getColor(R.color.ht_light_gray));
                tv4.setTextSize((float) 12);
                // This line is always present, and it repeats the order id the caller needs for
                // the call.
                tv4.setText("拨打时需要提供本单编号：" + order_id);

                // The closing full-width line is added only after the last entry.
                if (index == localSupports.size() - 1) {
                    View lineBottom = new View(getContext());
                    voucherLl.addView(lineBottom);
                    lineBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    lineBottom.setBackgroundColor(getResources().getColor(R.color.ht_line));
                }

                // Tapping anywhere on the card dials this entry's phone number through
                // IntentHelper.
                supportLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.dial(getActivity(),"当地服务电话", localSupport.phone);
                    }
                });

                // index counts entries, so the first-entry title and the last-entry closing line
                // fall in the right places.
                ++index;
            }
        }

    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Rebuilds the content through initData. The cast holds only while this fragment is a
         * child of OrderVoucherFormFragment, as onCreateView arranges.
         */
        @Override
        public void reload() {
            ((OrderVoucherFormFragment) getParentFragment()).initData();
        }
    }
}
