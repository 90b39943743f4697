/*
 * Lists the current user's coupons under a header row whose two buttons switch between available
 * and unavailable coupons. Coupons are fetched on every start and parsed into mAllCoupons.
 * filterData then rebuilds mFilteredCoupons, the list the adapter is bound to, in place before
 * each refresh. Row 0 of that list is a placeholder that the adapter renders as the header;
 * tapping any other row opens the coupon's detail screen. A failed fetch shows a load-failed
 * fragment whose reload fetches again.
 */
package cc.privarel.travel.view.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.components.BaseActivity;
import cc.privarel.travel.models.HTCouponExt;
import cc.privarel.travel.request.VolleyRequestManager;
import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.URLProvider;
import cc.privarel.travel.view.common.fragment.LoadFailedFragment;
import cc.privarel.travel.view.home.activity.HomeActivity;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyCouponsActivity extends BaseActivity {

	/**
	 * Replaced wholesale by each successful fetch and never shown directly.
	 */
	private List<HTCouponExt> mAllCoupons = new ArrayList<HTCouponExt>();
	private CouponListAdapter mListAdapter;
	private ListView mCouponListView;

	/**
	 * The adapter holds this same list object, so it must be cleared and refilled rather than
	 * reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<HTCouponExt> mFilteredCoupons = new ArrayList<HTCouponExt>();
	/**
	 * Starts on Unused, matching the header button that is preselected when the header is first
	 * built.
	 */
	private FilterType mCurrentFilterType = FilterType.Unused;

	private LoadFailedFragment loadFailedFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.booking_activity_choose_coupon);

		mCouponListView = (ListView) findViewById(R.id.all_coupons);
		mListAdapter = new CouponListAdapter(this, R.layout.coupon_list_item_view,
				mFilteredCoupons);

		mCouponListView.setAdapter(mListAdapter);

		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.back_btn);
		HomeActivity.FROM_COUPON_ACTIVITY = true;
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

        loadFailedFragment = new ReloadFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.load_failed_fragment, loadFailedFragment).commit();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loading in onStart refreshes the list each time the screen becomes visible again, for
		// example after returning from the detail screen.
		loadData();
	}

	private void loadData() {
		String sUserID = AccountManager.getInstance().currentAccount.getUserId();

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("customer_id", sUserID);

		String url = URLProvider.createUrl(URLProvider.couponListURL, parameters);

		HTLog.d("load user coupons %s", url);

		VolleyRequestManager.getInstance().get(false,  url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Each response replaces the previous coupons and is filtered with the
						// filter currently chosen.
						mAllCoupons = JSON.parseArray(response.optString("data"), HTCouponExt.class);
						filterData();
						mListAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        loadFailedFragment.showMe();
					}
				});
	}

	/**
	 * Unused keeps coupons whose isAvailable is true and Used keeps the rest, so each coupon lands
	 * in exactly one tab. With 3 available and 2 unavailable coupons, Unused yields 4 entries and
	 * Used yields 3, counting the header placeholder.
	 */
	void filterData() {
		mFilteredCoupons.clear();

		for (HTCouponExt c : mAllCoupons) {
			if (mCurrentFilterType == FilterType.Unused) {
				if (c.isAvailable()) {
					mFilteredCoupons.add(c);
				}
			} else {
				if (!c.isAvailable()) {
					mFilteredCoupons.add(c);
				}
			}
		}

		// Placeholder item for the header row at position 0
		mFilteredCoupons.add(0, new HTCouponExt());
	}

	private enum FilterType {
		Unused,
		Used
	}

	private class CouponListAdapter extends ArrayAdapter<HTCouponExt> implements View.OnClickListener {

		Button mUnusedButton;
		Button mUsedButton;

		View mHeaderView;

		int mLayoutResourceId;

		public CouponListAdapter(Context context, int resource, List<HTCouponExt> objects) {
			super(context, resource, objects);

			mLayoutResourceId = resource;
		}

		/**
		 * Position 0 returns the single cached header view, built once with each button tagged by
		 * its filter; every other position binds one coupon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (position == 0) {
				if (mHeaderView == null) {
					mHeaderView = getLayoutInflater().inflate(R.layout.coupon_list_header, parent,
							false);

					mUnusedButton = (Button) mHeaderView.findViewById(R.id.coupon_list_btn_unused);
					mUnusedButton.setOnClickListener(this);
					mUnusedButton.setTag(FilterType.Unused);
					mUnusedButton.setSelected(true);

					mUsedButton = (Button) mHeaderView.findViewById(R.id.coupon_list_btn_used);
					mUsedButton.setOnClickListener(this);
					mUsedButton.setTag(FilterType.Used);
				}

				view = mHeaderView;
			} else {
				// A recycled view may be the header, which lacks the discount field, so a new item
				// view is inflated instead of reusing it.
				if (convertView == null || convertView.findViewById(R.id.coupon_list_item_discount) == null) {
					view = getLayoutInflater().inflate(R.layout.coupon_list_item_view, parent,
							false);
				} else {
					view = convertView;
				}

				final HTCouponExt coupon = getItem(position);

				TextView discountView = (TextView)view.findViewById(R.id.coupon_list_item_discount);
				discountView.setText(coupon.getDiscountDesc());

				TextView expireView = (TextView)view.findViewById(R.id.coupon_list_item_expire);
				expireView.setText(coupon.getUseDateDesc());

				TextView codeView = (TextView)view.findViewById(R.id.coupon_list_item_code);
				codeView.setText(coupon.code);

				TextView limitView = (TextView)view.findViewById(R.id.coupon_list_item_limit);
				limitView.setText(coupon.getUseLimitDesc());

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCouponsActivity.this, CouponDetailActivity.class);
						intent.putExtra("coupon", coupon);

						startActivity(intent);
					}
				});
			}

			return view;
		}

		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			FilterType filterType = (FilterType) btn.getTag();
			// Tapping the button that is already active does nothing. Otherwise the list is
			// refiltered and the selected state moves to the tapped button.
			if (filterType != mCurrentFilterType) {
				mCurrentFilterType = filterType;
				filterData();
				mListAdapter.notifyDataSetChanged();

				mUnusedButton.setSelected(mCurrentFilterType == FilterType.Unused);
				mUsedButton.setSelected(mCurrentFilterType == FilterType.Used);
			}
		}
	}

	/** The failure view; a named class, so the fragment manager can re-create it on restore. */
	public static class ReloadFragment extends LoadFailedFragment {
		@Override
		public void reload() {
			((MyCouponsActivity) getActivity()).loadData();
		}
	}
}
