/*
 * Lets the user pick one departure rule for a product in a dialog-style screen. The rule list and
 * the current choice come from the product's data holder in DataProvider, found by the
 * "product_id" intent extra. A tap writes the chosen rule back into that same holder and then
 * finishes with RESULT_OK, so the caller reads the choice from the holder rather than from an
 * Intent. The return button and the shade both finish with RESULT_CANCELED and leave the holder
 * untouched.
 */
package cc.privarel.travel.view.product.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.DialogActivity;
import cc.privarel.travel.models.HTDepartureRule;
import cc.privarel.travel.util.DataProvider;

import in.srain.cube.views.list.ListViewDataAdapter;

import java.util.List;

public class DepartureActivity extends DialogActivity {

    private ListView departureListView;
    private List<HTDepartureRule> departureRuleList;
    private HTDepartureRule selectedDeparture;
    private String productId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_activity_options_select);

        productId = (String) this.getIntent().getSerializableExtra("product_id");
        departureRuleList = DataProvider.getInstance().getProductDataHolder(productId).currentDepartureRuleList;
        selectedDeparture = DataProvider.getInstance().getProductDataHolder(productId).selectedDeparture;

        departureListView = (ListView) findViewById(R.id.options_list_view);

        ListViewDataAdapter<Object> departureListAdapter = new ListViewDataAdapter<Object>();

        if (selectedDeparture != null) {
            // The extra argument goes to DepartureListViewHolder's one-argument constructor, so
            // each row can compare its rule with the current choice. indexOf gives -1 when that
            // choice is not in the list.
            departureListAdapter.setViewHolderClass(this, DepartureListViewHolder.class, selectedDeparture);
        } else {
            departureListAdapter.setViewHolderClass(this, DepartureListViewHolder.class);
        }
        // The adapter gets the same elements in the same order as departureRuleList, which is why
        // the click handler can index departureRuleList by position.
        departureListAdapter.getDataList().addAll(departureRuleList);

        departureListView.setAdapter(departureListAdapter);
        departureListAdapter.notifyDataSetChanged();
        if (selectedDeparture != null) {
            departureListView.setSelection(departureRuleList.indexOf(selectedDeparture));
        }

        departureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                HTDepartureRule departureRule = departureRuleList.get(position);
                DataProvider.getInstance().getProductDataHolder(productId).selectedDeparture = departureRule;
                setResult(RESULT_OK);
                finish();
            }
        });

        TextView txtDepartureTitle = (TextView) findViewById(R.id.options_title);
        txtDepartureTitle.setText(DataProvider.getInstance().getProductDataHolder(productId).productDetail.description.departure_title);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepartureActivity.this.setResult(RESULT_CANCELED);
                DepartureActivity.this.finish();
            }
        };
        getButton(R.id.btn_return).setOnClickListener(cancelListener);
        findViewById(R.id.shade).setOnClickListener(cancelListener);
    }

}
