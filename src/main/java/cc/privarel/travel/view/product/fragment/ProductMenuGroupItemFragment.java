/*
 * Renders one menu entry: the main name followed by its price, and a second name line when the
 * entry has more than one content element. The item field must be set before the view is created,
 * as the menu fragment does when it adds each entry.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtMerchantMenu;

public class ProductMenuGroupItemFragment extends  BaseFragment {
    public View view;
    public TextView cnName;
    public TextView enName;
    public TextView price;
    public HtMerchantMenu.HtMenuGroup.HtMenuGroupItem item;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_merchant_menu_item_item, container, false);
        cnName = (TextView) view.findViewById(R.id.cn_name);
        enName = (TextView) view.findViewById(R.id.en_name);
        price = (TextView) view.findViewById(R.id.price);
        initView();
        return view;
    }

    private void initView() {
        // Reset to visible so that only the single-content case hides the second name.
        enName.setVisibility(View.VISIBLE);
        // content[0] holds the main name and price, content[1] an optional second name. A null or
        // empty list leaves both names as they are.
        if(item.content != null && item.content.size() > 0) {
            if(item.content.size() > 1)
                enName.setText(item.content.get(1).name);
            else
                enName.setVisibility(View.GONE);

            // Html.fromHtml turns each &#160; into a non-breaking space and applies the font
            // colour to the price, so name "Soup" with price "30" shows Soup, two spaces, then 30
            // in that colour.
            cnName.setText(Html.fromHtml(item.content.get(0).name + "&#160;&#160;<font color = \"#F37006\">" + item.content.get(0).price + "</font>"));
        }
    }
}
