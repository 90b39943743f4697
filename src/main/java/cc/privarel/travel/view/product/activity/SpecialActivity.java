/*
 * Shows, as a dialog, the specials of one special group for one product and records the one the
 * user picks. The list and any earlier choice both come from the product's data holder in
 * DataProvider, keyed by the product_id and special_group_id extras. Tapping a row stores that
 * special back in the same holder and finishes with RESULT_OK. Tapping the shade or the return
 * button finishes with RESULT_CANCELED and leaves the stored choice unchanged. The result carries
 * no data, so callers find the choice only in the holder.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.DialogActivity;
import cc.privarel.travel.models.HTSpecial;
import cc.privarel.travel.util.DataProvider;

import in.srain.cube.views.list.ListViewDataAdapter;

import java.util.List;

public class SpecialActivity extends DialogActivity {
    private ListView specialListView;
    private List<HTSpecial> specialList;
    private HTSpecial selectedSpecial;
    private String productId;
    private String specialGroupId;
    private String specialGroupTitle;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_activity_options_select);
        Intent intent = getIntent();
        productId = (String) intent.getSerializableExtra("product_id");
        specialGroupId = (String) intent.getSerializableExtra("special_group_id");
        specialGroupTitle =  (String) intent.getSerializableExtra("special_group_title");
        specialList = DataProvider.getInstance().getProductDataHolder(productId).getSpecialListForGroup(specialGroupId);
        selectedSpecial = DataProvider.getInstance().getProductDataHolder(productId).getSelectedSpecial(specialGroupId);
        specialListView = (ListView) findViewById(R.id.options_list_view);

        final ListViewDataAdapter<Object> specialListAdapter = new ListViewDataAdapter<Object>();
        // When there is an earlier choice, it is passed to the view holder setup along with the
        // class, so the row for it can be shown as chosen. Otherwise only the class is given.
        if (selectedSpecial != null) {
            specialListAdapter.setViewHolderClass(this, SpecialListViewHolder.class, selectedSpecial);
        } else {
            specialListAdapter.setViewHolderClass(this, SpecialListViewHolder.class);
        }
        // Rows are in specialList order, so a clicked position indexes specialList directly.
        specialListAdapter.getDataList().addAll(specialList);
        specialListView.setAdapter(specialListAdapter);
        specialListAdapter.notifyDataSetChanged();
        if (selectedSpecial != null) {
            // This runs after the adapter is set, so the scroll position takes effect.
            specialListView.setSelection(specialList.indexOf(selectedSpecial));
        }
        // Shared by the shade and the return button.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialActivity.this.setResult(RESULT_CANCELED);
                SpecialActivity.this.finish();
            }
        };
        findViewById(R.id.shade).setOnClickListener(cancelListener);
        specialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true); // for changing the component's state
                HTSpecial special = specialList.get(position);
                // The choice is written to the shared holder before the activity finishes, because
                // that holder is where the caller reads it.
                DataProvider.getInstance().getProductDataHolder(productId).setSelectedSpecial(special);
                SpecialActivity.this.setResult(RESULT_OK);

                SpecialActivity.this.finish();
            }
        });
        TextView txtSpecialTitle = (TextView)findViewById(R.id.options_title);
        txtSpecialTitle.setText(specialGroupTitle);
        getButton(R.id.btn_return).setOnClickListener(cancelListener);
    }
}
