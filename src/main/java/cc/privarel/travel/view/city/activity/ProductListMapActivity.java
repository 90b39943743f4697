/*
 * Shows a list of products as markers on a Mapbox MapView, with a ViewPager of product cards that
 * stays in step with the selected marker. onCreate reads its input and the stored location from
 * DataProvider, then calls initMap and then initList. That order is needed because the cards are
 * built from the newProductList and markers that initMap fills. Index i ties together
 * newProductList, markers, itemViewList and pager page i. A marker tap moves the pager, and a page
 * change calls selectMarker, which rebuilds the overlay with new icons.
 */
package cc.privarel.travel.view.city.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductLocation;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.IntentHelper;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The products of a group list on a map: one marker per product at the first "lat,lng" of its
 * product_location, nearest first, and a pager of product cards under the map that follows the
 * selected marker. A card opens the product. Input comes from DataProvider, as for
 * MerchantsMapActivity: "map_product_list", "map_product_list_title_area/_tag", "my_lat"/"my_lng".
 */
public class ProductListMapActivity extends BaseActivity {
    private MapView map;
    private ViewPager productListVp;
    private LatLng myLatLng;
    private Marker myMarker;
    private Marker selectedMarker;
    /**
     * Out-parameter reused for every Location.distanceBetween call; only index 0, the distance in
     * metres, is read.
     */
    private float[] result = new float[1];
    /** Products that have a location, sorted by distance; index i belongs to markers.get(i). */
    private ArrayList<HTProduct> newProductList = new ArrayList<HTProduct>();
    /**
     * Kept in distance order for the whole life of the activity; selectMarker reorders only the
     * list it hands to the overlay.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    private List<View> itemViewList = new ArrayList<View>();
    /**
     * Remembered so that addItem can remove the previous overlay before adding a new one.
     */
    private ItemizedIconOverlay currentOverlay;

    private LoadingFragment loadingFragment;

