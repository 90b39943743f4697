/*
 * A booking-form row for one special-option group. Tapping it opens SpecialActivity for the
 * product and group, and the result is routed back to this fragment under the FLAG_SPECIAL request
 * code. The selection itself lives in the shared HTProductDataHolder that DataProvider keeps for
 * productId, so checkValidate and updateView look it up every time. specialGroup and productId
 * must be set before the view is created, since initView reads the group title and the click
 * handler reads both.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.models.HTSpecialGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.product.activity.SpecialActivity;

public class BookingSpecialFragment extends ProductBookingSubFragment {

    private TextView txtTitle;
    private TextView txtSpecialSelected;
    private RelativeLayout contentView;

    /**
     * Assigned by the owner before onCreateView; its title and group_id drive the label, the error
     * text and the holder lookups.
     */
    public HTSpecialGroup specialGroup;
    /**
     * Cache of the last lookup made by updateView; checkValidate does not refresh it.
     */
    public HTSpecial selectedSpecial;

    public String productId;

    public BookingSpecialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.product_booking_special_fragment, container, false);

        initView();
        // Applies any enabled state that was given through setEnabled before the view existed.
        setEnabled(enabled);

        return view;
    }

    private void initView() {
        contentView = (RelativeLayout) view.findViewById(R.id.special_item);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent tourDateIntent = new Intent(getContext(), SpecialActivity.class);
                tourDateIntent.putExtra("product_id", productId);
                tourDateIntent.putExtra("special_group_id", specialGroup.group_id);
                tourDateIntent.putExtra("special_group_title", specialGroup.title);

                // Started from the fragment so that the result comes back to this fragment,
                // matched by FLAG_SPECIAL.
                getActivity().startActivityFromFragment(BookingSpecialFragment.this, tourDateIntent, DataProvider.FLAG_SPECIAL);
            }
        });

        txtTitle = (TextView) view.findViewById(R.id.special_title);
        txtTitle.setText(specialGroup.title);
        txtSpecialSelected = (TextView) view.findViewById(R.id.special_selected);
    }

    @Override
    public boolean checkValidate() {
        HTProductDataHolder dataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Valid only if the data holder has a selection stored for this group id.
        return dataHolder.getSelectedSpecial(specialGroup.group_id) != null;
    }

    @Override
    public String getErrorMsg() {
        String msgTitle = specialGroup.title;
        // Strips the word from the group title so that it reads naturally inside the quoted
        // message; replace removes every occurrence of it, not only the trailing one.
        if(msgTitle.endsWith("选择")) {
            msgTitle = msgTitle.replace("选择", "");
        }

        return "您还没有选择“" + msgTitle + "”!";
    }

    @Override
    public void updateView() {
        // Does nothing if called before onCreateView, because txtSpecialSelected is only found
        // once the view exists.
        if(view != null) {
            HTProductDataHolder dataHolder = DataProvider.getInstance().getProductDataHolder(productId);
            selectedSpecial = dataHolder.getSelectedSpecial(specialGroup.group_id);
            // The selected state lets the layout style a chosen row differently from an empty one.
            view.setSelected(selectedSpecial != null);

            txtSpecialSelected.setText(selectedSpecial != null ? selectedSpecial.cn_name : "");
        }
    }

}
