/*
 * A booking-form row for the tour date. Tapping it opens TourDateActivity with the product id and
 * the row title, using the FLAG_TOUR_DATE request code. The chosen date lives in the shared
 * HTProductDataHolder for productId; checkValidate and updateView both read it from there and copy
 * it into selectedDate. dateTitle and productId must be set before onCreateView, since the label
 * and the click handler use them.
 */
package cc.privarel.travel.view.product.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.models.HTDateRule;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.product.activity.TourDateActivity;

import java.util.Date;

public class BookingTourDateFragment extends ProductBookingSubFragment {

    private TextView txtDateSelected;

    public HTDateRule dateRule;
    /**
     * Copy of the holder's selectedDate, taken at the most recent checkValidate or updateView
     * call.
     */
    public Date selectedDate;
    public String dateTitle;
    public String productId;


    public BookingTourDateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.product_booking_tour_date_fragment, container, false);

        initView();
        // Applies the already stored enabled state directly to the new view, without storing it
        // again.
        ViewHelper.setEnabled(view, enabled);

        return view;
    }

    private void initView() {

        // The whole row acts as the click target, not just a button inside it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent tourDateIntent = new Intent(getContext(), TourDateActivity.class);
                tourDateIntent.putExtra("product_id", productId);
                tourDateIntent.putExtra("title", dateTitle);

                getActivity().startActivityFromFragment(BookingTourDateFragment.this, tourDateIntent, DataProvider.FLAG_TOUR_DATE);
            }
        });

        TextView txtTitle = (TextView) view.findViewById(R.id.tour_date_title);
        txtTitle.setText(dateTitle);

        txtDateSelected = (TextView) view.findViewById(R.id.tour_date_selected);

    }

    @Override
    public boolean checkValidate() {
        HTProductDataHolder dataHolder = DataProvider.getInstance().getProductDataHolder(productId);
        // Validation also refreshes the cached date as a side effect.
        selectedDate = dataHolder.selectedDate;

        return selectedDate != null;
    }

    @Override
    public String getErrorMsg() {
        return "您还没有选择“" + dateTitle + "”!";
    }

    @Override
    public void updateView() {
        // Returns without work when the view is not inflated yet, since txtDateSelected is only
        // found in initView.
        if(view != null) {
            HTProductDataHolder dataHolder = DataProvider.getInstance().getProductDataHolder(productId);
            selectedDate = dataHolder.selectedDate;
            view.setSelected(selectedDate != null);

            // Formatting is left to DateHelper.dateToString; with no date chosen, the text is
            // cleared.
            txtDateSelected.setText(selectedDate != null ? DateHelper.dateToString(selectedDate) : "");
        }

    }

}
