/*
 * A booking-form section for choosing a departure. Tapping the row opens DepartureActivity for the
 * product, with request code FLAG_DEPARTURE, and the result is routed back to this fragment. The
 * choice itself lives in DataProvider's holder for the product: checkValidate requires it to be
 * set, and updateView shows its summary. departureTitle and productId are public fields, and they
 * must be set before the view is built or tapped.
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
import cc.privarel.travel.models.HTDepartureRule;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.product.activity.DepartureActivity;

public class BookingDepartureFragment extends ProductBookingSubFragment {
    private RelativeLayout contentView;
    private TextView txtTitle;
    public String departureTitle;
    public String productId;
    private TextView txtDepartureSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view and enabled are inherited fields. The view is inflated before initView looks up
        // children in it, and setEnabled is applied only after those children exist.
        view = inflater.inflate(R.layout.product_booking_departure_fragment, container, false);
        initView();
        setEnabled(enabled);
        return view;
    }

    private void initView() {
        contentView = (RelativeLayout)view.findViewById(R.id.departure_fragment_item);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent tourDateIntent = new Intent(getContext(), DepartureActivity.class);
                tourDateIntent.putExtra("product_id", productId);
                // startActivityFromFragment routes the activity result to this fragment rather
                // than only to the hosting activity.
                getActivity().startActivityFromFragment(BookingDepartureFragment.this, tourDateIntent, DataProvider.FLAG_DEPARTURE);
            }
        });
        txtTitle = (TextView)view.findViewById(R.id.departure_title);
        txtTitle.setText(departureTitle);
        txtDepartureSelected = (TextView)view.findViewById(R.id.departure_selected);
    }

    @Override public boolean checkValidate() {
        // The check passes only once a departure has been stored in the product's holder.
        return DataProvider.getInstance().getProductDataHolder(productId).selectedDeparture != null;
    }

    @Override public String getErrorMsg() {
        return "您还没有选择“" + departureTitle
            + "”!";
    }

    @Override
    public void updateView() {
        // The guard exists because updateView can be called before onCreateView, when view and its
        // children are still null.
        if(view != null) {
            HTDepartureRule rule = DataProvider.getInstance().getProductDataHolder(productId).selectedDeparture;
            view.setSelected(rule != null);
            // With no departure chosen, the summary is cleared to an empty string, so an earlier
            // summary does not stay on screen.
            txtDepartureSelected.setText(rule != null ? rule.getSummary() : "");
        }
    }
}
