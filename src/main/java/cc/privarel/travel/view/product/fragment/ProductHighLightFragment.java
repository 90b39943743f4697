/*
 * Renders the product's highlights section on the shared menu layout, with the header text set to
 * 亮点 and the unused load-more and ps views hidden. The first slider image becomes a full-width
 * cover, and each description string becomes a bulleted text row. All data is read from the
 * hosting ProductDetailActivity's productDetail during onCreateView, so it must be loaded before
 * this view is created.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.view.product.activity.ProductDetailActivity;

import in.srain.cube.util.LocalDisplay;

public class ProductHighLightFragment extends BaseFragment {
    public View view;
    public HTImageView cover;
    public ProductDetailActivity activity;
    public TextView menu;
    public LinearLayout textInfoLl;
    public TextView loadMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The product_menu_fragment layout is reused, so its load_more and ps views are hidden
        // because this section does not use them.
        view = inflater.inflate(R.layout.product_menu_fragment, container, false);
        cover = (HTImageView) view.findViewById(R.id.cover);
        activity = (ProductDetailActivity) getActivity();
        loadMore = (TextView) view.findViewById(R.id.load_more);
        loadMore.setVisibility(View.GONE);
        menu = (TextView) view.findViewById(R.id.menu);
        menu.setText("亮点");
        textInfoLl = (LinearLayout) view.findViewById(R.id.group);
        view.findViewById(R.id.ps).setVisibility(View.GONE);
        initView();

        return view;
    }

    private void initView() {
        // The cover is requested at full screen width and 175 designed dp high.
        int screenWidth = LocalDisplay.SCREEN_WIDTH_PIXELS;
        int height = LocalDisplay.designedDP2px(175);
        // Only slider index 0 is used, so sliders needs at least one image.
        cover.loadImage(activity.productDetail.images.sliders.get(0).image_url,
                screenWidth,
                height
        );
        // Each string becomes a horizontal row holding a bullet TextView followed by the text
        // TextView.
        for (String d : activity.productDetail.description.description) {
            LinearLayout tipLl = new LinearLayout(getContext());
            textInfoLl.addView(tipLl);
            tipLl.setOrientation(LinearLayout.HORIZONTAL);
            TextView menuContent = new TextView(getContext());
            // Html.fromHtml turns each &#160; into a non-breaking space, giving a bullet followed
            // by two spaces that do not collapse.
            menuContent.setText(Html.fromHtml("·&#160;&#160;").toString());
            menuContent.setTextColor(getResources().getColor(R.color.ht_light_gray));
            menuContent.setTextSize(20);
            tipLl.addView(menuContent);
            TextView menuContent2 = new TextView(getContext());
            menuContent2.setText(d);
            menuContent2.setTextColor(getResources().getColor(R.color.ht_light_gray));
            menuContent2.setPadding(0, LocalDisplay.designedDP2px(3), 0, LocalDisplay.designedDP2px(3));
            // Adds 3 designed dp of extra spacing on top of a 1.5 line-height multiplier.
            menuContent2.setLineSpacing(LocalDisplay.designedDP2px(3), (float) 1.5);
            tipLl.addView(menuContent2);
        }
    }

}
