/*
 * Renders one option row: createView inflates the row layout and keeps its text view, and showData
 * writes the item's toString into that view.
 */
package cc.privarel.travel.view.booking.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.privarel.travel.R;

import in.srain.cube.views.list.ViewHolderBase;

class OptionSelectionListViewHolder extends ViewHolderBase<Object> {
    private TextView contentText;

    @Override
    public View createView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.booking_view_holder_option_list_item, null);

        contentText = (TextView) view.findViewById(R.id.option_content_text);
        return view;
    }

    @Override
    public void showData(int position, Object o) {
        // Relies on createView having already set contentText for this holder.
        contentText.setText(o.toString());
    }
}
