/*
 * Shows merchants on a map around the user's position, with a paged strip of merchant cards that
 * stays in step with the map markers. onCreate reads the merchant list, two title parts and the
 * user's coordinates from the shared DataProvider store. It then calls initMap, which measures
 * each merchant's distance, keeps those with coordinates in newMerchantList nearest first and
 * builds one marker per entry, and then initList, which builds the cards from that same list.
 * Marker index i, the marker description string "i" and card position modulo the list size all
 * refer to the same merchant. Selecting a card or a marker highlights it through setMarkerIcon,
 * which rebuilds the whole marker overlay via addItem.
 */
package cc.privarel.travel.view.city.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;
import cc.privarel.travel.view.product.activity.MerchantListActivity;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MerchantsMapActivity extends BaseActivity{
    private MapView map;
    private String map_title1;
    private String map_title2;
    private ImageView my_location_image;
    private TextView map_title_tv;
    /**
     * Output buffer for Location.distanceBetween, reused for every merchant; only index 0, the
     * distance in metres, is read.
     */
    private float[] result = new float[5];
    /**
     * Merchants from merchantList that have a non-empty coordinate, sorted nearest first in
     * initMap; this order fixes marker indexes, card numbers and pager positions.
     */
    private ArrayList<HtMerchant> newMerchantList = new ArrayList<HtMerchant>();
    private RelativeLayout miniLayout;
    private LatLng myLatLng;
    private Double myLat;
    private Double myLng;
    private Marker myMarker;
    private LinearLayout merchant_list_ll_item;
    public List<LinearLayout> itemViewList;
    private ViewPager merchantsListView;
    /**
     * Parallel to newMerchantList: markers.get(i) belongs to newMerchantList.get(i).
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * The highlighted marker; the tap handler compares titles, which hold merchant ids, to ignore
     * taps on it.
     */
    private Marker selestedMarker;
    private Marker newMarker;
    /**
     * Overlay added by the last addItem call, kept so the next call can remove it before adding
     * its replacement.
     */
    private ItemizedIconOverlay currentOverlay;

    private int windoWidth;
    private ArrayList<HtMerchant> merchantList;

    private LoadingFragment loadingFragment;

    private final Handler mHandler = new Handler();
    /**
     * Hides the loading fragment; posted one second after onCreate and removed in onDestroy so it
     * does not run after the activity is torn down.
     */
    private final Runnable loading = new Runnable() {
        @Override
        public void run() {
            loadingFragment.hideMe();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchants_map);

        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        mHandler.postDelayed(loading, 1000);

        merchantList = (ArrayList<HtMerchant>)DataProvider.getInstance().get("map_merchant_list");
        map_title1 = (String)DataProvider.getInstance().get("map_product_list_title_area");
        map_title2 = (String)DataProvider.getInstance().get("map_product_list_title_tag");
        // Both coordinates are stored as strings and must be present and numeric, since
        // parseDouble throws on null or non-numeric text.
        myLat = Double.parseDouble((String)DataProvider.getInstance().get("my_lat"));
        myLng = Double.parseDouble((String)DataProvider.getInstance().get("my_lng"));
        myLatLng = new LatLng(myLat, myLng);
        my_location_image = (ImageView)findViewById(R.id.my_location_iv);
        my_location_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMyLocation();
                // Zooms to a box spanning the user's position and the highlighted merchant marker.
                BoundingBox zoomLevel = findZoomLevel(myLatLng, selestedMarker.getPoint());
                map.zoomToBoundingBox(zoomLevel, true, true);
            }
        });
        miniLayout = (RelativeLayout) findViewById(R.id.booking_title);
        miniLayout.setBackgroundColor(getResources().getColor(R.color.ht_green));
        miniLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewHelper.changeTitle("返回",MerchantsMapActivity.this,getResources().getColor(R.color.white), R.mipmap.back_white_new);

        map_title_tv = (TextView)findViewById(R.id.title_word);
        // Title is "area-tag" when both parts exist, otherwise whichever part is non-null; with
        // both null the text is set to null.
        if (map_title1 != null && map_title2 != null) {
            map_title_tv.setText(map_title1 + "-" + map_title2);
        } else if (map_title1 != null) {
            map_title_tv.setText(map_title1);
        } else {
            map_title_tv.setText(map_title2);
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        windoWidth = size.x;

        // initMap must run first: initList reads newMerchantList and markers, which only initMap
        // fills.
        initMap();
        initList();

    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(loading);
        super.onDestroy();
    }
    private void initList() {
        merchantsListView = (ViewPager)findViewById(R.id.merchant_list_map_vp);
        RelativeLayout merchant_rl = (RelativeLayout)findViewById(R.id.merchant_rl);
        // Exactly one merchant gets the fixed single card and the pager is hidden; zero or several
        // merchants take the pager branch.
        if (newMerchantList.size() == 1) {
            merchant_rl.setVisibility(View.VISIBLE);
            merchantsListView.setVisibility(View.GONE);
            TextView title = (TextView)findViewById(R.id.merchant_title);
            TextView distance = (TextView)findViewById(R.id.distance);
            TextView price = (TextView)findViewById(R.id.merchant_price);
            View line = findViewById(R.id.merchant_line);
            LinearLayout layout = (LinearLayout)findViewById(R.id.merchant_info_ll);
            LinearLayout pay_bill_ll = (LinearLayout)findViewById(R.id.pay_bill_ll);
            LinearLayout group_buy_ll = (LinearLayout)findViewById(R.id.group_buy_ll);
            LinearLayout discount_ll = (LinearLayout)findViewById(R.id.discount_ll);

            final HtMerchant mMerchant = newMerchantList.get(0);
            title.setText(mMerchant.supplier_name);
            distance.setText(getDistance(mMerchant.distanceBetweenMe));
            price.setText("人均￥ " + mMerchant.average_cost);
            // Each badge row shows only when its product list is non-null and non-empty; without
            // products_brief all three are hidden.
            if (mMerchant.products_brief != null) {
                if (mMerchant.products_brief.merchant_express != null && mMerchant.products_brief.merchant_express.size() > 0) {
                    pay_bill_ll.setVisibility(View.VISIBLE);
                } else {
                    pay_bill_ll.setVisibility(View.GONE);
                }

                if (mMerchant.products_brief.merchant_package != null && mMerchant.products_brief.merchant_package.size() > 0) {
                    group_buy_ll.setVisibility(View.VISIBLE);
                } else {
                    group_buy_ll.setVisibility(View.GONE);
                }
                if (mMerchant.products_brief.merchant_coupon != null && mMerchant.products_brief.merchant_coupon.size() > 0) {
                    discount_ll.setVisibility(View.VISIBLE);
                } else {
                    discount_ll.setVisibility(View.GONE);
                }
            } else {
                pay_bill_ll.setVisibility(View.GONE);
                group_buy_ll.setVisibility(View.GONE);
                discount_ll.setVisibility(View.GONE);
            }
            // Starts the detail screen from the application context, which is why
            // FLAG_ACTIVITY_NEW_TASK is added.
            merchant_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HiApplication.privarel, MerchantListActivity.class);
                    intent.putExtra("merchant_id",mMerchant.merchant_id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiApplication.privarel.startActivity(intent);
                }
            });
        } else {
            merchant_rl.setVisibility(View.GONE);
            merchantsListView.setVisibility(View.VISIBLE);
            itemViewList = new ArrayList<LinearLayout>();
            // Builds three copies of the card list so paging can wrap; with 4 merchants
            // itemViewList holds 12 views, positions 0-3, 4-7 and 8-11.
            for (int i = 0; i < 3; i++) {
                for (final HtMerchant mMerchant : newMerchantList) {
                    // indexOf returns the first matching entry, so pos is the merchant's index in
                    // the sorted list and is the same in every copy.
                    final int pos = newMerchantList.indexOf(mMerchant);
                    merchant_list_ll_item = (LinearLayout) getLayoutInflater().inflate(R.layout.merchant_map_item_viewholer, null);
                    TextView title = (TextView)merchant_list_ll_item.findViewById(R.id.merchant_title);
                    TextView distance = (TextView)merchant_list_ll_item.findViewById(R.id.distance);
                    TextView price = (TextView)merchant_list_ll_item.findViewById(R.id.merchant_price);
                    View line = merchant_list_ll_item.findViewById(R.id.merchant_line);
                    LinearLayout layout = (LinearLayout)merchant_list_ll_item.findViewById(R.id.merchant_info_ll);
                    LinearLayout pay_bill_ll = (LinearLayout)merchant_list_ll_item.findViewById(R.id.pay_bill_ll);
                    LinearLayout group_buy_ll = (LinearLayout)merchant_list_ll_item.findViewById(R.id.group_buy_ll);
                    LinearLayout discount_ll = (LinearLayout)merchant_list_ll_item.findViewById(R.id.discount_ll);
                    // The "pos + 1." prefix matches the number initNumber draws on the highlighted
                    // marker.
                    title.setText( (pos + 1) + "." + mMerchant.supplier_name);
                    distance.setText(getDistance(mMerchant.distanceBetweenMe));
                    price.setText("人均￥ " + mMerchant.average_cost);
                    if (mMerchant.products_brief != null) {
                        if (mMerchant.products_brief.merchant_express != null && mMerchant.products_brief.merchant_express.size() > 0) {
                            pay_bill_ll.setVisibility(View.VISIBLE);
                        } else {
                            pay_bill_ll.setVisibility(View.GONE);
                        }

                        if (mMerchant.products_brief.merchant_package != null && mMerchant.products_brief.merchant_package.size() > 0) {
                            group_buy_ll.setVisibility(View.VISIBLE);
                        } else {
                            group_buy_ll.setVisibility(View.GONE);
                        }
                        if (mMerchant.products_brief.merchant_coupon != null && mMerchant.products_brief.merchant_coupon.size() > 0) {
                            discount_ll.setVisibility(View.VISIBLE);
                        } else {
                            discount_ll.setVisibility(View.GONE);
                        }
                    } else {
                        pay_bill_ll.setVisibility(View.GONE);
                        group_buy_ll.setVisibility(View.GONE);
                        discount_ll.setVisibility(View.GONE);
                    }
                    merchant_list_ll_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recentres and highlights the card's marker, records an analytics
                            // event with the supplier id and name, then opens the merchant detail
                            // screen.
                            map.setCenter(markers.get(pos).getPoint());
                            setMarkerIcon(markers.get(pos));
                            Intent intent = new Intent(HiApplication.privarel, MerchantListActivity.class);
                            intent.putExtra("merchant_id",mMerchant.merchant_id);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            umengEvent.put("from_map", StringUtil.arg2String(mMerchant.supplier_id, mMerchant.supplier_name));
                            UmengEvent.postUmengEvent(UmengEvent.MERCHANT, umengEvent);
                            MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.MERCHANT,"from_map", StringUtil.arg2String(mMerchant.supplier_id, mMerchant.supplier_name));
                            HiApplication.privarel.startActivity(intent);
                        }
                    });
                    itemViewList.add(merchant_list_ll_item);
                }
            }
            merchantsListView.setAdapter(new merchantListAdapter());
            merchantsListView.setOffscreenPageLimit(3);
            merchantsListView.setPageMargin(10);
            // Sorts the source list merchantList in place by distance; the cards already built
            // from newMerchantList are unaffected.
            Collections.sort(merchantList, new Comparator<HtMerchant>() {
                @Override
                public int compare(HtMerchant lhs, HtMerchant rhs) {
                    return Float.compare(lhs.distanceBetweenMe, rhs.distanceBetweenMe);
                }
            });
            RelativeLayout container = (RelativeLayout) findViewById(R.id.merchant_list_rl);
            // Touches anywhere on the surrounding container are forwarded to the pager, so swipes
            // outside the pager's own bounds still page it.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return merchantsListView.dispatchTouchEvent(event);
                }
            });
            // start on the middle copy of the item list so paging can wrap both ways
            merchantsListView.setCurrentItem(newMerchantList.size());
            merchantsListView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the pager inside the middle copy: with 4 merchants, reaching 3 jumps
                    // to 7 and reaching 8 jumps to 4, both without animation. position % size then
                    // gives the merchant index, e.g. 7 % 4 = 3.
                    if (position == newMerchantList.size() - 1) {
                        merchantsListView.setCurrentItem(newMerchantList.size() * 2 - 1, false);
                    } else if (position == newMerchantList.size() * 2) {
                        merchantsListView.setCurrentItem(newMerchantList.size(), false);
                    }
                    int pos = position % newMerchantList.size();

                    map.setCenter(markers.get(pos).getPoint());
                    setMarkerIcon(markers.get(pos));
                    selestedMarker = markers.get(pos);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }
    private void initMap() {
        map = (MapView)findViewById(R.id.map);
        map.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        map.setTileSource(new MapboxTileLayer("YOUR_MAPBOX_MAP_ID"));
        // Places the user-location marker before any merchant marker.
        setMyLocation();

        if (merchantList != null) {
            for (HtMerchant merchant : merchantList) {
                if (merchant.coordinate != null && merchant.coordinate.length() > 0) {
                    // Coordinates are "lat,lng" text; a value without a comma makes the index 1
                    // lookup throw.
                    String[] merchantsLatLng = merchant.coordinate.split(",");
                    Double lat = Double.parseDouble(merchantsLatLng[0]);
                    Double lng = Double.parseDouble(merchantsLatLng[1]);
                    // Distances are measured from the DataProvider coordinates, or from the map's
                    // user location when setMyLocation found one.
                    Location.distanceBetween(myLat, myLng, lat, lng, result);
                    merchant.distanceBetweenMe = result[0];
                    newMerchantList.add(merchant);
                }
            }
        }
        // Sorting must happen before markers are built, because each marker's description is its
        // index in this sorted order.
        Collections.sort(newMerchantList, new ComparatorByDistance());

        Marker marker;
        for (int i=0; i < newMerchantList.size(); i++) {
            HtMerchant merchant = newMerchantList.get(i);
            String[] merchantsLatLng = merchant.coordinate.split(",");
            Double lat = Double.parseDouble(merchantsLatLng[0]);
            Double lng = Double.parseDouble(merchantsLatLng[1]);
            LatLng latlng = new LatLng(lat,lng);
            // Title holds the merchant id and description holds the index as text; the description
            // is parsed back to an index in the tap handler and in setMarkerIcon.
            marker = new Marker(map,merchant.merchant_id,i + "",latlng);
            // The nearest merchant gets the numbered highlight icon and becomes the selection; the
            // others get the plain icon.
            if (i == 0) {
                Log.e("selestedMarker", "set_selestedMarker");
                marker.setMarker(initNumber( i+1, R.mipmap.select_marker));
                selestedMarker = marker;
            } else {
                marker.setMarker(getResources().getDrawable(R.mipmap.other_marker2));
            }
            markers.add(marker);
        }
        addItem(markers);

        // With no merchants, an empty overlay has still been added and the map keeps its default
        // view.
        if (newMerchantList.isEmpty()) {
            return;
        }
        String[] latlng = newMerchantList.get(0).coordinate.split(",");
        Double lat = Double.parseDouble(latlng[0]);
        Double lng = Double.parseDouble(latlng[1]);
        LatLng minLatlng = new LatLng(lat,lng);
        // Starts at zoom 18, centred on the nearest merchant.
        map.setZoom(18.0f);
        map.setCenter(minLatlng);
    }

    /**
     * Wraps the given markers in one tappable overlay and replaces any overlay added by an earlier
     * call.
     */
    private void addItem(List<Marker> mMarkers) {
        ItemizedIconOverlay itemizedIconOverlay = new ItemizedIconOverlay(this,
                mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
            @Override
            public boolean onItemSingleTapUp(int i, Marker marker) {
                int position = Integer.parseInt(marker.getDescription());
                if (!marker.getTitle().equals(selestedMarker.getTitle())) {
                    // Pages to the merchant's card in the middle copy, size + index; with 4
                    // merchants, the marker "2" goes to page 6.
                    merchantsListView.setCurrentItem(newMerchantList.size() + position,false);
                    Log.e("onItemSingleTapUp",merchantsListView.getCurrentItem()+"==="+position);
                    setMarkerIcon(marker);
                    map.setCenter(marker.getPoint());
                    selestedMarker = marker;
                }
                // Both gestures are consumed; a long press does nothing else.
                return true;
            }

            @Override
            public boolean onItemLongPress(int i, Marker marker) {
                return true;
            }
        });
        if (currentOverlay != null) {
            map.removeOverlay(currentOverlay);
        }
        currentOverlay = itemizedIconOverlay;
        map.addItemizedOverlay(itemizedIconOverlay);
    }

    /**
     * Pads a box around two points using only their latitude gap d: d below, d/4 above, d/8 on
     * each side. For latitudes 30.4 and 30.0, d = 0.4: the top is 30.4 + 0.4 + 0.1 = 30.9 and the
     * bottom is 30.0 - 0.4 = 29.6. Arguments go top, right, bottom, left.
     */
    private BoundingBox findZoomLevel(LatLng minLatlng, LatLng myLatLng) {
        /**放缩地图，获取当前经纬度距离 */
        double bottomPadding = Math.abs(minLatlng.getLatitude() - myLatLng.getLatitude());
        double topPadding = Math.abs(minLatlng.getLatitude() - myLatLng.getLatitude()) / 4;
        double leftPadding = Math.abs(minLatlng.getLatitude() - myLatLng.getLatitude()) / 8;
        double rightPadding = Math.abs(minLatlng.getLatitude() - myLatLng.getLatitude()) / 8;
        return new BoundingBox(findTopMost(minLatlng, myLatLng) + topPadding, findRightMost(minLatlng, myLatLng) + rightPadding, findBottomMost(minLatlng, myLatLng) - bottomPadding, findLeftMost(minLatlng, myLatLng) - leftPadding);
    }
    /**
     * When the first point is further west, returns its longitude minus the gap between the two;
     * e.g. 120.2 against 120.5 gives 119.9. Otherwise it returns the second point's longitude. The
     * other three helpers follow the same pattern for their own edge.
     */
    private Double findLeftMost(LatLng minLatlng, LatLng myLatLng) {
        return minLatlng.getLongitude() < myLatLng.getLongitude() ? minLatlng.getLongitude() - Math.abs(minLatlng.getLongitude() - myLatLng.getLongitude()) : myLatLng.getLongitude();
    }
    private Double findBottomMost(LatLng minLatlng, LatLng myLatLng) {
        return minLatlng.getLatitude() < myLatLng.getLatitude() ? minLatlng.getLatitude() - Math.abs(minLatlng.getLatitude() - myLatLng.getLatitude()) : myLatLng.getLatitude();
    }
    private  Double findRightMost(LatLng minLatlng, LatLng myLatLng) {
        return minLatlng.getLongitude() > myLatLng.getLongitude() ? minLatlng.getLongitude() + Math.abs(minLatlng.getLongitude() - myLatLng.getLongitude()) : myLatLng.getLongitude();
    }

    private Double findTopMost(LatLng minLatlng, LatLng myLatLng) {
        return minLatlng.getLatitude() > myLatLng.getLatitude() ? minLatlng.getLatitude() + Math.abs(minLatlng.getLatitude() - myLatLng.getLatitude()) : myLatLng.getLatitude();
    }

    /**
     * Draws the numbered highlight on the chosen marker and the plain icon on all others, then
     * rebuilds the overlay with the chosen marker first. A description of "2" draws the number 3.
     */
    private void setMarkerIcon(Marker marker) {
        List<Marker> newMarkers = new ArrayList<Marker>();
        marker.setMarker(initNumber(Integer.parseInt(marker.getDescription()) + 1, R.mipmap.select_marker));
        newMarkers.add(marker);
        for (int i = 0; i < markers.size(); i++) {
            // Every marker is taken off the map before addItem re-adds them in the new overlay.
            map.removeMarker(markers.get(i));
            // Skips the chosen index so that marker is not added twice.
            if (i != Integer.parseInt(marker.getDescription())) {
                markers.get(i).setMarker(getResources().getDrawable(R.mipmap.other_marker2));
                newMarkers.add(markers.get(i));
            }
        }
        addItem(newMarkers);
    }

    /**
     * When the map reports a user location, it replaces the stored coordinates and the old
     * location marker is removed; otherwise the DataProvider coordinates are kept. In both cases a
     * new marker is added at myLatLng.
     */
    private void setMyLocation() {
        if (map.getUserLocation() != null) {
            myLatLng = map.getUserLocation();
            myLat = myLatLng.getLatitude();
            myLng = myLatLng.getLongitude();
            if (myMarker != null) {
                map.removeMarker(myMarker);
            }
        }

        myMarker = new Marker(map,"","", myLatLng);
        myMarker.setMarker(getResources().getDrawable(R.mipmap.my_location));
        map.addMarker(myMarker);
    }
    /**
     * Above 10000 m shows whole kilometres, truncated, otherwise whole metres: 12345.6 gives
     * "12km", 850.9 gives "850m", and exactly 10000 gives "10000m".
     */
    private String getDistance(float distanceBetweenMe) {
        String distance = null;
        if (distanceBetweenMe > 10000) {
            distance = (int)(distanceBetweenMe / 1000) + "km";
        } else {
            distance = (int)distanceBetweenMe + "m";
        }
        return distance;
    }

    /**
     * Serves the views built in initList, so the page count is three times the merchant count.
     */
    class merchantListAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return itemViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            System.out.println("pos:" + position);
            View view = itemViewList.get(position);

            // destroyItem does not remove views, so a view may still have a parent; detaching it
            // first avoids the IllegalStateException ViewGroup.addView throws for a child that
            // already has a parent.
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Orders merchants by ascending distance; Float.compare gives a consistent order even for NaN
     * values.
     */
    private class ComparatorByDistance implements Comparator<HtMerchant> {
        public int compare(HtMerchant lhs, HtMerchant rhs) {
            return Float.compare(lhs.distanceBetweenMe, rhs.distanceBetweenMe);
        }
    }

    /**
     * Adapts a LatLng plus a separate altitude to the ILatLng interface; latitude and longitude
     * are read from the wrapped LatLng.
     */
    public class CenterPoint implements ILatLng {
        private LatLng latLng;
        private double altitude;
        public CenterPoint(LatLng latlng, double altitude) {
            this.latLng = latlng;
            this.altitude = altitude;
        }

        @Override
        public double getLatitude() {
            return latLng.getLatitude();
        }

        @Override
        public double getLongitude() {
            return latLng.getLongitude();
        }

        @Override
        public double getAltitude() {
            return altitude;
        }

    }


    /**
     * 在标记图标上绘制序号
     */
    private Drawable initNumber(int count, int res) {
        // Loads the marker resource, which must be a BitmapDrawable for the cast below, and
        // prepares white, bold, centred text.
        Drawable mCounterDrawable = null;
        // 设置绘制文字画笔，白色抗锯齿，粗体。
        Paint mPaint = null;
        if (null == mPaint) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCounterDrawable = getResources().getDrawable(res);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setColor(Color.WHITE);
        }
        // Single-digit numbers use 12dp text, while 10 and above use 10dp so both digits fit on
        // the icon.
        if (count < 10) {
            mPaint.setTextSize(LocalDisplay.dp2px(12));
        } else {
            mPaint.setTextSize(LocalDisplay.dp2px(10));
        }

        FontMetrics fontMetrics = mPaint.getFontMetrics();
        // Canvas needs a mutable bitmap, so the resource bitmap is copied as mutable ARGB_8888
        // rather than drawn on directly.
        Bitmap counterBitmap = ((BitmapDrawable) mCounterDrawable).getBitmap().copy(Bitmap.Config.ARGB_8888,true);
        int bitmapX = counterBitmap.getWidth();
        int bitmapY = counterBitmap.getHeight();
        Canvas canvas = new Canvas(counterBitmap);
        // Centred horizontally; the baseline sits a quarter of the font's line height above the
        // vertical middle, which puts the digits in the upper part of the icon.
        canvas.drawText(String.valueOf(count), bitmapX/2,
                bitmapY / 2 - (fontMetrics.bottom - fontMetrics.top) / 4, mPaint);
        canvas.save();
        return new BitmapDrawable(getResources(), counterBitmap);
    }
}
