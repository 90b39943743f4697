/*
 * Lists the host product's related products, adding one item fragment per entry of
 * productDetail.related to R.id.products in a single child transaction, in list order. Only the
 * first item has hiddenLine set, so the top entry is drawn differently from the rest.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

/**
 * 其他子产品
 */

public class ProductOtherProductFragment extends BaseFragment {
    public View view;
    public ProductDetailActivity activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_other_product_fragment, container, false);
        activity = (ProductDetailActivity)getActivity();
        initView();
        return view;
    }

    // 初始化构件view
    private void initView() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Counts the entries only to pick out the first one.
        int index = 0;
        for(HTProduct product:activity.productDetail.related) {
            ProductOtherProductItemFragment productItemFragment = new ProductOtherProductItemFragment();
            productItemFragment.product = product;
            if(index == 0) {
                productItemFragment.hiddenLine = true;
            }
            index++;
            fragmentTransaction.add(R.id.products,productItemFragment);
        }
         // Committed allowing state loss, so a commit made after the activity's state has been
         // saved does not throw.
         fragmentTransaction.commitAllowingStateLoss();
    }
}
