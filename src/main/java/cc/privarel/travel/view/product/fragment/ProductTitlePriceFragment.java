/*
 * Shows the product's name, its current price and its original price with a strike-through, all
 * read from the host ProductDetailActivity's productDetail, which must be loaded before this view
 * is built.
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

public class ProductTitlePriceFragment  extends BaseFragment {

    private TextView productName;
    private TextView productPrice;
    private TextView origPrice;
    public View view;
    public ProductDetailActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_title_price_fragment, container, false);
        productName = (TextView) view.findViewById(R.id.product_name);
        productPrice = (TextView) view.findViewById(R.id.product_price);
        origPrice = (TextView) view.findViewById(R.id.orig_price);
        activity = (ProductDetailActivity) getActivity();
        initView();
        return view;
    }
    private void initView(){
        productName.setText(activity.productDetail.description.name);
        // The original price gets a leading space, and the strike-through is added on top of the
        // TextView's existing paint flags.
        origPrice.setText(" " + activity.productDetail.show_prices.orig_price);
        origPrice.getPaint().setFlags(origPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The current price is shown exactly as given; no currency prefix is added here.
        productPrice.setText(activity.productDetail.show_prices.price);
    }
}
