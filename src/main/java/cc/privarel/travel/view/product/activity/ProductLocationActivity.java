/*
 * Shows a product's locations as markers on a Mapbox map, lets the user pick one, and hands the
 * picked point to the Google Maps app for directions. onCreate parses each location's "lat,lng"
 * text into a marker, highlights the first, frames the map and fills the name and address views.
 * Taps on markers reach the overlay built by addItem, which calls setMarkerIcon and
 * setNameAndAddress. selectedMarker and selectedLatlng hold the shared selection. The navigate
 * button starts a background location lookup whose result, stored in coordinates, is read by
 * mHandler on the main thread to build the maps intent.
 */
package cc.privarel.travel.view.product.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTProductDetail;
import cc.privarel.travel.models.HTProductLocation;
import cc.privarel.travel.util.ApplicationInfo;
import cc.privarel.travel.util.Coordinates;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.DialogHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.List;

public class ProductLocationActivity extends BaseActivity {
    private MapView mapView;
    private TextView point_name_tv, point_address_tv;
    /**
     * markers and latlngs are filled together in onCreate, so entry i of each belongs to the same
     * location. Locations with an empty latlng get neither entry, so these indexes need not match
     * product_locations.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    private List<LatLng> latlngs = new ArrayList<LatLng>();
    private HTProductLocation[] product_locations;
    private HTProductDetail productDetail;
    private LoadingFragment loadingFragment;
    /**
     * Holds the "lat,lng" text of the selected marker, read from its description. mHandler splits
     * it to build the destination.
     */
    private String selectedLatlng;
    private Marker selectedMarker;
    /**
     * Written by the background lookup thread just before it messages mHandler, which then reads
     * it.
     */
    private Coordinates coordinates;
    /**
     * Holds the overlay now on the map, so the next addItem call can remove it before adding its
     * replacement.
     */
    private ItemizedIconOverlay currentOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_location);
        Intent intent = getIntent();
        productDetail = (HTProductDetail) intent.getSerializableExtra("productDetail");
        product_locations = productDetail.product_location;
        ViewHelper.changeTitle("地图", this);
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        loadingFragment.hideMe();
        point_name_tv = (TextView) findViewById(R.id.point_name_tv);
        point_address_tv = (TextView) findViewById(R.id.point_address_tv);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setZoom(14);
        mapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        mapView.setTileSource(new MapboxTileLayer("YOUR_MAPBOX_MAP_ID"));
        for (HTProductLocation product_location : product_locations) {
            if (StringUtil.isNotEmpty(product_location.latlng)) {
                // Expects latitude first, then a comma, then longitude. A value without a comma,
                // or with a part that is not a number, throws here and stops onCreate.
                String[] productsLatLng = product_location.latlng.split(",");
                Double lat = Double.parseDouble(productsLatLng[0]);
                Double lng = Double.parseDouble(productsLatLng[1]);
                LatLng latlng = new LatLng(lat, lng);
                latlngs.add(latlng);
                // The location id is stored as the title and the raw coordinate text as the
                // description. setNameAndAddress and the tap handler match on the title, and
                // selectedLatlng is read back from the description.
                Marker marker = new Marker(mapView, product_location.id, product_location.latlng, latlng);
                markers.add(marker);
            }
        }

        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            // The first marker starts as the selected one. If no location has coordinates,
            // selectedMarker stays null and no name or address is shown.
            if (i == 0) {
                marker.setMarker(getResources().getDrawable(R.mipmap.select_marker));
                selectedMarker = marker;
                selectedLatlng = marker.getDescription();
            } else {
                marker.setMarker(getResources().getDrawable(R.mipmap.other_marker2));
            }
        }
        addItem(markers);
        // With one point the map centers on it at zoom 14. With several, it fits the padded box
        // from findZoom. With none, the view keeps the zoom set above and no center is chosen.
        if (latlngs.size() == 1) {
            mapView.setZoom(14);
            mapView.setCenter(selectedMarker.getPoint());
        } else if (latlngs.size() > 1) {
            BoundingBox zoomLevel = findZoom(latlngs);
            mapView.zoomToBoundingBox(zoomLevel, true, true);
        }
        if (selectedMarker != null) {
            setNameAndAddress();
        }
        Button btn_navigate = getButton(R.id.btn_navigate);
        btn_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation needs the Google Maps app; without it only an explanatory dialog is
                // shown.
                if (ApplicationInfo.checkAPP(ProductLocationActivity.this, "com.google.android.apps.maps")) {
                    loadingFragment.showMe();
                    // The location lookup runs off the main thread. Its result goes back through
                    // the coordinates field and mHandler, so the intent is built and started on
                    // the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            coordinates = HiApplication.privarel.locationGetter.getLocation(10000, 10000);
                            mHandler.sendEmptyMessage(1);
                        }
                    }.start();
                } else {
                    DialogHelper.showMessage(getFragmentManager(), "提示", "当前城市的地图只能在谷歌地图中查看，请先下载谷歌地图。");
                }

            }
        });
    }

    /**
     * Finds the location whose id equals the selected marker's title and shows its name and
     * address, also refreshing selectedLatlng. When both name parts are empty, or both address
     * parts are empty, that view keeps its earlier text.
     */
    private void setNameAndAddress() {
        selectedLatlng = selectedMarker.getDescription();
        String locationID = selectedMarker.getTitle();
        for (HTProductLocation product_location : product_locations) {
            if (product_location.id.equals(locationID)) {
                if (StringUtil.isNotEmpty(product_location.zh_name) || StringUtil.isNotEmpty(product_location.en_name)) {
                    // Chinese and English parts are joined with no separator. If only one is set,
                    // the other is left out.
                    point_name_tv.setText(String.format("%s%s", nonNull(product_location.zh_name), nonNull(product_location.en_name)));
                }
                if (StringUtil.isNotEmpty(product_location.zh_address) || StringUtil.isNotEmpty(product_location.en_address)) {
                    point_address_tv.setText(String.format("%s%s", nonNull(product_location.zh_address), nonNull(product_location.en_address)));
                }
                break;
            }
        }
    }

    /**
     * Lets String.format join the parts without printing the word null for a missing one.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Every call replaces the previous overlay with a new one holding the given markers, with a tap
     * handler that changes the selection.
     */
    private void addItem(List<Marker> mMarkers) {
        ItemizedIconOverlay itemizedIconOverlay = new ItemizedIconOverlay(
                this, mMarkers,
                new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final Marker item) {
                        // Titles are location ids, so tapping the marker that is already selected
                        // changes nothing. Returning true marks the tap as handled.
                        if (!item.getTitle().equals(selectedMarker.getTitle())) {
                            //重新设置图标，设置居中点
                            setMarkerIcon(item);
                            mapView.setCenter(item.getPoint());
                            selectedMarker = item;
                            mapView.setCenter(selectedMarker.getPoint());
                            setNameAndAddress();
                        }
                        return true;
                    }


                    @Override
                    public boolean onItemLongPress(final int index, final Marker item) {

                        return true;

                    }

                });

        // Without this removal, every reselection would stack another overlay of the same markers
        // on the map.
        if (currentOverlay != null) {
            mapView.removeOverlay(currentOverlay);
        }
        currentOverlay = itemizedIconOverlay;
        mapView.addItemizedOverlay(itemizedIconOverlay);
    }

    /**
     * Rebuilds the overlay so that only the given marker has the selected icon. That marker goes
     * first in the new list, followed by every other marker from markers in their original order
     * with the normal icon. The markers field itself keeps its order.
     */
    private void setMarkerIcon(Marker marker) {
        List<Marker> newMarkers = new ArrayList<Marker>();
        marker.setMarker(getResources().getDrawable(R.mipmap.select_marker));
        newMarkers.add(marker);
        for (int i = 0; i < markers.size(); i++) {
            Marker m = markers.get(i);
            if (!m.getTitle().equals(marker.getTitle())) {
                markers.get(i).setMarker(getResources().getDrawable(R.mipmap.other_marker2));
                newMarkers.add(markers.get(i));
            }
        }
        mapView.removeAllViews();
        addItem(newMarkers);
    }

    /**
     * Returns the smallest box around all points, padded unevenly: below by the full latitude
     * span, above by a quarter of it, and on each side by an eighth of the longitude span. For
     * latitudes 30 to 31 and longitudes 120 to 122, the box runs north 31.25, east 122.25, south
     * 29.0 and west 119.75. The first point seeds all four edges, so the zero starting values
     * never count.
     */
    private BoundingBox findZoom(List<LatLng> latlngs) {
        int i = 0;
        Double leftMost = 0.0d;
        Double rightMost = 0.0d;
        Double topMost = 0.0d;
        Double bottomMost = 0.0d;

        for (LatLng latLng : latlngs) {
            if (i == 0) {
                leftMost = latLng.getLongitude();
                rightMost = latLng.getLongitude();
                topMost = latLng.getLatitude();
                bottomMost = latLng.getLatitude();
            } else {
                // When the point lies inside the current edge, that edge stays put; otherwise it
                // moves out to the point.
                leftMost = Math.min(leftMost, latLng.getLongitude());
                rightMost = Math.max(rightMost, latLng.getLongitude());
                topMost = Math.max(topMost, latLng.getLatitude());
                bottomMost = Math.min(bottomMost, latLng.getLatitude());
            }
            i++;
        }
        double bottomPadding = Math.abs(topMost - bottomMost);
        double topPadding = Math.abs(topMost - bottomMost) / 4;
        double leftPadding = Math.abs(leftMost - rightMost) / 8;
        double rightPadding = Math.abs(leftMost - rightMost) / 8;
        return new BoundingBox(topMost + topPadding, rightMost + rightPadding, bottomMost - bottomPadding, leftMost - leftPadding);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * It ignores the message code and relies on coordinates having been set by the thread that
     * sent the message.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent i = null;
            // Without a current position, the map opens on the selected point alone and the user
            // picks a start. Otherwise, a directions request runs from the current position to the
            // selected point.
            if (coordinates.equals(Coordinates.UNDEFINED)) {
                Toast.makeText(ProductLocationActivity.this, "无法获取您当前位置，请您自行在地图中指定出发地点。", 1).show();
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + selectedLatlng));
            } else {
                String[] parts = selectedLatlng.split(",");
                i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d&saddr="
                                + coordinates.lat + "," + coordinates.lng
                                + "&daddr=" + parts[0] + "," + parts[1]
                                + "&hl=zh"));
            }

            i.addFlags(0);
            // Naming the Google Maps activity directly sends the intent to that app, rather than
            // letting the system pick a handler for the web address.
            i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(i);
            // The loading view stays up from the button tap until the intent has been started.
            loadingFragment.hideMe();
        }
    };

}
