/*
 * Runs the Baidu location client and looks up which city the device is in, once two things have
 * happened. Those are the first usable location fix and a "loadDestinationRight" broadcast. Both
 * decrement requestCount, and getLocation sends the city-by-location request once the count
 * reaches zero. The response sets service-area status in DataProvider and in the "locationSP"
 * preferences. The service then broadcasts "getLocationCity" with the boolean extra "in_service".
 */
package cc.privarel.travel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.URLProvider;

import com.android.volley.Response;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;

import org.json.JSONObject;

public class GetLocationService extends Service {

	public  LocationClient mLocationClient = null;
	/**
	 * Set to 2 in onCreate; getLocation proceeds only when the count is zero or below.
	 */
	private int requestCount;
	public boolean canUseLocationService = true;//定位服务是否可用
	public boolean inLocationService = false;//当前城市或定位城市是否在服务区内
	public boolean notInLocationService = false;//当前城市或定位城市是否在服务区内
	/**
	 * Set when the city request is sent, so getLocation issues it at most once per service
	 * instance.
	 */
	public boolean sendToHome = false;
	private String latitude;
	private String longitude;
	public IBinder mIBinder = null;
	public boolean isGetLocation = false;
	public String city_code;
	public String city_name;
	private String cityName;
	/**
	 * Static, so every instance and any caller reads the latest status without a reference to the
	 * service.
	 */
	public static GetLocationType mGetLocationType = GetLocationType.GettingLocation;
	public boolean isGetResult;


	public void onCreate() {
		super.onCreate();

		LocationClientOption option = new LocationClientOption();
		// Carries over a disabled flag already recorded in DataProvider.
		if (!DataProvider.canUseLocationService) {
			canUseLocationService = false;
		}
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);// 打开gps
		option.setProdName("privarel");
		option.setCoorType("bd09ll");
		// Requests a fix every 5000 ms; fixes keep arriving until the client is stopped.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);

		mLocationClient = new LocationClient(this.getApplicationContext());
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null) {
					DataProvider.canUseLocationService = false;
				}else {
					// Only GPS and network fixes count as usable; any other type stops the client
					// and records the no-location status.
					if (location.getLocType()==BDLocation.TypeGpsLocation||location.getLocType()==BDLocation.TypeNetWorkLocation){
						isGetResult = true;
						DataProvider.canUseLocationService = true;
						canUseLocationService = true;
					}else {
						isGetResult = true;
						DataProvider.canUseLocationService = false;
						mGetLocationType = GetLocationType.NoLocationService;
						DataProvider.LOCATION_STATUS = "noLocationService";
						canUseLocationService = false;
						mLocationClient.stop();
					}
					isGetResult = true;
					// "startHomeActivity" is broadcast for every non-null fix, usable or not.
					Intent intent = new Intent();
					intent.setAction("startHomeActivity");
					sendBroadcast(intent);
					latitude = ""+location.getLatitude();
					longitude = ""+location.getLongitude();
					cityName = location.getCity();
					// isGetLocation lets only the first usable fix decrement the counter; later
					// fixes only refresh the coordinates and city name.
					if (canUseLocationService&&!isGetLocation) {
						isGetLocation = true;
						synchronized (this) {
							requestCount --;
						}
						getLocation();
					}
				}
			}
		});
		mLocationClient.start();
		mLocationClient.requestLocation();


		requestCount = 2;// 要想并发需加锁

		// Each "loadDestinationRight" broadcast decrements the counter and retries getLocation.
		filter = new IntentFilter();
		filter.addAction("loadDestinationRight");
		destinationRightBroadcastReceiver = new DestinationRightBroadcastReceiver();
		registerReceiver(destinationRightBroadcastReceiver, filter);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Creates a plain Binder on first bind and reuses it; the Binder exposes no methods of
		// this service.
		if (mIBinder==null) {
			mIBinder = new Binder();
		}
		return mIBinder;
	}

	private IntentFilter filter;
	public DestinationRightBroadcastReceiver destinationRightBroadcastReceiver;

	public class DestinationRightBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				requestCount -- ;
			}
			getLocation();
		}

	}

	@Override
	public void onDestroy() {
		// Undoes the client start and receiver registration made in onCreate.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		unregisterReceiver(destinationRightBroadcastReceiver);
		super.onDestroy();
	}

	public void getLocation(){
		// For example, the first usable fix takes the count from 2 to 1 and one
		// "loadDestinationRight" takes it to 0, so that call sends the request.
		if (requestCount <= 0&&!sendToHome) {
			sendToHome = true;
			HashMap<String,String> parameters = new HashMap<String,String>();
			// The coordinates are strings taken from the most recent fix.
			parameters.put("lng",longitude);
			parameters.put("lat",latitude);
			String url = URLProvider.createUrl(URLProvider.getCityByLocationURL,parameters);
			VolleyRequestManager.getInstance().get(false, url, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					SharedPreferences sp = getSharedPreferences("locationSP", Context.MODE_PRIVATE);
					int code = response.optInt("code");
					boolean hasHotSale;
					Intent intent = new Intent();
					// Code 200 means the position is in a service area. Updates then stop, and the
					// city code, name, destination and coordinates are stored. The hot-sale flag
					// comes from that destination.
					if(code==200){
						mLocationClient.stop();
						intent.putExtra("in_service", true);
						mGetLocationType = GetLocationType.InService;
						DataProvider.LOCATION_STATUS = "inService";
						JSONObject data = response.optJSONObject("data");
						city_code = data.optString("city_code");
						city_name = data.optString("city_name");
						HTDestination htDestination = DataProvider.getInstance().getCityInfo(city_code);
						hasHotSale = htDestination.has_hot_sale;
						DataProvider.getInstance().put("locationCity", htDestination);
						inLocationService = true;
						DataProvider.getInstance().put("locationCityName", city_name);
						DataProvider.getInstance().put("locationCityCode", city_code);
						DataProvider.getInstance().put("my_lat", latitude);
						DataProvider.getInstance().put("my_lng", longitude);
						DataProvider.inServiceLocation = true;
						sp.edit().putBoolean("inService", true).commit();
						sp.edit().putString("locationCityCode", city_code).commit();
					}else{
						intent.putExtra("in_service", false);
						hasHotSale = false;
						mGetLocationType = GetLocationType.NotInservice;
						DataProvider.LOCATION_STATUS = "notInservice";
						notInLocationService = true;
						DataProvider.inServiceLocation = false;
						DataProvider.getInstance().put("my_lat", latitude);
						DataProvider.getInstance().put("my_lng", longitude);
						sp.edit().putBoolean("inService", false).apply();
						sp.edit().putBoolean("notInService", true).apply();
					}
					// Both outcomes persist the hot-sale flag before broadcasting the result.
					sp.edit().putBoolean("lastHasHotSale", hasHotSale).apply();
					DataProvider.hasHotSale = hasHotSale;
					//发送是否定位城市在服务区内的广播
					intent.setAction("getLocationCity");
					sendBroadcast(intent);
				}
			});
		}
	}

	public  static final int GPS_SUCCESS = 61;
	public  static final int NET_SUCCESS = 161;


	public enum GetLocationType {

		NoLocationService,//定位服务没打开
		GettingLocation,//正在定位
		InService,//城市在服务区内
		NotInservice//城市不在服务区内
	}
}
