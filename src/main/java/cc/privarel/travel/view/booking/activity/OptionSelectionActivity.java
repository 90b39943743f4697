/*
 * Shows a list of string options chosen by the request code and returns the one tapped.
 * initOptionValueList fills optionValueList from saved recent passengers, a fixed age range, or
 * the option titles of a product meta. The same list backs the adapter and the click handler, so
 * list positions match indexes. A tap returns RESULT_OK with selected_option and position; tapping
 * the shade or the return button returns RESULT_CANCELED.
 */
package cc.privarel.travel.view.booking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.PreferencesHelper;

import in.srain.cube.views.list.ListViewDataAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OptionSelectionActivity extends BaseActivity {
    /**
     * Filled once in onCreate before the adapter copies it; onItemClick indexes into it by
     * position, so it must not change afterwards.
     */
    private List<String> optionValueList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_activity_options_select);

        // init data
        initOptionValueList();

        ListView optionListView = (ListView) findViewById(R.id.options_list_view);
        ListViewDataAdapter<Object> recentContactListAdapter = new ListViewDataAdapter<Object>();
        recentContactListAdapter.setViewHolderClass(this, OptionSelectionListViewHolder.class);
        // Each item is drawn by OptionSelectionListViewHolder, which shows its toString.
        recentContactListAdapter.getDataList().addAll(optionValueList);
        optionListView.setAdapter(recentContactListAdapter);
        recentContactListAdapter.notifyDataSetChanged();

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        findViewById(R.id.shade).setOnClickListener(cancelListener);


        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                view.setSelected(true);

                final Intent intent = new Intent();
                // position is the index in optionValueList; for the age list position 0 is the
                // under-2 entry and position 3 is age 4.
                intent.putExtra("selected_option", optionValueList.get(position));
                intent.putExtra("position", position);
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });

        ((TextView) findViewById(R.id.options_title)).setText(getIntent().getStringExtra("header_title"));
        findViewById(R.id.btn_return).setOnClickListener(cancelListener);
    }

    /**
     * A request code that matches none of the three flags leaves the list empty.
     */
    private void initOptionValueList() {
        optionValueList = new ArrayList<String>();
        // Only the low 16 bits are compared with the DataProvider flags, e.g. 0x10005 becomes
        // 0x0005.
        requestCode = requestCode & 0xFFFF;

        // recent passengers
        if (requestCode == DataProvider.FLAG_RECENT_PASSENGER) {
            // Keys are reversed from the order the returned map yields them.
            optionValueList.addAll(PreferencesHelper.recentPassengersDataMap().keySet());
            Collections.reverse(optionValueList);
        }
        // passenger age
        else if (requestCode == DataProvider.FLAG_GTA_AGE) {
            optionValueList.clear();
            optionValueList.add("<2岁");
            // Adds ages 2 through 17, so the list holds 17 entries with the under-2 entry first.
            for (int i = 2; i < 18; i++) {
                optionValueList.add(String.format("%d岁", i));
            }
        }
        // others
        else if (requestCode == DataProvider.FLAG_ENUM_META) {
            // Both extras are read only in this mode; metaId picks the meta whose option titles
            // become the list.
            String productId = getIntent().getStringExtra("product_id");
            String metaId = getIntent().getStringExtra("meta_id");
            HTProductDataHolder productDataHolder = DataProvider.getInstance().getProductDataHolder(productId);

            for (Map<String, String> options : productDataHolder.paxMetaMap.get(metaId).getOptionList()) {
                optionValueList.add(options.get("title"));
            }
        }
    }

    private static final List<String> PLANETS = new ArrayList<String>();
}
