/*
 * Binds one departure rule to a list row: its summary as the title, its departure description when
 * there is one, and a select icon. The icon is on only for the rule that equals the selection
 * given at construction. With the no-argument constructor the selection is null, so no row is
 * marked.
 */
package cc.privarel.travel.view.product.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDepartureRule;
import cc.privarel.travel.util.ViewHelper;

import in.srain.cube.views.list.ViewHolderBase;

class DepartureListViewHolder extends ViewHolderBase<Object> {

    private View view;
    private ImageView imgSelectIcon;
    private TextView txtTitle;
    private TextView txtDescription;
    private HTDepartureRule selectedDeparture;

    public DepartureListViewHolder() {
    }

    public DepartureListViewHolder(HTDepartureRule selectedDeparture) {
        this.selectedDeparture = selectedDeparture;
    }

    @Override
    public View createView(LayoutInflater layoutInflater) {
        view = layoutInflater.inflate(R.layout.product_departure_list_item, null);
        imgSelectIcon = ViewHelper.getImageView(view, R.id.select_icon);
        txtTitle = (TextView) view.findViewById(R.id.departure_title);
        txtDescription = (TextView) view.findViewById(R.id.departure_description);
        return view;
    }

    @Override
    public void showData(int position, Object obj) {
        HTDepartureRule departureRule = (HTDepartureRule) obj;
        //title
        txtTitle.setText(departureRule.getSummary());
        //desc
        String desc = departureRule.departure.description;
        // Visibility is set in both branches because a holder's views can later show a different
        // rule, and a GONE left from an earlier rule would otherwise remain.
        if (desc == null || desc.isEmpty()) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(departureRule.departure.description);
        }
        //is selected
        imgSelectIcon.setSelected(departureRule.equals(selectedDeparture));
    }
}
