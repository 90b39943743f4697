/*
 * Shows every product group in one vertical list by flattening the groups from DataProvider into a
 * single row list for ProductListAdapter. Each group contributes its description first, then its
 * merchants, then its products, so the adapter receives mixed row types in that order.
 */
package cc.privarel.travel.view.city.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.ProductListAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.ProductListFragment;

import java.util.ArrayList;
import java.util.Map;

public class CityAllProductsActivity extends BaseActivity {
    private RecyclerView recycler;
    private ArrayList<Map<String, Object>> allProduct;
    private ArrayList<Object> adapterList;
    private ProductListFragment productListFragment;

    public HTDestination city;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_activity_all_products);
        productListFragment = new ProductListFragment();

        city = (HTDestination) getIntent().getSerializableExtra("city");

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapterList = new ArrayList<Object>();
        allProduct = DataProvider.getInstance().getAllProducts("");
        // Each group map must hold lists under "merchants" and "products"; the casts and addAll
        // fail on anything else, including null. A group with 2 merchants and 3 products adds 6
        // rows: description, 2 merchants, 3 products.
        for (Map<String, Object> newProductGroup : allProduct) {
            adapterList.add(newProductGroup.get("group_description"));
            adapterList.addAll((ArrayList<Object>) newProductGroup.get("merchants"));
            adapterList.addAll((ArrayList<Object>) newProductGroup.get("products"));
        }
        ProductListAdapter adapter = new ProductListAdapter(this, adapterList, 0, this, 0);
        recycler.setAdapter(adapter);

        ViewHelper.changeTitle("全部商品", this);
    }
}
