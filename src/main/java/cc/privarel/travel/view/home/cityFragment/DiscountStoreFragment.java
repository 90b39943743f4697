/*
 * Fills a store card from an HTStore. The name and phone rows are hidden when empty, and the hours
 * come from store.openDate(). When a position string is present, a Mapbox MapView shows a marker
 * there, and a tap on the overlay opens a full map through IntentHelper. CenterPoint adapts a
 * LatLng to the ILatLng that setCenter takes. needLine is applied in onResume, after the view
 * exists, to hide a divider.
 */
package cc.privarel.travel.view.home.cityFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HTStore;
import cc.privarel.travel.util.IntentHelper;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;

/**
 * Shows one store's name, phone, hours and map. Callers assign store (and optionally needLine)
 * before the view is created; both are kept in the saved state for a re-created fragment.
 */
public class DiscountStoreFragment extends BaseFragment {
    public TextView storeNameTv;
    public TextView storeTelTv;
    public TextView storeTimeTv;
    public TextView cnAdd;
    public TextView enAdd;
    public LinearLayout storeName;
    public LinearLayout storeTel;
    public LinearLayout storeTime;
    public HTStore store;
    private MapView map;
    private View mapBlock;
    public RelativeLayout mapRl;
    public View discount_map_fragment_line;
    /**
     * Defaults to true, so the divider shows unless a caller sets this to false.
     */
    public boolean needLine=true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state overrides caller-set fields only when the fragment is being recreated; on
        // first creation the caller's values stand.
        if (savedInstanceState != null) {
            store = (HTStore) savedInstanceState.getSerializable("store");
            needLine = savedInstanceState.getBoolean("needLine");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("store", store);
        outState.putBoolean("needLine", needLine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_discount_map, null);
        storeNameTv = (TextView) view.findViewById(R.id.store_name_tv);
        storeTelTv = (TextView) view.findViewById(R.id.store_tel_tv);
        storeTimeTv = (TextView) view.findViewById(R.id.store_time_tv);
        cnAdd = (TextView) view.findViewById(R.id.cn_address);
        enAdd = (TextView) view.findViewById(R.id.en_address);
        storeName = (LinearLayout) view.findViewById(R.id.store_name);
        storeTel = (LinearLayout) view.findViewById(R.id.store_tel);
        storeTime = (LinearLayout) view.findViewById(R.id.store_time);
        mapRl= (RelativeLayout) view.findViewById(R.id.map_rl);
        mapBlock=view.findViewById(R.id.map_block);
        discount_map_fragment_line=view.findViewById(R.id.discount_map_fragment_line);

        // A null or empty name hides the whole name row rather than showing a blank label.
        if (store.store_name != null && store.store_name.length() > 0)
            storeNameTv.setText(store.store_name);
        else
            storeName.setVisibility(View.GONE);
        if (store.telephone != null && store.telephone.length() > 0)
            storeTelTv.setText(store.telephone);
        else
            storeTel.setVisibility(View.GONE);
        storeTimeTv.setText(store.openDate());
        map = (MapView) view.findViewById(R.id.mapview);
        // position is read as "latitude,longitude". For example, "31.23,121.47" gives
        // LatLng(31.23, 121.47). A string without a comma throws ArrayIndexOutOfBoundsException on
        // ls[1], and non-numeric parts throw NumberFormatException.
        if (store.position != null && store.position.length() > 0) {
            String[] ls=store.position.split(",");
            map.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
            map.setTileSource(new MapboxTileLayer("YOUR_MAPBOX_MAP_ID"));
            map.setZoom(14);
            LatLng latlng=new LatLng(Double.parseDouble(ls[0]),Double.parseDouble(ls[1]));
            // Marker title is the store name and its description is the Chinese address.
            Marker m=new Marker(map,store.store_name,store.cn_address,latlng);
            m.setMarker(getResources().getDrawable(R.mipmap.map_mark));
            map.addMarker(m);
            // Centers on the same point as the marker, with altitude 0, wrapped by CenterPoint.
            map.setCenter(new CenterPoint(latlng,0));
            //添加监听事件
            mapBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands IntentHelper the raw position string, not the parsed coordinates.
                    IntentHelper.showMapView(getActivity(),store.position,store.store_name,store.cn_address);
                }
            });

            cnAdd.setText(store.cn_address);
            enAdd.setText(store.en_address);
        } else {
            // Both address texts are filled only in the branch above, so without a position they
            // are never set.
            mapRl.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; once hidden, the divider is never shown again by this code.
        if(!needLine)
            discount_map_fragment_line.setVisibility(View.GONE);



    }


    /**
     * Minimal ILatLng: latitude and longitude are read through from the wrapped LatLng, and
     * altitude is the fixed value given to the constructor.
     */
    public class CenterPoint implements ILatLng{
        private LatLng latLng;
        private double altitude;
        public CenterPoint(LatLng latLng, double altitude) {
            this.latLng = latLng;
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
