/*
 * Shows a hotel product page with its bookable rooms once several network requests have all
 * answered. initData picks a stay filter, sets requestCount to the number of requests it starts
 * and fires them. Each success decrements the count and calls loadData, which renders only when
 * the count reaches zero. Any error shows the failure fragment, whose reload reruns initData. A
 * filter change comes back through onActivityResult to searchRoom and changeFiltrate, which reuse
 * the adapter. Row heights measured while scrolling drive the jump to the room chooser and the
 * slide of the buy bar.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.adapter.GtaHotelAdapter;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTActivityInfo;
import cc.privarel.travel.models.HTGtaFiltrate;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.models.HtFavoriteProduct;
import cc.privarel.travel.models.HtGtaRoom;
import cc.privarel.travel.models.HtGtaRoomCategoryItem;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.DateHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.common.activity.IMRobotActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GtaHotelActivity extends BaseActivity {

    public LoadingFragment loadingFragment;
    public LoadFailedFragment loadFailedFragment;
    public String product_id;
    public HTActivityInfo activityInfo;
    public HTProductDetail productDetail;
    public HTProductDataHolder productDataHolder;
    public RecyclerView hotel_rv;
    public TextView product_name, product_en_name, price_tv, orderTv, star_level_tv;
    public RatingBar star_level;
    public GtaHotelAdapter adapter;
    public ArrayList<Object> dataList;
    /**
     * Starts at Integer.MAX_VALUE so the first price found always replaces it. getFloorPrice only
     * ever lowers it, or sets it to 0 when there are no rooms.
     */
    public int floorPrice = Integer.MAX_VALUE;
    /**
     * Number of started requests still unanswered; loadData renders only when it is at or below
     * zero.
     */
    public int requestCount;
    public List<HtGtaRoom> gtaRoom;
    public HTGtaFiltrate filtrate;
    public RelativeLayout chat, buyBtn;
    public LinearLayout hotel_name_price_ll;
    /**
     * Set to true by loadFavorite when this product_id appears in any of the customer's favorite
     * groups.
     */
    public Boolean enshrine = false;
    /**
     * Cached pixel heights of adapter positions 0 to 5, filled by measureH; zero means that
     * position has not yet been seen on screen.
     */
    private int h0, h1, h2, h3, h4, h5;
    /**
     * Vertical scroll offset built by summing onScrolled deltas; it is reset to 0 whenever
     * loadData installs a new adapter.
     */
    public int scrollY;
    private int beginH;
    private int endH;
    /**
     * Created on the thread that builds the activity, so timerRun runs there, after the list has
     * had time to lay out new rows.
     */
    private Handler handler = new Handler();
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gta_hotel);

        findView();

        initData();
    }

    private void initData() {
        product_id = (String) this.getIntent().getSerializableExtra("product_id");
        Log.e("product_id", product_id);

        // A filter already stored in DataProvider under "filtrate" plus the product id is reused.
        // Otherwise the default stay starts one month from today, ends at the date DateHelper
        // derives from it with 2, and is for two adults.
        if (DataProvider.getInstance().get("filtrate" + product_id) != null) {
            filtrate = (HTGtaFiltrate) DataProvider.getInstance().get("filtrate" + product_id);
        } else {
            filtrate = new HTGtaFiltrate();

            Calendar nextMonth = Calendar.getInstance();
            nextMonth.add(Calendar.MONTH, 1);
            filtrate.check_in_date = nextMonth.getTime();
            filtrate.check_out_date = DateHelper.dateChangeBackDate(nextMonth.getTime(), 2);
            filtrate.adults = 2;
        }
        // Set even on a reused filter, because searchRoom builds its URL and body from
        // filtrate.product_id.
        filtrate.product_id = product_id;

        productDataHolder = new HTProductDataHolder();
        // Four requests always run, plus loadFavorite for a logged-in user, so loadData waits for
        // 4 or 5 answers.
        requestCount = 4;
        if (AccountManager.getInstance().isLogined()) {
            requestCount++;
            loadFavorite();
        }
        loadSaleData();
        loadHotelDetail();
        loadHotelPricePax();
        loadHotelStock();

    }

    private void loadHotelStock() {
        // The response body is not read; a success only copies activityInfo from the holder and
        // counts toward requestCount.
        VolleyRequestManager.getInstance().get(false, URLProvider.gtaRoomList + product_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                activityInfo = productDataHolder.activityInfo;

                synchronized (this) {
                    requestCount--;
                }
                loadData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    /**
     * Posts the stay filter and stores the returned rooms in gtaRoom. The body holds check-in and
     * check-out dates, the product id and pax_rooms. pax_rooms is a one-element list with the
     * adults count and, only when the list is non-empty, child_ages, e.g. {adults: 2, child_ages:
     * [5]}.
     */
    private void loadHotelPricePax() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("check_in_date", DateHelper.dateToString(filtrate.check_in_date));
        map.put("check_out_date", DateHelper.dateToString(filtrate.check_out_date));
        map.put("product_id", product_id);
        Map<String, Object> pax_room = new HashMap<>();
        pax_room.put("adults", filtrate.adults);
        if (filtrate.childAges != null && filtrate.childAges.size() > 0) {
            pax_room.put("child_ages", filtrate.childAges);
        }
        List<Map> paxList2 = new ArrayList<>();
        paxList2.add(pax_room);
        map.put("pax_rooms", paxList2);
        String url = URLProvider.gtaRoomList + product_id;
        VolleyRequestManager.getInstance().postObject(url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray data = response.optJSONArray("data");
                gtaRoom = JSON.parseArray(data.toString(), HtGtaRoom.class);

                synchronized (this) {
                    requestCount--;
                }
                loadData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    private void loadHotelDetail() {
        VolleyRequestManager.getInstance().get(false, URLProvider.productDataURL + product_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The detail is parsed into the holder, and the holder is then registered in
                // DataProvider under the product id. Screens that look the holder up by product
                // id, as DepartureActivity does, then see this product's data.
                productDataHolder.updateProductDetailWithJson(response.optJSONObject("data"));
                productDetail = productDataHolder.productDetail;

                DataProvider.getInstance().putProductDataHolder(product_id, productDataHolder);

                synchronized (this) {
                    requestCount--;
                }
                loadData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    private void loadSaleData() {
        VolleyRequestManager.getInstance().get(false, URLProvider.productSaleDataURL + product_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                productDataHolder.updateSaleDataWithJson(response);
                synchronized (this) {
                    requestCount--;
                }
                loadData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    private void loadFavorite() {
        String sUserID = AccountManager.getInstance().currentAccount.getUserId();

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("customer_id", sUserID);
        VolleyRequestManager.getInstance().post(URLProvider.customerFavoriteURL, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Marks enshrine when any product in any returned favorite group has this
                // product_id; the break leaves only the inner loop.
                List<HtFavoriteProduct> fa = JSON.parseArray(response.optString("data"), HtFavoriteProduct.class);
                for (HtFavoriteProduct favProduct : fa) {
                    if (favProduct.products != null && favProduct.products.size() > 0) {
                        for (HTProduct product : favProduct.products) {
                            if (product_id.equals(product.product_id)) {
                                enshrine = true;
                                break;
                            }
                        }
                    }
                }
                synchronized (this) {
                    requestCount--;
                }
                loadData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    void findView() {
        // The loading fragment covers the page from the start and is hidden only by loadData or
        // searchRoom after a successful render.
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        // Reload shows loading again and reruns initData, which resets requestCount and restarts
        // every request.
        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.load_failed_fragment, loadFailedFragment).
                commit();

        hotel_rv = (RecyclerView) findViewById(R.id.gta_hotel_recycler_view);
        hotel_rv.setLayoutManager(new LinearLayoutManager(this));
        hotel_name_price_ll = (LinearLayout) findViewById(R.id.hotel_name_price_ll);
        hotel_name_price_ll.setVisibility(View.INVISIBLE);
        product_name = (TextView) findViewById(R.id.product_name);
        product_en_name = (TextView) findViewById(R.id.product_en_name);
        price_tv = (TextView) findViewById(R.id.price_tv);
        star_level = (RatingBar) findViewById(R.id.star_level);
        star_level_tv = (TextView) findViewById(R.id.star_level_tv);

        orderTv = (TextView) findViewById(R.id.buy_btn);
        // Clicking the view with id buy_btn does not buy; it scrolls the list to the room chooser
        // row.
        orderTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToFilter();
            }
        });

        chat = (RelativeLayout) findViewById(R.id.chat);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatEM();
            }
        });
        buyBtn = (RelativeLayout) findViewById(R.id.normal_product_buy);

    }


    /**
     * Reads productDetail, so it relies on loadHotelDetail having succeeded. It records the IM
     * event with the product id and name to both Umeng and Mixpanel. It then opens IMRobotActivity
     * with extras that describe the product: name, prices, id, cover image and link.
     */
    public void chatEM() {
        umengEvent.put("from_product", StringUtil.arg2String(productDetail.product_id, productDetail.description.name));
        UmengEvent.postUmengEvent(UmengEvent.IM, umengEvent);
        MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.IM, "from_product", StringUtil.arg2String(productDetail.product_id, productDetail.description.name));

        Intent intent = new Intent(this, IMRobotActivity.class);
        intent.putExtra("fromWhere", "product");
        intent.putExtra("need_expand_message", true);
        intent.putExtra("type", "product");
        intent.putExtra("title", productDetail.description.name);
        intent.putExtra("price", productDetail.show_prices);
        intent.putExtra("desc", productDetail.product_id);
        intent.putExtra("img_url", productDetail.images.cover.image_url);
        intent.putExtra("item_url", productDetail.link_url);

        startActivity(intent);
    }

    /**
     * Brings adapter position 5, the "choose" row, to just below the sticky header. While that
     * row's height is unknown, it measures the visible rows, scrolls down 1000 px and retries
     * after 30 ms until position 5 has been on screen. Once the height is known, it scrolls by the
     * summed heights of rows 0 to 4 minus the current offset and the header height. For example,
     * heights 400, 300, 200, 150 and 100, with scrollY 200 and a 120 px header, give 1150 - 200 -
     * 120 = 830 px.
     */
    void scrollToFilter() {
        if (h5 == 0) {
            measureH();
            hotel_rv.smoothScrollBy(0, 1000);
            handler.postDelayed(timerRun, 30);

        } else {
            int h = h0 + h1 + h2 + h3 + h4;
            hotel_rv.smoothScrollBy(0, h - scrollY - hotel_name_price_ll.getHeight());
        }
    }

    /**
     * Records each visible child's height under its adapter position, only for positions 0 to 5
     * and only the first time, so a later height is ignored. It is called on every scroll event
     * and by scrollToFilter.
     */
    void measureH() {
        for (int i = 0; i < hotel_rv.getChildCount(); i++) {
            View view = hotel_rv.getChildAt(i);
            switch (hotel_rv.getChildViewHolder(view).getPosition()) {
                case 0:
                    if (h0 == 0) {
                        h0 = view.getHeight();
                    }
                    break;
                case 1:
                    if (h1 == 0) {
                        h1 = view.getHeight();
                    }
                    break;
                case 2:
                    if (h2 == 0) {
                        h2 = view.getHeight();
                    }
                    break;
                case 3:
                    if (h3 == 0) {
                        h3 = view.getHeight();
                    }
                    break;
                case 4:
                    if (h4 == 0) {
                        h4 = view.getHeight();
                    }
                    break;
                case 5:
                    if (h5 == 0) {
                        h5 = view.getHeight();
                    }
                    break;
            }
        }
    }
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            scrollToFilter();
        }
    };
    /**
     * Called by every request callback. The call that brings requestCount to zero builds the rows
     * and the header; each earlier call does nothing. It needs productDetail to be set and a
     * hotel_intro.star_level that Integer.parseInt accepts.
     */
    void loadData() {
        // render only after every pending request has answered
        if (requestCount <= 0) {
            getFloorPrice();

            // Row order the adapter receives: seven marker strings at positions 0 to 6, which puts
            // "choose" at position 5, the row scrollToFilter targets. Then, for the first
            // HtGtaRoom only, each category is followed by its items, or "noResearch" is added
            // when there are none. A trailing " " row comes last.
            dataList = new ArrayList<>();
            dataList.add("title");
            dataList.add("description");
            dataList.add("comment");
            dataList.add("information");
            dataList.add("help");
            dataList.add("choose");
            dataList.add("可选房型");
            if (gtaRoom != null && gtaRoom.size() > 0 && gtaRoom.get(0) != null && gtaRoom.get(0).room_categorys != null) {
                for (HtGtaRoom.HtGtaRoomCategory room : gtaRoom.get(0).room_categorys) {
                    dataList.add(room);
                    dataList.addAll(room.items);
                }
            } else {
                dataList.add("noResearch");
            }
            dataList.add(" ");
            adapter = new GtaHotelAdapter(dataList, this);
            hotel_rv.setAdapter(adapter);

            product_name.setText(productDetail.description.name);
            product_en_name.setText(productDetail.description.en_name);
            // star_level must be an integer string; it feeds both the text, where 4 becomes (4星),
            // and the rating bar.
            int i = Integer.parseInt(productDetail.hotel_intro.star_level);
            star_level_tv.setText(String.format("(%d星)", i));
            price_tv.setText(String.format("%d", floorPrice));
            star_level.setRating(i);
            scrollY = 0;
            hotel_rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollY += dy;
                    // The sticky name-and-price bar appears only after more than 308dp of
                    // scrolling, converted to pixels for this screen.
                    if (scrollY > LocalDisplay.dp2px(308f)) {
                        hotel_name_price_ll.setVisibility(View.VISIBLE);
                    } else {
                        hotel_name_price_ll.setVisibility(View.INVISIBLE);
                    }
                    measureH();
                    // Until position 4 has been measured the buy bar thresholds cannot be
                    // computed, so the bar is left as it is.
                    if (h4 == 0) return;
                    // beginH is how far rows 0 to 4 together extend past one screen height.
                    // Between beginH and endH the buy bar slides down by the extra scroll, up to
                    // its own height. With rows summing to 2500 px, a 1920 px screen and a 150 px
                    // bar, beginH is 580 and endH is 730, so scrollY 650 gives a translation of
                    // 70.
                    beginH = h0 + h1 + h2 + h3 + h4 - LocalDisplay.SCREEN_HEIGHT_PIXELS;
                    endH = beginH + buyBtn.getHeight();
                    if (scrollY < beginH) {
                        buyBtn.setTranslationY(0);
                    } else if (scrollY > endH) {
                        buyBtn.setTranslationY(buyBtn.getHeight());
                    } else {
                        buyBtn.setTranslationY(scrollY - beginH);
                    }

                }
            });
            loadingFragment.hideMe();
        }
    }

    /**
     * Finds the lowest item price divided by filtrate.day across every room, category and item.
     * The division is integer division, so 1200 over 3 gives 400 and 1000 over 3 gives 333. It
     * never raises floorPrice, and it sets floorPrice to 0 when gtaRoom is null or empty.
     */
    private void getFloorPrice() {
        if (gtaRoom != null && gtaRoom.size() > 0) {
            for (HtGtaRoom room : gtaRoom) {
                if (room.room_categorys != null && room.room_categorys.size() > 0) {
                    for (HtGtaRoom.HtGtaRoomCategory gtaRoomCategorys : room.room_categorys) {
                        // Inside this loop gtaRoom names the item and shadows the field of the
                        // same name.
                        for (HtGtaRoomCategoryItem gtaRoom : gtaRoomCategorys.items) {
                            int price = gtaRoom.price / filtrate.day;
                            if (price < floorPrice) {
                                floorPrice = price;
                            }
                        }
                    }
                }
            }
        } else {
            floorPrice = 0;
        }
    }

    /**
     * Rebuilds the same row list as loadData from the new gtaRoom. It swaps the list into the
     * existing adapter's mList instead of creating an adapter, so loadData must already have run.
     * The floor price is recomputed only after the swap.
     */
    void changeFiltrate() {
        dataList = new ArrayList<>();
        dataList.add("title");
        dataList.add("description");
        dataList.add("comment");
        dataList.add("information");
        dataList.add("help");
        dataList.add("choose");
        dataList.add("可选房型");
        if (gtaRoom != null && gtaRoom.size() > 0 && gtaRoom.get(0) != null && gtaRoom.get(0).room_categorys != null) {
            for (HtGtaRoom.HtGtaRoomCategory room : gtaRoom.get(0).room_categorys) {
                dataList.add(room);
                dataList.addAll(room.items);
            }
        } else {
            dataList.add("noResearch");
        }
        dataList.add(" ");
        adapter.mList = dataList;
        adapter.notifyDataSetChanged();
        floorPrice = Integer.MAX_VALUE;
        getFloorPrice();
        price_tv.setText(String.format("%d", floorPrice));
    }

    /**
     * Reruns the room query after a filter change. It rereads the filter from DataProvider so
     * edits stored there are picked up. It posts the same body as loadHotelPricePax, built from
     * filtrate.product_id. On success it refreshes the rows and hides the loading fragment that
     * onActivityResult showed.
     */
    void searchRoom() {
        if (DataProvider.getInstance().get("filtrate" + product_id) != null) {
            this.filtrate = (HTGtaFiltrate) DataProvider.getInstance().get("filtrate" + product_id);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("check_in_date", DateHelper.dateToString(filtrate.check_in_date));
        map.put("check_out_date", DateHelper.dateToString(filtrate.check_out_date));
        map.put("product_id", filtrate.product_id);

        Map<String, Object> pax_room = new HashMap<>();
        pax_room.put("adults", filtrate.adults);
        if (filtrate.childAges != null && filtrate.childAges.size() > 0) {
            pax_room.put("child_ages", filtrate.childAges);
        }
        List<Map> paxList2 = new ArrayList<>();
        paxList2.add(pax_room);

        map.put("pax_rooms", paxList2);
        String url = URLProvider.gtaRoomList + filtrate.product_id;
        VolleyRequestManager.getInstance().postObject(url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray data = response.optJSONArray("data");
                gtaRoom = JSON.parseArray(data.toString(), HtGtaRoom.class);

                changeFiltrate();
                loadingFragment.hideMe();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailedFragment.showMe();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1101 with RESULT_OK triggers a new room search; any other result
        // leaves the page unchanged.
        switch (requestCode) {
            case DataProvider.FLAG_ROOM_SEARCH:
                if (resultCode == RESULT_OK) {
                    loadingFragment.showMe();
                    searchRoom();
                }
                break;
        }
    }

    /** The failure view; a named class, so the fragment manager can re-create it on restore. */
    public static class ReloadFragment extends LoadFailedFragment {
        @Override
        public void reload() {
            GtaHotelActivity activity = (GtaHotelActivity) getActivity();
            activity.loadingFragment.showMe();

            activity.initData();
        }
    }
}
