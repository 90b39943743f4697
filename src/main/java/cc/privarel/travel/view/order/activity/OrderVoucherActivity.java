/*
 * Shows an order's voucher. It posts the customer and order ids to the voucher endpoint, then
 * parses the response's order and first order product with fastjson. It copies that product's
 * nested rules and maps into fields and builds the screen from them. The response callback must
 * fill those fields before initView runs, because initView and its helpers read them. A loading
 * view stays up until initView ends; a non-200 code or a request error shows the reload view
 * instead, and its reload repeats the request through initData.
 */
package cc.privarel.travel.view.order.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HTDateRule;
import cc.privarel.travel.models.HTDeparture;
import cc.privarel.travel.models.HTLocalSupport;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTOrderProduct;
import cc.privarel.travel.models.HTPaxMeta;
import cc.privarel.travel.models.HTPaxRule;
import cc.privarel.travel.models.HTProductDescription;
import cc.privarel.travel.models.HTProductShippingRule;
import cc.privarel.travel.models.HTProductVoucherRule;
import cc.privarel.travel.models.HTSupplier;
import cc.privarel.travel.models.HTTicketType;
import cc.privarel.travel.models.HtOrderPassenger;
import cc.privarel.travel.models.HtOrderSpecialInfo;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.util.ZXingHelper;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.order.fragment.OrderDetailTitleFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.internal.LinkedTreeMap;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderVoucherActivity extends BaseActivity {

    /**
     * Declared in the layout and shown from onCreate; only initView hides it, after every row is
     * built.
     */
    private LoadingFragment loadingFragment;
    /**
     * Created here as a ReloadFragment in onCreate and shown when a load fails.
     */
    private LoadFailedFragment loadFailedFragment;

    // 总体的订单数据
    private HTOrder order;

    // 订单产品数据
    private HTOrderProduct orderProduct;

    // 提取一些重要的数据
    private LinkedTreeMap<String, HTProductDescription> productDescriptions;
    /**
     * Entry of productDescriptions keyed "1", set in initView; getDepartureInfo reads its
     * departure_title, so it must be set before that call.
     */
    private HTProductDescription productDescriptionEN;
    private HTSupplier supplier;
    private HTDateRule dateRule;
    private LinkedTreeMap<String, HTDeparture> departures;
    /**
     * Looked up with the keys of orderProduct.quantities in getQuantityStr; a key missing here
     * leaves that quantity out of the text.
     */
    private HashMap<String, HTTicketType> ticketTypes;

    private HtOrderSpecialInfo[] specialInfo;
    /**
     * One entry per passenger; initPassengers builds one block of rows for each.
     */
    private HtOrderPassenger[] passengers;

    // Voucher 需要的数据
    private HTProductShippingRule shippingRule;
    private HTProductVoucherRule voucherRule;
    /**
     * Field metadata keyed by field id; storage_field names the passenger property or merged key
     * read for that id.
     */
    private Map<String, HTPaxMeta> paxMetas;
    /**
     * Decides whether the first passenger's fields come from voucherRule.lead_ids.
     */
    private HTPaxRule paxRule;

    private ArrayList<HTLocalSupport> localSupports;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_order_voucher);

        // The title fragment is declared in the layout, so it exists once setContentView returns.
        OrderDetailTitleFragment titleFragment = (OrderDetailTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title_fragment);
        titleFragment.getView().findViewById(R.id.btn_action).setVisibility(View.GONE);
        titleFragment.updateTitle("兑换确认卡");

        loadingFragment = (LoadingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();

        // replace puts a new failure view in the slot each time onCreate runs; the commit is
        // asynchronous, so the fragment attaches after this call returns.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.load_failed_fragment, loadFailedFragment).commit();

        initData();
    }

    private void initData() {
        // Read from the launching intent each time, so a reload requests the same order.
        String order_id = getIntent().getStringExtra("order_id");
        loadOrderVoucherData(order_id);
    }

    private void loadOrderVoucherData(String order_id) {
        HashMap<String, String> parameters = new HashMap<>();
        // Needs a logged-in account, since currentAccount is dereferenced directly.
        parameters.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());
        parameters.put("order_id", order_id);
        // Volley delivers both listeners on the main thread, so they can change views directly.
        VolleyRequestManager.getInstance().post(URLProvider.voucherDetailURL, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only code 200 builds the view. Any other code shows the failure view,
                        // as a network or HTTP error does.
                        if (response.optInt("code") == 200) {
                            JSONObject dataBack = response.optJSONObject("data");
                            // The Android JSONObject's nested values are taken out as strings and
                            // handed to fastjson for typed parsing.
                            order = JSON.parseObject(dataBack.optString("order"), HTOrder.class);
                            List<HTOrderProduct> orderProductData = JSON.parseArray(dataBack
                                    .optString("order_products"), HTOrderProduct.class);
                            // Only the first order product is shown; the rest of the array is
                            // ignored.
                            orderProduct = orderProductData.get(0);
                            specialInfo = orderProduct.special_info;
                            passengers = orderProduct.passengers;
                            departures = orderProduct.departures;
                            ticketTypes = orderProduct.ticket_types;
                            productDescriptions = orderProduct.product.descriptions;
                            supplier = orderProduct.product.supplier;
                            dateRule = orderProduct.product.date_rule;
                            shippingRule = orderProduct.product.shipping_rule;
                            voucherRule = orderProduct.product.voucher_rule;
                            paxMetas = orderProduct.product.pax_meta;
                            paxRule = orderProduct.product.pax_rule;
                            localSupports = orderProduct.product.local_supports;

                            // Runs only after every field above is assigned, because initView and
                            // its helpers read them.
                            initView();
                        } else {
                            loadFailedFragment.showMe();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadFailedFragment.showMe();
                    }
                });
    }

    /**
     * Fills the header, voucher number, codes and passenger list from the fields set by the
     * response, hiding each row whose text is empty.
     */
    private void initView() {
        HTImageView product_cover = (HTImageView) findViewById(R.id.product_cover);
        final ImageView mask = (ImageView) findViewById(R.id.mask);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.header_part);

        // 封面图比头部区域矮时拉伸到同样高度
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // Pre-draw runs after measuring and before drawing. If the cover is shorter than the
        // header, the cover and mask take the header's height, a layout is requested and false
        // cancels this frame so it is drawn again with the new sizes. For example, a 900 px header
        // and a 700 px cover give both images 900 px. The listener stays registered, so later
        // frames repeat the check and return true once the cover is tall enough.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                boolean ret = true;
                int height = layout.getMeasuredHeight();
                int heightOfProductCover = product_cover.getMeasuredHeight();
                if (heightOfProductCover < height) {
                    product_cover.getLayoutParams().height = height;
                    mask.getLayoutParams().height = height;
                    layout.requestLayout();
                    ret = false;
                }
                return ret;
            }
        });

        // The image is requested at full screen width and 266 dp high.
        product_cover.loadImage(orderProduct.product_cover,
                LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.dp2px(266)
        );

        // The logo loads only for a non-null, non-empty URL; otherwise the view keeps its layout
        // default.
        if (supplier.img_url != null && supplier.img_url.length() > 0) {
            loadImageOfHTImageView(R.id.supplier_logo, supplier.img_url);
        }

        // The tour date shows only when need_tour_date is the string "1"; otherwise both the date
        // and its title are hidden.
        if (dateRule.need_tour_date.equals("1")) {
            setTextOfTextView(R.id.tour_date, orderProduct.tour_date);
        } else {
            hideView(R.id.tour_date);
            hideView(R.id.tour_date_title);
        }

        // Must come before getDepartureInfo, which reads productDescriptionEN.departure_title.
        productDescriptionEN = productDescriptions.get("1");
        setTextOfTextView(R.id.product_name, productDescriptionEN.name);
        setTextOfTextView(R.id.quantities, getQuantityStr());

        String departureInfo = getDepartureInfo();
        // A null result (no departures, or no entry keyed "1") hides the row just like an empty
        // one.
        if (StringUtil.isEmpty(departureInfo)) {
            hideView(R.id.departure_point);
            hideView(R.id.departure_point_title);
        } else {
            setTextOfTextView(R.id.departure_point, departureInfo);
        }

        String specialInfoStr = getSpecialInfoStr();
        if (StringUtil.isEmpty(specialInfoStr)) {
            // The special info has no separate title view, so only the text view is hidden.
            hideView(R.id.special_info);
        } else {
            setTextOfTextView(R.id.special_info, specialInfoStr);
        }

        initVoucherInfo();

        String additionalInfo = getAdditionalInfo();
        if (StringUtil.isNotEmpty(additionalInfo)) {
            setTextOfTextView(R.id.additional_info, additionalInfo);
        } else {
            hideView(R.id.additional_info_container);
        }

        // Opens orderProduct.usage as plain text in a separate screen with a notes heading.
        getRelativeLayout(R.id.view_usage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.showSimpleTextViewActivity(OrderVoucherActivity.this,
                        "兑换须知和注意事项", orderProduct.usage, false);
            }
        });

        initBarcodesOrQRCodes();

        initPassengers();

        // Hidden last, so the loading view covers the screen while rows are added.
        loadingFragment.hideMe();
    }

    /**
     * Appends the ticket type's en_name, two spaces and the count for each key of
     * orderProduct.quantities, in that map's key order, with four spaces after each entry; trim
     * drops the last separator. For example, quantities {"1":2,"2":1} with both types known could
     * give "Adult  2    Child  1".
     */
    private String getQuantityStr() {
        StringBuilder result = new StringBuilder();
        for (String ticket_type_value : orderProduct.quantities.keySet()) {
            HTTicketType ticketType = ticketTypes.get(ticket_type_value);
            if (ticketType != null) {
                result.append(ticketType.en_name).append("  ")
                        .append(orderProduct.quantities.get(ticket_type_value))
                        .append("    ");
            }
        }
        return result.toString().trim();
    }

    /**
     * Returns null when departures is null or has no entry keyed "1". Otherwise it returns
     * departure_title, two spaces, then the point, with departure_time and a space in front of the
     * point. For example, time "08:30" and point "Hotel lobby" give "<title>  08:30 Hotel lobby".
     */
    private String getDepartureInfo() {
        String s = null;
        if (departures != null) {
            HTDeparture departure = departures.get("1");
            if (departure != null) {
                String departurePoint = departure.departure_point;
                // A time of "00:00" is left out, just like an empty one.
                if (StringUtil.isNotEmpty(orderProduct.departure_time) && !orderProduct.departure_time.equals("00:00")) {
                    departurePoint = orderProduct.departure_time + " " + departurePoint;
                }
                s = productDescriptionEN.departure_title + "  " + departurePoint;
            }
        }
        return s;
    }

    /**
     * Builds one line per group and joins the lines with newlines; returns null when specialInfo
     * is null.
     */
    private String getSpecialInfoStr() {
        String s = null;
        if (specialInfo != null && specialInfo.toString().length() > 2) {
            StringBuilder result = new StringBuilder();
            int index = 0;
            for (HtOrderSpecialInfo group : specialInfo) {
                if (index > 0) {
                    result.append("\n");
                }

                // Only the first item of each group is shown: its group_title_en, two spaces, then
                // its en_name.
                HtOrderSpecialInfo.SpecialInfoItem item = group.items[0];
                result.append(item.group_title_en).append("  ").append(item.en_name);

                index++;
            }

            s = result.toString();
        }
        return s;
    }

    /**
     * The supplier's reference takes priority over the privarel reference. If neither flag is "1",
     * booking_ref stays empty and the voucher-number row is hidden. The caller ignores the return
     * value.
     */
    private String initVoucherInfo() {
        String title = "";
        String booking_ref = "";
        if (shippingRule.need_supplier_booking_ref.equals("1")) {
            title = "Booking Refs.";
            booking_ref = orderProduct.supplier_order.supplier_booking_ref;
        } else if (shippingRule.need_privarel_booking_ref.equals("1")) {
            title = "Voucher No.";
            booking_ref = orderProduct.supplier_order.privarel_booking_ref;
        }

        // A flag of "1" with an empty or null reference also hides the row.
        if (StringUtil.isEmpty(booking_ref)) {
            hideView(R.id.voucher_no_container);
        } else {
            setTextOfTextView(R.id.voucher_title, title);
            setTextOfTextView(R.id.voucher_no, booking_ref);
        }

        return "123456";
    }

    /**
     * A null or empty value makes initView hide the whole additional-info container.
     */
    private String getAdditionalInfo() {
        return orderProduct.supplier_order.additional_info;
    }

    /**
     * Splits confirmation_ref on commas. For each non-empty code it adds one of three kinds of
     * view, chosen by the shipping rule: a square QR image of the matching redeem URL with a
     * numbered caption, a barcode image of the code with a caption, or the code alone as text. An
     * empty confirmation_ref hides the container.
     */
    private void initBarcodesOrQRCodes() {
        String confirmRef = orderProduct.supplier_order.confirmation_ref;
        if (StringUtil.isNotEmpty(confirmRef)) {
            LinearLayout barcode_or_qrcode_container = getLinearLayout(R.id.barcode_or_qrcode_container);
            // index counts only non-empty codes. It numbers the QR captions from 1 and picks
            // redeem_urls entry index - 1, so "A,,B" gives codes A and B with redeem URLs 0 and 1.
            int index = 1;
            for (String confirm_code : confirmRef.split(",")) {
                if (!StringUtil.isEmpty(confirm_code)) {
                    // The QR flag is checked first, so it wins when the barcode rule also holds.
                    if (shippingRule.need_supplier_scan_qrcode.equals("1")) {
                        // The square side is screen width minus 20 dp; for example, a 1080 px
                        // screen at density 3 gives 1080 - 60 = 1020 px.
                        int qrcodeImgWidth = LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(20);
                        int qrcodeImgHeight = qrcodeImgWidth;
                        // The QR encodes the redeem URL, not the code; redeem_urls needs at least
                        // as many entries as there are non-empty codes.
                        String qrCodeURL = orderProduct.supplier_order.redeem_urls.get(index - 1);
                        Bitmap qrcodeBmp = ZXingHelper.createQRCode(this, qrCodeURL,
                                qrcodeImgWidth, qrcodeImgHeight, false);
                        ImageView imgv = ViewHelper.getNewImageView(this, qrcodeImgWidth, qrcodeImgHeight);
                        imgv.setImageBitmap(qrcodeBmp);
                        barcode_or_qrcode_container.addView(imgv);
                        barcode_or_qrcode_container.addView(
                                getTextViewOfConfirmationCode("兑换码" + index + ": " + confirm_code));
                    } else if (shippingRule.needBarcode()) {
                        int barcodeImgWidth = LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(20);
                        // Same width as the QR image, but a fixed height of 80 dp.
                        int barcodeImgHeight = LocalDisplay.dp2px(80);
                        Bitmap barcodeBmp = ZXingHelper.creatBarcode(this, confirm_code,
                                barcodeImgWidth, barcodeImgHeight, false);
                        ImageView imgv = ViewHelper.getNewImageView(this, barcodeImgWidth, barcodeImgHeight);
                        // CENTER_INSIDE keeps the barcode's proportions inside the view's bounds.
                        imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imgv.setImageBitmap(barcodeBmp);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, LocalDisplay.dp2px(12), 0, 0);
                        barcode_or_qrcode_container.addView(imgv, layoutParams);
                        barcode_or_qrcode_container.addView(getTextViewOfConfirmationCode(confirm_code));
                    } else {
                        // Text-only path: no image, just the code with a 16 dp top margin.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, LocalDisplay.dp2px(16), 0, 0);
                        barcode_or_qrcode_container.addView(
                                getTextViewOfConfirmationCode(confirm_code), layoutParams);
                    }
                    index++;
                }
            }
        } else {
            hideView(R.id.barcode_or_qrcode_container);
        }
    }

    /**
     * For each passenger it adds a "Passenger n" title, one row per voucher field and a separator.
     * Each field id is resolved through paxMetas to a storage_field. That field's value is read
     * from the passenger serialized to JSON, or from merged_fields when storage_merge is "1".
     */
    private void initPassengers() {
        LinearLayout passengersContainer = getLinearLayout(R.id.passengers_container);
        int index = 1;
        for (HtOrderPassenger passengerDetail : passengers) {

            LinearLayout passengerTitle = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.order_voucher_passenger_title, null);
            ViewHelper.setTextOfTextView(passengerTitle, R.id.passenger_title, "Passenger " + index);
            passengersContainer.addView(passengerTitle);

            HashMap<String, String> merged_fields = new HashMap<>();
            String str_merged_fields = passengerDetail.merged_fields;
            // merged_fields arrives as JSON text; only strings longer than 7 characters are
            // parsed, and shorter ones leave the map empty.
            if (StringUtil.isNotEmpty(str_merged_fields) && str_merged_fields.length() > 7) {
                merged_fields = JSON.parseObject(passengerDetail.merged_fields, HashMap.class);
            }

            ArrayList<String> field_ids;
            // Lead ids apply only to the first passenger (index 1); all others use the ids mapped
            // to their ticket_id.
            if (index == 1
                    && (paxRule.isNeedLeadOnly() || paxRule.isNeedLeadOthers())) {
                field_ids = voucherRule.lead_ids;
            } else {
                field_ids = voucherRule.id_map.get(passengerDetail.ticket_id);
            }

            // 有姓和名的栏位就合在一起显示
            if (field_ids.contains("1") && field_ids.contains("2")) {
                // Values for ids "1" and "2" are shown as the id "2" value, " / ", then the id "1"
                // value; for example "Ming" and "Li" give "Li / Ming".
                HTPaxMeta pax_meta_1 = paxMetas.get("1");
                // Serializing the passenger and reading it back looks up a property by name at run
                // time; a name that is absent gives null.
                String firstName = JSON.parseObject(JSON.toJSONString(passengerDetail)).getString(
                        pax_meta_1.storage_field);
                HTPaxMeta pax_meta_2 = paxMetas.get("2");
                String lastName = JSON.parseObject(JSON.toJSONString(passengerDetail)).getString(
                        pax_meta_2.storage_field);

                LinearLayout passengerInfoContainer = getPassengerInfoItem(
                        "Name / 姓名", lastName + " / " + firstName);
                passengersContainer.addView(passengerInfoContainer);

                // The ids are removed from a copy, so later passengers still see "1" and "2".
                field_ids = new ArrayList<>(field_ids);
                field_ids.remove("1");
                field_ids.remove("2");
            }
            for (String field_id : field_ids) {
                HTPaxMeta pax_meta = paxMetas.get(field_id);
                String fieldValue = JSON.parseObject(JSON.toJSONString(passengerDetail)).getString(
                        pax_meta.storage_field);
                // storage_merge "1" replaces the direct value with the merged_fields entry under
                // the same storage_field.
                if (pax_meta.storage_merge.equals("1")) {
                    fieldValue = merged_fields.get(pax_meta.storage_field);
                }
                // A gender of "1" shows 男; any other value shows 女.
                if (pax_meta.storage_field.equals("gender")) {
                    if (fieldValue.equals("1")) {
                        fieldValue = "男";
                    } else {
                        fieldValue = "女";
                    }
                }
                LinearLayout passengerInfoContainer = getPassengerInfoItem(
                        pax_meta.en_label + " / " + pax_meta.label, fieldValue);
                passengersContainer.addView(passengerInfoContainer);
            }

            // A 1 px tall image in the separator color acts as a divider after each passenger.
            ImageView imgv = ViewHelper.getNewImageView(this, LocalDisplay.SCREEN_WIDTH_PIXELS, 1);
            imgv.setBackgroundColor(getResources().getColor(R.color.hi_order_detail_separator_line_color));
            imgv.setPadding(0, LocalDisplay.dp2px(16), 0, 0);
            passengersContainer.addView(imgv);

            index++;
        }
    }

    /**
     * Centered gray text at size 14 with 16 dp side padding and 20 dp below, so codes stay apart.
     */
    private TextView getTextViewOfConfirmationCode(String confirm_code) {
        TextView tv = ViewHelper.getNewTextView(this, 14, getResources().getColor(R.color.ht_gray), confirm_code);
        tv.setPadding(LocalDisplay.dp2px(16), LocalDisplay.dp2px(0), LocalDisplay.dp2px(16), LocalDisplay.dp2px(20));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        return tv;
    }

    /**
     * Inflated without a parent, so the root's XML layout params are dropped and addView gives the
     * row the container's defaults.
     */
    private LinearLayout getPassengerInfoItem(String fieldTitle, String fieldValue) {
        LinearLayout passengerInfoContainer = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.order_voucher_passenger_info_view, null);
        ViewHelper.setTextOfTextView(passengerInfoContainer, R.id.field_title, fieldTitle);
        ViewHelper.setTextOfTextView(passengerInfoContainer, R.id.field_value, fieldValue);
        return passengerInfoContainer;
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        /**
         * Sends the request again with the intent's order_id; a second failure shows this view
         * again.
         */
        @Override
        public void reload() {
            ((OrderVoucherActivity) getActivity()).initData();
        }
    }
}
