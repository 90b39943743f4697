/*
 * Shows one special offer's title, its optional description and its optional price summary, then
 * reports its laid-out height to its parent. The parent must be a ProductSpecialFragment and must
 * set special before the view is built. The parent waits for an addDone call from every item
 * before it collapses its list.
 */
package cc.privarel.travel.view.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;

public class ProductSpecialItemFragment extends BaseFragment {
    public View view;
    public HTSpecial special;
    /**
     * Pixel height after the first layout; it stays zero until onGlobalLayout fires.
     */
    public int height;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtPriceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.product_special_item_fragment, container, false);
        txtTitle = (TextView) view.findViewById(R.id.special_title);
        txtDescription = (TextView) view.findViewById(R.id.special_description);
        txtPriceInfo = ViewHelper.getTextView(view, R.id.price_info);
        initView();
        return view;
    }

    private void initView() {
        txtTitle.setText(special.cn_name);
        String desc = special.description;
        // A null or empty description removes the line from the layout entirely.
        if (desc != null && !desc.isEmpty())
            txtDescription.setText(special.description);
        else
            txtDescription.setVisibility(View.GONE);
        // A missing price summary likewise removes its line.
        if (StringUtil.isEmpty(special.showPricesSummary))
            txtPriceInfo.setVisibility(View.GONE);
        else {
            txtPriceInfo.setText(special.showPricesSummary);
        }
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the height report happen once; each later
                // layout pass would otherwise call addDone again and push the parent's count past
                // the number of items.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                height = view.getHeight();
                ((ProductSpecialFragment)getParentFragment()).addDone();
            }
        });
    }

}