    private final Handler mHandler = new Handler();
    /**
     * Hides the loading overlay; onDestroy removes it from the handler so it cannot run after the
     * activity is gone.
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
        setContentView(R.layout.activity_product_list_map);

        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.showMe();
        // As on the merchants map, the loading overlay hides after one second.
        mHandler.postDelayed(loading, 1000);

        ArrayList<HTProduct> productList = (ArrayList<HTProduct>) DataProvider.getInstance().get("map_product_list");
        String mapTitle1 = (String) DataProvider.getInstance().get("map_product_list_title_area");
        String mapTitle2 = (String) DataProvider.getInstance().get("map_product_list_title_tag");
        // The stored location is kept as two decimal strings. It is used until setMyLocation finds
        // a fix from the map.
        myLatLng = new LatLng(Double.parseDouble((String) DataProvider.getInstance().get("my_lat")),
                Double.parseDouble((String) DataProvider.getInstance().get("my_lng")));

        RelativeLayout miniLayout = (RelativeLayout) findViewById(R.id.booking_title);
        miniLayout.setBackgroundColor(getResources().getColor(R.color.ht_green));
        miniLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewHelper.changeTitle("返回", this, getResources().getColor(R.color.white), R.mipmap.back_white_new);
        TextView mapTitleTv = (TextView) findViewById(R.id.title_word);
        // Both parts give "area-tag". With only one part, that part is shown; when mapTitle1 is
        // null, mapTitle2 is set as it is.
        if (mapTitle1 != null && mapTitle2 != null) {
            mapTitleTv.setText(mapTitle1 + "-" + mapTitle2);
        } else if (mapTitle1 != null) {
            mapTitleTv.setText(mapTitle1);
        } else {
            mapTitleTv.setText(mapTitle2);
        }

        ImageView myLocationIv = (ImageView) findViewById(R.id.my_location_iv);
        myLocationIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the location marker first, so the box or centre below uses the newest
                // position.
                setMyLocation();
                if (selectedMarker != null) {
                    map.zoomToBoundingBox(boxAround(myLatLng, selectedMarker.getPoint()), true, true);
                } else {
                    map.setCenter(myLatLng);
                }
            }
        });

        initMap(productList);
        initList();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(loading);
        super.onDestroy();
    }

    private void initMap(ArrayList<HTProduct> productList) {
        // No online tile source is set here: the app may reach no host but its own backend.
        map = (MapView) findViewById(R.id.map);
        // Must run before the distances are computed, because it may replace myLatLng with the
        // map's own fix.
        setMyLocation();

        if (productList != null) {
            for (HTProduct product : productList) {
                LatLng latLng = productLatLng(product);
                if (latLng != null) {
                    Location.distanceBetween(myLatLng.getLatitude(), myLatLng.getLongitude(),
                            latLng.getLatitude(), latLng.getLongitude(), result);
                    // The distance is stored on the first location, where both the sort and the
                    // card's distance text read it. Products without a usable location are
                    // skipped, so newProductList can be shorter than productList.
                    product.product_location.get(0).distanceBetweenMe = result[0];
                    newProductList.add(product);
                }
            }
        }
        Collections.sort(newProductList, new Comparator<HTProduct>() {
            @Override
            public int compare(HTProduct lhs, HTProduct rhs) {
                return Float.compare(lhs.product_location.get(0).distanceBetweenMe,
                        rhs.product_location.get(0).distanceBetweenMe);
            }
        });

        for (int i = 0; i < newProductList.size(); i++) {
            HTProduct product = newProductList.get(i);
            // The description holds the list index, which the marker tap turns into a page.
            Marker marker = new Marker(map, product.product_id, i + "", productLatLng(product));
            // The nearest product starts with the selected icon, matching selectedMarker and pager
            // page 0.
            marker.setMarker(getResources().getDrawable(i == 0 ? R.mipmap.select_marker : R.mipmap.other_marker2));
            markers.add(marker);
        }
        if (markers.size() > 0) {
            selectedMarker = markers.get(0);
            addItem(markers);
            // Zoom 18 centred on the nearest product; with no products the map just centres on the
            // user.
            map.setZoom(18.0f);
            map.setCenter(selectedMarker.getPoint());
        } else {
            map.setCenter(myLatLng);
        }
    }

    /**
     * The first location of the product as a LatLng, or null when it has none.
     */
    private LatLng productLatLng(HTProduct product) {
        if (product.product_location == null || product.product_location.size() == 0) {
            return null;
        }
        HTProductLocation location = product.product_location.get(0);
        if (StringUtil.isEmpty(location.latlng)) {
            return null;
        }
        // Expects "lat,lng", for example "31.23, 121.47", which splits and trims to 31.23 and
        // 121.47. Only the first two parts are read.
        String[] latLng = location.latlng.split(",");
        return new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
    }

