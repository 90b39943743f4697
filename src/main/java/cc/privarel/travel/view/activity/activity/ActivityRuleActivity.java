/*
 * Shows the rule text of the current activity as a numbered list. onCreate wires the back button
 * and the list view, then initData reads the rule lines stored in DataProvider under
 * "currentRuleDesc", may drop the last line, and feeds the rest to a cube list adapter that builds
 * one ActivityRuleDescHolder per row.
 */
package cc.privarel.travel.view.activity.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.util.DataProvider;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;

import java.util.List;

public class ActivityRuleActivity extends BaseActivity {
    private RelativeLayout backBtn;
    private ListView ruleDescList;
    private List<String> ruleDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_rule);
        backBtn = (RelativeLayout) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ruleDescList = (ListView) findViewById(R.id.activity_rule_desc_list);
        initData();
    }

    public void initData() {
        ruleDesc = (List<String>) DataProvider.getInstance().get("currentRuleDesc");
        // The last line is dropped only when it contains the fixed marker text at an index above
        // zero, so a last line that begins with the marker is kept.
        if (ruleDesc.get(ruleDesc.size() - 1).indexOf("苹果公司") > 0) {
            ruleDesc.remove(ruleDesc.size() - 1);
        }
        ListViewDataAdapter<String> groupAdapter = new ListViewDataAdapter<String>();
        groupAdapter.setViewHolderClass(this, ActivityRuleDescHolder.class);
        groupAdapter.getDataList().addAll(ruleDesc);
        ruleDescList.setAdapter(groupAdapter);

    }

    /**
     * One list row: createView inflates the row layout and keeps its two text views, and showData
     * fills them for each item.
     */
    public class ActivityRuleDescHolder extends ViewHolderBase<String> {
        private TextView ruleIndex;
        private TextView ruleDesc;
        private View view;

        @Override
        public View createView(LayoutInflater layoutInflater) {
            view = layoutInflater.inflate(R.layout.activity_view_holder_rule, null);
            ruleIndex = (TextView) view.findViewById(R.id.activity_rule_index);
            ruleDesc = (TextView) view.findViewById(R.id.activity_rule_desc);
            return view;
        }

        @Override
        public void showData(int position, String s) {
            // Numbering starts at 1: the row at position 0 shows "1." and position 4 shows "5.".
            ruleIndex.setText((position + 1) + ".");
            ruleDesc.setText(s);
        }
    }
}
