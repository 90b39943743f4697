/*
 * Lists the hotels of a product group passed in as the "group" extra: a title row first, then one
 * row per product, in a RecyclerView. A scroll listener reveals the top title bar once the list
 * has scrolled past 220dp. When a screen started with request code 1103 returns RESULT_OK, the
 * filter stored in DataProvider under "filtrate" plus the group id is read and posted to the hotel
 * list endpoint. The returned products then replace the rows, while a loading overlay covers the
 * list during the request.
 */
package cc.privarel.travel.view.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.adapter.GtaHotelGroupListAdapter;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTGtaFiltrate;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HotelGroupListActivity extends BaseActivity {
    public RecyclerView hotel_group_rv;
    public HTProductGroup productGroupDetail;
    public LoadingFragment loadingFragment;
    public LoadFailedFragment loadFailedFragment;
    public RelativeLayout back_rl;
    public RelativeLayout title_rl;
    public TextView title_word;
    public GtaHotelGroupListAdapter adapter;
    /**
     * Backing list for the adapter: index 0 holds the String "group_title" and every later element
     * is an HTProduct.
     */
    public List<Object> mList;
    public HTGtaFiltrate filtrate;
    public HTProductGroup gtaHotelGroup;
    public List<HTProduct> productList;
    /**
     * Running sum of vertical scroll deltas since the list was set up, used as the list's scroll
     * offset.
     */
    public int scrollY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_group_list);
        hotel_group_rv = (RecyclerView) findViewById(R.id.hotel_group_rv);
        hotel_group_rv.setLayoutManager(new LinearLayoutManager(this));

        // The loading fragment is declared in the layout, so it can be found right after
        // setContentView.
        loadingFragment = (LoadingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.load_failed_fragment, loadFailedFragment).commit();
        initData();
    }

    private void initData() {
        // Requires a serializable "group" extra whose name and products are read below.
        productGroupDetail = (HTProductGroup) getIntent().getExtras().getSerializable("group");

        title_rl = (RelativeLayout) findViewById(R.id.title_rl);
        // Hidden at first; the scroll listener shows it.
        title_rl.setVisibility(View.INVISIBLE);
        back_rl = (RelativeLayout) findViewById(R.id.back_rl);
        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title_word = (TextView) findViewById(R.id.title_word);
        title_word.setText(productGroupDetail.name);

        scrollY=0;
        hotel_group_rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when scrolling down and negative when scrolling up, so the sum
                // rises and falls. At 3x density 220dp is 660px, so the bar appears once the total
                // passes 660.
                scrollY += dy;
                if (scrollY > LocalDisplay.dp2px(220)) {
                    title_rl.setVisibility(View.VISIBLE);
                } else {
                    title_rl.setVisibility(View.INVISIBLE);
                }

            }
        });

        mList = new ArrayList<>();
        // The marker string takes position 0 so the group header renders above the products.
        mList.add("group_title");
        mList.addAll(productGroupDetail.products);
        adapter = new GtaHotelGroupListAdapter(this, mList, productGroupDetail);
        hotel_group_rv.setAdapter(adapter);
        // The products come from the intent, so the overlay is hidden straight away without a
        // request.
        loadingFragment.hideMe();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case DataProvider.FLAG_HOTEL_SEARCH:
                // Only a RESULT_OK under 1103 triggers a new query; other codes and cancelled
                // results are ignored.
                if (resultCode == RESULT_OK) {
                    queryGtaHotel();
                }
                break;

        }

    }

    private void queryGtaHotel() {
        loadingFragment.showMe();
        // GtaFiltrateActivity writes this key after a valid search. If the key is absent, the
        // previous value of the filtrate field is used.
        if (DataProvider.getInstance().get("filtrate" + productGroupDetail.group_id) != null) {
            filtrate = (HTGtaFiltrate) DataProvider.getInstance().get("filtrate" + productGroupDetail.group_id);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("check_in_date", DateHelper.dateToString(filtrate.check_in_date));
        params.put("check_out_date", DateHelper.dateToString(filtrate.check_out_date));
        params.put("group_id", filtrate.group_id);

        // A single room entry holding the adults and child ages, wrapped in a one-element list
        // under "pax_rooms"; a null childAges is put in as null.
        Map<String, Object> pax_room = new HashMap<String, Object>();
        pax_room.put("adults", filtrate.adults);
        pax_room.put("child_ages", filtrate.childAges);
        List<Map> paxList2 = new ArrayList<Map>();
        paxList2.add(pax_room);
        params.put("pax_rooms", paxList2);

        // The group id is sent both in the URL path and in the body.
        String url = URLProvider.gtaHotelList + filtrate.group_id;
        VolleyRequestManager.getInstance().postObject(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // Expects data.products to be a JSON array; fastjson maps each element onto an
                // HTProduct.
                productList = JSON.parseArray(data.opt("products").toString(), HTProduct.class);
                changeFiltrate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the old rows stay and only a toast is shown.
                loadingFragment.hideMe();
                Toast.makeText(getApplicationContext(), "查询接口失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the list in the same shape as initData, marker first and then products, redraws
     * every row and hides the overlay.
     */
    private void changeFiltrate() {
        mList.clear();
        mList.add("group_title");
        mList.addAll(productList);
        adapter.notifyDataSetChanged();
        loadingFragment.hideMe();
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            ((HotelGroupListActivity) getActivity()).loadingFragment.showMe();
        }
    }
}
