/*
 * Shows one place on a Mapbox map and offers directions through the Google Maps app. The intent
 * supplies a "lat,lng" string plus an optional name and address. onCreate shows or hides the two
 * text fields, centres the map on the parsed point with a marker, and wires the navigate button.
 * Pressing the button shows a loading overlay and fetches the current location on a background
 * thread into the coordinates field. The thread then messages a handler created on the main
 * thread, which builds the Maps intent and hides the overlay, so the field is written before it is
 * read.
 */
package cc.privarel.travel.view.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.util.ApplicationInfo;
import cc.privarel.travel.util.Coordinates;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.ViewHelper;
import cc.privarel.travel.view.common.fragment.DialogHelper;
import cc.privarel.travel.view.common.fragment.LoadingFragment;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Icon;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;

//显示地点的地图界面
public class MapActivity extends BaseActivity{
    public final static String EXTRA_LATLNG = "latlng";
    public final static String EXTRA_NAME = "name";
    public final static String EXTRA_ADDRESS = "address";
    /**
     * Written by the worker thread just before it signals the handler; UNDEFINED leads to the
     * destination-only map instead of a route.
     */
    private Coordinates coordinates;
    private String latlng;
    private String name;
    private String address;
    private LoadingFragment loadingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_map);
        loadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(R.id.loading_fragment);
        // The overlay starts hidden and is shown only while a location lookup runs.
        loadingFragment.hideMe();

        latlng = getIntent().getStringExtra(EXTRA_LATLNG);
        name = getIntent().getStringExtra(EXTRA_NAME);
        address = getIntent().getStringExtra(EXTRA_ADDRESS);

        // Name and address are handled alike: non-empty text is shown, otherwise its view is
        // hidden so no blank line remains.
        if(StringUtil.isNotEmpty(name)){
            setTextOfTextView(R.id.point_name,name);
        }else {
            hideView(R.id.point_name);
        }
        if(StringUtil.isNotEmpty(address)){
            setTextOfTextView(R.id.point_address,address);
        }else {
            hideView(R.id.point_address);
        }
        MapView mapView = (MapView) findViewById(R.id.mapview);

        mapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        mapView.setTileSource(new MapboxTileLayer("YOUR_MAPBOX_MAP_ID"));
        mapView.setZoom(14);
        // Without a latlng extra the map keeps its default centre, and neither the title nor the
        // navigate button is set up.
        if(latlng!=null) {
            String[] geo = latlng.split(",");
            // A marker is placed only when the string has exactly one comma: "31.2,121.5" gives a
            // marker, while "31.2" or "1,2,3" leave the map unmarked.
            if (geo.length == 2) {
                // latlng == lat,lng
                LatLng mLatLng = new LatLng(Double.parseDouble(geo[0]), Double.parseDouble(geo[1]));
                Marker marker = new Marker(mapView, name, address, mLatLng);
                marker.setIcon(new Icon(getResources().getDrawable(R.drawable.annotation)));
                // CenterPoint wraps the point with altitude 0 so that setCenter gets the ILatLng
                // it takes.
                mapView.setCenter(new CenterPoint(mLatLng, 0));
                mapView.addMarker(marker);
            }

            ViewHelper.changeTitle("地图",this);
            // Because it is created on the main thread, handleMessage runs there and may show
            // toasts and start activities; the message's what value is not read.
            final Handler mHandler = new Handler(){
                public void handleMessage(Message msg){
                    Intent i;
                    // Without a location, only the destination is shown; otherwise the current
                    // position becomes the start address and the intent's point the destination.
                    if(coordinates.equals(Coordinates.UNDEFINED)){
                        // 无法获取当前位置
                        Toast.makeText(MapActivity.this, "无法获取您当前位置，请您自行在地图中指定出发地点。", Toast.LENGTH_LONG).show();
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ latlng));
                    }else{
                        String[] geo = latlng.split(",");
                        // The destination is sent as its two parts in the same lat,lng order as
                        // the intent extra.
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d&saddr=" + coordinates.lat + "," + coordinates.lng + "&daddr="+ geo[0] + "," + geo[1] + "&hl=zh"));
                    }
                    i.addFlags(0);
                    // Setting the class name sends the intent straight to the Maps package checked
                    // at the button press instead of offering a chooser.
                    i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(i);
                    loadingFragment.hideMe();

                }
            };

            Button btn_navigate = getButton(R.id.btn_navigate);
            btn_navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup starts only when that Maps package is installed; otherwise a
                    // dialog asks the user to install it.
                    if(ApplicationInfo.checkAPP(MapActivity.this, "com.google.android.apps.maps")){

                        loadingFragment.showMe();
                        new Thread(){
                            public void run(){
                                // The result is stored in the field before the message is sent, so
                                // handleMessage always sees this lookup's value.
                                coordinates = HiApplication.privarel.locationGetter.getLocation(10000,10000);
                                mHandler.sendEmptyMessage(1);
                            }

                        }.start();

                    }else{
                        DialogHelper.showMessage(getFragmentManager(), "提示", "当前城市的地图只能在谷歌地图中查看，请先下载谷歌地图。");
                    }
                }
            });


        }
    }


    /**
     * Presents a LatLng plus a fixed altitude as the ILatLng that setCenter takes.
     */
    public class CenterPoint implements ILatLng {

        private LatLng latLng;
        private double altitude;

        public CenterPoint(LatLng latlng, double altitude){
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


}
