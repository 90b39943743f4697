/*
 * Draws one redeemable entry of a combo voucher and sends a tap to the matching screen. loadData
 * picks the title, icon and click action from the detail's redeem status, the redeem type and the
 * shipping rule. Taps go to VoucherDetailActivity through goQrCode, goBarCode or goNum, or to the
 * PDF viewer. upData swaps in a refreshed voucher and detail and then redraws through loadData.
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
 * The host must set order, voucher and detail before the view is created, since loadData reads all
 * three; they are kept in the saved state for a re-created fragment.
 */
public class OrderVoucherComboItemFragment extends BaseFragment {
    private View view;
    private TextView title;
    private TextView voucherInfo;
    private TextView usedTv;
    private ImageView voucherImage;
    private ImageView forward;
    private ImageView usedImg;
    public HTOrder order;
    public HtVoucher voucher;
    public HtVoucherDetail detail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            order = (HTOrder) savedInstanceState.getSerializable("order");
            voucher = (HtVoucher) savedInstanceState.getSerializable("voucher");
            detail = (HtVoucherDetail) savedInstanceState.getSerializable("detail");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("order", order);
        outState.putSerializable("voucher", voucher);
        outState.putSerializable("detail", detail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.order_voucher_combo_item_fragment, container, false);
        title = (TextView) view.findViewById(R.id.voucher_title);
        voucherInfo = (TextView) view.findViewById(R.id.voucher_info);
        usedTv = (TextView) view.findViewById(R.id.used_tv);
        voucherImage = (ImageView) view.findViewById(R.id.voucher_img);
        forward = (ImageView) view.findViewById(R.id.forward);
        usedImg = (ImageView) view.findViewById(R.id.used_img);
        loadData();
        return view;
    }

    /**
     * Takes the first voucher in the list with the same product_id, and keeps the current one if
     * none matches. It then looks for a detail whose getConfirmationCode() equals the current
     * detail's confirmation_ref, skipping details with a null confirmation_ref. loadData runs only
     * when such a detail is found, so with no match the view is not redrawn.
     */
    public void upData(List<HtVoucher> voucherList) {
        for (HtVoucher voucherNew : voucherList) {
            if (voucherNew.product.product_id.equals(voucher.product.product_id)) {
                voucher = voucherNew;
                break;
            }
        }

        for (HtVoucherDetail detailNew : voucher.redeem_info.details) {
            if (detailNew.confirmation_ref != null && detailNew.getConfirmationCode().equals(detail.confirmation_ref)) {
                detail = detailNew;
                loadData();
                break;
            }
        }
    }

    /**
     * Status "2" applies the used styling. Type "1" shows the confirmation code and picks QR,
     * barcode or plain number, in that priority, from the shipping rule. Any other type shows a
     * PDF entry, with the printed-PDF text for type "3". Each call replaces the root's click
     * listener.
     */
    public void loadData() {
        HTProductShippingRule shippingRule = voucher.shipping_rule;
        HTRedeemInfo redeemInfo = voucher.redeem_info;
        if ("2".equals(detail.redeem_status)) {
            // OR-ing the strike-through flag keeps the paint's existing flags.
            title.getPaint().setFlags(title.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            title.setTextColor(getResources().getColor(R.color.ht_gray));
            usedTv.setVisibility(View.VISIBLE);
            usedImg.setVisibility(View.VISIBLE);
            view.findViewById(R.id.go_forward).setVisibility(View.GONE);
            voucherImage.setVisibility(View.GONE);
        }

        if ("1".equals(redeemInfo.type)) {
            title.setText(detail.getConfirmationCode());
            if ("1".equals(shippingRule.need_supplier_scan_qrcode)) {
                voucherImage.setImageResource(R.mipmap.voucher_qr);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goQrCode();
                    }
                });
            } else if (shippingRule.needBarcode()) {
                voucherImage.setImageResource(R.mipmap.voucher_bar);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBarCode();
                    }
                });
            } else {
                voucherImage.setImageResource(R.mipmap.voucher_num);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goNum();
                    }
                });
            }
        } else {
            String text = "电子PDF兑换单，出示兑换";
            if (redeemInfo.type.equals("3")) {
                text = "PDF兑换单，打印有效";
            }
            title.setText(text);
            voucherImage.setImageResource(R.mipmap.voucher_pdf);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentHelper.viewVoucherPDF(getActivity(), detail.pdf,
                            order.order_id,  order.voucher_base_url);
                }
            });
        }

    }

    /**
     * codeType 2 passes redeem_ref as qrCodeURL. goBarCode and goNum instead pass the confirmation
     * code as qrCodeURL and redeem_ref as "ref" under a "Booking Refs" title; those two differ
     * only in codeType 1 versus 0.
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
