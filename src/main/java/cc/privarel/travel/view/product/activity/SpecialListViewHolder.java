/*
 * Shows one HTSpecial per list row for the cube-views list: createView inflates the row layout and
 * keeps its child views in fields, then showData fills those views for each item and marks the
 * icon selected when the item equals the special given to the constructor. createView must run
 * before showData, because showData writes through the fields that createView sets.
 */
package cc.privarel.travel.view.product.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;

import in.srain.cube.views.list.ViewHolderBase;

class SpecialListViewHolder extends ViewHolderBase<Object> {
    private View view;
    private ImageView imgSelectIcon;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtPriceInfo;

    /**
     * The special to mark as chosen; the no-argument constructor leaves it null.
     */
    private HTSpecial selectedSpecial;

    public SpecialListViewHolder() {

    }

    public SpecialListViewHolder(HTSpecial currentSelected) {
        selectedSpecial = currentSelected;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.product_special_list_item, null);

        imgSelectIcon = ViewHelper.getImageView(view, R.id.select_icon);

        txtTitle = (TextView) view.findViewById(R.id.special_title);
        txtDescription = (TextView) view.findViewById(R.id.special_description);
        txtPriceInfo = ViewHelper.getTextView(view, R.id.price_info);

        return view;
    }

    @Override
    public void showData(int i, Object o) {
        // Items arrive as Object, so anything other than an HTSpecial fails here with a
        // ClassCastException.
        HTSpecial special = (HTSpecial) o;
        txtTitle.setText(special.cn_name);
        String des = special.description;
        // Hides the description when it is null or empty; otherwise shows it, so a recycled row
        // that was hidden here is made visible again.
        if( des == null || des.isEmpty() )
            txtDescription.setVisibility(View.GONE);
        else {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(special.description);
        }
        // This uses the same hide-or-show rule as the description, but the check goes through
        // StringUtil.isEmpty, and the text is set only when the row is visible.
        if(StringUtil.isEmpty(special.showPricesSummary))
            txtPriceInfo.setVisibility(View.GONE);
        else {
            txtPriceInfo.setVisibility(View.VISIBLE);
            txtPriceInfo.setText(special.showPricesSummary);
        }

        // The match uses HTSpecial.equals, not reference identity, so an equal copy of the chosen
        // special also lights the icon.
        imgSelectIcon.setSelected(special.equals(selectedSpecial));
    }
}
