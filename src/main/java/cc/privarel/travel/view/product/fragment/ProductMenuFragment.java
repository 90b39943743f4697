/*
 * Shows a merchant's menu on the product page: a cover image, then, for each menu group, a group
 * fragment followed by one item fragment per entry, all stacked in R.id.group in the order they
 * are added within a single child transaction. Any children left from a previous view are removed
 * first, so the menu is not shown twice. The link to the full web detail page is wired only when
 * productDetail.has_detail is set, and is hidden otherwise.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.models.HtMerchantMenu;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;
import cc.privarel.travel.view.product.activity.ProductWebView;

import in.srain.cube.util.LocalDisplay;

public class ProductMenuFragment extends BaseFragment {
    public ProductDetailActivity activity;
    public HTImageView cover;
    public TextView loadMore;
    public View view;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_menu_fragment, container, false);
        cover = (HTImageView)view.findViewById(R.id.cover);
        activity = (ProductDetailActivity)getActivity();
        loadMore = (TextView)view.findViewById(R.id.load_more);
        initView();

        return view;
    }

    private void initView() {
        // The cover is loaded at screen width by 180 design dp.
        cover.loadImage(activity.productDetail.menu.image_url,LocalDisplay.SCREEN_WIDTH_PIXELS, LocalDisplay.designedDP2px(180));
        // Children restored or kept from an earlier view carry no data; drop them before adding fresh ones.
        FragmentManager childManager = getChildFragmentManager();
        Fragment previous;
        // executePendingTransactions applies each removal at once, so the next findFragmentById
        // call finds the next child instead of the same one, and the loop ends when the container
        // is empty.
        while ((previous = childManager.findFragmentById(R.id.group)) != null) {
            childManager.beginTransaction().remove(previous).commitAllowingStateLoss();
            childManager.executePendingTransactions();
        }
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Each child gets its data through a public field before it is added; the add order (a
        // group, then its items) is the display order.
        for(HtMerchantMenu.HtMenuGroup menuGroup: activity.productDetail.menu .group) {
            ProductMenuGroupFragment groupMenu = new ProductMenuGroupFragment();
            groupMenu.group = menuGroup;
            fragmentTransaction.add(R.id.group, groupMenu);

            for(HtMerchantMenu.HtMenuGroup.HtMenuGroupItem item: menuGroup.item) {
                ProductMenuGroupItemFragment itemFragment = new ProductMenuGroupItemFragment();
                itemFragment.item = item;
                fragmentTransaction.add(R.id.group, itemFragment);
            }
        }
        // commitAllowingStateLoss avoids the exception that commit throws once the activity's
        // state has been saved, at the cost of losing this transaction if that saved state is
        // later restored.
        fragmentTransaction.commitAllowingStateLoss();
        if(activity.productDetail.has_detail) {
            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent forward = new Intent(getActivity(), ProductWebView.class);
                    forward.putExtra("title", "查看详情");
                    // productId is appended directly to the base detail URL.
                    forward.putExtra("url", URLProvider.productDetailH5Url + activity.productId);
                    getActivity().startActivity(forward);
                }
            });
        } else {
            loadMore.setVisibility(View.GONE);
        }
    }
}