    private void initList() {
        productListVp = (ViewPager) findViewById(R.id.product_list_map_vp);
        for (int i = 0; i < newProductList.size(); i++) {
            final HTProduct product = newProductList.get(i);
            final int pos = i;
            LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.product_map_item_viewholer, null);
            TextView title = (TextView) item.findViewById(R.id.product_title);
            TextView distance = (TextView) item.findViewById(R.id.distance);
            TextView price = (TextView) item.findViewById(R.id.product_price);
            // Numbered from 1, in the same distance order as the markers.
            title.setText((pos + 1) + "." + product.name);
            // get(0) holds here because only products with a location reached newProductList.
            distance.setText(getDistance(product.product_location.get(0).distanceBetweenMe));
            // Without show_prices the price view keeps what the layout gives it.
            if (product.show_prices != null) {
                price.setText("￥ " + product.show_prices.price);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap logs the product under UmengEvent.PRODUCT with both analytics helpers,
                    // then opens its detail page.
                    umengEvent.put("from_map", StringUtil.arg2String(product.product_id, product.name));
                    UmengEvent.postUmengEvent(UmengEvent.PRODUCT, umengEvent);
                    MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.PRODUCT, "from_map",
                            StringUtil.arg2String(product.product_id, product.name));
                    IntentHelper.goProductDetail(product.product_id, product.type);
                }
            });
            itemViewList.add(item);
        }
        productListVp.setAdapter(new ProductListAdapter());
        productListVp.setPageMargin(10);
        productListVp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Works because pages and markers share indices.
                selectMarker(markers.get(position));
            }
        });
        // With no located products the pager is hidden, and the map shows only the user marker.
        if (newProductList.size() == 0) {
            productListVp.setVisibility(View.GONE);
        }
    }

    private void addItem(List<Marker> mMarkers) {
        // Each call builds a fresh overlay from the given list, whose order can differ from
        // markers.
        ItemizedIconOverlay itemizedIconOverlay = new ItemizedIconOverlay(this,
                mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
            @Override
            public boolean onItemSingleTapUp(int i, Marker marker) {
                // Turning the pager selects the marker through onPageSelected.
                productListVp.setCurrentItem(Integer.parseInt(marker.getDescription()), false);
                return true;
            }

            @Override
            public boolean onItemLongPress(int i, Marker marker) {
                // Long presses are consumed and do nothing.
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
     * Gives the chosen marker the selected icon and the others the plain one, re-adding them with
     * the chosen one first, and centres the map on it.
     */
    private void selectMarker(Marker marker) {
        // The chosen marker goes to index 0 of the new overlay list, and the others follow in
        // sorted order.
        List<Marker> newMarkers = new ArrayList<Marker>();
        marker.setMarker(getResources().getDrawable(R.mipmap.select_marker));
        newMarkers.add(marker);
        for (Marker other : markers) {
            // Each marker is taken off the map before the overlay is rebuilt.
            map.removeMarker(other);
            if (other != marker) {
                other.setMarker(getResources().getDrawable(R.mipmap.other_marker2));
                newMarkers.add(other);
            }
        }
        addItem(newMarkers);
        map.setCenter(marker.getPoint());
        selectedMarker = marker;
    }

    /**
     * Box around both points with a margin of half their distance on each side.
     */
    private BoundingBox boxAround(LatLng a, LatLng b) {
        // For a = (31.20, 121.40) and b = (31.24, 121.46) the padding is 0.02 and 0.03. That gives
        // north 31.26, east 121.49, south 31.18 and west 121.37.
        double latPadding = Math.abs(a.getLatitude() - b.getLatitude()) / 2;
        double lngPadding = Math.abs(a.getLongitude() - b.getLongitude()) / 2;
        // BoundingBox takes north, east, south, west in that order.
        return new BoundingBox(Math.max(a.getLatitude(), b.getLatitude()) + latPadding,
                Math.max(a.getLongitude(), b.getLongitude()) + lngPadding,
                Math.min(a.getLatitude(), b.getLatitude()) - latPadding,
                Math.min(a.getLongitude(), b.getLongitude()) - lngPadding);
    }

    /**
     * Uses the map's own fix when it has one, else the stored location, and marks it.
     */
    private void setMyLocation() {
        // Null until the map has a fix; until then the previous myLatLng is kept.
        if (map.getUserLocation() != null) {
            myLatLng = map.getUserLocation();
        }
        // Only one location marker is kept on the map.
        if (myMarker != null) {
            map.removeMarker(myMarker);
        }
        myMarker = new Marker(map, "", "", myLatLng);
        myMarker.setMarker(getResources().getDrawable(R.mipmap.my_location));
        map.addMarker(myMarker);
    }

    /**
     * Above 10000 m in whole kilometres, e.g. 12345.6 gives "12km", else in metres.
     */
    private String getDistance(float distanceBetweenMe) {
        // The check is strict, so exactly 10000 gives "10000m". Both branches truncate, so 850.7
        // gives "850m".
        if (distanceBetweenMe > 10000) {
            return (int) (distanceBetweenMe / 1000) + "km";
        }
        return (int) distanceBetweenMe + "m";
    }

    class ProductListAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One page per prebuilt card, which is the same count as newProductList.
            return itemViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The page key is the view itself, so an identity check is enough.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The prebuilt view is attached as it is, and destroyItem only detaches it, so the
            // same view comes back when the page is created again.
            View view = itemViewList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
