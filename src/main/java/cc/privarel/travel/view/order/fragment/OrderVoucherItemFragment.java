/*
 * Renders one redemption entry of a voucher as a tappable row: a title that shows either a
 * confirmation code or a PDF label, an icon for the kind of code, and a click action that opens
 * the matching detail screen. onCreate restores voucher, detail and order from the arguments.
 * onCreateView binds the views and calls loadData, which chooses the styling, icon and click
 * handler from redeem_status, redeem_info.type and the shipping rule. The parent calls upData with
 * refreshed vouchers, and the row redraws when a matching detail is found. goQrCode, goBarCode and
 * goNum start VoucherDetailActivity with codeType 2, 1 or 0 and the code and supplier extras.
 */
package cc.privarel.travel.view.order.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTProductShippingRule;
import cc.privarel.travel.models.HTRedeemInfo;
import cc.privarel.travel.models.HtVoucher;
import cc.privarel.travel.models.HtVoucherDetail;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.view.order.activity.VoucherDetailActivity;

import java.util.List;

/**
 * 子门票
 */
public class OrderVoucherItemFragment extends BaseFragment {
    /**
     * Holds one voucher; the parent fragment assigns voucher, detail and order directly before the
     * transaction commits and also stores them in the arguments, from which onCreate reads them
     * back when the system recreates the fragment.
     */
    public HtVoucher voucher;
    public HtVoucherDetail detail;
    public HTOrder order;
    private TextView title;
    private ImageView voucherImg;
    private boolean isUsed;
    /**
     * Argument keys. The parent writes voucher, detail and order under these names, and onCreate
     * reads them back with the same names.
     */
    public static final String VOUCHER = "voucher";
    public static final String DETAIL = "detail";
    public static final String ORDER = "order";
    /**
     * The inflated root is kept so that loadData can look up go_forward and attach the click
     * listener to the whole row.
     */
    private View view;
    private ImageView usedImg;
    private TextView usedTv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the fields keep whatever the parent assigned directly.
        if (getArguments() != null) {
            voucher = (HtVoucher) getArguments().getSerializable(VOUCHER);
            detail = (HtVoucherDetail) getArguments().getSerializable(DETAIL);
            order = (HTOrder) getArguments().getSerializable(ORDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.order_voucher_item_fragment, container, false);

        title = (TextView) view.findViewById(R.id.info_tv);
        voucherImg = (ImageView) view.findViewById(R.id.voucher_image);
        usedImg = (ImageView) view.findViewById(R.id.used_img);
        usedTv = (TextView) view.findViewById(R.id.used_tv);

        // loadData must run after the findViewById calls because it writes to every bound view. It
        // also needs voucher, detail and order to be set already.
        loadData();
        return view;
    }


    /**
     * Matching takes two steps. First, the voucher with the same product_id replaces this one. For
     * example, if the list holds products "A" and "B" and this row shows "B", voucher becomes the
     * new "B" entry. Second, among that voucher's details, the one whose getConfirmationCode
     * equals the current detail's confirmation_ref replaces detail and triggers a redraw. If no
     * voucher matches, the old voucher's details are searched. If no detail matches, nothing is
     * redrawn.
     */
    public void upData(List<HtVoucher> voucherPost) {
        for (HtVoucher v : voucherPost) {
            if (v.product.product_id.equals(voucher.product.product_id)) {
                voucher = v;
                break;
            }
        }
        for (HtVoucherDetail d : voucher.redeem_info.details) {
            // Details with a null confirmation_ref are skipped before the comparison.
            if (d.confirmation_ref != null)
                if (d.getConfirmationCode().equals(detail.confirmation_ref)) {
                    detail = d;
                    loadData();
                    break;
                }
        }
    }

