/*
 * Inflates one header view and writes the assigned menu group's name into its title each time the
 * view is built.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtMerchantMenu;

/**
 * Header row of one menu group; ProductMenuFragment adds it before the group's item rows. group
 * must be assigned before onCreateView.
 */
public class ProductMenuGroupFragment extends BaseFragment {
    /**
     * Root of the inflated header; it is also what onCreateView returns to the host.
     */
    public View view;
    public TextView title;
    /**
     * Read only in initView, so a null group throws a NullPointerException when the view is
     * created.
     */
    public HtMerchantMenu.HtMenuGroup group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_merchant_menu_group_item, container, false);
        title = (TextView) view.findViewById(R.id.title);
        // Must run after title is looked up, since initView writes into it.
        initView();
        return view;
    }

    private void initView() {
        title.setText(group.name);
    }
}
