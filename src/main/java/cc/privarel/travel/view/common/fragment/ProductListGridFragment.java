/*
 * Shows products in a grid. The caller sets mProductList before the view is created. onCreateView
 * inflates the layout and calls initData. initData builds a ListViewDataAdapter holding the
 * products, which draws each cell with a ProductGridViewHolder.
 */
package cc.privarel.travel.view.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HiGirdView;
import cc.privarel.travel.models.HTProduct;

import in.srain.cube.views.list.ListViewDataAdapter;

import java.util.List;

/**
 * 展示产品的gridview
 */
public class ProductListGridFragment extends BaseFragment {

    private HiGirdView productListGrid;
    public List<HTProduct> mProductList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the layout's root layout_* attributes are not applied.
        View view = inflater.inflate(R.layout.common_fragment_product_list_grid, null);
        productListGrid = (HiGirdView) view.findViewById(R.id.product_list_grid);
        // mProductList must be set before the view is created; a null list leaves the grid empty.
        initData();
        return view;
    }

    public void initData(){
        ListViewDataAdapter<HTProduct> groupAdapter = new ListViewDataAdapter<HTProduct>();
        // The adapter creates ProductGridViewHolder instances to bind each product.
        groupAdapter.setViewHolderClass(this, ProductGridViewHolder.class);
        if (mProductList != null) {
            // The products are added to the adapter's own list, so later changes to mProductList
            // show only after initData runs again.
            groupAdapter.getDataList().addAll(mProductList);
        }
        // Each call replaces the grid's adapter with a new one built from the current
        // mProductList.
        productListGrid.setAdapter(groupAdapter);
    }
}
