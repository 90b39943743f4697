/*
 * Shows, as a vertical list, the products of one destination group passed in the launching intent.
 * onCreate reads the serializable "destination" extra and titles the screen with "自由行/" plus the
 * group's name. It then resolves the group's product_ids through DataProvider and hands the
 * results to HomeFirstTabAdapter.
 */
package cc.privarel.travel.view.home.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.HomeFirstTabAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTDestinationGroup;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class CityDestinationGroupListActivity extends BaseActivity {
    public HomeFirstTabAdapter adapter;//adapter
    private RecyclerView recycler;    //列表
    public List<Object> data;//传入adapter的数据

    private HTDestinationGroup destination;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_recyclerview);

        destination = (HTDestinationGroup) getIntent().getSerializableExtra("destination");

        // Without the extra, a toast appears and onCreate stops, leaving the screen open on its
        // layout with no adapter.
        if (destination == null) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            return;
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // For a group whose name is X, the title reads "自由行/X".
        ViewHelper.changeTitle(String.format("自由行/%s", this.destination.name), this);
        data = new ArrayList<Object>();
        data.addAll(DataProvider.getInstance().getProducts(destination.product_ids));
        adapter = new HomeFirstTabAdapter(data, this);//传入的data
        recycler.setAdapter(adapter);
    }
}