    public void loadData() {
        HTProductShippingRule shippingRule = voucher.shipping_rule;
        HTRedeemInfo redeemInfo = voucher.redeem_info;
        // Status "2" marks the entry as used: the title turns gray and struck through, the used
        // badge appears, and the arrow and icon are hidden. The type branch below still runs, so a
        // used row keeps its click action.
        if ("2".equals(detail.redeem_status)) {
            isUsed = true;
            // Strike-through is added to the paint flags the TextView already has.
            title.getPaint().setFlags(title.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            title.setTextColor(getResources().getColor(R.color.ht_gray));
            usedTv.setVisibility(View.VISIBLE);
            usedImg.setVisibility(View.VISIBLE);
            view.findViewById(R.id.go_forward).setVisibility(View.GONE);
            voucherImg.setVisibility(View.GONE);
        }
        // Type "1" shows a code. Every other type, including a null type, is treated as a PDF
        // voucher.
        if (("1").equals(redeemInfo.type)) {
            title.setText(detail.getConfirmationCode());
            // The QR check comes before the barcode check, so a rule that asks for both shows the
            // QR icon and opens goQrCode.
            if (("1").equals(shippingRule.need_supplier_scan_qrcode)) {//二维码
                voucherImg.setImageResource(R.mipmap.voucher_qr);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goQrCode();
                    }
                });
            } else if (shippingRule.needBarcode()) {//条形码
                voucherImg.setImageResource(R.mipmap.voucher_bar);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBarCode();
                    }
                });
            } else {//纯文字
                voucherImg.setImageResource(R.mipmap.voucher_num);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNum();
                    }
                });
            }
        } else {
            // This default label covers every non-code type. Type "3" switches to the print label
            // instead.
            String voucherTitle = "电子PDF兑换单，出示兑换";
            if ("3".equals(redeemInfo.type)) {
                voucherTitle = "PDF兑换单，打印有效";
            }
            title.setText(voucherTitle);
            voucherImg.setImageResource(R.mipmap.voucher_pdf);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the PDF from detail.pdf, using the order's id and voucher base URL, so
                    // order must be set.
                    IntentHelper.viewVoucherPDF(getActivity(), detail.pdf, order.order_id,order.voucher_base_url);
                }
            });
        }
    }


    /**
     * Passes redeem_ref as qrCodeURL. The barcode and text variants instead pass the confirmation
     * code as qrCodeURL and redeem_ref as "ref".
     */
    public void goQrCode() {
        Intent intent = new Intent(getActivity(), VoucherDetailActivity.class);
        intent.putExtra("codeType", 2);
        intent.putExtra("thirdLogoString", voucher.product.supplier_logo);
        intent.putExtra("comfirm_code", detail.getConfirmationCode());
        intent.putExtra("qrCodeURL", detail.redeem_ref);
        intent.putExtra("additional", voucher.supplier_order.additional_info);
        getActivity().startActivity(intent);
    }

    public void goBarCode() {
        Intent intent = new Intent(getActivity(), VoucherDetailActivity.class);
        intent.putExtra("codeType", 1);
        intent.putExtra("thirdLogoString", voucher.product.supplier_logo);
        intent.putExtra("refTitle", "Booking Refs");
        intent.putExtra("ref", detail.redeem_ref);
        intent.putExtra("comfirm_code", detail.getConfirmationCode());
        intent.putExtra("qrCodeURL", detail.getConfirmationCode());
        intent.putExtra("additional", voucher.supplier_order.additional_info);
        getActivity().startActivity(intent);

    }

    /**
     * Sends the same extras as goBarCode and differs only in codeType 0.
     */
    public void goNum() {

        Intent intent = new Intent(getActivity(), VoucherDetailActivity.class);
        intent.putExtra("codeType", 0);
        intent.putExtra("thirdLogoString", voucher.product.supplier_logo);
        intent.putExtra("refTitle", "Booking Refs");
        intent.putExtra("ref", detail.redeem_ref);
        intent.putExtra("comfirm_code", detail.getConfirmationCode());
        intent.putExtra("qrCodeURL", detail.getConfirmationCode());
        intent.putExtra("additional", voucher.supplier_order.additional_info);
        getActivity().startActivity(intent);
    }
}
