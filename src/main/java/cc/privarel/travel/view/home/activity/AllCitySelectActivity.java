/*
 * Shows a city picker as a dialog-style screen. onCreate plays the dialog animation, places one
 * CitySelectNFragment in the layout and starts GetLocationService. updateTitle reads the shared
 * location status from DataProvider and passes the matching text to the fragment through setTitle.
 * Leaving by the back button or the system back key reports RESULT_CANCELED, and finish plays the
 * same animation pair on the way out.
 */
package cc.privarel.travel.view.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.service.GetLocationService;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.view.home.fragment.CitySelectNFragment;

public class AllCitySelectActivity extends BaseActivity {
	final CitySelectNFragment citySelectNFragment = new CitySelectNFragment();
	private ImageView back_btn;//返回按钮
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设定进入和退出的动画样式
		overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
		setContentView(R.layout.home_activity_all_city_select);
		initID();
		//绑定citySelectNFragment与页面的fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.city_select_fragment, citySelectNFragment)
				.commit();

		//定位服务
		Intent bindService = new Intent(AllCitySelectActivity.this,
				GetLocationService.class);
		// The service is started rather than bound, and nothing in this class stops it.
		startService(bindService);

	}

	/**
	 * A status string that matches none of the cases leaves the title as it was.
	 */
	public void updateTitle(){//更新title
		switch (DataProvider.LOCATION_STATUS){
			case "noLocationService":
				setTitle("玩途希望您能打开位置");

				break;
			case "gettingLocation":
				setTitle("正在获取您的位置");
				break;
			case "inService":
				HTDestination city = (HTDestination) DataProvider.getInstance().get("locationCity");
				setTitle("当前定位："+city.cn_name);
				break;
			case "notInservice":
				setTitle("您当前所在城市还未开通玩途当地服务，先看看其他目的地吧");
				break;
		}
	}

	/**
	 * For String arguments, Java picks this overload over Activity's CharSequence version, so
	 * these titles go into the fragment rather than the window title.
	 */
	public void setTitle(String title){
		citySelectNFragment.setLocationTitle(title);
	}
	private void initID() {
		back_btn = ((ImageView) findViewById(R.id.back_btn));
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				AllCitySelectActivity.this.finish();
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * 页面退出时的动画效果
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hidden);
	}
}
