/*
 * Shows the product's name, its current price, its struck-through original price, its sold count
 * and an optional discount line, all taken from the host ProductDetailActivity's productDetail
 * when the view is built.
 */
package cc.privarel.travel.view.product.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

public class ProductTitlePriceWithMerchantFragment extends BaseFragment {

    private TextView productName;
    private TextView productPrice;
    private TextView origPrice;
    public View view;
    public ProductDetailActivity activity;
    private TextView info;
    private TextView saleNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_title_price_with_merchant_fragment, container, false);
        productName = (TextView) view.findViewById(R.id.product_name);
        productPrice = (TextView) view.findViewById(R.id.product_price);
        origPrice = (TextView) view.findViewById(R.id.orig_price);
        info = (TextView) view.findViewById(R.id.info);
        saleNum = (TextView) view.findViewById(R.id.sale_num);
        activity = (ProductDetailActivity) getActivity();
        initView();
        return view;
    }
    private void initView(){
        productName.setText(activity.productDetail.description.name);
        origPrice.setText(" " + activity.productDetail.show_prices.orig_price);
        // The strike-through is ORed into the current paint flags, so any flags already set are
        // kept.
        origPrice.setPaintFlags(origPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        productPrice.setText(activity.productDetail.show_prices.price);
        // sale_num fills the %s slot after the sold label, so a count of 35 shows the label, a
        // space and 35.
        saleNum.setText(String.format("已售 %s", activity.productDetail.sale_num));
        // A null or empty discount_info removes the info line instead of leaving it blank.
        if (activity.productDetail.discount_info != null && activity.productDetail.discount_info.length() > 0) {
            info.setText(activity.productDetail.discount_info);
        } else {
            info.setVisibility(View.GONE);
        }
    }
}
