/*
 * Shows an activity's description above a grid of its products. onCreateView reads the public
 * mActivity field, which must be set before the view is created. It copies the activity's group id
 * and activity id onto every product and hands the product list to a nested
 * ProductListGridFragment placed in the layout's product container.
 */
package cc.privarel.travel.view.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtActivity;
import cc.privarel.travel.view.common.fragment.ProductListGridFragment;

public class ActivityProductFragment extends BaseFragment {
    private TextView mActivityDesc;
    private ProductListGridFragment mProductListGridFragment;
    public HtActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_fragment_product, null);
        mActivityDesc = (TextView) layout.findViewById(R.id.activity_desc);
        mActivityDesc.setText(mActivity.description);
        mProductListGridFragment = new ProductListGridFragment();
        // Stamps the ids onto the product objects themselves, so each product carries the group
        // and activity it is listed under.
        for (int i = 0; i < mActivity.products.size(); i++) {
            mActivity.products.get(i).groupId = mActivity.groupId;
            mActivity.products.get(i).activityId = mActivity.activity_id;
        }
        mProductListGridFragment.mProductList = mActivity.products;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.activity_product_fragment, mProductListGridFragment)
                .commit();
        return layout;
    }
}
