/*
 * Builds the home screen's scrolling list, mixing destinations, promotional ads and activity
 * groups in one ListView. onCreate reads lists cached in DataProvider, and onCreateView draws them
 * at once when present. It also wires the "more cities" footer, the coupon entry and
 * pull-to-refresh. A refresh or reload runs initView, which chains three requests (destinations,
 * then ads, then activity groups), builds and caches homeDataList, and ends in initData. A Handler
 * polls login state every second to hide the coupon entry, and CityListViewHolder picks each row's
 * layout and click action from the item's runtime type.
 */
package cc.privarel.travel.view.home.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.components.HTImageView;
import cc.privarel.travel.components.HiRefreshHeader;
import cc.privarel.travel.components.HiWebViewActivity;
import cc.privarel.travel.models.HTActivityGroup;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HtHomeAd;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MixpanelHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.util.UmengEvent;
import cc.privarel.travel.view.activity.activity.ActivityMainActivity;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.home.activity.AllCitySelectActivity;
import cc.privarel.travel.view.home.activity.HomeActivity;
import cc.privarel.travel.view.user.activity.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityListFragment extends BaseFragment {

	public ViewPager vp;
	protected PtrFrameLayout mPtrFrameLayout;
	private TextView textHeader;
	private HTImageView headerImage;
	private LoadFailedFragment loadFailedFragment;

	/**
	 * Holds HTDestination, HtHomeAd and HTActivityGroup objects together; the view holder tells
	 * them apart with instanceof, so any other type would render as an unbound row.
	 */
	private List<Object> homeDataList;
	private ListView listView;
	private TextView footer;
	private List<HTDestination> cityListHeader;
	private RelativeLayout giveCoupon;
	private int requestCount;
	private List<HtHomeAd> ads;

	public static final CityListFragment newInstance() {
		CityListFragment fragment = new CityListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when no earlier load stored a list, in which case onCreateView skips initData and
		// the list stays empty until a refresh.
		homeDataList = (List<Object>) DataProvider.getInstance().get(
				"homeDataList");
		cityListHeader = (List<HTDestination>) DataProvider.getInstance().get(
				"cityDataList");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.home_fragment_city_list, null);

		mPtrFrameLayout = (PtrFrameLayout) view
				.findViewById(R.id.home_city_list_ptr_frame);
		listView = (ListView) view.findViewById(R.id.home_city_list);
		// 底部布局
		RelativeLayout foot = new RelativeLayout(getContext());
		// Shown only to logged-out users; hidden here if already logged in, otherwise timerRun
		// hides it once login succeeds.
		giveCoupon = (RelativeLayout) view.findViewById(R.id.give_coupon);
		if (AccountManager.getInstance().isLogined()) {
			giveCoupon.setVisibility(View.GONE);
		}
		giveCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goLogin = new Intent(getContext(), LoginActivity.class);
				goLogin.putExtra("coupon", "1");

				// Started through the host activity, so result code 501 reaches the activity's
				// onActivityResult rather than this fragment's.
				getActivity().startActivityForResult(goLogin, DataProvider.FLAG_LOGIN);
			}
		});
		// Starts the one-second login polling loop in timerRun.
		handler.postDelayed(timerRun, 1000);
		foot.setGravity(Gravity.CENTER);
		RelativeLayout block = new RelativeLayout(getContext());
		foot.addView(block);
		// A fixed 120 designed-dp block that centres the fixed-size footer button inside the
		// full-width footer row.
		block.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, LocalDisplay.designedDP2px(120)));

		footer = new TextView(getContext());
		footer.setText("更多城市");
		block.setGravity(Gravity.CENTER);
		footer.setBackgroundResource(R.drawable.green_border);
		footer.setTextSize(15);
		footer.setLayoutParams(new RelativeLayout.LayoutParams(LocalDisplay
				.designedDP2px(130), LocalDisplay.designedDP2px(40)));
		footer.setGravity(Gravity.CENTER);
		footer.setTextColor(Color.parseColor("#FF2B9A0C"));// 设置字体颜色
		footer.setGravity(Gravity.CENTER);
		block.addView(footer);
		// The footer is attached before any adapter is set, which older ListView versions require
		// for addFooterView.
		listView.addFooterView(foot);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toCityActivity = new Intent(getContext(),
						AllCitySelectActivity.class);
				// Request code 500 lets the host activity recognise the city picker's result.
				activity.startActivityForResult(toCityActivity, DataProvider.FLAG_ALL_CITY_ACTIVITY);
			}
		});

		// Shows the cached list immediately, without waiting for the network.
		if (homeDataList != null) {
			initData();
		}
		final HiRefreshHeader header = new HiRefreshHeader(getActivity());
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(
				-1, -2));
		header.setPadding(0, LocalDisplay.dp2px(15), 0,
				LocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);
		// 这里是为了保证他至少会刷新一次头部文件
		// 给刷新header设置了一个默认的显示时间
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setDurationToCloseHeader(1500);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {

				// Pull-to-refresh may start only when the list is at its very top: first position
				// 0 and the first child's top edge at 0. An empty list with no child also counts
				// as at the top.
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				boolean firstItemVisible = false;
				if (firstVisiblePosition <= 0) {
					View firstVisibleChild = listView.getChildAt(0);
					int top = 0;
					if (firstVisibleChild != null) {
						top = -firstVisibleChild.getTop();
					}
					if (top == 0) {
						firstItemVisible = true;
					}
				}
				return firstItemVisible;
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				// Reruns the whole request chain. The header is closed on its own timer, not when
				// the requests finish.
				initView();
				// 随机延迟后收起刷新头部
				long delay = (long) (Math.random() * 1000);
				delay = Math.max(0, delay);
				frame.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 注意，刷新完成，要让UI去做刷新处理
						frame.refreshComplete();
					}

				}, delay);
			}
		});

		// The failure view's retry runs the same chain as a pull-to-refresh.
		loadFailedFragment = new ReloadFragment();

		getChildFragmentManager().beginTransaction()
				.replace(R.id.load_failed_fragment, loadFailedFragment)
				.commit();
		return view;
	}

	public void initView() {
		// A fresh list, so the object previously stored under "homeDataList" is not mutated while
		// the new data arrives.
		final List<Object> newDataList = new ArrayList<Object>();
		VolleyRequestManager.getInstance().get(false,
				URLProvider.destinationsV2URLV2,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						JSONObject data = response.optJSONObject("data");

						// 获得所有city
						List<HTDestination> cityList = JSON.parseArray(data
								.opt("all_destinations").toString(),
								HTDestination.class);

						// Stores the full destination list before the top codes are resolved below
						// through getCityInfo.
						DataProvider.getInstance().put("cityDataList", cityList);

						List<String> top_city_codes = JSON.parseArray(data
								.opt("top_codes").toString(), String.class);
						// Drops each city's cached activity data, keyed by city code plus
						// "activities".
						for (HTDestination city : cityList) {
							DataProvider.getInstance().clear(
									city.code + "activities");
						}
						// 获得推荐城市
						List<HTDestination> cityListFirstSix = new ArrayList<HTDestination>();

						// Top cities appear in the order of the server's top_codes.
						for (String city_code : top_city_codes) {
							cityListFirstSix.add(DataProvider.getInstance()
									.getCityInfo(city_code));
						}
						// 存储推荐城市
						DataProvider.getInstance()
								.put("hot_city", cityListFirstSix);

						// The ads request is asynchronous and its response arrives later, so the
						// top cities added on the next line are already in the new list when ads
						// and groups are inserted.
						loadAds();
						newDataList.addAll(cityListFirstSix);
					}

					public void loadAds() {
						VolleyRequestManager.getInstance().get(false,
								URLProvider.homeAds,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										// Kept in a field so the nested activity-group callback
										// can read the parsed ads.
										ads = new ArrayList<HtHomeAd>();
										ads = JSON.parseArray(response
												.opt("data").toString(),
												HtHomeAd.class);
										DataProvider.getInstance().put("homeAds", ads);
										// 获得专题活动
										VolleyRequestManager
												.getInstance()
												.get(false,
														URLProvider.activityGroupsURL,
														new Response.Listener<JSONObject>() {

															@Override
															public void onResponse(
																	JSONObject response) {

																List<HTActivityGroup> activityGroupList = JSON
																		.parseArray(
																				response.optString("data"),
																				HTActivityGroup.class);
																HTActivityGroup
																		.cityActivityListHelper(activityGroupList);
																// 存储专题数据
																DataProvider
																		.getInstance()
																		.put("activityGroupList",
																				activityGroupList);

																// Insertion at index 1 needs at least one top city
																// already in the list. Example: cities [A, B, C],
																// groups [G1, G2], ads [X] give [A, G1, G2, B, C]
																// and then [A, X, G1, G2, B, C], so ads come right
																// after the first city, ahead of the groups.
																newDataList
																		.addAll(1,
																				activityGroupList);
																if(ads != null && ads.size() > 0){
																	newDataList.addAll(1, ads);
																}
																homeDataList = newDataList;
																// 存储汇总的页面数据
																DataProvider
																		.getInstance()
																		.put("homeDataList",
																				homeDataList);
																
																// Rebuilds the adapter only after all three
																// responses, so a partial result is never drawn.
																initData();
															}

														});
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										// Only the ads request has an error listener here; this
										// shows the failure view, whose retry calls initView
										// again.
										loadFailedFragment.showMe();
									}
								});
					}

				});
	}

	public void initData() {
		// Builds a new adapter on every call and copies the current homeDataList into it. Later
		// changes to the field's list do not appear until initData runs again.
		ListViewDataAdapter<Object> cityAdapter = new ListViewDataAdapter<Object>();
		// CityListViewHolder is an inner class, so the fragment instance is passed for the adapter
		// to create holders with.
		cityAdapter.setViewHolderClass(this, CityListViewHolder.class);
		cityAdapter.getDataList().addAll(homeDataList);
		listView.setAdapter(cityAdapter);
		cityAdapter.notifyDataSetChanged();

	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(timerRun);
		super.onDestroyView();
	}

	/**
	 * Created with the fragment on the UI thread, so timerRun's view changes run on that thread.
	 */
	private Handler handler = new Handler();
	// 每秒检查登录状态，登录后隐藏领券入口
	private final Runnable timerRun = new Runnable() {

		@Override
		public void run() {
			if (AccountManager.getInstance().isLogined()) {
				giveCoupon.setVisibility(View.GONE);
			}
			// Reposts itself unconditionally, so the check repeats every second even after the
			// entry is hidden.
			handler.postDelayed(timerRun, 1000);
		}
	};

	/**
	 * One holder per row view; showData rebinds image, text visibility and click listener on every
	 * call because row views are reused across item types.
	 */
	public class CityListViewHolder extends ViewHolderBase<Object> {

		private HTImageView mImageView;
		private TextView cn_name;
		private TextView en_name;
		private View view;
		private LinearLayout mTextCover;

		@Override
		public View createView(LayoutInflater layoutInflater) {
			view = layoutInflater.inflate(R.layout.home_view_holder_city_list,
					null);
			mImageView = (HTImageView) view.findViewById(R.id.home_city_cover);
			mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cn_name = (TextView) view.findViewById(R.id.home_city_cn_name);
			mTextCover = (LinearLayout) view.findViewById(R.id.home_text_cover);
			en_name = (TextView) view.findViewById(R.id.home_city_en_name);
			return view;
		}

		@Override
		public void showData(int position, final Object obj) {
			if (obj instanceof HTActivityGroup) {
				final HTActivityGroup activityGroup = (HTActivityGroup) obj;
				mImageView.loadImage(activityGroup.app_cover_image,
						LocalDisplay.SCREEN_WIDTH_PIXELS,
						LocalDisplay.dp2px(313));
				mTextCover.setVisibility(View.GONE);

				// The application context is used to start activities here, which is why
				// FLAG_ACTIVITY_NEW_TASK is added.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(HiApplication.privarel,
								ActivityMainActivity.class);
						intent.putExtra("isActivityGroup", true);
						intent.putExtra("friday_sale_id", activityGroup.id);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						HiApplication.privarel.startActivity(intent);
					}
				});
			} else if (obj instanceof HTDestination) {
				final HTDestination city = (HTDestination) obj;
				mImageView.loadImage(city.cover_url,
						LocalDisplay.SCREEN_WIDTH_PIXELS,
						LocalDisplay.dp2px(313));
				cn_name.setText(city.cn_name);
				en_name.setText(city.en_name);
				// Set back to visible explicitly because a reused row may have had its text cover
				// hidden by the ad or activity-group branch.
				mImageView.setVisibility(View.VISIBLE);
				mTextCover.setVisibility(View.VISIBLE);
				view.setTag(city);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View content) {
						// Clicking records the chosen city in DataProvider and logs a COUNTRY
						// event when type is "2", otherwise a CITY event. It then asks the host
						// HomeActivity to switch to that city.
						DataProvider.selectCity = true;
						DataProvider.selectCityThisTime = true;
						DataProvider.getInstance().put("city", city);
						if ("2".equals(city.type)) {
							umengEvent.put("from_city_list", city.code);
							UmengEvent.postUmengEvent(UmengEvent.COUNTRY,
									umengEvent);
							 MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.COUNTRY, "from_city_list", city.code);
						}else{
							 umengEvent.put("from_city_list", city.code);
							 UmengEvent.postUmengEvent(UmengEvent.CITY, umengEvent);
							 MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.CITY, "from_city_list", city.code);							 
						}
						// Assumes the host is a HomeActivity; any other host makes this cast throw
						// ClassCastException.
						HomeActivity homeMainActivity = (HomeActivity) getActivity();
						homeMainActivity.selectCity();
					}
				});
			} else if (obj instanceof HtHomeAd) {
				final HtHomeAd ad = (HtHomeAd) obj;
				mImageView.loadImage(ad.image_url,
						LocalDisplay.SCREEN_WIDTH_PIXELS,
						LocalDisplay.dp2px(313));
				mTextCover.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(HiApplication.privarel,
								HiWebViewActivity.class);
						intent.putExtra("url", ad.link_url);
						intent.putExtra("img", ad.image_url);
						intent.putExtra("share_title", ad.share_title);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Analytics fire only when both the ad id and share title are non-empty,
						// but the web page opens either way.
						if (StringUtil.isNotEmpty(ad.id) && StringUtil.isNotEmpty(ad.share_title)) {
							umengEvent.put("from_city_list", StringUtil.arg2String(ad.id , ad.share_title));
							UmengEvent.postUmengEvent(
									UmengEvent.HOME_PROMOTION, umengEvent);
							 MixpanelHelper.getInstance(HiApplication.privarel).track(UmengEvent.HOME_PROMOTION, "from_city_list", StringUtil.arg2String(ad.id , ad.share_title));
						}
						HiApplication.privarel.startActivity(intent);
					}
				});
			}
		}
	}

	/** The failure view; a named class, so the fragment manager can re-create it on restore. */
	public static class ReloadFragment extends LoadFailedFragment {
		@Override
		public void reload() {
			((CityListFragment) getParentFragment()).initView();
		}
	}
}
