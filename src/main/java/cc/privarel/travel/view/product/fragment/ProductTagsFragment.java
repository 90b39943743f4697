/*
 * Builds the notice rows on a product detail page: a flash-shipping hint, an activity slogan, a
 * printed-voucher notice and a delayed-redemption hint. onCreateView hides every row and its
 * bottom divider, and initView then reveals each row only when its data is present. For hotel-air
 * products all four checks take the empty branch, so no row is shown. Data comes from the host
 * ProductDetailActivity's productDetail, and the activity row opens a rules screen, with its text
 * handed over through DataProvider.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.activity.activity.ActivityRuleActivity;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

public class ProductTagsFragment extends BaseFragment {

    public View view;
    public ProductDetailActivity activity;
    private RelativeLayout flashShippingLl;
    private TextView flashShipHint;
    private View flashShipBottom;
    private TextView delayShip;
    private RelativeLayout delayLl;
    private View delayBottom;
    private RelativeLayout activityLl;
    private View acitivityBottom;
    private TextView activityHint;
    private RelativeLayout pdfLl;
    private View pdfBottom;
    private TextView pdfHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_tags_fragment, container, false);
        flashShipHint = (TextView) view.findViewById(R.id.flash_shipping_hint);
        flashShippingLl = (RelativeLayout) view.findViewById(R.id.product_flash_ll);
        // Rows start hidden so that any row whose condition fails in initView stays out of the
        // layout.
        flashShippingLl.setVisibility(View.GONE);
        flashShipBottom = view.findViewById(R.id.flash_shipping_bottom);
        flashShipBottom.setVisibility(View.GONE);
        delayShip = (TextView) view.findViewById(R.id.flash_delay_hint);
        delayLl = (RelativeLayout) view.findViewById(R.id.product_delay_ll);
        delayLl.setVisibility(View.GONE);
        delayBottom = view.findViewById(R.id.flash_delay_bottom);
        delayBottom.setVisibility(View.GONE);
        activityLl = (RelativeLayout) view.findViewById(R.id.product_activity_ll);
        activityLl.setVisibility(View.GONE);
        acitivityBottom = view.findViewById(R.id.activity_bottom);
        acitivityBottom.setVisibility(View.GONE);
        activityHint = (TextView) view.findViewById(R.id.activity_hint);
        pdfBottom = view.findViewById(R.id.pdf_bottom);
        pdfBottom.setVisibility(View.GONE);
        pdfLl = (RelativeLayout) view.findViewById(R.id.pdf_ll);
        pdfLl.setVisibility(View.GONE);
        pdfHint = (TextView) view.findViewById(R.id.pdf_hint);
        // The voucher-print notice is fixed text; only its visibility depends on the product.
        pdfHint.setText("此商品需要打印兑换单");
        activity = (ProductDetailActivity) getActivity();
        initView();
        return view;
    }

    private void initView() {
        // Hotel-air products skip this row. Otherwise a non-empty flash_shipping_hint shows the
        // row, its divider and the hint text.
        if (activity.productDetail.isHotelAir()) {

        } else if (activity.productDetail.introduction.please_read.rules.flash_shipping_hint != null && activity.productDetail.introduction.please_read.rules.flash_shipping_hint.length() > 0) {
            flashShipBottom.setVisibility(View.VISIBLE);
            flashShippingLl.setVisibility(View.VISIBLE);
            flashShipHint.setVisibility(View.VISIBLE);
            flashShipHint.setText(activity.productDetail.introduction.please_read.rules.flash_shipping_hint);
        }

        if (activity.productDetail.isHotelAir()) {

        }else if (activity.productDetail.activity_info != null && activity.productDetail.activity_info.slogan.length() > 0) {
            activityLl.setVisibility(View.VISIBLE);
            acitivityBottom.setVisibility(View.VISIBLE);
            activityHint.setVisibility(View.VISIBLE);
            activityHint.setText(activity.productDetail.activity_info.slogan);
        }

        if (activity.productDetail.isHotelAir()) {

        } else if (activity.productDetail.introduction != null) {
            // redeem_type "3" selects the printed-voucher row, which has no text of its own to
            // set.
            if (activity.productDetail.introduction.redeem_usage != null && activity.productDetail.introduction.redeem_usage.redeem_type.equals("3")) {
                pdfLl.setVisibility(View.VISIBLE);
                pdfBottom.setVisibility(View.VISIBLE);
            }
        }

        if (activity.productDetail.isHotelAir()) {

        } else if (activity.productDetail.delay_redeem != null && activity.productDetail.delay_redeem.equals("1") && activity.productDetail.introduction.please_read.rules.delay_redeem_hint != null && activity.productDetail.introduction.please_read.rules.delay_redeem_hint.length() > 0) {
            delayBottom.setVisibility(View.VISIBLE);
            delayLl.setVisibility(View.VISIBLE);
            delayShip.setVisibility(View.VISIBLE);
            delayShip.setText("" + activity.productDetail.introduction.please_read.rules.delay_redeem_hint);
        }

        // The listener is attached even when the row stays hidden, because a view set to GONE
        // receives no clicks.
        activityLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ruleIntent = new Intent(getActivity(), ActivityRuleActivity.class);
                // The rule text comes from productStock rather than productDetail and is put under
                // currentRuleDesc before the new screen starts.
                DataProvider.getInstance().put("currentRuleDesc", activity.productStock.activity_description);
                startActivity(ruleIntent);

            }
        });
    }
}
